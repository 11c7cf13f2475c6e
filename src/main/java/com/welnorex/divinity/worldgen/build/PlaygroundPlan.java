/*
 * Draws a fenced, tiled playground by handing the draft to a private Build helper that works in
 * coordinates relative to the origin. Build.run levels the site, lays the floor at the origin's
 * height y, then draws the fence and each piece of equipment at a fixed offset. Later pieces
 * overwrite earlier blocks where they overlap, as the sandpit does with the floor tiles.
 */
package com.welnorex.divinity.worldgen.build;

import static com.welnorex.divinity.worldgen.build.Mat.*;

/**
 * A fenced playground: swings, a slide, a roundabout, a sandpit, a seesaw, benches and a chest.
 */
public final class PlaygroundPlan implements Plan {

    /**
     * Half-width of the fenced square: the fence runs from -18 to +18 on both axes, a 37-block
     * side.
     */
    static final int HALF = 18;

    /**
     * Loot table id given to the single chest placed in benches.
     */
    public static final String LOOT = "divinity:chests/abyss_memory";

    @Override
    public int[] bounds(int[] origin) {
        // Box two blocks wider than the fence on every side, from 6 below to 14 above the origin;
        // for origin (0,64,0) that is (-20,58,-20) to (20,78,20).
        return new int[] { origin[0] - HALF - 2, origin[1] - 6, origin[2] - HALF - 2,
                origin[0] + HALF + 2, origin[1] + 14, origin[2] + HALF + 2 };
    }

    @Override
    public void draw(Draft d, int[] origin) {
        new Build(d, origin[0], origin[1], origin[2]).run();
    }

    private static final class Build extends Local {
        final int y;

        /**
         * ox and oz go to Local; y is kept as the floor height that every piece is measured from.
         */
        Build(Draft d, int ox, int y, int oz) {
            super(d, ox, oz);
            this.y = y;
        }

        void run() {
            // Skips all drawing when touches reports false for the square out to the same
            // two-block margin as bounds.
            if (!touches(-HALF - 2, -HALF - 2, HALF + 2, HALF + 2)) {
                return;
            }
            // Level the site, then lay the yard floor.
            level(-HALF - 1, -HALF - 1, HALF + 1, HALF + 1, y, 12, 6, BEDROCK);
            // Tiles the floor at y inside the fence; the sandpit and the floor lights replace some
            // of these tiles later, so this has to come first.
            fill(-HALF, y, -HALF, HALF, y, HALF, TILES);
            fence();
            swings(-10, -9);
            slide(8, -9);
            roundabout(9, 8);
            sandpit(-9, 8);
            seesaw(0, 0);
            benches();
        }

        void fence() {
            for (int i = -HALF; i <= HALF; i++) {
                // The south side (+v) keeps a gate in the middle.
                boolean gate = Math.abs(i) <= 1;
                if (!gate) {
                    set(i, y + 1, HALF, BARS_X);
                }
                set(i, y + 1, -HALF, BARS_X);
                set(-HALF, y + 1, i, BARS_Z);
                set(HALF, y + 1, i, BARS_Z);
            }
            // Corner posts with a cap on top.
            for (int s : new int[] { -HALF, HALF }) {
                for (int t : new int[] { -HALF, HALF }) {
                    // Posts run from y+1 to y+5 and are drawn after the bars, so they replace the
                    // bars at the four corners.
                    fill(s, y + 1, t, s, y + 5, t, PILLAR);
                    set(s, y + 6, t, GLIMMER);
                    set(s, y + 7, t, SLAB);
                }
            }
            // Gate posts either side of the opening.
            fill(-2, y + 1, HALF, -2, y + 3, HALF, PILLAR);
            fill(2, y + 1, HALF, 2, y + 3, HALF, PILLAR);
        }

        /**
         * End frames at cu-5 and cu+5 have legs at cv-1 and cv+1 and a block between them at the
         * top; a beam at y+7 spans cu-4 to cu+4, and each seat at cu-2 or cu+2 is a slab at y+2
         * hung from chains on both sides, from y+3 up to y+6.
         */
        void swings(int cu, int cv) {
            int top = y + 7;
            for (int s : new int[] { -5, 5 }) {
                fill(cu + s, y + 1, cv - 1, cu + s, top - 1, cv - 1, PILLAR);
                fill(cu + s, y + 1, cv + 1, cu + s, top - 1, cv + 1, PILLAR);
                set(cu + s, top, cv, SMOOTH);
                set(cu + s, top - 1, cv, SMOOTH);
            }
            fill(cu - 4, top, cv, cu + 4, top, cv, PILLAR_X);
            for (int seat : new int[] { -2, 2 }) {
                fill(cu + seat - 1, y + 3, cv, cu + seat - 1, top - 1, cv, CHAIN);
                fill(cu + seat + 1, y + 3, cv, cu + seat + 1, top - 1, cv, CHAIN);
                fill(cu + seat - 1, y + 2, cv, cu + seat + 1, y + 2, cv, SLAB_TOP);
            }
            set(cu, top + 1, cv, GLIMMER);
        }

        /**
         * A 3x3 brick tower topped at y+4 with bars on its -v and -u edges, steps climbing from
         * cv+4 up to the platform, and a chute running along +u from cu+2.
         */
        void slide(int cu, int cv) {
            fill(cu - 1, y + 1, cv - 1, cu + 1, y + 3, cv + 1, BRICK);
            fill(cu - 1, y + 4, cv - 1, cu + 1, y + 4, cv + 1, SMOOTH);
            for (int i = -1; i <= 1; i++) {
                set(cu + i, y + 5, cv - 1, BARS_X);
            }
            set(cu - 1, y + 5, cv, BARS_Z);
            set(cu - 1, y + 5, cv + 1, BARS_Z);
            // Step k sits at height y+1+k at v = cv+4-k, with SMOOTH filled below it; the stair
            // set at y+4, cv+1 finishes the climb at platform level.
            for (int k = 0; k < 3; k++) {
                set(cu, y + 1 + k, cv + 4 - k, STAIRS_N);
                fill(cu, y + 1, cv + 4 - k, cu, y + k, cv + 4 - k, SMOOTH);
            }
            set(cu, y + 4, cv + 1, STAIRS_N);
            // The slide itself: a descending run in half steps with rails on both sides.
            for (int k = 0; k < 6; k++) {
                // The surface drops half a block per step, from 4.5 to 2.0; a .5 value puts SLAB
                // at its floor, a whole value puts SLAB_TOP one lower. Traced: k=0 is y+4, k=1 and
                // k=2 are y+3, k=3 and k=4 are y+2, k=5 is y+1. Rails sit one above each piece on
                // both sides.
                double surface = 4.5 - 0.5 * k;
                boolean half = surface - Math.floor(surface) > 0.25;
                int at = y + (half ? (int) Math.floor(surface) : (int) surface - 1);
                set(cu + 2 + k, at, cv, half ? SLAB : SLAB_TOP);
                set(cu + 2 + k, at + 1, cv - 1, BARS_X);
                set(cu + 2 + k, at + 1, cv + 1, BARS_X);
            }
        }

        void roundabout(int cu, int cv) {
            // A round platform on a central pole.
            ring(cu, y + 1, y + 1, cv, 0, 3, SLAB);
            fill(cu, y + 1, cv, cu, y + 3, cv, PILLAR);
            set(cu, y + 4, cv, SLAB);
            set(cu + 2, y + 2, cv, BARS_POST);
            set(cu - 2, y + 2, cv, BARS_POST);
            set(cu, y + 2, cv + 2, BARS_POST);
            set(cu, y + 2, cv - 2, BARS_POST);
        }

        void sandpit(int cu, int cv) {
            // Two layers of sand at y and y-1 over a 7x7 area replace the floor tiles; the slab
            // border at distance 4 runs around them one block up.
            fill(cu - 3, y, cv - 3, cu + 3, y, cv + 3, SAND);
            fill(cu - 3, y - 1, cv - 3, cu + 3, y - 1, cv + 3, SAND);
            for (int i = -4; i <= 4; i++) {
                set(cu + i, y + 1, cv - 4, SLAB);
                set(cu + i, y + 1, cv + 4, SLAB);
                set(cu - 4, y + 1, cv + i, SLAB);
                set(cu + 4, y + 1, cv + i, SLAB);
            }
            // A small heap of sand in the pit.
            fill(cu - 1, y + 1, cv - 1, cu, y + 1, cv, SAND);
            set(cu - 1, y + 2, cv - 1, SAND);
            set(cu + 1, y + 1, cv + 1, SAND);
        }

        void seesaw(int cu, int cv) {
            set(cu, y + 1, cv, SMOOTH);
            // The plank from cu-4 to cu+4 rests at y+2 on the single block at the pivot, with a
            // post one block up at each end.
            fill(cu - 4, y + 2, cv, cu + 4, y + 2, cv, SLAB);
            set(cu - 4, y + 2, cv, SLAB);
            set(cu - 4, y + 3, cv, BARS_POST);
            set(cu + 4, y + 3, cv, BARS_POST);
        }

        void benches() {
            // Three-stair benches centred at u = -12, -4, 4 and 12 along v = 16, on the gated
            // side; the next loop adds two benches at v = -6 and 6 along each side wall.
            for (int i : new int[] { -12, -4, 4, 12 }) {
                for (int k = -1; k <= 1; k++) {
                    set(i + k, y + 1, HALF - 2, STAIRS_S);
                }
            }
            for (int i : new int[] { -6, 6 }) {
                for (int k = -1; k <= 1; k++) {
                    set(-HALF + 2, y + 1, i + k, STAIRS_W);
                    set(HALF - 2, y + 1, i + k, STAIRS_E);
                }
            }
            // The chest sits at u = -16, v = 9; the three GLIMMER blocks after it are set at floor
            // level y, replacing tiles.
            chest(-HALF + 2, y + 1, 9, 1, LOOT);
            set(0, y, 14, GLIMMER);
            set(-14, y, 0, GLIMMER);
            set(14, y, 0, GLIMMER);
        }
    }
}
