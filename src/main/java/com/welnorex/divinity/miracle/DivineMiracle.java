package com.welnorex.divinity.miracle;

import com.welnorex.divinity.ascension.AscensionStage;

/**
 * The miracles that can be bound to the miracle key, each with the ascension stage it needs.
 * Looked up by id; an unknown id means none ({@link DivineMiracles}).
 */
public enum DivineMiracle {
    /**
     * Ids are what the player attachments store. 0 stays free for "none", and renumbering changes
     * saved choices.
     */
    BLESSING(1, "blessing", AscensionStage.DEITY),
    GRACE_RAY(2, "grace_ray", AscensionStage.DEITY),
    SHAPING(3, "shaping", AscensionStage.CREATIVITY);

    private final int id;
    private final String name;
    private final AscensionStage stage;

    DivineMiracle(int id, String name, AscensionStage stage) {
        this.id = id;
        this.name = name;
        this.stage = stage;
    }

    public int id() {
        return id;
    }

    public String translationKey() {
        return "miracle.divinity." + name;
    }

    public String descriptionKey() {
        return "miracle.divinity." + name + ".desc";
    }

    /** Whether the ascension is worthy of the miracle (mortals are worthy of none). */
    public boolean availableTo(AscensionStage stage) {
        // MORTAL is refused even if isAtLeast would accept it.
        return stage.isAtLeast(this.stage) && stage != AscensionStage.MORTAL;
    }

    /** Whether the miracle runs while the key is held; shaping doesn't. */
    public boolean channeled() {
        return this != SHAPING;
    }

    /**
     * null for 0 and any unknown id.
     */
    public static DivineMiracle byId(int id) {
        for (DivineMiracle miracle : values()) {
            if (miracle.id == id) return miracle;
        }
        return null;
    }
}
