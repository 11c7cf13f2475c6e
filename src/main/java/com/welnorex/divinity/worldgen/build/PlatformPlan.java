package com.welnorex.divinity.worldgen.build;

/**
 * A straight track corridor with a covered platform on each side of its middle,
 * a kiosk with a loot chest, and a gate at each end. {@code p[3]} selects the
 * axis: 0 runs the track along z, anything else along x.
 */
public final class PlatformPlan implements Plan {
    /** Half-length of the side platforms. */
    static final int PLATFORM = 30;
    /** Half-length of the track. */
    static final int TRACK = 104;
    public static final String LOOT = "divinity:chests/abyss_room";

    // Long axis along z when p[3] is 0, else along x.
    @Override
    public int[] bounds(int[] p) {
        boolean ns = p[3] == 0;
        // 108 reaches the end wall at a = −107 and the corridor ends at ±107. 12 covers the
        // platform backs at ±9 and the widened corridor at ±11.
        final int alongHalf = TRACK + 4, halfSpan = 12;
        // g − 14 holds the 12-deep fill, and g + 16 covers the end wall's cap at g + 13.
        return new int[]{
                p[0] - (ns ? halfSpan : alongHalf), p[1] - 14, p[2] - (ns ? alongHalf : halfSpan),
                p[0] + (ns ? halfSpan : alongHalf), p[1] + 16, p[2] + (ns ? alongHalf : halfSpan)};
    }

    @Override
    public void draw(Draft d, int[] p) {
        new Build(d, p[0], p[1], p[2], p[3]).run();
    }

    private static final class Build extends Local {
        final int g;
        final boolean ns;

        Build(Draft d, int ox, int g, int oz, int axis) {
            super(d, ox, oz);
            this.g = g;
            ns = axis == 0;
        }

        /**
         * Plan coordinates are a along the track and b across it. When ns they are swapped, which
         * mirrors rather than rotates the layout, so facings need a separate table per axis.
         */
        int u(int a, int b) {
            return ns ? b : a;
        }

        int v(int a, int b) {
            return ns ? a : b;
        }

        void put(int a, int y, int b, int m) {
            set(u(a, b), y, v(a, b), m);
        }

        void box(int a0, int y0, int b0, int a1, int y1, int b1, int m) {
            fill(u(a0, b0), y0, v(a0, b0), u(a1, b1), y1, v(a1, b1), m);
        }

        /** Stair block for plan direction {@code dir}, mapped into the build frame. */
        int stairs(int dir) {
            // The facing index depends on the axis the plan runs along.
            int d = ns
                    ? switch (dir) {
                        case 0 -> 2;
                        case 1 -> 0;
                        case 2 -> 1;
                        default -> 3;
                    }
                    : switch (dir) {
                        case 0 -> 1;
                        case 1 -> 3;
                        case 2 -> 2;
                        default -> 0;
                    };
            return Mat.stairs(d, false);
        }

        int rail() {
            return ns ? Mat.RAIL_Z : Mat.RAIL_X;
        }

        int barsAlong() {
            return ns ? Mat.BARS_Z : Mat.BARS_X;
        }

        /** Facing toward plan +b or -b in the build frame. */
        int facingAlongB(boolean positive) {
            if (ns) return positive ? 1 : 3;
            return positive ? 2 : 0;
        }

        void run() {
            corridor();
            tracks();
            for (int side : new int[]{-1, 1}) platform(side);
            // Must follow platform(): the kiosk overwrites the negative platform's cross and
            // whatever posts and seats it overlaps.
            kiosk();
            ends();
        }

        /** Clears the corridor above the floor and fills below it; wider around
         * the platforms. */
        void corridor() {
            for (int a = -107; a <= 107; a++) {
                // Eleven wide each side for |a| ≤ 32, covering the platforms and their end stairs
                // at ±31. Four elsewhere, for the rail bed.
                int half = Math.abs(a) <= 32 ? 11 : 4;
                for (int b = -half; b <= half; b++) {
                    int uu = u(a, b), vv = v(a, b);
                    // Only columns inside the draft.
                    if (!d.inside(ox + uu, g, oz + vv)) continue;
                    clear(uu, g + 1, vv, uu, g + 9, vv);
                    fillDown(uu, g, vv, 12, Mat.BEDROCK);
                }
            }
        }

        void tracks() {
            // Rail bed.
            box(-TRACK, g, -4, TRACK, g, 4, Mat.SMOOTH);
            // Two rails, with markers down the centre away from the platforms.
            for (int a = -TRACK; a <= TRACK; a++) {
                for (int b : new int[]{-2, 2}) {
                    // Each rail sits on a base of material 4 that replaces the bed at b ±2.
                    put(a, g, b, Mat.TILES);
                    put(a, g + 1, b, rail());
                }
                // Centre markers at every multiple of 8 from 32 outward, in both directions.
                if (Math.abs(a) > 30 && a % 8 == 0) put(a, g, 0, Mat.GLIMMER);
            }
            // Posts past the platforms every 16 blocks, alternating sides.
            for (int a = -96; a <= 96; a += 16) {
                if (Math.abs(a) <= 32) continue;
                // Java's % keeps the sign, so the side depends only on |a|. a = ±48 and ±80 go to
                // b = −4, and ±64 and ±96 go to b = +4.
                int b = (a / 16) % 2 == 0 ? 4 : -4;
                box(a, g + 1, b, a, g + 4, b, Mat.PILLAR);
                put(a, g + 5, b, Mat.GLIMMER);
                put(a, g + 6, b, Mat.SLAB);
            }
        }

        /** One side platform: deck, edge trim, end stairs, roof on posts and a
         * back wall. */
        void platform(int side) {
            // The deck spans b 4 to 9 or −9 to −4. Edge is the track side and back is the far
            // side.
            int b0 = side > 0 ? 4 : -9, b1 = side > 0 ? 9 : -4;
            int edge = side > 0 ? 4 : -4, back = side > 0 ? 9 : -9;
            box(-PLATFORM, g + 1, b0, PLATFORM, g + 1, b1, Mat.SMOOTH); // under the deck
            box(-PLATFORM, g + 2, b0, PLATFORM, g + 2, b1, Mat.TILES); // deck
            // Trim lines along the track edge.
            box(-PLATFORM, g + 2, edge + side, PLATFORM, g + 2, edge + side, Mat.GLIMMER);
            // The deck's row next to the track is overwritten with material 2, with the marker
            // line one row further from the track.
            box(-PLATFORM, g + 2, edge, PLATFORM, g + 2, edge, Mat.SMOOTH);
            // Stairs just past each end of the deck.
            for (int s : new int[]{-1, 1}) {
                int a = s * (PLATFORM + 1);
                // Stairs at a = ±31, one past each deck end, across the full deck width.
                box(a, g + 1, b0, a, g + 1, b1, stairs(s > 0 ? 1 : 0));
            }
            int roof = g + 9;
            // Roof posts along the back.
            for (int a = -24; a <= 24; a += 8)
                box(a, g + 3, back - side, a, roof - 1, back - side, Mat.PILLAR);
            // Roof and eave along the back.
            box(-26, roof, b0, 26, roof, b1, Mat.SLAB);
            box(-26, roof - 1, back, 26, roof - 1, back, Mat.SMOOTH);
            // Roof markers with hanging lights between them.
            for (int a = -20; a <= 20; a += 8) {
                put(a, roof, edge + 2 * side, Mat.GLIMMER);
                put(a + 4, roof - 1, edge + 2 * side, Mat.SOUL_LANTERN_HANGING);
            }
            // Back wall, with rows of stairs in front as seats.
            box(-26, g + 3, back, 26, g + 4, back, Mat.BRICK);
            for (int a = -22; a <= 22; a += 8) {
                // On the negative side, the seat at a = 2 would overlap the kiosk, which spans a
                // −2 to 2. It is the only seat skipped.
                if (Math.abs(a) <= 2 && side < 0) continue; // the kiosk stands here
                for (int k = 0; k < 3; k++) put(a + k, g + 3, back - side, stairs(side > 0 ? 2 : 3));
            }
            // A marker framed by a small cross, two blocks in from the back wall.
            int cb = back - side;
            // The cross sits at b ±7. On the negative side the kiosk, drawn later, replaces it
            // entirely.
            put(0, g + 6, cb - side, Mat.GLIMMER);
            put(1, g + 6, cb - side, Mat.SMOOTH);
            put(-1, g + 6, cb - side, Mat.SMOOTH);
            put(0, g + 7, cb - side, Mat.SMOOTH);
            put(0, g + 5, cb - side, Mat.SMOOTH);
        }

        /** Kiosk on the negative-side platform. */
        void kiosk() {
            int b = -7;
            // Walls at a −2 to 2, b −8 to −6, g + 3 to g + 6. The interior and the front opening
            // are then cut from this shell.
            box(-2, g + 3, b - 1, 2, g + 6, b + 1, Mat.BRICK);
            box(-1, g + 3, b, 1, g + 5, b, Mat.AIR); // interior
            box(-1, g + 4, b + 1, 1, g + 5, b + 1, barsAlong());
            // A two-high doorway at a = 0 on the track-facing side, between the bars.
            put(0, g + 3, b + 1, Mat.AIR);
            put(0, g + 4, b + 1, Mat.AIR);
            box(-3, g + 7, b - 2, 3, g + 7, b + 2, Mat.SLAB);
            put(0, g + 6, b, Mat.GLIMMER);
            // Loot chest inside the kiosk.
            int cu = u(-1, b), cv = v(-1, b);
            chest(cu, g + 3, cv, facingAlongB(true), LOOT);
        }

        void ends() {
            // Low gate at the positive end of the track.
            int a = TRACK + 1;
            box(a, g + 1, -3, a, g + 2, 3, Mat.BRICK);
            box(a, g + 3, -3, a, g + 3, 3, Mat.SLAB);
            put(a, g + 2, -2, Mat.GLIMMER);
            put(a, g + 2, 2, Mat.GLIMMER);
            // Tall end wall at the negative end with an opening.
            int t = -TRACK - 1;
            // The end wall is three deep, from a −107 to −105.
            box(t - 2, g + 1, -7, t, g + 12, 7, Mat.BRICK);
            // The opening is one block deep: the face layer is cleared and the layer behind it is
            // refilled with material 1.
            box(t, g + 1, -4, t, g + 8, 4, Mat.AIR);
            box(t - 1, g + 1, -4, t - 1, g + 8, 4, Mat.BEDROCK);
            box(t - 2, g + 13, -8, t, g + 13, 8, Mat.SMOOTH);
            // The material is chosen by axis, like rail() and barsAlong().
            box(t, g + 9, -5, t, g + 9, 5, ns ? Mat.PILLAR_X : Mat.PILLAR_Z);
            put(t, g + 11, 0, Mat.GLIMMER);
        }
    }
}
