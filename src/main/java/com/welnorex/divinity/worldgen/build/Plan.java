package com.welnorex.divinity.worldgen.build;

/**
 * A fixed floor plan. The host decides the position; the plan owns its own
 * geometry and draws it inside {@link #bounds(int[])}.
 */
public interface Plan {
    /**
     * The world-space AABB {x0,y0,z0,x1,y1,z1} the plan draws into for the
     * parameters {@code p}.
     */
    int[] bounds(int[] p);

    /**
     * Rasterise the plan into the draft. {@code p} = {ox, y, oz, extra}, where
     * the last value is plan-specific.
     */
    void draw(Draft d, int[] p);

    /**
     * Ward boxes for the plan. Default none.
     */
    default int[][] wards(int[] p) {
        // Returns an empty array rather than null, so callers can iterate the result without a
        // check.
        return new int[0][];
    }
}
