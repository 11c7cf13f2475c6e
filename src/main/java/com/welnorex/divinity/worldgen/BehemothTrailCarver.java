package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.entity.behemoth.BehemothLair;

/**
 * Carves the Behemoth's marks into freshly shaped columns: stumps, crushed ground and cracks.
 *
 * <p>Cracks are taken only on open ground (the cell above the surface is air), on level ground whose
 * column and four neighbours stay solid well below the crack.
 */
public final class BehemothTrailCarver {
    /** Solid blocks required below the bottom of a crack. */
    private static final int SOLID_UNDER = 6;

    /**
     * Per-thread buffer for neighbour columns, so threads carving at once never share it.
     */
    private static final ThreadLocal<byte[]> SCRATCH = ThreadLocal.withInitial(() -> new byte[AbyssShape.HEIGHT]);

    private BehemothTrailCarver() {
    }

    public static void carve(BehemothLair.Marks marks, AbyssShape shape, int x, int z, byte[] column) {
        int crack = marks.crack(x, z);
        boolean crushed = marks.crushed(x, z);
        int stump = marks.stump(x, z);
        // No mark here: crack 0, not crushed, and a negative stump means no stump.
        if (crack == 0 && !crushed && stump < 0) return;

        int g = shape.groundHeight(x, z);
        // Column index 0 is Y -640, so ground at Y 100 is index 740.
        int top = g - AbyssShape.MIN_Y;
        // Skips ground too low to leave SOLID_UNDER blocks beneath a crack, or above the column.
        if (top <= SOLID_UNDER || top >= column.length) return;

        // Clear everything above the ground, leaving a stump of that height unless the cell is crushed.
        int keep = crushed ? 0 : stump;
        // A negative stump on uncrushed ground leaves everything above the ground untouched.
        if (keep >= 0) {
            for (int y = top + 1 + keep; y < column.length; y++) column[y] = AbyssShape.AIR;
        }

        // A crack opens only under air; a stump left at top+1 blocks it.
        if (crack <= 0 || (top + 1 < column.length && column[top + 1] != AbyssShape.AIR)) return;
        if (top - crack - SOLID_UNDER < 0) return;

        // The column must stay solid down to SOLID_UNDER blocks below the crack.
        for (int y = top; y >= top - crack - SOLID_UNDER; y--) {
            if (column[y] == AbyssShape.AIR) return;
        }
        // Only on level ground whose four neighbours are solid just as deep.
        if (shape.groundHeight(x + 1, z) != g || shape.groundHeight(x - 1, z) != g
                || shape.groundHeight(x, z + 1) != g || shape.groundHeight(x, z - 1) != g) return;
        byte[] scratch = SCRATCH.get();
        for (int d = 0; d < 4; d++) {
            shape.column(x + (d == 0 ? 1 : d == 1 ? -1 : 0), z + (d == 2 ? 1 : d == 3 ? -1 : 0), scratch);
            for (int y = top; y >= top - crack - SOLID_UNDER; y--) {
                if (scratch[y] == AbyssShape.AIR) return;
            }
        }

        // Crack 3 at top 740 clears indices 740, 739 and 738.
        for (int y = top; y > top - crack; y--) column[y] = AbyssShape.AIR;
    }
}
