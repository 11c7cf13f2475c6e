/*
 * Maps each integer plan id to one shared Plan instance; each constant is an index into PLANS, so
 * its value must match the array order.
 */
package com.welnorex.divinity.worldgen.build;

/**
 * Registry of the fixed floor plans by id.
 */
public final class Plans {
    public static final int TOWER = 0;
    public static final int CASTLE = 1;
    public static final int OUBLIETTE = 2;
    public static final int PLATFORM = 3;
    public static final int POOLS = 4;
    public static final int PLAYGROUND = 5;
    public static final int HYPERCUBE = 6;

    private static final Plan[] PLANS = {
            new TowerPlan(), new CastlePlan(), new OubliettePlan(), new PlatformPlan(),
            new PoolsPlan(), new PlaygroundPlan(), new HypercubePlan()
    };

    private Plans() {
    }

    public static Plan get(int id) {
        // An id outside 0 to 6 throws ArrayIndexOutOfBoundsException; repeated calls with one id
        // return the same instance.
        return PLANS[id];
    }
}
