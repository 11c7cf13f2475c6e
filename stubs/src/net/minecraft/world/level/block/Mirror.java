// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE;

    public Rotation getRotation(Direction direction) { return null; }

    public Direction mirror(Direction direction) { return null; }
}
