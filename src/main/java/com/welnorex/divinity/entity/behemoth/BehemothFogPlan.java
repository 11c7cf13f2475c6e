package com.welnorex.divinity.entity.behemoth;

/**
 * Numbers for when and what the fog sends: spawn timing, distances, lineage weights and
 * how long giants stay.
 */
public final class BehemothFogPlan {
    private BehemothFogPlan() {}

    /** Ticks between tries at depth zero: one hour. */
    public static final double EDGE_INTERVAL = 72_000.0;

    /** Ticks between tries at full depth. */
    public static final double FEET_INTERVAL = 15_000.0;

    public static final int NEAREST = 16 * 4;
    public static final int FARTHEST = 16 * 8;

    public static final int HEIGHT_RANGE = 4 * 16;

    public static final int MOST = 2;
    public static final double AROUND = 16.0 * 16.0;

    public static final int GIANT_NEAREST = 4 * 16;
    public static final int GIANT_FARTHEST = 8 * 16;

    public static final int[] WEIGHTS = {2, 2, 1, 2, 2};

    public static final int GIANT_KEEP = 64;

    public static final int GIANT_IDLE = 60 * 20 * 2;
    public static final int GIANT_ODDS = 50 * 20 * 4;

    public static final int GIANT_GONE = 256;

    public static final int COLOSSUS_KEEP = 2 * GIANT_KEEP;

    public static final int COLOSSUS_IDLE = 60 * 20 * 5;
    public static final int COLOSSUS_ODDS = 50 * 20 * 8;

    public static final int COLOSSUS_GONE = 512;

    public static final int FIGHT_MEMORY = 1200;

    /**
     * Ticks between tries at the given depth, easing from EDGE_INTERVAL at depth 0 to
     * FEET_INTERVAL at depth 1.
     */
    public static double interval(float depth) {
        double k = Math.max(0.0, Math.min(1.0, depth));
        // Geometric easing: depth 0.5 gives sqrt(72,000 × 15,000), about 32,863 ticks.
        return EDGE_INTERVAL * Math.pow(FEET_INTERVAL / EDGE_INTERVAL, k);
    }

    /** Chance of a colossus over the given ticks of trying; none at depth zero or below. */
    public static double colossusChance(float depth, double tryTicks) {
        // Written as !(depth > 0) so that NaN also gives 0.
        if (!(depth > 0.0F)) {
            return 0.0;
        }
        // Capped at 1, reached once tryTicks equals the interval.
        return Math.min(1.0, tryTicks / interval(depth));
    }

    /** Sum of all lineage weights. */
    public static int totalWeight() {
        int total = 0;
        for (int w : WEIGHTS) {
            total += w;
        }
        return total;
    }

    /** Picks a lineage index by weight from a roll. */
    public static int lineage(int roll) {
        // floorMod keeps negative rolls in range. With a total of 9, a roll of -1 becomes 8 (index
        // 4), and a roll of 4 gives index 2.
        int pick = Math.floorMod(roll, totalWeight());
        for (int i = 0; i < WEIGHTS.length; i++) {
            pick -= WEIGHTS[i];
            if (pick < 0) {
                return i;
            }
        }
        // With positive weights the loop always returns before this.
        return WEIGHTS.length - 1;
    }
}
