package com.welnorex.divinity.worldgen.build;

import static com.welnorex.divinity.worldgen.build.Mat.*;

/**
 * The oubliette: a round plaza with avenues, obelisks and a colonnade around an
 * open shaft. A stair spirals down the shaft wall from the plaza to a seal disc;
 * below the seal the shaft opens again over a landing on the lower floor, under
 * a hanging crown. {@code p} = {ox, g, oz, floor}.
 */
public final class OubliettePlan implements Plan {
    /** Plaza radius. */
    public static final int PLAZA = 104;
    /** Top of the seal disc. */
    public static final int SEAL_TOP = 575;
    /** Bottom of the seal disc. */
    public static final int SEAL_BOTTOM = 574;
    /** Lowest Y the shaft is hollowed to below the seal. */
    static final int BARRIER_BOTTOM = 544;
    /** Shaft radius. */
    public static final int SHAFT = 24;
    public static final String GUARDIAN = "divinity:void_guardian";
    /**
     * Podium centres, one per diagonal, about 34 blocks out: beyond the shaft rim at 27 and inside
     * the colonnade at 46.
     */
    public static final int[][] POSTS = {{24, -24}, {-24, -24}, {-24, 24}, {24, 24}};

    @Override
    public int[] bounds(int[] p) {
        int ox = p[0], oz = p[2];
        int r = PLAZA;
        int bottom = p[3] - 26; // below the landing's fill
        // Horizontal reach is the plaza plus two. The top, g + 72, clears the tallest part drawn,
        // the obelisk tips at g + 51.
        return new int[]{ox - r - 2, bottom, oz - r - 2, ox + r + 2, p[1] + 72, oz + r + 2};
    }

    @Override
    public void draw(Draft d, int[] p) {
        new Build(d, p[0], p[1], p[2], p[3]).run();
    }

    private static final class Build extends Local {
        /** Plaza ground level and the landing floor below. */
        final int g, floor;

        Build(Draft d, int ox, int g, int oz, int floor) {
            super(d, ox, oz);
            this.g = g;
            this.floor = floor;
        }

        void run() {
            // Nothing is drawn when this draft misses the plaza disc.
            if (!touchesDisc(0, 0, PLAZA + 2.0)) return;
            // Order matters. The plaza clears 48 blocks above ground first, so later parts
            // survive. Shaft() hollows before the stair, seal and crown are placed inside it.
            plaza();
            avenues();
            obelisks();
            colonnade();
            shaft();
            descent();
            seal();
            podiums();
            halo();
            crown();
            landing();
        }

        /** The plaza disc: cleared above, filled below, with marker rings at
         * fixed radii. */
        void plaza() {
            int R = PLAZA;
            for (int u = Math.max(-R, d.x0 - ox); u <= Math.min(R, d.x1 - ox); u++)
                for (int v = Math.max(-R, d.z0 - oz); v <= Math.min(R, d.z1 - oz); v++) {
                    int d2 = u * u + v * v;
                    // Keeps cells whose centre lies within R + 0.5, which gives a round edge.
                    if (d2 >= (R + 0.5) * (R + 0.5)) continue;
                    clear(u, g + 1, v, u, g + 48, v);
                    fillDown(u, g, v, 14, BEDROCK);
                    double r = Math.sqrt(d2);
                    // Default floor material. With rounding, the bands below land at r 36, 48, 60,
                    // 72, 84 and 96.
                    int m = TILES;
                    // A band of the second floor material every 12 blocks out
                    // past r 26.
                    if (r > 26 && (int) Math.round(r) % 12 == 0) m = SMOOTH;
                    set(u, g, v, m);
                }
            // Dotted marker rings.
            for (int R2 : new int[]{40, 64, 88, 100}) {
                // About one cell per three blocks of circumference, and every other cell is
                // marked. R2 40 gives n 83 and 42 dots.
                int n = (int) (2 * Math.PI * R2 / 3);
                for (int k = 0; k < n; k += 2) {
                    double a = 2 * Math.PI * k / n;
                    int u = (int) Math.round(Math.cos(a) * R2);
                    int v = (int) Math.round(Math.sin(a) * R2);
                    set(u, g, v, GLIMMER);
                }
            }
        }

        /** Four paved avenues from r 48 to the plaza edge: paired posts, a
         * centre marker at each pair, and an arch on two pillars at r 96. */
        void avenues() {
            for (int dir = 0; dir < 4; dir++) {
                int dx = Dir.DX[dir], dz = Dir.DZ[dir];
                int px = dz != 0 ? 1 : 0, pz = dx != 0 ? 1 : 0; // perpendicular unit
                for (int r = 48; r <= PLAZA; r++) {
                    // Paving: edge material at ±3, centre material inside.
                    for (int w = -3; w <= 3; w++)
                        set(dx * r + px * w, g, dz * r + pz * w, Math.abs(w) == 3 ? SMOOTH : TILES);
                    // Post pairs at r 48, 58, 68, 78 and 88, at ±5, just outside the paving.
                    if (r % 10 == 8 && r < 92) for (int s : new int[]{-5, 5}) {
                        int u = dx * r + px * s, v = dz * r + pz * s;
                        fill(u, g + 1, v, u, g + 7, v, BEDROCK);
                        set(u, g + 8, v, SLAB);
                    }
                    if (r % 10 == 8 && r < 92) // centre marker between the posts
                        set(dx * r, g, dz * r, GLIMMER);
                }
                // Arch partway in, on two pillars.
                final int R = 96;
                for (int s : new int[]{-6, 6}) {
                    int u = dx * R + px * s, v = dz * R + pz * s;
                    // A 3×3 pillar whose core is then replaced with material 5, leaving a shell of
                    // 3.
                    fill(u - 1, g + 1, v - 1, u + 1, g + 22, v + 1, BRICK);
                    fill(u, g + 1, v, u, g + 22, v, PILLAR);
                    // sg points outward, so the marker goes on each pillar's face toward the
                    // avenue centre.
                    int sg = s > 0 ? 1 : -1;
                    set(u - px * sg, g + 12, v - pz * sg, GLIMMER);
                }
                for (int w = -8; w <= 8; w++) {
                    int u = dx * R + px * w, v = dz * R + pz * w;
                    // Lintel three deep along the avenue, g + 23 to g + 25, resting on the pillar
                    // tops at g + 22. Even offsets get a crest above it.
                    fill(u - dx, g + 23, v - dz, u + dx, g + 25, v + dz, BRICK);
                    if ((w & 1) == 0) set(u, g + 26, v, SLAB);
                }
                set(dx * R, g + 22, dz * R, GLIMMER);
            }
        }

        /** Eight stepped obelisks between the avenues at r 60. */
        void obelisks() {
            for (int k = 0; k < 8; k++) {
                // The half-step offset puts the obelisks at 22.5°, 67.5° and so on, midway between
                // the avenues.
                double a = (k + 0.5) * Math.PI / 4;
                int u = (int) Math.round(Math.cos(a) * 60), v = (int) Math.round(Math.sin(a) * 60);
                // Skipped when its 9×9 footprint misses the draft.
                if (!touches(u - 4, v - 4, u + 4, v + 4)) continue;
                fill(u - 3, g + 1, v - 3, u + 3, g + 2, v + 3, SMOOTH);   // plinth
                fill(u - 2, g + 3, v - 2, u + 2, g + 30, v + 2, BEDROCK);  // shaft
                fill(u - 1, g + 31, v - 1, u + 1, g + 44, v + 1, BEDROCK); // spire
                fill(u, g + 45, v, u, g + 50, v, PILLAR);                 // needle
                set(u, g + 51, v, GLIMMER);
                // Markers at g + 8, g + 18 and g + 28 on the four faces of the five-wide shaft.
                for (int y = g + 8; y <= g + 28; y += 10) {          // side markers
                    set(u - 2, y, v, GLIMMER);
                    set(u + 2, y, v, GLIMMER);
                    set(u, y, v - 2, GLIMMER);
                    set(u, y, v + 2, GLIMMER);
                }
            }
        }

        /** Colonnade ringing the shaft area at r 46. */
        void colonnade() {
            // Radius 49 covers the band's outer edge at 47.5.
            if (!touchesDisc(0, 0, PLAZA - 55)) return;
            int n = 32;
            for (int k = 0; k < n; k++) {
                // Half-step offset: pillars sit at 5.625° plus multiples of 11.25°, so none lies
                // on an axis.
                double a = (k + 0.5) * Math.PI * 2 / n;
                int u = (int) Math.round(Math.cos(a) * 46), v = (int) Math.round(Math.sin(a) * 46);
                // Leave the avenue corridors open.
                if (Math.abs(u) <= 4 || Math.abs(v) <= 4) continue;
                set(u, g + 1, v, SMOOTH);
                fill(u, g + 2, v, u, g + 10, v, PILLAR);
                set(u, g + 11, v, SMOOTH);
            }
            // Ring band on top of the pillars.
            for (int u = -48; u <= 48; u++)
                for (int v = -48; v <= 48; v++) {
                    double r = Math.sqrt(u * u + v * v);
                    // The band from r 44.5 to 47.5 sits on the pillar caps at g + 11 and is broken
                    // where the avenues cross.
                    if (r < 44.5 || r >= 47.5) continue;
                    boolean onAvenue = Math.abs(u) <= 4 || Math.abs(v) <= 4; // pierced
                    if (!onAvenue) set(u, g + 12, v, SMOOTH);
                }
        }

        /** The open shaft: rim, hollowed core above and below the seal, a
         * lined wall, and the open space above the landing. */
        void shaft() {
            // Radius 32 covers the rim out to 27 and the cleared square of ±28.
            if (!touchesDisc(0, 0, SHAFT + 8.)) return;

            // Shaft rim: coping, inner lip and an alternating gallery.
            ring(0, g, g, 0, 25., 27., SMOOTH);
            ring(0, g + 1, g + 1, 0, 25., 25., BRICK);
            for (int k = 0; k < 48; k++) {
                double a = k * Math.PI * 2 / 48;
                int u = (int) Math.round(Math.cos(a) * 25), v = (int) Math.round(Math.sin(a) * 25);
                int m = (k & 1) == 0 ? SLAB : GLIMMER;
                set(u, g + 2, v, m);
            }
            // Hollow the core and line the existing wall, with a marker band
            // every 24 blocks.
            for (int u = Math.max(-26, d.x0 - ox); u <= Math.min(26, d.x1 - ox); u++)
                for (int v = Math.max(-26, d.z0 - oz); v <= Math.min(26, d.z1 - oz); v++) {
                    // Between r 24.5 and 26.5 only blocks that are already solid are relined, so
                    // gaps in the terrain stay open. Where r < 25.5, a marker band replaces the
                    // lining at y 587, 611 and every 24 above.
                    double r = Math.sqrt(u * u + v * v);
                    // The core column is cut up to and including g, which opens the plaza floor
                    // over the shaft.
                    if (r < SHAFT + .5) {
                        clear(u, SEAL_TOP + 1, v, u, g, v);
                        // Below the seal, down to BARRIER_BOTTOM. This range includes SEAL_BOTTOM,
                        // so seal() must run after this to restore the disc's lower layer.
                        clear(u, BARRIER_BOTTOM, v, u, SEAL_TOP - 1, v);
                    } else if (r < 26.5)
                        for (int y = SEAL_TOP + 1; y < g; y++)
                            if (solid(u, y, v)) set(u, y, v, (y - SEAL_TOP) % 24 == 12 && r < 25.5 ? GLIMMER : BRICK);
                }
            // Open space over the landing, up to the crown.
            for (int u = Math.max(-28, d.x0 - ox); u <= Math.min(28, d.x1 - ox); u++)
                for (int v = Math.max(-28, d.z0 - oz); v <= Math.min(28, d.z1 - oz); v++)
                    if (u * u + v * v < 812.25) clear(u, floor + 40, v, u, BARRIER_BOTTOM - 1, v);
        }

        /** The stair spiralling down the shaft wall from the plaza to just
         * above the seal. */
        void descent() {
            if (!touchesDisc(0, 0, 26.)) return;
            // One block of drop per block walked along radius 23.
            final double SRISE = 23, SPERIOD = Math.PI * 2 * SRISE, SPHASE = Math.PI / 2;
            final int STOP = g, SBOT = SEAL_TOP + 1;
            for (int u = Math.max(-24, d.x0 - ox); u <= Math.min(24, d.x1 - ox); u++)
                for (int v = Math.max(-24, d.z0 - oz); v <= Math.min(24, d.z1 - oz); v++) {
                    double r = Math.sqrt(u * u + v * v);
                    // Tread band 21.5 ≤ r < 24.5, three blocks wide against the wall.
                    if (r < SHAFT - 2.5 || r >= SHAFT + .5) continue;
                    // The angle grows from +z toward +x, then is wrapped into [0, 2π).
                    double wrapped = SPHASE - Math.atan2(v, u);
                    while (wrapped < 0) wrapped += Math.PI * 2;
                    double s = wrapped * SRISE;
                    // At most three turns are drawn per column, about 433 blocks of drop. Drawing
                    // stops at SBOT, the first layer above the seal.
                    for (int wrap = 0; wrap < 3; wrap++) {
                        // Taking the floor of the distance walked drops one level per block of
                        // arc. Each step gets a support block beneath it.
                        int y = STOP - (int) Math.floor(s + wrap * SPERIOD);
                        if (y < SBOT) break;
                        set(u, y, v, climb(u, v));
                        set(u, y - 1, v, SMOOTH);
                        // A wall marker every 18 steps along the outer edge.
                        int step = (int) Math.floor(s + wrap * SPERIOD);
                        // Only the outer tread (r ≥ 23.5) carries a marker, projected out to
                        // radius 25 in the lined wall, two above the step.
                        if (step % 18 == 0 && r >= SHAFT - .5) {
                            int cu = (int) Math.round(u * 25 / r), cv = (int) Math.round(v * 25 / r);
                            set(cu, y + 2, cv, GLIMMER);
                        }
                    }
                }
            // Doorway through the rim into the stair.
            fill(-2, g + 1, 24, 2, g + 2, 25, AIR);
        }

        /**
         * Picks material 12–15 from the counter-clockwise tangent at (u, v): its dominant axis and
         * its sign. Equal components fall to the v branch.
         */
        static int climb(int u, int v) {
            double a = Math.atan2(v, u);
            double tu = -Math.sin(a), tv = Math.cos(a);
            if (Math.abs(tu) > Math.abs(tv)) return tu > 0 ? STAIRS_E : STAIRS_W;
            return tv > 0 ? STAIRS_S : STAIRS_N;
        }

        /** The seal: a two-block disc across the shaft with a ring of markers
         * just above its rim. */
        void seal() {
            // Radius 25 covers the marker ring just outside the disc.
            if (!touchesDisc(0, 0, 25.)) return;
            // Fills both layers from the centre out to r 24, closing the hollowed core.
            ring(0, SEAL_BOTTOM, SEAL_TOP, 0, 0, 24., SEAL);
            for (int k = 0; k < 32; k++) {
                double a = k * Math.PI * 2 / 32;
                int u = (int) Math.round(Math.cos(a) * 25), v = (int) Math.round(Math.sin(a) * 25);
                set(u, SEAL_TOP + 2, v, GLIMMER);
            }
        }

        /** Four podiums at the {@link #POSTS} corners, each with a canopy on
         * corner posts and a {@link #GUARDIAN}. */
        void podiums() {
            for (int i = 0; i < POSTS.length; i++) {
                int[] pp = POSTS[i];
                int cu = pp[0], cv = pp[1];
                // Skipped when the 15×15 area around the podium misses the draft.
                if (!touches(cu - 7, cv - 7, cu + 7, cv + 7)) continue;
                // 11×11 base, 9×9 top with a centre marker.
                fill(cu - 5, g + 1, cv - 5, cu + 5, g + 1, cv + 5, SMOOTH);
                fill(cu - 4, g + 2, cv - 4, cu + 4, g + 2, cv + 4, TILES);
                set(cu, g + 2, cv, GLIMMER);
                for (int s : new int[]{-4, 4})
                    for (int t : new int[]{-4, 4}) {
                        fill(cu + s, g + 3, cv + t, cu + s, g + 18, cv + t, PILLAR);
                        set(cu + s, g + 9, cv + t, GLIMMER);
                    }
                // Canopy: two wall rings and a centre marker.
                walls(cu - 4, g + 19, cv - 4, cu + 4, g + 19, cv + 4, SMOOTH);
                walls(cu - 3, g + 20, cv - 3, cu + 3, g + 20, cv + 3, BRICK);
                set(cu, g + 21, cv, GLIMMER);
                // Guardian standing on the podium.
                float yaw = (float) Math.toDegrees(Math.atan2(cu, -cv));
                // Stands on the deck top at g + 2. The last value holds 13 in its low byte and the
                // podium index from bit 8 up.
                mob(GUARDIAN, cu + .5, g + 3, cv + .5, yaw, Canvas.PERSIST | Canvas.POST | Canvas.OUBLIETTE | (i << 8));
            }
        }

        /** A ring high over the shaft with rods of varying length hanging
         * from every other marker. */
        void halo() {
            // Radius 24 covers the ring's outer edge at 22.
            if (!touchesDisc(0, 0, 24.)) return;
            // g + 48 is the top of the column that plaza() clears.
            int y = g + 48;
            ring(0, y, y + 1, 0, 19, 22, SMOOTH);
            ring(0, y + 2, y + 2, 0, 20, 21, BRICK);
            for (int k = 0; k < 16; k++) {
                double a = k * Math.PI * 2 / 16;
                int u = (int) Math.round(Math.cos(a) * 20.5), v = (int) Math.round(Math.sin(a) * 20.5);
                set(u, y + 2, v, GLIMMER);
                // Only even markers, eight in all, carry a rod with a lamp below it.
                if ((k & 1) != 0)
                    continue;
                int len = 30 + d.pick(k, 500, 0, 120);
                fill(u, y - len, v, u, y - 1, v, CHAIN);
                set(u, y - len - 1, v, SOUL_LANTERN_HANGING);
            }
        }

        /** Hanging crown under Y 543: a band with fangs of varied length. */
        void crown() {
            if (!touchesDisc(0, 0, 34.)) return;
            // 543 is BARRIER_BOTTOM − 1, the top of the open space shaft() clears. Crown() runs
            // after shaft(), so that clear does not erase it.
            int top = 543;
            ring(0, top - 2, top, 0, 25, 30, BEDROCK);
            int n = 36;
            for (int k = 0; k < n; k++) {
                double a = k * Math.PI * 2 / n;
                double r = 27.5;
                int u = (int) Math.round(Math.cos(a) * r), v = (int) Math.round(Math.sin(a) * r);
                // k * 7 % 5 * 6 groups as ((7k) mod 5)·6, so len runs 8–42 and the pattern repeats
                // every 10 fangs. k 0 gives 18 and k 1 gives 20.
                int len = 8 + k * 7 % 5 * 6 + ((k & 1) == 0 ? 10 : 0);
                // A fang of len blocks below the band, tipped with a marker one lower.
                fill(u, top - 2 - len, v, u, top - 3, v, BEDROCK);
                // A companion fang beside it, half as long.
                fill(u + 1, top - 2 - len / 2, v, u + 1, top - 3, v, BEDROCK);
                set(u, top - 3 - len, v, GLIMMER);
            }
        }

        /** The landing on the lower floor: a disc with marker rings, four
         * pillars at the cardinals, and a short row of stairs. */
        void landing() {
            // Radius 30 covers the cleared disc out to 28.5.
            if (!touchesDisc(0, 0, 30.)) return;

            int y = floor;
            for (int u = Math.max(-28, d.x0 - ox); u <= Math.min(28, d.x1 - ox); u++)
                for (int v = Math.max(-28, d.z0 - oz); v <= Math.min(28, d.z1 - oz); v++) {
                    int rr = u * u + v * v;
                    // 812.25 is 28.5², the same disc that shaft() opens from floor + 40 up to 543.
                    // With this clear up to floor + 39, the whole column above the landing is
                    // open.
                    if (rr >= 812.25) continue;
                    clear(u, y + 1, v, u, y + 39, v);
                    fillDown(u, y, v, 24, BEDROCK);
                }
            // A disc of material 2 is laid over the fill, then markers at r 24 and a centre patch
            // out to r 2.
            ring(0, y, y, 0, 0, 26, SMOOTH);
            ring(0, y, y, 0, 24, 24, GLIMMER);
            ring(0, y, y, 0, 0, 2, GLIMMER);
            // Four pillars, one per cardinal.
            for (int dir = 0; dir < 4; dir++) {
                // Pillars at r 20, inside the marker ring at 24.
                int u = Dir.DX[dir] * 20, v = Dir.DZ[dir] * 20;
                fill(u, y + 1, v, u, y + 11, v, BEDROCK);
                set(u, y + 12, v, GLIMMER);
            }
            fill(-1, y + 1, 6, 1, y + 1, 6, STAIRS_S);
        }
    }
}
