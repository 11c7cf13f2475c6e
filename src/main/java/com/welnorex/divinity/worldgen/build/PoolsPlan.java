package com.welnorex.divinity.worldgen.build;

import static com.welnorex.divinity.worldgen.build.Mat.*;

/**
 * An underground grid of rooms below a small surface hall, reached by a spiral stair. Each room gets a
 * layout of its own, and doorways are knocked between neighbouring rooms.
 */
public final class PoolsPlan implements Plan {

    /**
     * CELLS × CELL gives a 64-block square grid from -32 to 32. Each cell's first column is a wall
     * shared with its neighbour.
     */
    static final int CELL = 16;
    static final int CELLS = 4;
    /**
     * Rooms have their floor 24 blocks below ground and their ceiling 8 blocks above that floor.
     */
    static final int DEPTH = 24;
    static final int HEIGHT = 8;

    public static final String LOOT = "divinity:chests/abyss_memory";

    @Override
    public int[] bounds(int[] origin) {
        // r = 34 covers the 32-block half grid plus a margin of 2. The bottom, ground - 36,
        // matches the solid fill at low - 12.
        int r = (CELL * CELLS) / 2 + 2;
        return new int[] { origin[0] - r, origin[1] - DEPTH - 12, origin[2] - r,
                origin[0] + r, origin[1] + HEIGHT, origin[2] + r };
    }

    @Override
    public void draw(Draft d, int[] origin) {
        new Build(d, origin[0], origin[1], origin[2]).run();
    }

    private static final class Build extends Local {
        final int ground;
        final int low;
        final int top;

        Build(Draft d, int ox, int ground, int oz) {
            super(d, ox, oz);
            this.ground = ground;
            low = ground - DEPTH;
            top = low + HEIGHT;
        }

        int cellStart(int i) {
            // Cell 0 starts at -32, cell 3 at 16.
            return -(CELL * CELLS) / 2 + i * CELL;
        }

        /**
         * 0 pillared room, 1 covered floor, 2 shallow pit, 3 deep pit. (0,0) is always 0, the room under
         * the entrance.
         */
        int kind(int i, int j) {
            if (i == 0 && j == 0) {
                return 0;
            }
            // Values below 3 give kind 0, 3–5 give kind 1, 6–8 give kind 2, and anything higher
            // gives kind 3.
            int k = d.pick(i, j, 11L, 10);
            return k < 3 ? 0 : k < 6 ? 1 : k < 9 ? 2 : 3;
        }

        boolean openEast(int i, int j) {
            // The last column never opens east. The per-column pick forces at least one doorway in
            // row j whenever that pick falls in 0..CELLS-1, whatever unit() returns.
            return i < CELLS - 1 && (d.unit(i, j, 12L) < 0.75 || j == d.pick(i, 0L, 13L, CELLS));
        }

        boolean openSouth(int i, int j) {
            // This is the same rule as openEast, with rows and columns swapped.
            return j < CELLS - 1 && (d.unit(i, j, 14L) < 0.6 || i == d.pick(j, 0L, 15L, CELLS));
        }

        void run() {
            int r = CELL * CELLS / 2;
            if (!touches(-r - 2, -r - 2, r + 2, r + 2)) {
                return;
            }
            // Fill the whole site solid; the rooms are carved out of it.
            fill(-r, low - 12, -r, r, top, r, TILES);
            for (int i = 0; i < CELLS; i++) {
                for (int j = 0; j < CELLS; j++) {
                    room(i, j);
                }
            }
            // Arches run only after every room exists. The wall band of both neighbours lands in
            // the shared wall column, and the doorway has to cut through it.
            for (int i = 0; i < CELLS; i++) {
                for (int j = 0; j < CELLS; j++) {
                    arches(i, j);
                }
            }
            entrance();
        }

        void room(int i, int j) {
            // The interior spans 15 blocks, cellStart+1 to cellStart+15. For i = 0 that is
            // -31..-17, with walls at -32 and -16.
            int u0 = cellStart(i) + 1;
            int v0 = cellStart(j) + 1;
            int u1 = u0 + CELL - 2;
            int v1 = v0 + CELL - 2;
            if (!touches(u0 - 1, v0 - 1, u1 + 1, v1 + 1)) {
                return;
            }
            // This clears seven rows of air, leaving the floor at low and the ceiling at top.
            fill(u0, low + 1, v0, u1, top - 1, v1, AIR);
            // The ceiling, with a grid of hanging pieces and inset lights.
            fill(u0, top, v0, u1, top, v1, SMOOTH);
            // Hanging pieces go at u0+1, +5, +9 and +13. Each light sits one block diagonally from
            // its piece, so it stays within u1 and v1.
            for (int u = u0 + 1; u <= u1; u += 4) {
                for (int v = v0 + 1; v <= v1; v += 4) {
                    set(u, top - 1, v, LIGHT);
                    set(u + 1, top, v + 1, GLIMMER);
                }
            }
            // A band around the walls of every room.
            for (int u = u0; u <= u1; u++) {
                set(u, low + 3, v0 - 1, SMOOTH);
                set(u, low + 3, v1 + 1, SMOOTH);
            }
            for (int v = v0; v <= v1; v++) {
                set(u0 - 1, low + 3, v, SMOOTH);
                set(u1 + 1, low + 3, v, SMOOTH);
            }
            int kind = kind(i, j);
            int cu = (u0 + u1) / 2;
            int cv = (v0 + v1) / 2;
            switch (kind) {
                case 1 -> fill(u0, low + 1, v0, u1, low + 1, v1, WATER);
                case 2 -> {
                    // Shallow pit with a stepped side.
                    fill(u0 + 3, low - 3, v0 + 3, u1 - 3, low, v1 - 3, WATER);
                    fill(u0 + 2, low - 4, v0 + 2, u1 - 2, low - 4, v1 - 2, TILES);
                    // Steps at v0+3, v0+4 and v0+5 drop to low-1, low-2 and low-3, making a stair
                    // down from the pit's -v edge.
                    for (int s = 0; s < 3; s++) {
                        fill(u0 + 3, low - 1 - s, v0 + 3 + s, u1 - 3, low - 1 - s, v0 + 3 + s, TILES);
                    }
                    set(cu, low - 4, cv, GLIMMER);
                    if (d.unit(i, j, 16L) < 0.5) {
                        chair(u1 - 1, cv);
                    }
                }
                case 3 -> {
                    // Deep pit with lights set into its floor.
                    fill(cu - 3, low - 10, cv - 3, cu + 3, low, cv + 3, WATER);
                    fill(cu - 4, low - 11, cv - 4, cu + 4, low - 11, cv + 4, TILES);
                    set(cu, low - 11, cv, GLIMMER);
                    set(cu - 3, low - 11, cv - 3, GLIMMER);
                    set(cu + 3, low - 11, cv + 3, GLIMMER);
                }
                default -> {
                    // Two rows of pillars, sometimes with a low row along the far wall.
                    for (int u = u0 + 3; u <= u1 - 3; u += 4) {
                        fill(u, low + 1, v0 + 4, u, top - 1, v0 + 4, PILLAR);
                        fill(u, low + 1, v1 - 4, u, top - 1, v1 - 4, PILLAR);
                    }
                    if (i == CELLS - 1 && j == CELLS - 1 || d.unit(i, j, 17L) < 0.3) {
                        fill(cu - 1, low + 1, v1, cu + 1, low + 1, v1, STAIRS_S);
                    }
                }
            }
            // The far corner room holds the chest.
            if (i == CELLS - 1 && j == CELLS - 1) {
                // This replaces the optional row with 13, or with 2 when the floor is kind 1. The
                // chest goes two blocks along, at (cu + 2, v1).
                fill(cu - 1, low + 1, v1, cu + 1, low + 1, v1,
                        kind == 1 ? SMOOTH : STAIRS_S);
                chest(cu + 2, low + 1, v1, 0, LOOT);
            }
        }

        void chair(int u, int v) {
            fill(u, low + 1, v, u, low + 3, v, PILLAR);
            set(u, low + 4, v, STAIRS_E);
            set(u, low + 5, v + 1, SLAB);
            set(u, low + 5, v - 1, SLAB);
        }

        /** Knocks a doorway between two neighbouring rooms, where the grid says a path goes. */
        void arches(int i, int j) {
            if (openEast(i, j)) {
                // u is the wall column shared by cells i and i + 1.
                int u = cellStart(i + 1);
                int v = cellStart(j) + CELL / 2;
                if (touches(u - 1, v - 3, u + 1, v + 3)) {
                    // The opening is five wide and five high, with a three-wide row at low + 6.
                    // That row still sits below the ceiling at low + 8.
                    fill(u, low + 1, v - 2, u, low + 5, v + 2, AIR);
                    fill(u, low + 6, v - 1, u, low + 6, v + 1, AIR);
                    // A sill across the doorway's floor.
                    fill(u, low + 1, v - 2, u, low + 1, v + 2, SLAB);
                }
            }
            if (openSouth(i, j)) {
                int u = cellStart(i) + CELL / 2;
                int v = cellStart(j + 1);
                if (touches(u - 3, v - 1, u + 3, v + 1)) {
                    fill(u - 2, low + 1, v, u + 2, low + 5, v, AIR);
                    fill(u - 1, low + 6, v, u + 1, low + 6, v, AIR);
                    fill(u - 2, low + 1, v, u + 2, low + 1, v, SLAB);
                }
            }
        }

        /** The way down: a small roofed hall on the surface over a spiral stair. */
        void entrance() {
            // Both values come to -27, which keeps the shaft inside room (0,0), whose interior
            // spans -31..-17.
            int cu = cellStart(0) + CELL / 2 - 3;
            int cv = cellStart(0) + CELL / 2 - 3;
            if (!touches(cu - 6, cv - 6, cu + 6, cv + 6)) {
                return;
            }
            clear(cu - 4, ground + 1, cv - 4, cu + 4, ground + 6, cv + 4);
            fill(cu - 4, ground, cv - 4, cu + 4, ground, cv + 4, TILES);
            for (int s : new int[] { -4, 4 }) {
                for (int t : new int[] { -4, 4 }) {
                    fill(cu + s, ground + 1, cv + t, cu + s, ground + 5, cv + t, PILLAR);
                }
            }
            // The roof overhangs the hall by one block. The inner 9×9 is then overwritten with
            // material 2.
            fill(cu - 5, ground + 6, cv - 5, cu + 5, ground + 6, cv + 5, SLAB);
            fill(cu - 4, ground + 6, cv - 4, cu + 4, ground + 6, cv + 4, SMOOTH);
            set(cu, ground + 6, cv, GLIMMER);
            // The spiral down to the rooms.
            fill(cu - 3, low + 1, cv - 3, cu + 3, ground - 1, cv + 3, TILES);
            spiral(cu, cv, low, DEPTH, 2, 0, 4, true);
            // This opens a 3×3 doorway on the shaft's +u face into room (0,0).
            fill(cu + 3, low + 1, cv - 1, cu + 3, low + 3, cv + 1, AIR);
        }
    }
}
