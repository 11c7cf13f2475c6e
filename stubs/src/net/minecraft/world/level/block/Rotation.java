// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Direction rotate(Direction direction) { return null; }

    public static Rotation getRandom(RandomSource random) { return null; }
}
