package com.welnorex.divinity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;

/**
 * The nine cells of a {@link DivineAltarBlock Divine Altar}'s 3×3 top: the centre is the real block
 * of the structure, and each other part sits at its offset from it.
 */
public enum AltarPart implements StringRepresentable {
    CENTER("center", 0, 0),
    NORTH("north", 0, -1),
    SOUTH("south", 0, 1),
    EAST("east", 1, 0),
    WEST("west", -1, 0),
    NORTH_EAST("north_east", 1, -1),
    NORTH_WEST("north_west", -1, -1),
    SOUTH_EAST("south_east", 1, 1),
    SOUTH_WEST("south_west", -1, 1);

    private final String name;
    private final int dx;
    private final int dz;

    AltarPart(String name, int dx, int dz) {
        this.name = name;
        this.dx = dx;
        this.dz = dz;
    }

    @Override
    public String getSerializedName() {
        // This is the blockstate value saved with the world.
        return name;
    }

    public boolean isCenter() {
        return this == CENTER;
    }

    /** The four diagonal cells. */
    public boolean isCorner() {
        return dx != 0 && dz != 0;
    }

    /** Offset from the centre along x. */
    public int dx() {
        return dx;
    }

    /** Offset from the centre along z. */
    public int dz() {
        return dz;
    }

    /** Where this part stands for an altar centred at {@code centre}. */
    public BlockPos from(BlockPos centre) {
        return centre.offset(dx, 0, dz);
    }
}
