package com.welnorex.divinity.block.stele;

/** The mural carved into a stele. Each tower tells its own story across four panels. */
public enum SteleScene {
    /**
     * Declaration order matters: variant() is ordinal() / 2, so inserting or reordering constants
     * shifts the erosion variant of every later scene.
     */
    BEHEMOTH_FAITHFUL("behemoth_faithful", "behemoth", SteleShape.Size.LARGE),
    BEHEMOTH_PIT("behemoth_pit", "behemoth", SteleShape.Size.SMALL),
    BEHEMOTH_CRY("behemoth_cry", "behemoth", SteleShape.Size.SMALL),
    BEHEMOTH_MAP("behemoth_map", "behemoth", SteleShape.Size.LARGE),

    CASTLE_ADRIFT("castle_adrift", "castle", SteleShape.Size.LARGE),
    CASTLE_GUARDIAN("castle_guardian", "castle", SteleShape.Size.SMALL),
    CASTLE_SEAL("castle_seal", "castle", SteleShape.Size.SMALL),
    CASTLE_DESCENT("castle_descent", "castle", SteleShape.Size.LARGE),

    PYRAMID_BONES("pyramid_bones", "pyramid", SteleShape.Size.LARGE),
    PYRAMID_HEART("pyramid_heart", "pyramid", SteleShape.Size.SMALL),
    PYRAMID_VINE("pyramid_vine", "pyramid", SteleShape.Size.SMALL),
    PYRAMID_GODBLADE("pyramid_godblade", "pyramid", SteleShape.Size.LARGE),

    PANOPTES_EYE("panoptes_eye", "panoptes", SteleShape.Size.LARGE),
    PANOPTES_GAZE("panoptes_gaze", "panoptes", SteleShape.Size.SMALL),
    PANOPTES_ACTS("panoptes_acts", "panoptes", SteleShape.Size.SMALL),
    PANOPTES_SLEEPER("panoptes_sleeper", "panoptes", SteleShape.Size.LARGE);

    public static final String[] THEMES = {"behemoth", "castle", "pyramid", "panoptes"};

    /** The four panels of a tower; unknown themes fall back to the behemoth tower. */
    public static SteleScene[] tower(String theme) {
        // A null theme throws NullPointerException here instead of reaching default. Each call
        // returns a fresh array in panel order.
        return switch (theme) {
            case "castle" -> new SteleScene[]{CASTLE_ADRIFT, CASTLE_GUARDIAN, CASTLE_SEAL, CASTLE_DESCENT};
            case "pyramid" -> new SteleScene[]{PYRAMID_BONES, PYRAMID_HEART, PYRAMID_VINE, PYRAMID_GODBLADE};
            case "panoptes" -> new SteleScene[]{PANOPTES_EYE, PANOPTES_GAZE, PANOPTES_ACTS, PANOPTES_SLEEPER};
            default -> new SteleScene[]{BEHEMOTH_FAITHFUL, BEHEMOTH_PIT, BEHEMOTH_CRY, BEHEMOTH_MAP};
        };
    }

    public final String id;
    /** The tower this mural belongs to. */
    public final String theme;
    /** The stele shape size the mural is carved on. */
    public final SteleShape.Size size;

    SteleScene(String id, String theme, SteleShape.Size size) {
        this.id = id;
        this.theme = theme;
        this.size = size;
    }

    /** The cosmetic variant: one per pair of consecutive scenes. */
    public int variant() {
        // Ranges 0 to 7 over the 16 scenes, and SteleShape.of reduces it modulo VARIANTS. For
        // example, PYRAMID_BONES has ordinal 8, which gives 4, and becomes variant 1.
        return ordinal() / 2;
    }

    /**
     * Linear scan that returns null for an unknown or null id.
     */
    public static SteleScene byId(String id) {
        for (SteleScene s : values()) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

}
