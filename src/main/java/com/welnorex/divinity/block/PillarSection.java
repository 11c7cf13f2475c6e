package com.welnorex.divinity.block;

import net.minecraft.util.StringRepresentable;

/**
 * The four stacked parts of a {@link DivineAltarPillarBlock Divine Altar}: the bottom section is
 * the real block of the structure, and breaking any part breaks the whole altar from there.
 */
public enum PillarSection implements StringRepresentable {
    /**
     * Each height equals the constant's ordinal, and above() and below() index values() by
     * ordinal. Keep the constants in bottom-to-top order.
     */
    BASE("base", 0),
    CAGE("cage", 1),
    COLUMN("column", 2),
    CROWN("crown", 3);

    /** Sections that make up a full altar. */
    public static final int HEIGHT = 4;

    private final String name;
    private final int height;

    PillarSection(String name, int height) {
        this.name = name;
        this.height = height;
    }

    @Override
    public String getSerializedName() {
        // This is the blockstate value saved with the world, so renaming it changes how stored
        // states load.
        return name;
    }

    /** Sections stacked below this one. */
    public int height() {
        return height;
    }

    /** The section stacked directly above this one, or null for the crown. */
    public PillarSection above() {
        // CROWN must stay the last constant. Otherwise the top section would no longer end the
        // stack here.
        return this == CROWN ? null : values()[ordinal() + 1];
    }

    /** The section stacked directly below this one, or null for the base. */
    public PillarSection below() {
        return this == BASE ? null : values()[ordinal() - 1];
    }
}
