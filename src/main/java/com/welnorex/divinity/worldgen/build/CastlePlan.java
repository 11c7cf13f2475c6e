package com.welnorex.divinity.worldgen.build;

import static com.welnorex.divinity.worldgen.build.Mat.*;

/**
 * A sky castle on a platform {@link #LIFT} blocks above the ground: curtain wall,
 * corner and side towers, keep, gatehouse, arena, reliquary, four houses, a terrace
 * with two spiral stairs down to the foot level, and floating isles.
 *
 * <p>Reads as {@code origin = {centreX, groundY, centreZ, footY}}.
 */
public final class CastlePlan implements Plan {

    /**
     * Every height is measured from y = ground + LIFT. bounds(), guardianPost(), wards() and Build
     * all add it the same way, so they change together.
     */
    public static final int LIFT = 110; // platform surface above the ground
    /**
     * The platform spans -60..60 in u and v. The curtain wall fills the outer rows 56..60, and
     * towers, houses and paths are laid out from this value.
     */
    static final int HALF = 60;         // platform half-size

    /**
     * A seating ring of radius r stands r - ARENA_FLOOR above the platform, so r = 27 is one block
     * up and r = 35 nine. The entrances start at ARENA_FLOOR + 1.
     */
    static final int ARENA_FLOOR = 26;
    /**
     * Inner radius of the two-block outer wall (36..37). Windows, piers, caps and crenellations
     * are all placed from it.
     */
    static final int ARENA_WALL = 36;
    public static final int STAIR_V = 80; // the stairs are centred at v = 80

    /**
     * Stair centres sit at u = ±14, so the treads span |u| 5..23 and leave |u| <= 4 for the
     * terrace balcony.
     */
    static final int STAIR_U = 14;
    static final int STAIR_IN = 4;   // inner radius of a stair
    static final int STAIR_OUT = 9;  // outer radius (a 19x19 footprint)
    /**
     * Each pair is one isle at +u and its reflection at -u.
     */
    static final int ISLE_PAIRS = 5;
    static final int CAGE = 3;
    /**
     * The cage interior runs from y + 4 to y + 3 + CAGE_HEIGHT. wards() repeats this expression.
     */
    static final int CAGE_HEIGHT = 6;

    /** Loot table for the ordinary castle chests. */
    public static final String LOOT_COMMON = "divinity:chests/end_treasure";
    /** Loot table for the reliquary chest. */
    public static final String LOOT_RELIC = "divinity:chests/abyss_bedrock_castle_treasure";
    public static final String GUARDIAN = "divinity:void_guardian";

    @Override
    public int[] bounds(int[] o) {
        int cw = o[0];
        int ySurf = o[1] + LIFT;
        int floor = o[3];
        // ySurf + 84 clears the keep's spire marker at y + 68 + 15 = y + 83. The floor leaves 14
        // below whichever is lower, the ground or the stair foot.
        return new int[]{cw - 112, Math.min(o[1], floor) - 14, o[2] - 112,
                cw + 112, ySurf + 84, o[2] + 112};
    }

    /** Where the Void Guardian is placed. */
    public static double[] guardianPost(int[] o) {
        // Must match the post in reliquary(): local (0.5, y + 1, -10.5) is centred in its block,
        // 4.5 blocks off the -v edge of the dais.
        return new double[]{o[0] + 0.5, (o[1] + LIFT) + 1, o[2] - 10.5};
    }

    @Override
    public int[][] wards(int[] o) {
        int cw = o[0];
        int ySurf = o[1] + LIFT;

        // The inside of the reliquary cage.
        int r = 2;
        // Exactly the box reliquary() clears: u and v -2..2, heights y + 4 to y + 9 with
        // CAGE_HEIGHT 6.
        return new int[][]{{0,
                cw - r, ySurf + 4, o[2] - r, cw + r, ySurf + 3 + CAGE_HEIGHT, o[2] + r}};
    }

    @Override
    public void draw(Draft d, int[] o) {
        new Build(d, o[0], o[1], o[2], o[3]).run();
    }

    /**
     * u and v are offsets from the castle centre. Heights are absolute, built from y and foot.
     */
    private static final class Build extends Local {

        final int y;    // platform surface
        final int foot; // level the stairs come down to

        Build(Draft d, int cw, int floor, int cl, int foot) {
            super(d, cw, cl);
            y = floor + LIFT;
            this.foot = foot;
        }

        /**
         * Later parts overwrite earlier ones. The gatehouse must follow the curtain it cuts
         * through, and the stairs must follow the terrace so their landing and column win.
         */
        void run() {
            underside();
            platform();
            curtain();
            cornerTowers();
            sideTowers();
            keep();
            gatehouse();
            courtyard();
            arena();
            reliquary();
            // q picks a centre in house(): 0 (+u,-v), 1 (-u,-v), 2 (-u,+v), 3 (+u,+v).
            for (int q = 0; q < 4; q++) house(q);
            terrace();
            stair(1);
            stair(-1);
            isles();
        }

        // ----------------------------------------------------------- mirrors
        // Designs are drawn for +u and reflected for -u; the paired facing
        // materials swap with their opposite, everything else stays.

        /** The material a -u copy wants in place of base m. */
        static int mirror(int m, int s) {
            // Only the pairs 14/15 and 18/19 swap. 12 and 13, which climb() uses for the v-facing
            // steps, pass through.
            if (s > 0) return m;
            switch (m) {
                case STAIRS_E: return STAIRS_W;
                case STAIRS_W: return STAIRS_E;
                case STAIRS_E_TOP: return STAIRS_W_TOP;
                case STAIRS_W_TOP: return STAIRS_E_TOP;
                default: return m;
            }
        }

        /** The facing for a -u copy: directions 1 and 3 swap. */
        static int mirrorDir(int dir, int s) {
            // Only u is reflected, so only 1 and 3 change; every other direction passes through.
            if (s > 0) return dir;
            if (dir == 1) return 3;
            if (dir == 3) return 1;
            return dir;
        }

        /** Round half away from zero — floor(x+.5) would put 9.5 and -9.5 on
         *  different sides of their own axis and break the mirror. */
        static int sr(double v) {
            // For example sr(9.5) = 10 and sr(-9.5) = -10, whereas floor(-9.5 + 0.5) = -9.
            return (int) (Math.signum(v) * Math.floor(Math.abs(v) + 0.5));
        }

        // ------------------------------------------------------------ underside

        /** The stepped mass under the platform, with a central spire and hanging strands. */
        void underside() {
            if (!touches(-HALF - 2, -HALF - 2, HALF + 2, HALF + 2)) return;
            // 14 tiers, each 4 narrower and 4 lower than the one above.
            for (int t = 1; t <= 14; t++) {
                // t = 1 gives hs 56 at y-7..y-4, directly under the three-thick platform. t = 14
                // gives hs 4 at y-59..y-56.
                int hs = HALF - 4 * t;
                int top = y - 3 - 4 * (t - 1) - 1;
                int bot = top - 3;
                fill(-hs, bot, -hs, hs, top, hs, BEDROCK);
                if (t % 2 == 0) { // markers along the edges of every other tier
                    // i stops at hs - 2, so no marker lands on a tier corner.
                    for (int i = 0; i <= hs - 2; i += 7) {
                        for (int s : new int[]{-1, 1}) {
                            set(s * i, bot, -hs, GLIMMER);
                            set(s * i, bot, hs, GLIMMER);
                            set(-hs, bot, s * i, GLIMMER);
                            set(hs, bot, s * i, GLIMMER);
                        }
                    }
                }
            }
            // The tapering spire under the bottom tier, with a strand below it.
            int ptip = y - 3 - 56;
            // The spire starts at ptip = y - 59, the bottom of tier 14. Its radius falls by a
            // sixth per layer, from 3 down to 1/6 at i = 17.
            for (int i = 0; i < 18; i++) {
                double r = 3.0 - i / 6.0;
                ring(0, ptip - i, ptip - i, 0, 0, Math.max(0.0, r), BEDROCK);
            }
            set(0, ptip - 18, 0, GLIMMER);
            // Twelve blocks of 21 (ptip-30..ptip-19) with a 28 cap below, the same pattern hang()
            // makes.
            fill(0, ptip - 30, 0, 0, ptip - 19, 0, CHAIN);
            set(0, ptip - 31, 0, SOUL_LANTERN_HANGING);
            // Strands of random length hung from the edges of random tiers.
            for (int k = 0; k < 6; k++) {
                int len = 6 + d.pick(k, 900, 0, 26);
                int u = 3 + d.pick(k, 901, 0, 44);
                int t = 1 + d.pick(k, 902, 0, 6);
                int hs = HALF - 4 * t;
                // base is the bottom layer of tier t (y - 4t - 3), so each strand starts right
                // under it.
                int base = y - 3 - 4 * t;
                if (u > hs) continue; // this tier only spans +/- hs in u
                for (int s : new int[]{-1, 1}) {
                    hang(s * u, base, -hs, len);
                    hang(s * u, base, hs, len);
                    hang(-hs, base, s * u, len);
                    hang(hs, base, s * u, len);
                }
            }
        }

        /**
         * The lowest block placed is base - len - 1, the 28 cap.
         */
        void hang(int u, int base, int v, int len) {
            fill(u, base - len, v, u, base - 1, v, CHAIN);
            set(u, base - len - 1, v, SOUL_LANTERN_HANGING);
        }

        // ----------------------------------------------------------- platform

        void platform() {
            // The slab is three thick (y-3..y-1), with material 4 on y itself. Underside tier 1
            // starts at y - 4.
            fill(-HALF, y - 3, -HALF, HALF, y - 1, HALF, SMOOTH);
            fill(-HALF, y, -HALF, HALF, y, HALF, TILES);
        }

        // ------------------------------------------------------------ perimeter

        /** The curtain wall along the platform edge. */
        void curtain() {
            int top = y + 18;
            for (int side = 0; side < 4; side++) {
                // Five rows, b = 56..60, from y + 1 to y + 17. The walkway at top = y + 18 spans
                // the same rows.
                for (int b = HALF - 4; b <= HALF; b++) { // the wall body
                    sideFill(side, -HALF, y + 1, b, HALF, top - 1, b, BRICK);
                }
                sideFill(side, -HALF, top, HALF - 4, HALF, top, HALF, SMOOTH);
                // Parapet with a merlon on every other block.
                for (int a = -HALF; a <= HALF; a++) {
                    sideSet(side, a, top + 1, HALF, BRICK);
                    if ((a & 1) == 0) sideSet(side, a, top + 2, HALF, BRICK);
                    sideSet(side, a, top + 1, HALF - 4, SLAB);
                }
                // Buttresses outside and pillars inside, every 6 blocks.
                for (int a = -HALF + 6; a <= HALF - 6; a += 6) {
                    // Buttresses are three wide on b = 61, just outside the edge. They start at y
                    // - 2 so they also cover the side of the slab.
                    sideFill(side, a - 1, y - 2, HALF + 1, a + 1, top - 2, HALF + 1, BRICK);
                    sideFill(side, a, y + 1, HALF - 5, a, top - 1, HALF - 5, PILLAR);
                    sideSet(side, a, top + 1, HALF - 2, GLIMMER);
                }
                // Openings through the wall between the buttresses.
                for (int a = -HALF + 9; a <= HALF - 9; a += 6) {
                    // The openings at a = -51, -45, ..., 51 sit halfway between buttresses. This
                    // clears all five rows; the next line refills only the outer one with 24 on
                    // the ±v walls (even sides) and 25 on the ±u walls, as in the house windows.
                    sideFill(side, a, y + 8, HALF - 4, a, y + 12, HALF, AIR);
                    sideFill(side, a, y + 8, HALF, a, y + 12, HALF, side % 2 == 0 ? BARS_X : BARS_Z);
                }
            }
        }

        // Maps wall-local (a along the wall, b outward) to (u, v) for each side.
        int su(int side, int a, int b) {
            // Side 0 is the -v wall, 1 the +u wall, 2 the +v wall and 3 the -u wall. b = HALF
            // always lands on the platform edge, so one design repeats on all four sides.
            switch (side) {
                case 0: return a;
                case 1: return b;
                case 2: return -a;
                default: return -b;
            }
        }

        int sv(int side, int a, int b) {
            switch (side) {
                case 0: return -b;
                case 1: return a;
                case 2: return b;
                default: return -a;
            }
        }

        void sideSet(int side, int a, int yy, int b, int m) {
            set(su(side, a, b), yy, sv(side, a, b), m);
        }

        void sideFill(int side, int a0, int y0, int b0, int a1, int y1, int b1, int m) {
            fill(su(side, a0, b0), y0, sv(side, a0, b0), su(side, a1, b1), y1, sv(side, a1, b1), m);
        }

        // ------------------------------------------------------------ towers

        /** The four round corner towers. */
        void cornerTowers() {
            int[][] corners = {{1, -1}, {-1, -1}, {-1, 1}, {1, 1}};
            for (int i = 0; i < 4; i++) {
                // Centred at ±58, two in from the edge, so the radius-9 drum overhangs the
                // platform by seven.
                int cu = corners[i][0] * (HALF - 2);
                int cv = corners[i][1] * (HALF - 2);
                // 12 covers the rim of radius 10 and the turrets at (±6, ±6) with radius 2.
                if (!touchesDisc(cu, cv, 12)) continue;
                int top = y + 44;
                ring(cu, y - 14, top, cv, 0, 9, BRICK);
                // Bands at y, y+12, y+24 and y+36. The loop stops at top = y + 44.
                for (int yy = y; yy <= top; yy += 12) { // bands every 12 blocks
                    ring(cu, yy, yy, cv, 9, 10, SMOOTH);
                }
                cone(cu, cv, y - 15, 9, 2, -1, BEDROCK);
                set(cu, y - 34, cv, GLIMMER);
                // Roof: a rim with crenellations, a cone, and four small turrets.
                ring(cu, top, top, cv, 0, 10, SMOOTH);
                ring(cu, top + 1, top + 1, cv, 9, 10, BRICK);
                // Even k only: 16 merlons, one every 22.5 degrees.
                for (int k = 0; k < 32; k += 2) {
                    double ang = k * Math.PI * 2 / 32;
                    set(cu + sr(Math.cos(ang) * 10), top + 2, cv + sr(Math.sin(ang) * 10), BRICK);
                }
                cone(cu, cv, top + 1, 7, 2, 1, SMOOTH);
                for (int[] t : new int[][]{{6, 6}, {-6, 6}, {6, -6}, {-6, -6}}) {
                    ring(cu + t[0], top - 4, top + 10, cv + t[1], 0, 2, BRICK);
                    cone(cu + t[0], cv + t[1], top + 11, 2, 2, 1, SMOOTH);
                    set(cu + t[0], top + 8, cv + t[1] + (t[1] > 0 ? 2 : -2), GLIMMER);
                }
                set(cu, top + 16, cv, GLIMMER);
                // Windows up the drum on its two outer faces.
                for (int yy = y + 16; yy < top; yy += 12) {
                    set(cu + corners[i][0] * 9, yy, cv, GLIMMER);
                    set(cu, yy, cv + corners[i][1] * 9, GLIMMER);
                    set(cu + corners[i][0] * 9, yy + 1, cv, GLIMMER);
                    set(cu, yy + 1, cv + corners[i][1] * 9, GLIMMER);
                }
                // Hollow ground-floor room with a chest.
                ring(cu, y + 1, y + 9, cv, 0, 7, AIR);
                set(cu, y + 9, cv, GLIMMER);
                // Doorway toward the platform centre.
                int du = -corners[i][0], dv = -corners[i][1];
                // Cells 5..9 along both axes toward the centre start about 7.1 out. That cuts
                // through the 8..9 drum wall on the diagonal into the radius-7 room.
                fill(cu + du * 5, y + 1, cv + dv * 5, cu + du * 9, y + 4, cv + dv * 9, AIR);
                chest(cu, y + 1, cv, du > 0 ? 1 : 3, LOOT_COMMON);
                set(cu + du, y + 8, cv, SOUL_LANTERN_HANGING);
            }
        }

        /** The square towers on the +u and -u walls. */
        void sideTowers() {
            for (int s : new int[]{1, -1}) {
                int cu = s * (HALF - 2);
                // The roof reaches cu ± 7, so ±8 covers the tower.
                if (!touches(cu - 8, -8, cu + 8, 8)) continue;
                int top = y + 32;
                fill(cu - 6, y - 10, -6, cu + 6, top, 6, BRICK);
                for (int t = 0; t < 6; t++) { // stepped underside
                    // Each step is one smaller per side and one lower: 11 wide at y - 11, down to
                    // a single block at y - 16.
                    fill(cu - 5 + t, y - 11 - t, -5 + t, cu + 5 - t, y - 11 - t, 5 - t, BEDROCK);
                }
                fill(cu - 7, top, -7, cu + 7, top, 7, SMOOTH);   // roof
                for (int i = -7; i <= 7; i += 2) {
                    set(cu + i, top + 1, -7, BRICK);
                    set(cu + i, top + 1, 7, BRICK);
                    set(cu - 7, top + 1, i, BRICK);
                    set(cu + 7, top + 1, i, BRICK);
                }
                // Hollow ground-floor room.
                fill(cu - 4, y + 1, -4, cu + 4, y + 12, 4, AIR);
                set(cu, y + 12, 0, GLIMMER);
                // Doorway on the inner face.
                int inner = cu - s * 6;
                // inner = cu - 6s is the face toward the platform centre; the door is three wide
                // in v.
                fill(inner, y + 1, -1, inner, y + 4, 1, AIR);
                set(inner, y + 5, 0, GLIMMER);
                fill(cu - 5, y + 18, -6, cu + 5, y + 22, -6, BARS_X);
                fill(cu - 5, y + 18, 6, cu + 5, y + 22, 6, BARS_X);
                set(cu + s * 6, y + 26, 0, GLIMMER);
                set(cu + s * 6, y + 27, 0, GLIMMER);
            }
        }

        // ------------------------------------------------------------- keep

        /** The keep on the -v edge: hollow tower with a spiral core, an upper gallery and a stepped roof. */
        void keep() {
            // u ±9 and v -67..-49 enclose the pilasters on the ±8, -66 and -50 faces.
            if (!touches(-9, -HALF - 7, 9, -HALF + 11)) return;
            int top = y + 68;
            // The body spans u ±7 and v -65..-51 around v = -58. Walls are two thick, since the
            // hollow is u ±5, v -63..-53.
            fill(-7, y - 20, -65, 7, top, -51, BRICK);
            for (int t = 0; t < 7; t++) { // stepped underside
                // 13x13 at y - 21, shrinking one per side per step, to a single block at y - 27
                // with the marker below at y - 28.
                fill(-6 + t, y - 21 - t, -64 + t, 6 - t, y - 21 - t, -52 - t, BEDROCK);
            }
            set(0, y - 28, -58, GLIMMER);
            // Pilasters on all four faces.
            for (int i = -6; i <= 6; i += 4) {
                fill(i, y + 1, -66, i, top, -66, PILLAR);
                fill(i, y + 1, -50, i, top, -50, PILLAR);
                fill(-8, y + 1, -58 + i, -8, top, -58 + i, PILLAR);
                fill(8, y + 1, -58 + i, 8, top, -58 + i, PILLAR);
            }
            fill(-5, y + 1, -63, 5, top - 1, -53, AIR); // hollow interior

            int lift = y + 60;
            spiral(0, -58, y, 60, 2, 0, 4, true);
            // Gallery floor around the spiral at the top.
            fill(-5, lift, -63, 5, lift, -61, SMOOTH);
            fill(-5, lift, -55, 5, lift, -53, SMOOTH);
            fill(-5, lift, -60, -3, lift, -56, SMOOTH);
            fill(3, lift, -60, 5, lift, -56, SMOOTH);
            // Doorway on the +v face.
            fill(-1, y + 1, -52, 1, y + 4, -51, AIR);
            set(0, y + 5, -51, GLIMMER);
            set(-3, y + 3, -50, GLIMMER);
            set(3, y + 3, -50, GLIMMER);
            // Gallery windows.
            for (int a = -3; a <= 3; a += 3) {
                // Each window clears both wall layers (for example v -65 and -64), four high from
                // lift + 2.
                fill(a, lift + 2, -65, a, lift + 5, -64, AIR);
                fill(a, lift + 2, -52, a, lift + 5, -51, AIR);
                fill(-7, lift + 2, -58 + a, -6, lift + 5, -58 + a, AIR);
                fill(6, lift + 2, -58 + a, 7, lift + 5, -58 + a, AIR);
            }
            fill(-2, lift + 1, -61, 2, lift + 1, -61, STAIRS_S);
            set(0, top - 1, -58, GLIMMER);

            // Stepped roof with a spire.
            for (int t = 0; t < 8; t++) {
                // t = 7 leaves a single block at (0, -58) on top + 8, under the spire from top +
                // 9.
                fill(-7 + t, top + 1 + t, -65 + t, 7 - t, top + 1 + t, -51 - t, t % 2 == 0 ? SMOOTH : BRICK);
            }
            fill(0, top + 9, -58, 0, top + 14, -58, PILLAR);
            set(0, top + 15, -58, GLIMMER);
            for (int yy = y + 14; yy < top; yy += 10) { // windows up the faces
                set(0, yy, -66, GLIMMER);
                set(0, yy, -50, GLIMMER);
                set(-8, yy, -58, GLIMMER);
                set(8, yy, -58, GLIMMER);
            }
        }

        // ------------------------------------------------------------ gatehouse

        /** The gatehouse on the +v edge. */
        void gatehouse() {
            // u ±16 and v 46..72 enclose the side towers at u = ±11, v = 66 with their 5-block
            // rim.
            if (!touches(-16, HALF - 14, 16, HALF + 12)) return;
            // This overlaps curtain rows 56..60. Drawn after curtain(), it refills them, and the
            // passage reopens them.
            fill(-10, y - 6, 50, 10, y + 28, 66, BRICK);
            for (int t = 0; t < 5; t++) { // stepped underside
                fill(-9 + t, y - 7 - t, 51 + t, 9 - t, y - 7 - t, 65 - t, BEDROCK);
            }
            fill(-11, y + 28, 49, 11, y + 28, 67, SMOOTH);
            for (int i = -11; i <= 11; i += 2) {
                set(i, y + 29, 67, BRICK);
                set(i, y + 29, 49, BRICK);
            }
            // Four planes from v = 66 in to 63, widths ±6 to ±3, tops y + 18 down to y + 12, each
            // with a lintel one wider above.
            for (int t = 0; t < 4; t++) { // the archway, narrowing inward
                int w = 6 - t;
                int hh = y + 18 - 2 * t;
                fill(-w, y + 1, HALF + 6 - t, w, hh, HALF + 6 - t, AIR);
                fill(-w - 1, hh + 1, HALF + 6 - t, w + 1, hh + 1, HALF + 6 - t, t % 2 == 0 ? GLIMMER : SMOOTH);
            }
            // The passage through.
            fill(-3, y + 1, HALF - 10, 3, y + 12, HALF + 3, AIR);
            // The pane row sits over the passage at v = 58, the middle curtain row.
            fill(-3, y + 10, HALF - 2, 3, y + 12, HALF - 2, BARS_X);
            set(-4, y + 6, HALF - 4, GLIMMER);
            set(4, y + 6, HALF - 4, GLIMMER);

            // Round towers either side.
            for (int s : new int[]{-1, 1}) {
                int u = s * 11;
                ring(u, y - 12, y + 38, HALF + 6, 0, 4, BRICK);
                cone(u, HALF + 6, y - 13, 4, 2, -1, BEDROCK);
                ring(u, y + 38, y + 38, HALF + 6, 0, 5, SMOOTH);
                cone(u, HALF + 6, y + 39, 4, 2, 1, SMOOTH);
                set(u, y + 32, HALF + 10, GLIMMER);
                set(u, y + 33, HALF + 10, GLIMMER);
            }
        }

        // ------------------------------------------------------------ courtyard

        /** The courtyard: paths, lamps and carpet patches. */
        void courtyard() {
            if (!touches(-HALF, -HALF, HALF, HALF)) return;
            // Paths from the arena out toward the four walls.
            fill(-3, y, -HALF + 9, 3, y, -36, SMOOTH);
            fill(-3, y, 36, 3, y, HALF - 10, SMOOTH);
            fill(36, y, -3, HALF - 8, y, 3, SMOOTH);
            fill(-HALF + 8, y, -3, -36, y, 3, SMOOTH);
            // Lamps at 39, 44 and 49, one block outside each path's ±3 edge.
            for (int i = 39; i <= 49; i += 5) { // lamps along both sides of each path
                for (int s : new int[]{-1, 1}) {
                    lamp(-4, i * s); lamp(4, i * s);
                    lamp(i * s, -4); lamp(i * s, 4);
                }
            }
            // A 9x9 carpet pattern in each of the eight spots between houses and paths.
            for (int qu : new int[]{-1, 1}) {
                for (int qv : new int[]{-1, 1}) {
                    for (int i = 0; i < 9; i++) {
                        for (int j = 0; j < 9; j++) {
                            // Cells where carpet() holds stay bare. Spots are centred at (±22,
                            // ±48) and (±48, ±22).
                            if (carpet(i, j)) continue;
                            set(qu * 22 + i - 4, y, qv * 48 + j - 4, GLIMMER);
                            set(qu * 48 + i - 4, y, qv * 22 + j - 4, GLIMMER);
                        }
                    }
                }
            }
        }

        void lamp(int u, int v) {
            fill(u, y + 1, v, u, y + 3, v, PILLAR);
            set(u, y + 4, v, GLIMMER);
            set(u, y + 5, v, SLAB);
        }

        /** Distance in degrees from the nearest multiple of {@code period}. */
        static double offGrid(double deg, double period) {
            // The double modulo copes with negatives: offGrid(-5, 15) gives m = 10 and returns 5.
            double m = ((deg % period) + period) % period;
            return Math.min(m, period - m);
        }

        // --------------------------------------------------------------- arena

        /** The round arena at the platform centre. */
        void arena() {
            // 39 covers the outer piers, which reach radius 38.5.
            if (!touchesDisc(0, 0, 39.0)) return;
            // The floor, with a carpet pattern in the middle.
            for (int u = -13; u <= 13; u++) {
                for (int v = -13; v <= 13; v++) {
                    set(u, y, v, carpet(u + 13, v + 13) ? TILES : SMOOTH);
                }
            }
            // Dotted ring at radius 22.
            for (int k = 0; k < 64; k += 2) {
                double ang = k * Math.PI * 2 / 64;
                set(sr(Math.cos(ang) * 22), y, sr(Math.sin(ang) * 22), GLIMMER);
            }
            // Seating tiers, rising one block per ring outward.
            for (int r = 27; r <= 35; r++) {
                // h runs from y + 1 at r = 27 to y + 9 at r = 35. At r = 27 the riser range
                // y+1..h-1 is empty.
                int h = y + (r - ARENA_FLOOR);
                ring(0, y + 1, h - 1, 0, r, r, BRICK); // riser
                ring(0, h, h, 0, r, r, (r & 1) == 0 ? TILES : SMOOTH);
            }
            // Outward-facing blocks along every other tier.
            for (int r = 28; r <= 34; r += 2) {
                int h = y + (r - ARENA_FLOOR);
                for (int u = -r - 1; u <= r + 1; u++) {
                    for (int v = -r - 1; v <= r + 1; v++) {
                        double dd = Math.sqrt(u * u + v * v);
                        if (Math.abs(dd - r) < 0.5) set(u, h, v, outward(u, v));
                    }
                }
            }
            // The outer wall.
            int sy = y + 20;
            ring(0, y + 1, sy, 0, ARENA_WALL, ARENA_WALL + 1, BRICK);
            // Windows cut through the wall every 15 degrees, with piers on the
            // outer face halfway between them.
            for (int u = -ARENA_WALL - 2; u <= ARENA_WALL + 2; u++) {
                for (int v = -ARENA_WALL - 2; v <= ARENA_WALL + 2; v++) {
                    double rr = Math.sqrt(u * u + v * v);
                    // Only the band 35.5..38.5 is visited: the wall cells plus one ring outside
                    // for piers.
                    if (rr < ARENA_WALL - 0.5 || rr >= ARENA_WALL + 2.5) continue;
                    double deg = Math.toDegrees(Math.atan2(v, u)) + 360;
                    // Within 2.5 degrees of each multiple of 15: 24 windows, about three blocks
                    // wide at radius 37 and six high from y + 11.
                    if (rr < ARENA_WALL + 1.5) { // a window
                        if (offGrid(deg, 15) < 2.5) fill(u, y + 11, v, u, y + 16, v, AIR);
                    } else if (offGrid(deg + 7.5, 15) < 1.25) { // a pier
                        fill(u, y + 1, v, u, sy, v, PILLAR);
                    }
                }
            }
            // The cap covers radii 35..38, overhanging the two-block wall by one on each side.
            ring(0, sy + 1, sy + 1, 0, ARENA_WALL - 1, ARENA_WALL + 2, SMOOTH);
            for (int k = 0; k < 96; k += 2) { // crenellations
                double ang = k * Math.PI * 2 / 96;
                set(sr(Math.cos(ang) * (ARENA_WALL + 2)), sy + 2, sr(Math.sin(ang) * (ARENA_WALL + 2)), BRICK);
            }
            for (int k = 0; k < 12; k++) {
                // The half-step puts the 12 markers at 15, 45, ... degrees, off the cardinal
                // entrances.
                double ang = (k + 0.5) * Math.PI * 2 / 12;
                set(sr(Math.cos(ang) * (ARENA_WALL + 1)), sy + 1, sr(Math.sin(ang) * (ARENA_WALL + 1)), GLIMMER);
            }

            // Entrances on the four cardinals, flanked by posts.
            for (int dir = 0; dir < 4; dir++) {
                int du = Dir.DX[dir], dv = Dir.DZ[dir];
                // Cuts from r = 27 through the wall at 37, five wide and five high, restoring the
                // floor beneath. It comes after seating and wall so nothing refills it.
                for (int r = ARENA_FLOOR + 1; r <= ARENA_WALL + 1; r++) {
                    for (int w = -2; w <= 2; w++) {
                        int u = du * r + (du == 0 ? w : 0);
                        int v = dv * r + (dv == 0 ? w : 0);
                        fill(u, y + 1, v, u, y + 5, v, AIR);
                        set(u, y, v, SMOOTH);
                    }
                }
                int pu = du * (ARENA_FLOOR + 1), pv = dv * (ARENA_FLOOR + 1);
                // The offset is perpendicular to the entrance, putting posts at ±3, just outside
                // the ±2 cut.
                int su = dv != 0 ? 3 : 0, sv = du != 0 ? 3 : 0;
                set(pu + su, y + 1, pv + sv, PILLAR);
                set(pu + su, y + 2, pv + sv, GLIMMER);
                set(pu - su, y + 1, pv - sv, PILLAR);
                set(pu - su, y + 2, pv - sv, GLIMMER);
            }
        }

        // ---------------------------------------------------------- reliquary

        /**
         * The reliquary at the centre: a stepped dais with a cage holding the relic
         * chest, and the Void Guardian at {@link #guardianPost(int[])}.
         */
        void reliquary() {
            // 14 covers the overhead ring (radius 8) and the guardian 10.5 out.
            if (!touchesDisc(0, 0, 14.0)) return;
            // Stepped dais.
            fill(-5, y + 1, -5, 5, y + 1, 5, SMOOTH);
            // Dais tiers are 11x11, 9x9 and 7x7 at y + 1 to y + 3, with a three-wide flight on
            // each side at 6, 5, 4.
            fill(-4, y + 2, -4, 4, y + 2, 4, BRICK);
            fill(-3, y + 3, -3, 3, y + 3, 3, TILES);
            for (int dir = 0; dir < 4; dir++) { // stairs up each side
                int du = Dir.DX[dir], dv = Dir.DZ[dir];
                int climb = dir == 0 ? STAIRS_S : dir == 1 ? STAIRS_W : dir == 2 ? STAIRS_N : STAIRS_E;
                for (int w = -1; w <= 1; w++) {
                    int pu = du == 0 ? w : 0, pv = dv == 0 ? w : 0;
                    set(du * 6 + pu, y + 1, dv * 6 + pv, climb);
                    set(du * 5 + pu, y + 2, dv * 5 + pv, climb);
                    set(du * 4 + pu, y + 3, dv * 4 + pv, climb);
                }
                set(du * 5 + (du == 0 ? 3 : 0), y + 2, dv * 5 + (dv == 0 ? 3 : 0), GLIMMER);
                set(du * 5 - (du == 0 ? 3 : 0), y + 2, dv * 5 - (dv == 0 ? 3 : 0), GLIMMER);
            }
            // The cage on top of the dais.
            int cb = y + 3 + CAGE_HEIGHT;
            // cb = y + 3 + CAGE_HEIGHT = y + 9. Posts at (±3, ±3) run to cb + 1 under their caps.
            for (int su = -3; su <= 3; su += 6) { // corner posts
                for (int sv = -3; sv <= 3; sv += 6) {
                    fill(su, y + 4, sv, su, cb + 1, sv, PILLAR);
                    set(su, cb + 2, sv, GLIMMER);
                }
            }
            for (int a = -2; a <= 2; a++) { // walls
                // 44 goes on the v = ±3 sides and 45 on the u = ±3 sides, leaving the corners to
                // the posts.
                fill(a, y + 4, -3, a, cb, -3, WARD_BARS_X);
                fill(a, y + 4, 3, a, cb, 3, WARD_BARS_X);
                fill(-3, y + 4, a, -3, cb, a, WARD_BARS_Z);
                fill(3, y + 4, a, 3, cb, a, WARD_BARS_Z);
            }
            // Clears exactly the box wards() returns. It must come after the walls and before the
            // chest.
            fill(-2, y + 4, -2, 2, cb, 2, AIR);
            // Stepped roof with a spire.
            fill(-3, cb + 1, -3, 3, cb + 1, 3, SMOOTH);
            fill(-2, cb + 2, -2, 2, cb + 2, 2, BRICK);
            fill(-1, cb + 3, -1, 1, cb + 3, 1, SMOOTH);
            // Above the spire sits a marker at cb + 7. Below, a 21 strand and 28 cap hang into the
            // cage from cb.
            fill(0, cb + 4, 0, 0, cb + 6, 0, PILLAR);
            set(0, cb + 7, 0, GLIMMER);
            set(0, cb, 0, CHAIN);
            set(0, cb - 1, 0, SOUL_LANTERN_HANGING);
            for (int su = -1; su <= 1; su += 2) {
                for (int sv = -1; sv <= 1; sv += 2) {
                    set(su * 2, y + 3, sv * 2, GLIMMER);
                }
            }
            chest(0, y + 4, 0, 2, LOOT_RELIC);
            // Ring overhead.
            ring(0, y + 18, y + 18, 0, 7, 8, SMOOTH);
            // Eight markers at 45-degree steps on radius 7.5, between the ring's 7 and 8.
            for (int k = 0; k < 8; k++) {
                double ang = k * Math.PI / 4;
                set(sr(Math.cos(ang) * 7.5), y + 18, sr(Math.sin(ang) * 7.5), GLIMMER);
            }
            // Must stay equal to guardianPost().
            double[] post = {0.5, y + 1, -10.5};
            mob(GUARDIAN, post[0], post[1], post[2], 0, Canvas.PERSIST | Canvas.POST);
        }

        // --------------------------------------------------------------- houses

        /** A house in one courtyard quadrant: a chapel on the -v side, a library on the +v side. */
        void house(int q) {
            // Centres at (±39, ±39); each house spans cu ± 8 and cv ± 8.
            int[][] centres = {{HALF - 21, -(HALF - 21)}, {-(HALF - 21), -(HALF - 21)},
                    {-(HALF - 21), HALF - 21}, {HALF - 21, HALF - 21}};
            int cu = centres[q][0], cv = centres[q][1];
            if (!touches(cu - 10, cv - 10, cu + 10, cv + 10)) return;
            // s mirrors u for the -u houses. v is never reflected; cv chooses chapel or library
            // instead.
            int s = cu > 0 ? 1 : -1;
            int roofY = y + 17;
            fill(cu - 8, y + 1, cv - 8, cu + 8, roofY, cv + 8, BRICK);        // walls
            fill(cu - 7, y + 1, cv - 7, cu + 7, roofY - 1, cv + 7, AIR);
            // Eight steps, from 17x17 at roofY + 1 to 3x3 at roofY + 8, with the marker at roofY +
            // 9.
            for (int t = 0; t < 8; t++) { // stepped pyramid roof
                int vv = cv - 8 + t;
                fill(cu - 8 + t, roofY + 1 + t, vv, cu + 8 - t, roofY + 1 + t, cv + 8 - t,
                        t % 2 == 0 ? SMOOTH : BRICK);
            }
            set(cu, roofY + 9, cv, GLIMMER);
            // Corner posts and windows on all four walls.
            for (int a : new int[]{-8, 8}) {
                for (int b : new int[]{-8, 8}) {
                    fill(cu + a, y + 1, cv + b, cu + a, roofY + 1, cv + b, PILLAR);
                }
                for (int w = -4; w <= 4; w += 4) {
                    // 25 on the ±u faces and 24 on the ±v faces, at offsets -4, 0 and 4.
                    fill(cu + a, y + 5, cv + w, cu + a, y + 13, cv + w, BARS_Z);
                    fill(cu + w, y + 5, cv + a, cu + w, y + 13, cv + a, BARS_X);
                }
            }
            // Doorways: one on the -u side (mirrored), one facing the v = 0 path.
            int dropSide = cv > 0 ? -8 : 8;
            // Local u = -8 maps to cu - 8s, the face toward u = 0 for both signs (u = ±31).
            hfill(cu, cv, s, -8, y + 1, -1, -8, y + 4, 1, AIR);
            // dropSide also points toward v = 0: -8 for +v houses, 8 for -v houses.
            fill(cu - 1, y + 1, cv + dropSide, cu + 1, y + 4, cv + dropSide, AIR);
            hset(cu, cv, s, -8, y + 5, 0, GLIMMER);
            set(cu, y + 5, cv + dropSide, GLIMMER);
            for (int a = -4; a <= 4; a += 8) {
                for (int b = -4; b <= 4; b += 8) set(cu + a, roofY, cv + b, GLIMMER); // ceiling lights
            }

            if (cv < 0) chapel(cu, cv, s);
            else library(cu, cv, s);
        }

        /** Sets a block in house-local coordinates, mirrored in u for the -u houses. */
        void hset(int cu, int cv, int s, int u, int y, int v, int m) {
            set(cu + s * u, y, cv + v, mirror(m, s));
        }

        /** {@link #hset} over a box. */
        void hfill(int cu, int cv, int s, int u0, int y0, int v0, int u1, int y1, int v1, int m) {
            // Only u is scaled by s, and the material goes through mirror(), so u-facing blocks
            // keep their facing relative to the house.
            fill(cu + s * u0, y0, cv + v0, cu + s * u1, y1, cv + v1, mirror(m, s));
        }

        void hchest(int cu, int cv, int s, int u, int y, int v, int dir) {
            chest(cu + s * u, y, cv + v, mirrorDir(dir, s), LOOT_COMMON);
        }

        /** The chapel: rows of pews facing an altar, with chests. */
        void chapel(int cu, int cv, int s) {
            // Five rows at v = -3..5, split by an aisle at u = 0, facing the altar on the -v wall.
            for (int v = -3; v <= 5; v += 2) { // pews either side of the aisle
                hfill(cu, cv, s, -5, y + 1, v, -1, y + 1, v, STAIRS_S);
                hfill(cu, cv, s, 1, y + 1, v, 5, y + 1, v, STAIRS_S);
            }
            hfill(cu, cv, s, -3, y + 1, -7, 3, y + 1, -5, SMOOTH); // altar platform
            hfill(cu, cv, s, -1, y + 2, -6, 1, y + 2, -6, TILES);
            hfill(cu, cv, s, 0, y + 2, -7, 0, y + 9, -7, PILLAR);
            hset(cu, cv, s, 0, y + 10, -7, GLIMMER);
            hchest(cu, cv, s, -3, y + 2, -6, 2);
            hchest(cu, cv, s, 3, y + 2, -6, 2);
            hchest(cu, cv, s, 6, y + 1, 6, 3);
            hset(cu, cv, s, 6, y + 1, 5, SLAB);
            hset(cu, cv, s, 6, y + 1, 7, SLAB);
        }

        /** The library: rows of shelves, with chests along one wall. */
        void library(int cu, int cv, int s) {
            for (int v = -4; v <= 5; v += 3) { // shelf rows
                // The solid block goes first. The 11 layers and the cleared floor row at y + 1
                // then cut into it, so this order matters.
                hfill(cu, cv, s, -5, y + 1, v, 3, y + 6, v, SMOOTH);
                for (int yy = y + 2; yy <= y + 6; yy += 2) {
                    hfill(cu, cv, s, -4, yy, v, 2, yy, v, SLAB_TOP);
                }
                hfill(cu, cv, s, -4, y + 1, v, 2, y + 1, v, AIR);
            }
            hchest(cu, cv, s, 5, y + 1, -5, 3);
            hchest(cu, cv, s, 5, y + 1, 0, 3);
            hchest(cu, cv, s, 5, y + 1, 3, 3);
            hset(cu, cv, s, 6, y + 1, -2, SLAB);
            hset(cu, cv, s, 6, y + 1, 2, SLAB);
        }

        // ------------------------------------------------------------ terrace

        /**
         * The terrace outside the gatehouse between the two stairs, with a railed
         * balcony, a tapered underside and hanging strands beneath.
         */
        void terrace() {
            int span = 24;
            // The box covers the deck, the balcony up to v = 80 and the lamp posts at v = 67.
            if (!touches(-span, 64, span, 82)) return;
            for (int u = -span; u <= span; u++) {
                // The deck starts at v = 67, just past the gatehouse body that ends at 66.
                for (int v = 67; v <= 75; v++) {
                    // Treads below platform level stay open; the deck would otherwise seal the top
                    // of each spiral.
                    if (onStair(u, v)) continue;
                    set(u, y, v, SMOOTH);
                    set(u, y - 1, v, BRICK);
                }
            }
            // The railed balcony.
            fill(-4, y, 76, 4, y, STAIR_V, TILES);
            fill(-4, y - 1, 76, 4, y - 1, STAIR_V, BRICK);
            for (int u = -4; u <= 4; u++) set(u, y + 1, STAIR_V, SLAB);
            for (int v = STAIR_V - 4; v <= STAIR_V; v++) {
                set(-4, y + 1, v, SLAB);
                set(4, y + 1, v, SLAB);
            }
            set(-4, y + 2, STAIR_V, GLIMMER);
            set(4, y + 2, STAIR_V, GLIMMER);
            set(0, y + 2, STAIR_V, GLIMMER);

            for (int i = 0; i < 10; i++) { // tapered underside
                // Radius falls from 3 to about 0.43 at i = 9, under the balcony at v = 78.
                double r = 3.0 - i / 3.5;
                ring(0, y - 2 - i, y - 2 - i, STAIR_V - 2, 0, Math.max(0.0, r), BEDROCK);
            }
            set(0, y - 12, STAIR_V - 2, GLIMMER);
            for (int i = -1; i <= 1; i++) { // three strands, the middle one longest
                int len = i == 0 ? 22 : 14;
                // Strands at u = -3, 0, 3 on v = 80 start at y - 2, directly under the balcony
                // slab.
                fill(i * 3, y - 2 - len, STAIR_V, i * 3, y - 2, STAIR_V, CHAIN);
                set(i * 3, y - 3 - len, STAIR_V, SOUL_LANTERN_HANGING);
            }
            for (int s : new int[]{-1, 1}) { // lamp posts
                fill(s * 6, y + 1, 67, s * 6, y + 3, 67, PILLAR);
                set(s * 6, y + 4, 67, GLIMMER);
                set(s * 6, y + 5, 67, SLAB);
            }
        }

        /** Whether (u, v) lies on a stair tread, which the terrace must leave open. */
        boolean onStair(int u, int v) {
            for (int s : new int[]{-1, 1}) {
                // For s = -1, du = -(u + 14) reflects the -u stair into the +u frame stair() draws
                // in; dv is never reflected.
                int du = s * (u - s * STAIR_U);
                int dv = v - STAIR_V;
                double r = Math.sqrt(du * du + dv * dv);
                // Same outer limit as the tread loop in stair().
                if (r >= STAIR_OUT + 0.5) continue;
                // At landing sectors the stair puts its own floor at y, so the deck may fill them.
                if (landing(du, dv)) continue;
                return true;
            }
            return false;
        }

        static boolean landing(int du, int dv) {
            int sector = sectorOf(du, dv);
            // Sectors 0 and 21..23 cover atan2 angles -135 to -75 degrees, the side facing -v
            // toward the castle.
            return sector == 0 || sector >= 21; // 21,22,23 are 315,330,345 degrees
        }

        /** The 15-degree sector of (du, dv) around a stair centre. */
        static int sectorOf(int du, int dv) {
            // The +90 puts sector 0 at (0, -1). For example (0, -5) is sector 0, (5, 0) is 6, (0,
            // 5) is 12 and (-5, 0) is 18; the result is always 0..23.
            double t = Math.toDegrees(Math.atan2(dv, du)) + 90;
            while (t < 0) t += 360;
            while (t >= 360) t -= 360;
            return (int) Math.floor(t / 15);
        }

        /** One spiral stair from the platform down to the foot level; s picks the +u or mirrored -u copy. */
        void stair(int s) {
            int cu = s * STAIR_U;
            int cv = STAIR_V;
            // u reaches 13 to include the marker pillar at cu ± 12. v covers the base ring of
            // radius 10 plus one.
            if (!touches(cu - STAIR_OUT - STAIR_IN, cv - STAIR_OUT - 2, cu + STAIR_OUT + STAIR_IN, cv + STAIR_OUT + 2)) return;
            int outR = STAIR_OUT + 1;
            level(cu - outR, cv - outR, cu + outR, cv + outR, foot, 12, 12, BEDROCK);
            ring(cu, foot, foot, cv, 0, 10, TILES);
            ring(cu, foot, foot, cv, 10, 10, SMOOTH);
            // The column (radius 3) rises from foot + 1 to y + 6, inside the treads' inner edge at
            // 3.5.
            ring(cu, foot + 1, y + 6, cv, 0, 3, BRICK); // central column
            ring(cu, y + 7, y + 7, cv, 0, 3, SMOOTH);
            set(cu, y + 8, cv, GLIMMER);
            for (int u = -STAIR_OUT; u <= STAIR_OUT; u++) {
                for (int v = -STAIR_OUT; v <= STAIR_OUT; v++) {
                    double r = Math.sqrt(u * u + v * v);
                    if (r < STAIR_IN - 0.5 || r >= STAIR_OUT + 0.5) continue;
                    // u is the +u design; gu reflects it for the -u copy and leaves v unchanged.
                    int gu = cu + s * u;
                    int sector = sectorOf(u, v);
                    // One step per sector; each full turn descends 24 blocks.
                    for (int n = 0; ; n++) {
                        // 24 one-block sectors make a turn of exactly 24. Sector 0 of the next
                        // turn sits one below sector 23, with 24 blocks over each tread.
                        int yy = y - sector - 24 * n;
                        // Cells with y - sector below foot + 1 get nothing.
                        if (yy < foot + 1) break;
                        // Only the first-turn sector 0 is flat and flush with the platform. Every
                        // other tread uses the step material from climb().
                        boolean top = sector == 0 && n == 0;
                        set(gu, yy, cv + v, top ? SMOOTH : mirror(climb(u, v), s));
                        set(gu, yy - 1, cv + v, SMOOTH);
                        // On the first turn, sectors 21..23 also get a floor at platform level
                        // over their descending steps, forming the landing onStair() leaves open.
                        if (n == 0 && sector >= 21) { // the landing at platform level
                            set(gu, y, cv + v, SMOOTH);
                            set(gu, y - 1, cv + v, SMOOTH);
                        }
                        // Sectors 3, 9, 15 and 21, innermost cells only. The light is projected to
                        // radius 3, for example (4, 0) to (3, 0), two above the tread.
                        if (sector % 6 == 3 && r < STAIR_IN + 0.5) { // lights by the column
                            int ru = sr(u * 3.0 / r);
                            int rv = sr(v * 3.0 / r);
                            set(cu + s * ru, yy + 2, cv + rv, GLIMMER);
                        }
                    }
                }
            }
            // A marker pillar beside the stair foot.
            int ladder = cu + s * (STAIR_IN + 8);
            // The pillar stands at local u = 12, three beyond the treads, nine high above the
            // foot.
            fill(ladder, foot + 1, cv, ladder, foot + 9, cv, BEDROCK);
            set(ladder, foot + 10, cv, GLIMMER);
        }

        /** The step material facing along the spiral at (u, v). */
        static int climb(int u, int v) {
            // (sin a, -cos a) points toward decreasing angle, which is up the spiral; the larger
            // component picks the facing. For example (5, 0) gives 12 and (0, 5) gives 14.
            double a = Math.atan2(v, u);
            double tu = Math.sin(a);
            double tv = -Math.cos(a);
            if (Math.abs(tu) > Math.abs(tv)) return tu > 0 ? STAIRS_E : STAIRS_W;
            return tv > 0 ? STAIRS_S : STAIRS_N;
        }

        // ------------------------------------------------------------ isles

        /** Mirrored pairs of small floating isles around the castle. */
        void isles() {
            for (int k = 0; k < ISLE_PAIRS; k++) {
                // Base angles -72, -36, 0, 36 and 72 degrees spread five isles over the +u half
                // before the random term.
                double a = -Math.PI / 2 + (k + 0.5) * Math.PI / ISLE_PAIRS
                        + (d.unit(k, 700, 0) - 0.5) * 0.25;
                double dist = HALF + 20 + d.unit(k, 701, 0) * 20;
                int u = sr(Math.cos(a) * dist);
                int v = sr(Math.sin(a) * dist);
                // Skipping u < 8 keeps each pair at least 16 apart. The second test keeps isles
                // off the +v side near the terrace and stairs.
                if (u < 8 || (v > HALF - 1 && u < 37)) continue;
                int iy = y - 34 + d.pick(k, 702, 0, 60);
                int r = 3 + d.pick(k, 703, 0, 3);
                int kind = d.pick(k, 704, 0, 4);
                // Keep the isle's reach (r + 2, as in isle()) clear of the corner tower reach (12
                // around (58, ±58)), which spans the isles' heights.
                if (Math.hypot(u - (HALF - 2), Math.abs(v) - (HALF - 2)) < 12 + r + 2) continue;
                // Both copies share height, size and kind; s lets isle() mirror the asymmetric
                // kinds.
                for (int s : new int[]{-1, 1}) isle(s * u, iy, v, r, kind, s);
            }
        }

        void isle(int cu, int cy, int cv, int r, int kind, int s) {
            if (!touchesDisc(cu, cv, r + 2)) return;
            disc(cu, cy, cv, r, TILES);
            cone(cu, cv, cy - 1, r, 1, -1, BEDROCK); // tapered underside
            set(cu, cy - r - 1, cv, GLIMMER);
            switch (kind) {
                case 0: {
                    fill(cu - 1, cy + 1, cv, cu - 1, cy + 3, cv, PILLAR);
                    fill(cu + 1, cy + 1, cv, cu + 1, cy + 3, cv, PILLAR);
                    set(cu, cy + 3, cv, SMOOTH);
                    set(cu, cy + 4, cv, SLAB);
                    // The last argument flips the door for the -u copy.
                    door(cu, cy + 1, cv, 0, s < 0);
                    break;
                }
                case 1: {
                    set(cu - 1, cy + 1, cv, SLAB);
                    set(cu, cy + 1, cv, SLAB);
                    set(cu + 1, cy + 1, cv, SLAB);
                    // The 2s offset keeps the post on mirrored sides.
                    fill(cu + 2 * s, cy + 1, cv - 1, cu + 2 * s, cy + 3, cv - 1, PILLAR);
                    set(cu + 2 * s, cy + 4, cv - 1, GLIMMER);
                    break;
                }
                case 2: {
                    fill(cu, cy + 1, cv, cu, cy + 9, cv + 1, BEDROCK);
                    break;
                }
                default: { // Menger sponge
                    // A 9x9x9 box centred on the isle from cy + 1. The marker at (cu, cy + 5, cv)
                    // falls at i = j = k = 4, which menger() leaves empty.
                    for (int i = 0; i < 9; i++) {
                        for (int j = 0; j < 9; j++) {
                            for (int k = 0; k < 9; k++) {
                                if (menger(i, j, k)) set(cu - 4 + i, cy + 1 + j, cv - 4 + k, SMOOTH);
                            }
                        }
                    }
                    set(cu, cy + 5, cv, GLIMMER);
                    break;
                }
            }
        }

        /** Menger membership over a 9^3 box (base three, middle digit removed). */
        static boolean menger(int i, int j, int k) {
            // A cell is removed when two or more coordinates have digit 1 in the same base-three
            // place. (1, 1, 0) goes, (3, 0, 0) stays, and (0, 0, 0) skips the loop and stays; 400
            // of 729 cells remain.
            while (i > 0 || j > 0 || k > 0) {
                int c = (i % 3 == 1 ? 1 : 0) + (j % 3 == 1 ? 1 : 0) + (k % 3 == 1 ? 1 : 0);
                if (c >= 2) return false;
                i /= 3;
                j /= 3;
                k /= 3;
            }
            return true;
        }
    }
}
