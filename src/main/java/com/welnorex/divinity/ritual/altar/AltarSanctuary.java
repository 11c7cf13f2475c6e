/*
 * Fixes where the eight pillars stand around an altar as x/z offsets. Even indices are the
 * cardinal spots at distance 5, and odd ones are diagonals at (±4, ±4). pillarPos and altarFrom
 * invert each other for the same index. Any index outside 0–7 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.welnorex.divinity.ritual.altar;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class AltarSanctuary {
    public static final int PILLARS = 8;
    public static final int MINOR = 4;
    public static final int MAJOR = 8;

    private static final int[][] OFFSETS = {
            {0, -5}, {4, -4}, {5, 0}, {4, 4},
            {0, 5}, {-4, 4}, {-5, 0}, {-4, -4}
    };

    private AltarSanctuary() {
    }

    public static BlockPos pillarPos(BlockPos altar, int index) {
        return altar.offset(OFFSETS[index][0], 0, OFFSETS[index][1]);
    }

    public static BlockPos altarFrom(BlockPos pillar, int index) {
        return pillar.offset(-OFFSETS[index][0], 0, -OFFSETS[index][1]);
    }

    public static boolean isCardinal(int index) {
        return (index & 1) == 0;
    }

    public static boolean inCircle(int index, int circle) {
        // A circle below MAJOR contains only the four cardinal pillars.
        return circle >= MAJOR || isCardinal(index);
    }

    public static int wakeOrder(int index, int circle) {
        if (!inCircle(index, circle)) {
            return -1;
        }
        // Cardinal pillars wake first and diagonals after. Index 6 gives 3, index 3 gives MINOR +
        // 1 = 5, and a pillar outside the circle gives -1.
        return isCardinal(index) ? index / 2 : MINOR + index / 2;
    }

    public static Vec3 pillarCenter(int index) {
        return new Vec3(OFFSETS[index][0] + 0.5D, 0.0D, OFFSETS[index][1] + 0.5D);
    }

    public static double angle(int index) {
        // The angle is atan2(z, x) in radians, so index 0 at (0, -5) gives -π/2.
        return Math.atan2(OFFSETS[index][1], OFFSETS[index][0]);
    }
}
