package com.welnorex.divinity.worldgen.build;

import static com.welnorex.divinity.worldgen.build.Mat.*;

import com.welnorex.divinity.block.stele.SteleScene;

/**
 * A bedrock tower: a plinth with four corner turrets, a pillared hall, eight gallery floors of cells around an open
 * atrium, a summit floor under the roof and a hovering crown above it.
 */
public final class TowerPlan implements Plan {

    static final int HALF = 19;        // half-width of the outer wall
    static final int INNER = 16;       // half-width of the inside
    static final int ATRIUM = 5;       // half-width of the atrium well
    static final int PLINTH = 26;
    static final int TURRET_R = 5;
    static final int LEVELS = 9;       // floors above the hall; the last one is the summit
    static final int HALL_HEIGHT = 24;
    static final int STOREY = 12;      // height of a gallery floor
    static final int SUMMIT_HEIGHT = 20; // summit floor to roof
    static final int ROOF_CORNER = 2;  // corner holding the stair to the roof

    public static final String LOOT = "divinity:chests/abyss_bedrock_tower";
    public static final String LOOT_SUMMIT = "divinity:chests/abyss_bedrock_tower_summit_v41";

    public static final String WATCHER = "divinity:abyss_watcher";
    /** Spawned inside the crown. */
    public static final String EYE = "divinity:panoptes_eye";

    public static final String WITHER_SKELETON = "minecraft:wither_skeleton";

    // corner directions (u, v), one per quadrant
    private static final int[][] CORNERS = {{1, -1}, {-1, -1}, {-1, 1}, {1, 1}};

    @Override
    public int[] bounds(int[] o) {
        // The box spans 32 blocks each way, past the plinth's 26 and the 28 that prepare() clears.
        // Its top, roof + 48, is above the crown (roof + 36) and the turret finials (roof + 39).
        int t = PLINTH + 6;
        // Reaches further along +z for the portal front.
        return new int[]{o[0] - t, o[1] - 17, o[2] - t, o[0] + t, roof(o[1]) + SUMMIT_HEIGHT + 28, o[2] + PLINTH + 14};
    }

    @Override
    public int[][] wards(int[] o) {
        int y0 = floorY(o[1], LEVELS) + 1;
        int y1 = roof(o[1]) - 1;
        // The two boxes cover the summit room except the square u 11..16, v −16..−11. That square
        // is corner 0's chamber, where the stair from floor 8 arrives, since 8 % 4 = 0.
        return new int[][]{
                {0, o[0] - INNER, y0, o[2] - INNER, o[0] + ATRIUM + 5, y1, o[2] + INNER},
                {0, o[0] + ATRIUM + 6, y0, o[2] - ATRIUM - 5, o[0] + INNER, y1, o[2] + INNER}};
    }

    static int floor0(int g) { return g + 3; }          // hall floor
    /**
     * Floor 1 is at g + 27, floor 8 at g + 111 and the summit (k = 9) at g + 123, which makes
     * roof() g + 143.
     */
    static int floorY(int g, int k) { return k == 0 ? floor0(g) : floor0(g) + HALL_HEIGHT + STOREY * (k - 1); }
    static int roof(int g) { return floorY(g, LEVELS) + SUMMIT_HEIGHT; }

    @Override
    public void draw(Draft d, int[] o) {
        new Build(d, o[0], o[1], o[2]).run();
    }

    private static final class Build {
        final Draft d;
        final int ox, g, oz;
        final int f0;   // hall floor
        final int roof;

        Build(Draft d, int ox, int g, int oz) {
            this.d = d; this.ox = ox; this.g = g; this.oz = oz;
            this.f0 = floor0(g);
            this.roof = roof(g);
        }

        int fy(int k) { return floorY(g, k); }
        void set(int u, int y, int v, int m) { d.set(ox + u, y, oz + v, m); }
        void fill(int u0, int y0, int v0, int u1, int y1, int v1, int m) {
            d.fill(ox + u0, y0, oz + v0, ox + u1, y1, oz + v1, m);
        }
        /** A square ring of half-extent r1 with a hole of half-extent r0 (r0<=0 ⇒ solid). */
        void square(int r0, int r1, int y0, int y1, int m) {
            if (r0 <= 0) { fill(-r1, y0, -r1, r1, y1, r1, m); return; }
            // The north and south strips take the full width, and the east and west strips fill
            // only the rows between them, so no cell is set twice. For example, square(6, 16)
            // leaves −5..5 open.
            fill(-r1, y0, -r1, r1, y1, -r0, m);
            fill(-r1, y0, r0, r1, y1, r1, m);
            fill(-r1, y0, -r0 + 1, -r0, y1, r0 - 1, m);
            fill(r0, y0, -r0 + 1, r1, y1, r0 - 1, m);
        }

        // side coordinate system: s=0 north(-z) 1 east(+x) 2 south(+z) 3 west(-x); a runs along the side, v outward.
        int su(int s, int a, int v) { return s == 0 ? a : s == 1 ? v : s == 2 ? -a : -v; }
        /**
         * Together with su, each side is side 0 turned a quarter further. a runs toward +u on side
         * 0 but toward −u on side 2, so a negative a does not always mean the same corner.
         */
        int sv(int s, int a, int v) { return s == 0 ? -v : s == 1 ? a : s == 2 ? v : -a; }
        void sset(int s, int a, int y, int v, int m) { set(su(s, a, v), y, sv(s, a, v), m); }
        void sfill(int s, int a0, int y0, int v0, int a1, int y1, int v1, int m) {
            int u0 = su(s, a0, v0), w0 = sv(s, a0, v0), u1 = su(s, a1, v1), w1 = sv(s, a1, v1);
            fill(u0, y0, w0, u1, y1, w1, m);
        }
        /** The iron-bar material running along a side. */
        static int barsAlong(int s) { return (s % 2 == 0) ? BARS_X : BARS_Z; }
        /** The facing that points back inward from a side. */
        static int inward(int s) { return s == 0 ? 2 : s == 2 ? 0 : s == 1 ? 3 : 1; }

        /** The corner whose stair starts on floor n. */
        int cornerOf(int n) { return n % 4; }

        // ----------------------------------------------------------------

        void run() {
            if (!d.touches(ox - PLINTH - 6, oz - PLINTH - 6, ox + PLINTH + 6, oz + PLINTH + 12)) return;
            prepare();
            plinth();
            turrets();
            shell();
            floors();
            hall();
            for (int k = 1; k <= LEVELS - 1; k++) gallery(k);
            summit();
            // Stairs must run after every cornerShell() call, because cornerShell() fills chamber
            // interiors with air and would erase steps laid earlier.
            stairs();
            atrium();
            crown();
            portal();
            steles();
        }

        void prepare() {
            // Clear the hall's headroom and fill the ground below the plinth and the portal approach.
            int r = PLINTH + 2;
            d.clear(ox - r, g + 1, oz - r, ox + r, g + HALL_HEIGHT, oz + r);
            for (int u = Math.max(-r, d.x0 - ox); u <= Math.min(r, d.x1 - ox); u++)
                for (int v = Math.max(-r, d.z0 - oz); v <= Math.min(r + 10, d.z1 - oz); ) {
                    // Beyond the plinth margin of 28, the fill continues only in the strip |u| ≤
                    // 6, out to v = 38, in front of the portal.
                    if (v <= r || Math.abs(u) <= ATRIUM + 1) d.fillDown(ox + u, g, oz + v, 16, BEDROCK);
                    v++;
                }
        }

        void plinth() {
            fill(-26, g - 1, -26, 26, g, 26, BEDROCK);
            fill(-26, g + 1, -26, 26, g + 1, 26, BEDROCK);
            fill(-25, g + 2, -25, 25, g + 2, 25, SMOOTH);
            fill(-24, g + 3, -24, 24, g + 3, 24, TILES);
            // Studs along the raised edge.
            for (int i = -23; i <= 23; i += 6) {
                set(i, g + 3, -24, GLIMMER);
                set(i, g + 3, 24, GLIMMER);
                set(-24, g + 3, i, GLIMMER);
                set(24, g + 3, i, GLIMMER);
            }
        }

        void turrets() {
            // Round corner turrets from the hall floor up, ending in a spire.
            int top = roof + 18;
            for (int[] c : CORNERS) {
                int cu = c[0] * HALF, cv = c[1] * HALF;
                if (!d.touchesDisc(ox + cu, oz + cv, 7)) continue;
                for (int y = f0 + 1; y <= top + 22; y++) {
                    double r;
                    int m;
                    // Bands fall where y − f0 is a multiple of 12. That is every floor level from
                    // fy(1) up, plus one band halfway up the hall.
                    if (y <= top) { r = TURRET_R; m = BRICK; if ((y - f0) % STOREY == 0) { r = TURRET_R + 1; m = SMOOTH; } }
                    else { r = TURRET_R - (y - top) / 4.0; m = SMOOTH; if (r < 0) break; } // spire point
                    int ri = (int) Math.ceil(r) + 1;
                    for (int du = -ri; du <= ri; du++)
                        for (int dv = -ri; dv <= ri; dv++)
                            // Stay outside the inner space.
                            if ((Math.abs(cu + du) > INNER || Math.abs(cv + dv) > INNER) && Draft.inRadius(du, dv, r))
                                set(cu + du, y, cv + dv, m);
                    if (y >= top - 8 && y <= top - 5) {
                        set(cu + c[0] * TURRET_R, y, cv, GLIMMER);
                        set(cu, y, cv + c[1] * TURRET_R, GLIMMER);
                    }
                }
                set(cu, top + 21, cv, GLIMMER); // finial
            }
        }

        void shell() {
            // The outer wall, with merlons, pilasters, string courses and barred windows.
            square(INNER + 1, HALF, f0 + 1, roof + 3, BRICK);
            // merlons
            for (int i = -HALF; i <= HALF; i += 2)
                for (int s = 0; s < 4; s++) { sset(s, i, roof + 4, HALF, BRICK); sset(s, i, roof + 4, INNER + 1, BRICK); }
            for (int s = 0; s < 4; s++) {
                for (int l = -INNER; l <= INNER; l += 4) sfill(s, l, f0 + 1, HALF + 1, l, roof + 2, HALF + 1, PILLAR);
                for (int k = 0; k <= LEVELS; k++) {
                    int y = fy(k);
                    sfill(s, -HALF, y, HALF + 1, HALF, y, HALF + 1, SMOOTH); // string courses
                }
                sfill(s, -HALF, roof, HALF + 1, HALF, roof + 1, HALF + 1, SMOOTH);
                // One band of eyes on every wall.
                int by = fy(5) + 6;
                for (int l = -14; l <= 14; l += 4) sset(s, l, by, HALF + 1, GLIMMER);
                for (int k = 1; k <= LEVELS - 1; k += 1) {
                    int wy = fy(k) + 7;
                    for (int l : new int[]{-13, 13}) {
                        // Each window is cut through all three wall layers (17..19) and then
                        // barred on the inner face at 17.
                        sfill(s, l, wy, INNER + 1, l, wy + 3, HALF, AIR);
                        sfill(s, l, wy, INNER + 1, l, wy + 3, INNER + 1, barsAlong(s));
                    }
                }
            }
        }

        void floors() {
            for (int k = 0; k <= LEVELS; k++) {
                int y = fy(k);
                if (k == 0) { fill(-INNER, y, -INNER, INNER, y, INNER, TILES); continue; }
                // The gallery floors leave the atrium well open.
                if (k < LEVELS) square(ATRIUM + 1, INNER, y, y, TILES);
                else { // The summit floor, with a carpet pattern in the middle.
                    fill(-INNER, y, -INNER, INNER, y, INNER, SMOOTH);
                    for (int u = -4; u <= 4; u++) for (int v = -4; v <= 4; v++)
                        if (carpet(u + 4, v + 4)) set(u, y, v, GLIMMER);
                }
                if (k >= 1) for (int s = 0; s < 4; s++)
                    for (int l = -8; l <= 8; l += 8) sset(s, l, y, 8, GLIMMER);
            }
        }

        /** Sierpinski carpet: false where a cell falls in a removed middle square. */
        static boolean carpet(int i, int j) {
            // This reads i and j digit by digit in base 3. On the 9 × 9 grid, (4, 4) and (1, 7)
            // are holes, and so is (3, 4), because it reads 1, 1 at the second digit. (0, 0) skips
            // the loop and is kept.
            for (; i > 0 || j > 0; i /= 3, j /= 3) if (i % 3 == 1 && j % 3 == 1) return false;
            return true;
        }

        // ----------------------------------------------------------------

        void hall() {
            int y0 = f0 + 1, y1 = fy(1) - 1;
            // A grid of columns around the middle.
            for (int u : new int[]{-6, 0, 6}) for (int v : new int[]{-6, 0, 6}) {
                if (u == 0 && v == 0) continue;
                fill(u, y0, v, u, y1, v, PILLAR);
                set(u, y0, v, SMOOTH);
                set(u, y1, v, SMOOTH);
                for (int y : new int[]{y0 + 3, y1 - 2}) set(u, y, v, GLIMMER);
            }
            // The floor rug.
            for (int u = -4; u <= 4; u++) for (int v = -4; v <= 4; v++)
                if (carpet(u + 4, v + 4)) set(u, f0, v, GLIMMER); else set(u, f0, v, SMOOTH);
            for (int s = 0; s < 4; s++) {
                // Pillars against the walls.
                for (int a = -8; a <= 8; a += 16) sfill(s, a, y0, INNER, a, y1, INNER, PILLAR);
                for (int a = -4; a <= 4; a += 8) sset(s, a, y0 + 9, INNER + 1, GLIMMER);
            }
            // Corner chambers; the one holding the first stair stays hollow.
            for (int c = 0; c < 4; c++) cornerShell(c, y0, y1, c != cornerOf(0));
            // Two watchers in the hall.
            if (d.touches(ox - 10, oz - 10, ox + 10, oz + 10)) {
                d.mob(WATCHER, ox - 9.5, y0, oz + 2.5, 0.0F, Canvas.PERSIST);
                d.mob(WATCHER, ox + 9.5, y0, oz - 3.5, 180.0F, Canvas.PERSIST);
            }
        }

        /** A corner chamber, either solid or a hollow box. */
        void cornerShell(int c, int y0, int y1, boolean solid) {
            int[] k = CORNERS[c];
            int u0 = k[0] > 0 ? INNER - 5 : -HALF + 2, u1 = k[0] > 0 ? HALF - 2 : -(INNER - 5);
            int v0 = k[1] > 0 ? INNER - 5 : -HALF + 2, v1 = k[1] > 0 ? HALF - 2 : -(INNER - 5);
            if (solid) {
                fill(u0, y0, v0, u1, y1, v1, BRICK);
                return;
            }
            fill(u0, y0, v0, u1, y1, v0, BRICK);
            fill(u0, y0, v1, u1, y1, v1, BRICK);
            fill(u0, y0, v0, u0, y1, v1, BRICK);
            fill(u1, y0, v0, u1, y1, v1, BRICK);
            // This leaves a 5 × 5 hollow, 12..16 out from the centre lines, which is the same
            // square stairs() clears around ±14.
            fill(u0 + 1, y0, v0 + 1, u1 - 1, y1, v1 - 1, AIR);
        }

        void gallery(int k) {
            int y = fy(k);
            int top = fy(k + 1) - 1;
            // Bars around the atrium well, open where a bridge crosses.
            for (int a = -5; a <= 5; a++) for (int s = 0; s < 4; s++) {
                if (bridgeAt(k, s) && Math.abs(a) <= 1) continue; // bridge entries
                sset(s, a, y + 1, ATRIUM + 1, barsAlong(s));
            }
            for (int[] c : CORNERS) fill(c[0] * (ATRIUM + 1), y + 1, c[1] * (ATRIUM + 1), c[0] * (ATRIUM + 1), y + 2, c[1] * (ATRIUM + 1), PILLAR);
            for (int s = 0; s < 4; s++) gallerySide(k, s, y, top);
            // Corner chambers stay hollow where a stair starts or lands.
            for (int c = 0; c < 4; c++) {
                // The stair up from this floor starts in corner k % 4, and the stair from floor k
                // − 1 lands in corner (k − 1) % 4.
                boolean up = cornerOf(k) == c && k <= LEVELS - 1;
                boolean down = cornerOf(k - 1) == c;
                cornerShell(c, y + 1, top, !up && !down);
            }
            // The corner chambers reach the wall's inner layer at ±13, so this floor's windows are cut again.
            for (int s = 0; s < 4; s++) for (int l : new int[]{-13, 13}) {
                sfill(s, l, y + 7, INNER + 1, l, y + 10, HALF, AIR);
                sfill(s, l, y + 7, INNER + 1, l, y + 10, INNER + 1, barsAlong(s));
            }
            // A watcher somewhere on the floor, facing inward.
            int s = d.pick(k, 7, 1, 4), a = -6 + d.pick(k, 7, 2, 13);
            d.mob(WATCHER, ox + su(s, a, 8) + 0.5, y + 1, oz + sv(s, a, 8) + 0.5, Dir.yaw(inward(s)), Canvas.PERSIST);
        }

        /**
         * This must match atrium(), which lays bridges along z on floors 2 and 7 (meeting the
         * north and south rails) and one along x on floor 5 (meeting the east and west rails).
         */
        boolean bridgeAt(int k, int side) {
            return (k == 2 && (side == 0 || side == 2)) || (k == 7 && (side == 0 || side == 2))
                    || (k == 5 && (side == 1 || side == 3));
        }

        /** One side of a gallery floor: two cells and two alcoves behind an inner wall. */
        void gallerySide(int k, int s, int y, int top) {
            int bar = barsAlong(s);
            sfill(s, -10, y + 1, 11, 10, top, INNER, BRICK);
            sfill(s, -10, y + 1, 12, 10, y + 5, INNER, AIR);
            sfill(s, -10, y + 6, 11, 10, y + 6, INNER, SMOOTH); // ceiling
            sfill(s, 6, y + 1, 11, 10, y + 5, 11, AIR);
            sfill(s, -10, y + 1, 11, -6, y + 5, 11, AIR);
            // Dividing walls between cells and alcoves.
            for (int a : new int[]{-5, 0, 5}) sfill(s, a, y + 1, 11, a, y + 5, INNER, BRICK);
            for (int a = -8; a <= 8; a += 4) sfill(s, a, y + 8, 11, a, y + 9, 11, GLIMMER);

            // In key % 8 the k * 8 term drops out, leaving s * 2 + n. For example, k = 3, s = 2, n
            // = 1 gives key 29 and slot 5. A floor's eight cells map one to one onto slots 0..7,
            // while k still varies the other picks.
            int salt = k * 8 + s * 2;
            for (int n = 0; n < 2; n++) {
                int a0 = n == 0 ? -4 : 1;
                cell(k, s, n, a0, y, bar, n + salt);
            }
            for (int n = 0; n < 2; n++) alcove(k, s, n == 0 ? -10 : 6, y);
        }

        /** Role of one of a floor's eight cells: 1 spawner, 2 chest, 3 watcher, 0 plain. */
        int cellRole(int k, int slot) {
            // If pick(.., n) stays in 0..n−1, the chest offset is 1..7, so the chest never lands
            // on the spawner's slot. The watcher gets up to eight tries to avoid both; if every
            // try misses, watcher stays −1 and the floor has no watcher cell.
            int spawner = d.pick(k, 101, 0, 8), chest = (spawner + 1 + d.pick(k, 102, 0, 7)) % 8, watcher = -1;
            for (int t = 0; t < 8 && watcher < 0; t++) { int e = d.pick(k, 103, t, 8); if (e != spawner && e != chest) watcher = e; }
            return slot == spawner ? 1 : slot == chest ? 2 : slot == watcher ? 3 : 0;
        }
        void cell(int k, int s, int slot, int a0, int y, int bar, int key) {
            int role = cellRole(k, key % 8);
            // Cells with a role always get a doorway; plain cells get one about half the time.
            boolean open = role != 0 || d.unit(k, key, 77L) < 0.5;
            int door = a0 + 1 + d.pick(k, key, 78L, 2);
            for (int a = a0; a <= a0 + 3; a++)
                for (int yy = y + 1; yy <= y + 5; yy++)
                    sset(s, a, yy, 11, (open && a == door && yy <= y + 3) ? AIR : bar);
            sfill(s, a0, y, 12, a0 + 3, y, INNER, SMOOTH);
            sset(s, a0 + 1 + d.pick(k, key, 79L, 2), y + 5, INNER - 2, SOUL_LANTERN_HANGING);
            int mid = a0 + 1;
            switch (role) {
                case 1 -> d.spawner(ox + su(s, mid + 1, INNER - 2), y + 1, oz + sv(s, mid + 1, INNER - 2),
                        WITHER_SKELETON, 2, 4, 4, 300, 700);
                case 2 -> {
                    int a = mid + d.pick(k, key, 80L, 2), v = INNER;
                    d.chest(ox + su(s, a, v), y + 1, oz + sv(s, a, v), inward(s), LOOT);
                }
                case 3 -> d.mob(WATCHER, ox + su(s, mid, INNER - 1) + 0.5, y + 1,
                        oz + sv(s, mid, INNER - 1) + 0.5, Dir.yaw(inward(s)), Canvas.PERSIST);
                default -> decor(k, s, a0, y, key);
            }
        }
        void decor(int k, int s, int a0, int y, int key) {
            int kind = d.pick(k, key, 81L, 4);
            switch (kind) {
                case 0 -> sfill(s, a0, y + 1, INNER, a0 + 3, y + 1, INNER, SLAB);
                case 1 -> {
                    sfill(s, a0 + 1, y + 2, INNER, a0 + 1, y + 5, INNER, CHAIN);
                    sfill(s, a0 + 2, y + 3, INNER, a0 + 2, y + 5, INNER, CHAIN);
                }
                case 2 -> {
                    sset(s, a0, y + 5, INNER, COBWEB);
                    sset(s, a0 + 3, y + 5, 12, COBWEB);
                    sset(s, a0 + 3, y + 1, INNER, BONE);
                }
                default -> {
                    sset(s, a0 + 1, y + 1, INNER - 1, SLAB);
                    sset(s, a0, y + 5, INNER, COBWEB);
                }
            }
        }

        /** A shallow recess; empty ones get a small pillar. */
        void alcove(int k, int s, int a0, int y) {
            sfill(s, a0, y, 12, a0 + 4, y, INNER, TILES);
            sset(s, a0 + 2, y + 6, INNER - 2, GLIMMER);
            // left bare beside a stair or where a stele stands
            if (byStair(k, s, a0) || steleAlcove(k) == s * 2 + (a0 < 0 ? 0 : 1)) return;
            int u = a0 + 2;
            sset(s, u, y + 1, INNER - 1, SMOOTH);
            sfill(s, u, y + 2, INNER - 1, u, y + 3, INNER - 1, PILLAR);
            sset(s, u, y + 4, INNER - 1, SLAB);
        }

        boolean byStair(int k, int s, int a0) {
            // Each corner maps to one end of the north or south side. Corner 0 (1, −1) gives side
            // 0, end 1, and corner 2 (−1, 1) gives side 2, end 1, because a runs toward −u on side
            // 2. East and west alcoves never match.
            for (int c = 0; c < 4; c++)
                if (doorSide(c) == s && doorEnd(c) == (a0 < 0 ? -1 : 1))
                    return cornerOf(k) == c && k <= LEVELS - 1 || cornerOf(k - 1) == c;
            return false;
        }

        // ----------------------------------------------------------------

        void steles() {
            // This uses sc[0] to sc[3]: the hall, the two galleries and the summit.
            SteleScene[] sc = SteleScene.tower(theme());
            // in the hall
            stele(0, -2, f0 + 1, INNER - 1, sc[0]);
            // in one alcove of each of two galleries
            for (int n = 0; n < 2; n++) {
                int k = steleGallery(n), slot = steleAlcove(k);
                if (slot >= 0) stele(slot / 2, (slot % 2 == 0 ? -10 : 6) + 1, fy(k) + 1, INNER - 1, sc[n + 1]);
            }
            // on the summit floor
            stele(0, -2, fy(LEVELS) + 1, INNER - 1, sc[3]);
        }
        void stele(int s, int a, int y, int v, SteleScene sc) {
            d.stele(ox + su(s, a, v), y, oz + sv(s, a, v), inward(s), sc);
        }
        /** One theme for the whole tower. */
        String theme() { return SteleScene.THEMES[d.pick(0, 0, 903, SteleScene.THEMES.length)]; }
        /** A gallery from floors 2-4 and one from floors 5-7. */
        int steleGallery(int n) { return n == 0 ? 2 + d.pick(0, 0, 904, 3) : 5 + d.pick(0, 0, 905, 3); }
        /** ...and a free alcove in that gallery, or -1. */
        int steleAlcove(int k) {
            // alcove() and steles() each recompute this choice, so they agree only while d.pick
            // gives the same value for the same arguments.
            if (k != steleGallery(0) && k != steleGallery(1)) return -1;
            int free = 0;
            for (int n = 0; n < 8; n++) if (!byStair(k, n / 2, n % 2 == 0 ? -10 : 6)) free++;
            // On one floor, at most two alcoves sit by a stair (the stair up and the stair down),
            // so free is at least 6.
            int pick = d.pick(k, 906, 0, Math.max(1, free));
            for (int n = 0; n < 8; n++)
                if (!byStair(k, n / 2, n % 2 == 0 ? -10 : 6) && pick-- == 0) return n;
            return -1;
        }

        int doorSide(int c) { return CORNERS[c][1] < 0 ? 0 : 2; }
        /** Which end of its side the stair door sits at (-1 or 1). */
        int doorEnd(int c) { int s = doorSide(c); return s == 0 ? CORNERS[c][0] : -CORNERS[c][0]; }

        // ----------------------------------------------------------------

        /** A spiral stair in a corner chamber from each floor to the next. */
        void stairs() {
            for (int seg = 0; seg <= LEVELS - 1; seg++) {
                int c = cornerOf(seg);
                int cu = CORNERS[c][0] * 14, cv = CORNERS[c][1] * 14;
                if (!d.touches(ox + cu - 3, oz + cv - 3, ox + cu + 3, oz + cv + 3)) continue;
                int base = fy(seg);
                int rise = fy(seg + 1) - base;
                int du = CORNERS[c][0] > 0 ? 11 : -11;
                int dv = cv;
                // doorways at the foot and the head
                fill(du, base + 1, dv, du, base + 3, dv, AIR);
                fill(du, base + rise + 1, dv, du, base + rise + 3, dv, AIR);
                if (seg == 8) d.door(ox + du, base + rise + 1, oz + dv, CORNERS[c][0] > 0 ? 1 : 3, false);
                fill(cu - 2, base, cv - 2, cu + 2, base, cv + 2, SMOOTH);
                // With 12-block storeys, base + rise + 11 is the top of the chamber on the floor
                // the stair reaches, so the clearing gives headroom above its landing.
                fill(cu - 2, base + 1, cv - 2, cu + 2, base + rise + 11, cv + 2, AIR);
                fill(cu, base + 1, cv, cu, base + rise + 11, cv, PILLAR);
                // Steps wind round the newel, one twelfth of a turn per block of height.
                int s0 = sector(du - cu + (CORNERS[c][0] > 0 ? 1 : -1), 0);
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    if (x == 0 && z == 0) continue;
                    int step = Math.floorMod(sector(x, z) - s0, 12);
                    // One turn climbs 12, so a gallery stair makes one turn and the 24-block hall
                    // stair makes two. The last step lands at base + rise in the sector just
                    // before s0, which puts the head doorway straight above the foot doorway.
                    for (int n = 0; step + 1 + 12 * n <= rise; n++) {
                        int h = base + step + 1 + 12 * n;
                        set(cu + x, h, cv + z, stairFacing(x, z));
                    }
                }
                // landing at the head
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    if (x == 0 && z == 0) continue;
                    int step = Math.floorMod(sector(x, z) - s0, 12);
                    // The head landing covers steps 0 and 1, directly over the first steps and in
                    // front of the upper doorway.
                    if (step == 0 || step == 1) set(cu + x, base + rise, cv + z, SMOOTH);
                }
                for (int h = base + 4; h < base + rise + 11; h += 5) set(cu, h, cv, GLIMMER);
                set(cu, base + rise + 11, cv, GLIMMER);
            }
        }

        /** Which of twelve 30° sectors around the newel a cell lies in. */
        static int sector(int x, int z) {
            double t = Math.atan2(z, x);
            if (t < 0.0) t += 2 * Math.PI;
            // The % 12 keeps the result in 0..11 even if the wrapped angle rounds up to a full
            // turn.
            return (int) Math.floor(t / (Math.PI / 6)) % 12;
        }

        /** Stair material facing along the spiral's tangent at a cell. */
        static int stairFacing(int x, int z) {
            double t = Math.atan2(z, x);
            double tu = -Math.sin(t);
            double tv = Math.cos(t);
            // (−sin t, cos t) points the way the angle grows, which is also the way step numbers
            // climb. Tangents mostly along x give 14 (+x) or 15 (−x); all others, ties included,
            // give 13 (+z) or 12 (−z).
            if (Math.abs(tu) > Math.abs(tv)) return tu > 0.0 ? STAIRS_E : STAIRS_W;
            return tv > 0.0 ? STAIRS_S : STAIRS_N;
        }

        void atrium() {
            if (!d.touches(ox - ATRIUM - 1, oz - ATRIUM - 1, ox + ATRIUM + 1, oz + ATRIUM + 1)) return;
            int ceiling = fy(LEVELS) - 1;
            // Bridges across the well.
            for (int k : new int[]{2, 7}) {
                int y = fy(k);
                fill(-2, y, -5, 2, y, 5, TILES);
                fill(-2, y + 1, -5, -2, y + 1, 5, BARS_Z);
                fill(2, y + 1, -5, 2, y + 1, 5, BARS_Z);
                set(-2, y, 0, GLIMMER);
                set(2, y, 0, GLIMMER);
            }
            int y5 = fy(5);
            fill(-5, y5, -2, 5, y5, 2, TILES);
            fill(-5, y5 + 1, -2, -3, y5 + 1, -2, BARS_X);
            fill(3, y5 + 1, -2, 5, y5 + 1, -2, BARS_X);
            fill(-5, y5 + 1, 2, -3, y5 + 1, 2, BARS_X);
            fill(3, y5 + 1, 2, 5, y5 + 1, 2, BARS_X);
            cage(y5);
            // Chains hanging from under the summit floor: {u, v, length}.
            int[][] chains = {{-4, -4, 30}, {4, -4, 52}, {4, 4, 38}, {-4, 4, 64}, {0, -4, 18}, {0, 4, 20}, {-4, 0, 44},
                    {4, 0, 12}};
            for (int[] ch : chains) {
                // Each chain runs from ceiling down to ceiling − length, and the lengths keep
                // clear of the bridges. (0, ±4) stop above the floor-7 bridge at ceiling − 23, and
                // (−4, 0) stops above the floor-5 bridge at ceiling − 47. The others lie outside
                // the spans of the bridges they pass.
                int bottom = ceiling - ch[2];
                fill(ch[0], bottom + 1, ch[1], ch[0], ceiling, ch[1], CHAIN);
                set(ch[0], bottom, ch[1], SOUL_LANTERN_HANGING);
            }
        }

        /** A barred cage with a chest on the middle bridge. */
        void cage(int y) {
            int top = y + 6;
            for (int u = -2; u <= 2; u++) for (int v = -2; v <= 2; v++) {
                boolean edgeU = Math.abs(u) == 2;
                boolean edgeV = Math.abs(v) == 2;
                if (!edgeU && !edgeV) continue;
                for (int yy = y + 1; yy < top; yy++) {
                    // The doorways face ±x, where the floor-5 bridge meets the cage.
                    boolean doorway = edgeU && v == 0 && yy <= y + 2;
                    if (doorway) set(u, yy, v, AIR);
                    else if (edgeU && edgeV) set(u, yy, v, PILLAR);
                    else set(u, yy, v, edgeU ? BARS_Z : BARS_X);
                }
            }
            fill(-2, top, -2, 2, top, 2, SMOOTH);
            set(0, top, 0, GLIMMER);
            // This hangs the cage from the underside of the floor-7 bridge, which spans u −2..2
            // above it.
            fill(0, top + 1, 0, 0, fy(7) - 1, 0, CHAIN);
            d.chest(ox, y + 1, oz - 1, 2, LOOT);
            set(1, y + 5, 1, SOUL_LANTERN_HANGING);
        }

        void summit() {
            int y = fy(LEVELS);
            if (!d.touches(ox - HALF, oz - HALF, ox + HALF, oz + HALF)) return;
            int y1 = roof - 1;
            fill(-INNER, roof, -INNER, INNER, roof + 1, INNER, BRICK);
            // The chamber in corner 0 (where the stair from floor 8 lands) and the one in
            // ROOF_CORNER stay hollow; the other two are solid.
            for (int c = 0; c < 4; c++) cornerShell(c, y + 1, y1, c != cornerOf(LEVELS - 1) && c != ROOF_CORNER);
            // Four pillars.
            for (int u = -8; u <= 8; u += 16) for (int v = -8; v <= 8; v += 16) {
                fill(u - 1, y + 1, v - 1, u + 1, y1, v + 1, BRICK);
                fill(u, y + 1, v, u, y1, v, PILLAR);
                set(u, y + 10, v - 2, GLIMMER);
                set(u, y + 10, v + 2, GLIMMER);
                set(u - 2, y + 10, v, GLIMMER);
                set(u + 2, y + 10, v, GLIMMER);
            }
            // Tall barred windows.
            for (int s = 0; s < 4; s++) for (int a : new int[]{-6, 6}) {
                sfill(s, a - 1, y + 4, 17, a + 1, y + 15, 19, AIR);
                sfill(s, a - 1, y + 4, 17, a + 1, y + 15, 17, barsAlong(s));
            }
            // A stepped dais with stairs up to the summit chest.
            for (int t = 0; t < 3; t++) fill(-6 + t, y + 1 + t, -6 + t, 6 - t, y + 1 + t, 6 - t, t == 2 ? TILES : SMOOTH);
            int dy = y + 4;
            set(0, dy, -2, STAIRS_N);
            set(-1, dy, -2, STAIRS_E);
            set(1, dy, -2, STAIRS_W);
            fill(-1, dy + 1, -3, 1, dy + 3, -3, BRICK);
            set(0, dy + 4, -3, GLIMMER);
            d.doubleChest(ox, dy, oz - 4, 0, LOOT_SUMMIT, LOOT);
            // Fixture hanging from the ceiling.
            fill(0, y1 - 4, 0, 0, y1, 0, CHAIN);
            fill(-1, y1 - 5, -1, 1, y1 - 5, 1, SMOOTH);
            set(0, y1 - 5, 0, GLIMMER);
            set(-1, y1 - 6, -1, SOUL_LANTERN_HANGING);
            set(1, y1 - 6, 1, SOUL_LANTERN_HANGING);
            set(-1, y1 - 6, 1, SOUL_LANTERN_HANGING);
            set(1, y1 - 6, -1, SOUL_LANTERN_HANGING);
            d.mob(WATCHER, ox + 0.5, dy, oz + 2.5, 0.0F, Canvas.PERSIST | Canvas.ELITE);
            // This runs inside the summit's touches check, so a draft that misses the outer wall
            // gets no roof stair either.
            roofStair();
        }

        /** The spiral from the summit floor up to the roof, with a small hut over its head. */
        void roofStair() {
            int c = ROOF_CORNER;
            int cu = CORNERS[c][0] * 14, cv = CORNERS[c][1] * 14;
            int base = fy(LEVELS);
            int top = roof + 1;
            // The rise is 21, from the summit floor to the top of the roof slab at roof + 1. That
            // is one full turn plus steps 0..8, so last ends as 8 and the landing uses steps 8 and
            // 9.
            int rise = top - base;
            int du = CORNERS[c][0] > 0 ? 11 : -11;
            int dv = CORNERS[c][1] > 0 ? 11 : -11;
            fill(du, base + 1, cv, du, base + 3, cv, AIR);
            set(du, base + 4, cv, GLIMMER);
            // This clearing cuts through the roof slab that summit() already laid at roof..roof +
            // 1.
            fill(cu - 2, base + 1, cv - 2, cu + 2, top, cv + 2, AIR);
            fill(cu, base + 1, cv, cu, roof + 4, cv, PILLAR);
            int s0 = sector(du - cu + (CORNERS[c][0] > 0 ? 1 : -1), 0);
            int last = -1; // the step that reaches the roof
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                if (x == 0 && z == 0) continue;
                int step = Math.floorMod(sector(x, z) - s0, 12);
                for (int n = 0; step + 1 + 12 * n <= rise; n++) {
                    int h = base + step + 1 + 12 * n;
                    set(cu + x, h, cv + z, stairFacing(x, z));
                    if (h == top) last = step;
                }
            }
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                if (x == 0 && z == 0) continue;
                int step = Math.floorMod(sector(x, z) - s0, 12);
                // If no step reached top, last stays −1 and no landing is laid.
                if (last >= 0 && (step == last || step == (last + 1) % 12)) set(cu + x, top, cv + z, SMOOTH);
            }
            for (int h = base + 6; h < top; h += 6) set(cu, h, cv, GLIMMER);
            int r0 = roof + 2;
            // The hut gets walls on its two inner sides only; the top of the outer wall closes the
            // other two.
            fill(du, r0, cv - 3, du, r0 + 2, cv + 3, BRICK);
            fill(cu - 3, r0, dv, cu + 3, r0 + 2, dv, BRICK);
            fill(cu - 3, r0 + 3, cv - 3, cu + 3, r0 + 3, cv + 3, SMOOTH);
            set(cu, r0 + 2, cv, GLIMMER);
            fill(cu - 1, r0, dv, cu, r0 + 1, dv, AIR);
        }

        /** An open cube frame hovering above the roof, with the eye inside. */
        void crown() {
            int s = 11;
            int y0 = roof + 14, y1 = y0 + 2 * s;
            if (!d.touches(ox - s, oz - s, ox + s, oz + s)) return;
            for (int u : new int[]{-s, s}) {
                for (int v : new int[]{-s, s}) fill(u, y0, v, u, y1, v, PILLAR);
                fill(u, y0, -s, u, y0, s, PILLAR_Z);
                fill(u, y1, -s, u, y1, s, PILLAR_Z);
            }
            for (int v : new int[]{-s, s}) {
                fill(-s, y0, v, s, y0, v, PILLAR_X);
                fill(-s, y1, v, s, y1, v, PILLAR_X);
            }
            for (int u : new int[]{-s, s}) for (int v : new int[]{-s, s}) {
                set(u, y0, v, GLIMMER);
                set(u, y1, v, GLIMMER);
            }
            int cy = (y0 + y1) / 2;
            d.mob(EYE, ox + 0.5, cy - 1.0, oz + 0.5, 0.0F, Canvas.PERSIST);
        }

        /** The stepped entrance arch on the south face, with steps down to the ground. */
        void portal() {
            int v0 = 20;
            if (!d.touches(ox - 13, oz + 16, ox + 13, oz + 30)) return;
            fill(-9, f0 + 1, v0, 9, f0 + 22, v0 + 3, BRICK);
            fill(-9, f0 + 23, v0, 9, f0 + 23, v0 + 3, SMOOTH);
            for (int u = -8; u <= 8; u += 4) set(u, f0 + 23, v0 + 3, GLIMMER);
            // Receding arch rings.
            for (int t = 0; t < 4; t++) {
                int w = 6 - t;
                // The rings shrink toward the wall: ±6 wide and 20 high at v = 23, down to ±3 and
                // 14 at v = 20, which matches the passage cut below.
                int h = 20 - 2 * t;
                int v = v0 + 3 - t;
                fill(-w, f0 + 1, v, w, f0 + h, v, AIR);
                fill(-w - 1, f0 + h + 1, v, w + 1, f0 + h + 1, v, t % 2 == 0 ? GLIMMER : SMOOTH);
                fill(-w - 1, f0 + 1, v, -w - 1, f0 + h, v, t % 2 == 0 ? SMOOTH : PILLAR);
                fill(w + 1, f0 + 1, v, w + 1, f0 + h, v, t % 2 == 0 ? SMOOTH : PILLAR);
            }
            // The passage runs from v = 17 to 20, through the whole south wall (17..19) and into
            // the hall.
            fill(-3, f0 + 1, 17, 3, f0 + 14, v0, AIR);
            fill(-3, f0, 17, 3, f0, v0 + 3, TILES);
            fill(-6, f0, v0 + 3, 6, f0, v0 + 3, TILES);
            set(0, f0, v0 + 3, GLIMMER);
            for (int t = 0; t < 3; t++)
                fill(-4, g + 1 + t, v0 + 4 + (2 - t), 4, g + 1 + t, v0 + 4 + (2 - t), STAIRS_N);
            fill(-4, f0, v0 + 4, 4, f0, v0 + 4, TILES);
            // Two pillars flanking the approach.
            for (int u : new int[]{-12, 12}) fill(u, g + 1, 30, u + (u < 0 ? -1 : 1), g + 14, 30, BEDROCK);
        }
    }
}
