package com.welnorex.divinity.worldgen;

import java.util.Arrays;

/**
 * The shape of the abyss, computed one column at a time.
 *
 * <p>The bands, bottom up:
 *
 * <ul>
 *   <li>{@code -640 ≤ y ≤ -609} – a barrier.</li>
 *   <li>{@code -608} up to about {@code y = -500} – the depths: a bedrock body under a
 *   fractal floor, with sparse monoliths standing on it.</li>
 *   <li>{@code y < 544} – the Underside: hanging pyramids and small sponges under the
 *   barrier, and floating fractals in the open air.</li>
 *   <li>{@code 544 ≤ y ≤ 575} – a barrier.</li>
 *   <li>{@code 576} up to the ground, around {@code y = 760} – bedrock, with the halls
 *   cut into it: the nave ({@code 608..643}), the galleries ({@code 680..689}) and the
 *   low rooms ({@code 704..710}).</li>
 * </ul>
 *
 * <p>Fractal levels of the ground: 729, 243, 81, 27. At each level the middle ninth of
 * a cell may be raised, sunk, cut as a diamond, or made a pool or a well, in tiers.
 */
public final class AbyssShape {

   // ---- materials ----------------------------------------------------------

   public static final byte AIR = 0;
   public static final byte BEDROCK = 1;
   public static final byte SMOOTH = 2;
   public static final byte BRICK = 3;
   public static final byte TILES = 4;
   public static final byte PILLAR = 5;
   public static final byte PILLAR_X = 6, PILLAR_Z = 7;
   public static final byte GLIMMER = 8;
   public static final byte BARRIER = 9;
   public static final byte SLAB = 10, SLAB_TOP = 11;
   /** Stairs, by the way they face. */
   public static final byte STAIRS_N = 12, STAIRS_S = 13, STAIRS_E = 14, STAIRS_W = 15;

   /**
    * The count of material codes, 0..15.
    */
   public static final int MATERIALS = 16;

   // ---- bands --------------------------------------------------------------

   public static final int MIN_Y = -640;
   /**
    * y runs from -640 to -640 + 1664 - 1 = 1023.
    */
   public static final int HEIGHT = 1664;

   private static final int BARRIER_I_MIN = 544, BARRIER_I_MAX = 575;
   private static final int BARRIER_II_MIN = -640, BARRIER_II_MAX = -609;
   private static final int LAYER_I_BOTTOM = 576;

   /** The ground level before any fractal modification. */
   public static final int GROUND = 760;
   /** The top of the threshold around the origin. */
   public static final int THRESHOLD_FLOOR = 768;

   // ---- the fractal field ---------------------------------------------------

   private static final int PHASE = 364;

   /**
    * Each size is a third of the one before, so every cell lies in exactly one cell of each
    * coarser level.
    */
   private static final int[] SIZE = {729, 243, 81, 27};
   /** Tiers of a modification, per level. */
   private static final int[] AMP = {12, 8, 4, 2};
   /** Blocks of width per tier, per level. */
   private static final int[] STEP = {2, 2, 1, 1};

   private static final int THRESHOLD_R = 40;
   private static final int CALM_RADIUS = 104;

   public static final int ROOMS_FLOOR = 704, ROOMS_TOP = 710;
   public static final int GALLERY_FLOOR = 680, GALLERY_TOP = 689;
   public static final int NAVE_FLOOR = 608, NAVE_TOP = 643;

   public static final int DEPTHS_FLOOR = -500;

   private static final int DEPTHS_BODY_BOTTOM = -608;
   private static final int SKY_CELL = 384, UNDERSIDE_CELL = 256;

   // ---- modification types ---------------------------------------------------

   private static final int M_NONE = 0, M_RAISE = 1, M_SINK = 2;
   private static final int M_RAISE_DIAMOND = 3, M_SINK_DIAMOND = 4;
   private static final int M_POOL = 5, M_WELL = 6;

   // ---- monuments ---------------------------------------------------------------

   private static final int MON_NONE = 0, MON_PORTICO = 1, MON_STAIRWAY = 2, MON_DOORS = 3;
   private static final int MON_MONOLITH = 4, MON_MENGER = 5, MON_BENCH = 6;
   private static final int MON_LAMP = 7, MON_DESCENT = 8;

   // flags returned alongside a column's ground: what else to inscribe
   private static final int F_POOL_RIM = 1, F_WELL = 2, F_LAMP = 4, F_THRESHOLD = 8;

   // ---- streams -------------------------------------------------------------------

   private static final int S_MOD = 11;
   private static final int S_MON = 23;
   private static final int S_ROOM_EDGE = 31, S_ROOM_DOOR = 37, S_ROOM_BIG = 41,
         S_ROOM_LIGHT = 43, S_ROOM_PILLAR = 47;
   private static final int S_STAIRWELL = 53;
   private static final int S_GALLERY_WALL = 59, S_GALLERY_LIGHT = 61;
   private static final int S_NAVE = 67, S_NAVE_LIGHT = 71;
   private static final int S_UNDERSIDE = 73, S_SKY = 79;
   private static final int S_DEPTHS_MOD = 83, S_DEPTHS_MON = 89;

   private static final int S_PHASE = 97;

   private final long seed;
   private final int roomsX, roomsZ, galleryX, galleryZ;
   private final int naveX, naveZ, depthsX, depthsZ, skyX, skyZ, undersideX, undersideZ;

   public AbyssShape(long seed) {
      this.seed = seed;
      // Each span is a whole number of its feature's periods: 3072 = 32 × 96, 3456 = 64 × 54, 5832
      // = 8 × 729, 6144 = 16 × 384, 4096 = 16 × 256.
      this.roomsX = phase(1, 3072);
      this.roomsZ = phase(2, 3072);
      this.galleryX = phase(3, 3072);
      this.galleryZ = phase(4, 3072);
      this.naveX = phase(5, 3456);
      this.naveZ = phase(6, 3456);
      this.depthsX = phase(7, 5832);
      this.depthsZ = phase(8, 5832);
      this.skyX = phase(9, 6144);
      this.skyZ = phase(10, 6144);
      this.undersideX = phase(11, 4096);
      this.undersideZ = phase(12, 4096);
   }

   private int phase(int k, int span) {
      return n(h(S_PHASE, k, 0), span);
   }

   /**
    * Fills {@code out} (which spans {@code MIN_Y..MIN_Y+out.length-1}) with this
    * column's materials. Clears it first and writes only inside its range, so a
    * caller can reuse one buffer across columns.
    */
   public void column(int x, int z, byte[] out) {
      java.util.Arrays.fill(out, AIR);
      fill(out, BARRIER_II_MIN, BARRIER_II_MAX, BARRIER);
      fill(out, BARRIER_I_MIN, BARRIER_I_MAX, BARRIER);
      layerOne(x, z, out);
      underside(x, z, out);
      floatingFractals(x, z, out);
      depths(x, z, out);
   }

   /** This column's ground height, for callers placing things on it. */
   public int groundHeight(int x, int z) {
      // groundAndTop writes res[2] and res[3] for wells, so it needs four slots.
      int[] res = new int[4];
      return groundAndTop(x, z, res);
   }

   /** The height of the depths' fractal floor in this column. */
   public int depthsFloorHeight(int x, int z) {
      return depthsFloorAndTop(x, z, new int[2]);
   }

   /**
    * Is the ground near {@code (x, z)} free of wells and monuments, within
    * {@code half} plus their own reach.
    */
   public boolean plainIsClear(int x, int z, int half) {
      int reach = half + 48;
      // This covers every PHASE-shifted 243-cell within reach of x and z, on the same grid as
      // groundAndTop.
      int c0x = Math.floorDiv(x - reach + PHASE, 243), c1x = Math.floorDiv(x + reach + PHASE, 243);
      int c0z = Math.floorDiv(z - reach + PHASE, 243), c1z = Math.floorDiv(z + reach + PHASE, 243);
      for (int cx = c0x; cx <= c1x; cx++) {
         for (int cz = c0z; cz <= c1z; cz++) {
            if (modType(1, cx, cz) == M_WELL) {
               // This is the center of the level-1 middle third, 81 + 40 blocks into the cell,
               // which is where a well sits.
               int wx = cx * 243 + 121 - PHASE, wz = cz * 243 + 121 - PHASE;
               if (Math.abs(wx - x) <= half + 44 && Math.abs(wz - z) <= half + 44) return false;
            }
            for (int slot = 0; slot < 2; slot++) {
               int sub = monumentSubcell(cx, cz, slot);
               if (sub < 0) continue;
               // This tests subcell centers, without the anchor's jitter and without the flatness
               // test. It can therefore refuse ground where monumentInfo returns null.
               int mx = cx * 243 + SUBCELLS[sub][0] * 81 + 40 - PHASE;
               int mz = cz * 243 + SUBCELLS[sub][1] * 81 + 40 - PHASE;
               if (Math.abs(mx - x) <= half + 42 && Math.abs(mz - z) <= half + 42) return false;
            }
         }
      }
      return true;
   }

   /** The name of the band at height {@code y}. */
   public String describe(int x, int z, int y) {
      if (y >= BARRIER_I_MIN) {
         // Each band includes its floor and ceiling layers: 711 is the low rooms' ceiling and 703
         // their floor.
         if (y > ROOMS_TOP + 1) return "Twilight Plain";
         if (y >= ROOMS_FLOOR - 1) return "Halls: the Low Rooms";
         if (y >= GALLERY_FLOOR - 1) return "Halls: the Galleries";
         return "Halls: the Nave";
      }
      if (y > 200) return "The Fall";
      if (y > -460) return "The Underside: floating fractals";
      return "The Underside: the floor of light";
   }

   // ---- noise: pure functions of (seed, salt, cell) ---------------------------

   private static long mix(long z) {
      z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
      z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
      return z ^ (z >>> 31);
   }

   /**
    * a and b are multiplied as longs. The result depends only on seed, salt, a and b.
    */
   private long h(int salt, int a, int b) {
      long v = ((long) salt << 48) ^ (a * 0x9e3779b97f4a7c15L)
            ^ Long.rotateLeft(b * 0xc2b2ae3d27d4eb4fL, 29);
      return mix(this.seed ^ mix(v));
   }

   private long h(int salt, int a, int b, int c) {
      return mix(h(salt, a, b) ^ Long.rotateLeft(c * 0x165667b19e3779f9L, 17));
   }

   /** Uniform in {@code [0, 1)}. */
   private static double u(long h) {
      // 53 bits fit a double's mantissa exactly, so 1.0 is never reached.
      return (h >>> 11) * 0x1.0p-53;
   }

   /** An int in {@code [0, range)} from the high bits. */
   private static int n(long h, int range) {
      // h >>> 33 is never negative, so the result lies in [0, range). range must be positive.
      return (int) ((h >>> 33) % range);
   }

   /** A fresh value derived from an existing one. */
   private static long next(long h, int k) {
      // Different k give separate values from one h; they serve as sub-streams of one cell's hash.
      return mix(h + k * 0x9e3779b97f4a7c15L);
   }

   // ---- small helpers ----------------------------------------------------------

   private static void set(byte[] out, int y, byte material) {
      int i = y - MIN_Y;
      // Writes outside the buffer are dropped, so shapes may reach past it.
      if (i >= 0 && i < out.length) out[i] = material;
   }

   private static byte get(byte[] out, int y) {
      int i = y - MIN_Y;
      return i >= 0 && i < out.length ? out[i] : AIR;
   }

   private static void fill(byte[] out, int y0, int y1, byte material) {
      // Both ends are inclusive. When y1 < y0, nothing is written.
      int a = Math.max(0, y0 - MIN_Y), b = Math.min(out.length - 1, y1 - MIN_Y);
      if (a <= b) java.util.Arrays.fill(out, a, b + 1, material);
   }

   private static int centered(int value, int period) {
      // The result lies in -period/2 .. period - period/2 - 1: -364..364 for 729, -121..121 for
      // 243, and -27..26 for 54.
      return Math.floorMod(value + period / 2, period) - period / 2;
   }

   /** True when the ternary {@code level}-deep digits contain no removed cell. */
   static boolean menger(int i, int j, int k, int level) {
      for (int l = 0; l < level; l++) {
         // Java's % keeps the sign, so menger and carpet need non-negative inputs. 13 is 111 in
         // base 3, so (13, 13, 13) is removed at every level.
         int ones = (i % 3 == 1 ? 1 : 0) + (j % 3 == 1 ? 1 : 0) + (k % 3 == 1 ? 1 : 0);
         if (ones >= 2) return false;
         i /= 3;
         j /= 3;
         k /= 3;
      }
      return true;
   }

   /** True when the 2-D ternary {@code level}-deep digits contain no removed cell. */
   static boolean carpet(int i, int j, int level) {
      for (int l = 0; l < level; l++) {
         if (i % 3 == 1 && j % 3 == 1) return false;
         i /= 3;
         j /= 3;
      }
      return true;
   }

   // ---- the fractal ground ------------------------------------------------------

   /** The modification, if any, of the middle third of cell {@code (cx, cz)} at {@code level}. */
   private int modType(int level, int cx, int cz) {
      int s = SIZE[level], third = s / 3;
      int rx0 = cx * s + third - PHASE, rz0 = cz * s + third - PHASE;
      // rx0 and rz0 are world coordinates of the middle third's start. Level-0 cell (0, 0) spans x
      // from -121 to 121, which overlaps the calm square, so the ground around the origin is never
      // modified at level 0.
      if (rx0 + third > -CALM_RADIUS && rx0 < CALM_RADIUS
            && rz0 + third > -CALM_RADIUS && rz0 < CALM_RADIUS) return M_NONE;
      // monument footprints stay unmodified at the finer levels
      if (level >= 2 && inMonumentSubcell(level, cx, cz)) return M_NONE;
      // The salt level × 7 + 1 gives each level its own stream. Level 0 modifies 70% of cells,
      // level 1 50%, level 2 30% and level 3 12%.
      long hv = h(S_MOD, level * 7 + 1, cx, cz);
      double p = u(hv), r = u(next(hv, 1));
      int type;
      switch (level) {
         case 0 -> {
            if (p > 0.70) return M_NONE;
            type = r < 0.55 ? M_SINK : r < 0.75 ? M_RAISE : r < 0.90 ? M_SINK_DIAMOND : M_RAISE_DIAMOND;
         }
         case 1 -> {
            if (p > 0.50) return M_NONE;
            type = r < 0.24 ? M_WELL : r < 0.56 ? M_SINK : r < 0.76 ? M_RAISE : r < 0.90 ? M_SINK_DIAMOND : M_RAISE_DIAMOND;
         }
         case 2 -> {
            if (p > 0.30) return M_NONE;
            type = r < 0.30 ? M_POOL : r < 0.60 ? M_RAISE : r < 0.85 ? M_SINK : M_RAISE_DIAMOND;
         }
         default -> {
            if (p > 0.12) return M_NONE;
            type = r < 0.45 ? M_POOL : r < 0.75 ? M_RAISE : M_SINK;
         }
      }
      // The recursion runs only into coarser levels (k < level), so it ends at level 0.
      return ancestorsAllow(level, cx, cz) ? type : M_NONE;
   }

   /** A modification is allowed only where every modified ancestor is flat under it. */
   private boolean ancestorsAllow(int level, int cx, int cz) {
      int s = SIZE[level], x0 = cx * s, z0 = cz * s;
      for (int k = 0; k < level; k++) {
         int sk = SIZE[k], tk = sk / 3;
         int kx = Math.floorDiv(x0, sk), kz = Math.floorDiv(z0, sk);
         int lx = x0 - kx * sk - tk, lz = z0 - kz * sk - tk;
         // Level sizes nest by threes, so the cell lies in exactly one ancestor cell. Only an
         // ancestor whose middle ninth contains the cell can constrain it.
         if (lx < 0 || lx >= tk || lz < 0 || lz >= tk) continue;
         int type = modType(k, kx, kz);
         if (type == M_NONE) continue;
         // Nothing finer is ever placed inside a pool or a well.
         if (type == M_POOL || type == M_WELL) return false;
         // The child's middle third, measured from the start of the ancestor's middle third.
         int third = s / 3, ax0 = lx + third, az0 = lz + third;
         int ax1 = ax0 + third - 1, az1 = az0 + third - 1;
         // the footprint's corners must lie on the ancestor's flat top, inside its tiers
         int flat = AMP[k] * STEP[k];
         if (type == M_RAISE || type == M_SINK) {
            if (ax0 < flat || az0 < flat || ax1 > tk - 1 - flat || az1 > tk - 1 - flat) return false;
         } else {
            int c = (tk - 1) / 2, rr = c - flat;
            // A diamond's flat top is where the Manhattan distance from c is at most c - flat; at
            // level 0 that is 121 - 24 = 97. The region is convex, so testing the four corners
            // covers the whole footprint.
            if (Math.abs(ax0 - c) + Math.abs(az0 - c) > rr || Math.abs(ax1 - c) + Math.abs(az0 - c) > rr
                  || Math.abs(ax0 - c) + Math.abs(az1 - c) > rr || Math.abs(ax1 - c) + Math.abs(az1 - c) > rr) return false;
         }
      }
      return true;
   }

   // ---- monuments ---------------------------------------------------------------

   private static final int[][] SUBCELLS = {
      {0,0},{1,0},{2,0},{0,1},{2,1},{0,2},{1,2},{2,2}};

   private static final int SKY_MENGER = 0, SKY_MENGER_CHUNKY = 1, SKY_ARMILLARY = 2;
   private static final int SKY_NESTED = 3, SKY_CARPETS = 4, SKY_DIAMOND = 5;

   /**
    * SUBCELLS lists the eight outer ninths of a 243-cell. It leaves out (1, 1), the middle ninth
    * that level 1 may modify. Slot 0 is present with chance 0.55 and slot 1 with 0.22.
    */
   private int monumentSubcell(int cx, int cz, int slot) {
      long hv = h(S_MON, cx, cz, slot);
      if (u(hv) >= (slot == 0 ? 0.55 : 0.22)) return -1;
      int sub = n(next(hv, 1), 8);
      if (slot == 1) {
         int first = monumentSubcell(cx, cz, 0);
         // (sub + 3) % 8 never equals sub, so the two slots never share a subcell. When slot 0 is
         // absent, slot 1 keeps its own pick.
         if (first == sub) sub = (sub + 3) % 8;
      }
      int x0 = cx * 243 + SUBCELLS[sub][0] * 81 - PHASE, z0 = cz * 243 + SUBCELLS[sub][1] * 81 - PHASE;
      if (x0 + 81 > -128 && x0 < 128 && z0 + 81 > -128 && z0 < 128) return -1; // none near the origin
      return sub;
   }

   /** True when cell {@code (cx, cz)} of {@code level} lies in a monument's subcell
    * of the 243-cell that contains it. */
   private boolean inMonumentSubcell(int level, int cx, int cz) {
      // A level-2 cell is exactly one 81-block subcell, and a level-3 cell lies inside one.
      int s = SIZE[level], x0 = cx * s, z0 = cz * s;
      int px = Math.floorDiv(x0, 243), pz = Math.floorDiv(z0, 243);
      int si = Math.floorDiv(x0 - px * 243, 81), sj = Math.floorDiv(z0 - pz * 243, 81);
      for (int slot = 0; slot < 2; slot++) {
         int sub = monumentSubcell(px, pz, slot);
         if (sub >= 0 && SUBCELLS[sub][0] == si && SUBCELLS[sub][1] == sj) return true;
      }
      return false;
   }

   /** Writes the top material and flags into {@code res} and returns the ground's top y. */
   private int groundAndTop(int x, int z, int[] res) {
      // The flags are cleared so a reused res starts empty. res[2] and res[3] carry meaning only
      // while F_WELL is set.
      res[1] = 0;
      // The 81-block square around the origin replaces the fractal ground entirely; no level
      // applies there.
      if (Math.abs(x) <= THRESHOLD_R && Math.abs(z) <= THRESHOLD_R) return threshold(x, z, res);
      // With PHASE = 364, level-0 cell 0 covers x from -364 to 364. The origin therefore sits at
      // the center of a 729-cell and of its middle ninth.
      int gx = x + PHASE, gz = z + PHASE;
      int y = GROUND;
      // a 9-block grid of bedrock lines in the smooth ground
      byte top = (Math.floorMod(gx, 9) == 0 || Math.floorMod(gz, 9) == 0)
            ? BEDROCK : SMOOTH;
      for (int level = 0; level < 4; level++) {
         int s = SIZE[level], third = s / 3;
         int cx = Math.floorDiv(gx, s), cz = Math.floorDiv(gz, s);
         int a = gx - cx * s - third, b = gz - cz * s - third;
         if (a < 0 || a >= third || b < 0 || b >= third) continue;
         int type = modType(level, cx, cz);
         if (type == M_NONE) continue;
         int c = (third - 1) / 2;
         switch (type) {
            case M_RAISE, M_SINK, M_WELL -> {
               // d is the distance to the nearest edge of the middle third. At level 0 (STEP 2,
               // AMP 12), d of 0 or 1 gives tier 0, d = 23 gives 11, and d ≥ 24 gives the full 12.
               int d = Math.min(Math.min(a, b), Math.min(third - 1 - a, third - 1 - b));
               // A well drops 6 tiers whatever the level's AMP. With STEP 2 at level 1, its floor
               // is reached at d = 12.
               int amp = type == M_WELL ? 6 : AMP[level];
               int tier = Math.min(amp, d / STEP[level]);
               y += type == M_RAISE ? tier : -tier;
               if (tier < amp) {
                  // The outermost ring is brick, then the tiers alternate: odd tiers brick, even
                  // tiers smooth.
                  top = tier == 0 ? BRICK : (tier & 1) == 0 ? SMOOTH : BRICK;
               } else {
                  top = floorPattern(a - c, b - c, level);
                  if (level <= 1 && a == c && b == c) top = GLIMMER; // a mark at the center
               }
               if (type == M_WELL) {
                  int da = a - c, db = b - c;
                  // A 15 × 15 floor with a brick ring at distance 7. The offsets go to well()
                  // through res[2] and res[3].
                  if (Math.abs(da) <= 7 && Math.abs(db) <= 7) {
                     res[1] |= F_WELL;
                     res[2] = da;
                     res[3] = db;
                     top = Math.max(Math.abs(da), Math.abs(db)) == 7 ? BRICK : SMOOTH;
                  }
               }
            }
            case M_RAISE_DIAMOND, M_SINK_DIAMOND -> {
               int dd = c - (Math.abs(a - c) + Math.abs(b - c));
               // break leaves only the switch. This level adds nothing outside the diamond, and
               // the loop goes on to finer levels.
               if (dd < 0) break;
               int tier = Math.min(AMP[level], dd / STEP[level]);
               y += type == M_RAISE_DIAMOND ? tier : -tier;
               if (tier < AMP[level]) {
                  top = tier == 0 ? BRICK : (tier & 1) == 0 ? SMOOTH : BRICK;
               } else {
                  top = floorPattern(a - c, b - c, level);
               }
            }
            case M_POOL -> {
               int d = Math.min(Math.min(a, b), Math.min(third - 1 - a, third - 1 - b));
               if (d == 0) {
                  top = BRICK;
                  res[1] |= F_POOL_RIM;
                  break;
               }
               // three blocks deep, with a shallow entry at one side
               int depth = Math.abs(a - c) <= 1 && b <= 3 ? b : 3;
               y -= depth;
               top = TILES;
            }
         }
      }
      // the avenues: a raised road every 729 blocks on both axes
      int wa = centered(gx, 729), wb = centered(gz, 729);
      boolean avenueA = Math.abs(wa) <= 4, avenueB = Math.abs(wb) <= 4;
      if (avenueA || avenueB) {
         // Avenues override every level's height and return early, so paths never apply on them.
         y = GROUND + 1;
         if (avenueA && avenueB) {
            top = wa == 0 && wb == 0 ? GLIMMER
                  : Math.abs(wa) == 4 && Math.abs(wb) == 4 ? BRICK : SMOOTH;
         } else {
            int w = avenueA ? wa : wb, along = avenueA ? gz : gx;
            int across = avenueA ? wb : wa;
            // brick kerbs, with a lamp every 27 blocks along them
            top = Math.abs(w) == 4 ? BRICK : SMOOTH;
            // |across| > 12 keeps the lamps clear of the crossings.
            if (Math.abs(w) == 4 && Math.floorMod(along, 27) == 13 && Math.abs(across) > 12)
               res[1] |= F_LAMP;
         }
         return finish(y, top, res);
      }
      // narrower paths every 243 blocks, on unmodified ground only
      int pa = centered(gx, 243), pb = centered(gz, 243);
      // Paths appear only where the height came out at GROUND. They are 3 wide, with a brick
      // middle line.
      if ((Math.abs(pa) <= 1 || Math.abs(pb) <= 1) && y == GROUND)
         top = pa == 0 || pb == 0 ? BRICK : SMOOTH;
      return finish(y, top, res);
   }

   private static int finish(int y, byte top, int[] res) {
      res[0] = top;
      return y;
   }

   /** The top of a modification's flat floor: brick lines on a 9-block grid, except at the finest level. */
   private static byte floorPattern(int da, int db, int level) {
      if (level == 3) return SMOOTH;
      return Math.floorMod(da, 9) == 0 || Math.floorMod(db, 9) == 0 ? BRICK : SMOOTH;
   }

   /** The stepped square around the origin, with a carpet-patterned courtyard on top. */
   private int threshold(int x, int z, int[] res) {
      int r = Math.max(Math.abs(x), Math.abs(z));
      int d = THRESHOLD_R - r;
      // At r = 40 the tier is 0 and y = 760. For r ≤ 16, d ≥ 24 gives tier 8 and y = 768, equal to
      // THRESHOLD_FLOOR.
      int tier = Math.min(8, d / 3), y = GROUND + tier;
      byte top;
      if (tier < 8) {
         top = tier == 0 ? BRICK : (tier & 1) == 0 ? SMOOTH : BRICK;
      } else if (r <= 13) {
         // x + 13 and z + 13 run 0..26: a 27 × 27 carpet of depth 3.
         top = carpet(x + 13, z + 13, 3) ? TILES : BRICK;
      } else {
         top = SMOOTH;
      }
      res[1] |= F_THRESHOLD;
      return finish(y, top, res);
   }

   /** Bedrock from {@link #LAYER_I_BOTTOM} to {@code g - 1}, the top block, the halls and decoration. */
   private void layerOne(int x, int z, byte[] out) {
      int[] res = new int[4];
      int g = groundAndTop(x, z, res);
      fill(out, LAYER_I_BOTTOM, g - 1, BEDROCK);
      set(out, g, (byte) res[0]);
      int flags = res[1];
      if ((flags & F_POOL_RIM) != 0) fill(out, g - 3, g - 1, TILES); // the pool's rim down to its floor
      // Halls, stairwell and well only carve out or line what is already filled, so they must come
      // after the bedrock fill. The well lines only solid blocks, so it runs after the halls and
      // leaves their openings open. Monuments come last and may cut through all of it.
      halls(x, z, g, out);
      stairwell(x, z, out);
      if ((flags & F_WELL) != 0) well(res[2], res[3], g, out);
      if ((flags & F_LAMP) != 0) lamp(out, g);
      if ((flags & F_THRESHOLD) != 0) thresholdDecor(x, z, out);
      monuments(x, z, out);
   }

   /** A four-block pillar post with a glimmer bulb and a slab cap. */
   private static void lamp(byte[] out, int base) {
      fill(out, base + 1, base + 4, PILLAR);
      set(out, base + 5, GLIMMER);
      set(out, base + 6, SLAB);
   }

   private void thresholdDecor(int x, int z, byte[] out) {
      // Every decoration lies within r ≤ 16, where the threshold's height equals THRESHOLD_FLOOR.
      int floor = THRESHOLD_FLOOR;
      // Jambs at |x| = 4 and a lintel at floor + 10..11 leave an opening 7 wide and 9 high.
      if ((z == -15 || z == -14) && Math.abs(x) <= 4) {
         // a gateway: two jambs and a lintel over the opening
         set(out, floor, SMOOTH);
         if (Math.abs(x) == 4) fill(out, floor + 1, floor + 11, BRICK); // jambs
         else fill(out, floor + 10, floor + 11, BRICK); // lintel
      }
      // lamps at the courtyard's corners
      if (Math.abs(x) == 15 && Math.abs(z) == 15) lamp(out, floor);
      // a row of stairs
      if (z == 11 && Math.abs(x) <= 1) set(out, floor + 1, STAIRS_S);
   }

   // ---- the monuments ---------------------------------------------------------------

   private void monuments(int x, int z, byte[] out) {
      int gx = x + PHASE, gz = z + PHASE;
      int cx = Math.floorDiv(gx, 243), cz = Math.floorDiv(gz, 243);
      int si = Math.floorDiv(gx - cx * 243, 81), sj = Math.floorDiv(gz - cz * 243, 81);
      for (int slot = 0; slot < 2; slot++) {
         int sub = monumentSubcell(cx, cz, slot);
         // A monument is drawn only in columns of its own 81-block subcell.
         if (sub < 0 || SUBCELLS[sub][0] != si || SUBCELLS[sub][1] != sj) continue;
         int[] m = monumentInfo(cx, cz, slot);
         if (m == null) continue;
         if (Math.abs(x - m[1]) > 40 || Math.abs(z - m[2]) > 40) continue;
         // Shape parameters come from stream 6, apart from stream 2 that chose type, orientation
         // and jitter.
         monument(m[0], m[4], next(h(S_MON, cx, cz, slot), 6), x - m[1], z - m[2], m[3], out);
      }
   }

   /** Type, anchor x, anchor z, base height and orientation of a monument,
    * or {@code null} where there is none or the ground is not flat enough. */
   public int[] monumentInfo(int cellX, int cellZ, int slot) {
      int sub = monumentSubcell(cellX, cellZ, slot);
      if (sub < 0) return null;
      int si = SUBCELLS[sub][0], sj = SUBCELLS[sub][1];
      long hv = next(h(S_MON, cellX, cellZ, slot), 2);
      double t = u(hv);
      int type = t < 0.16 ? MON_PORTICO : t < 0.31 ? MON_STAIRWAY : t < 0.44 ? MON_DOORS
            : t < 0.55 ? MON_MONOLITH : t < 0.68 ? MON_MENGER : t < 0.78 ? MON_BENCH
            : t < 0.86 ? MON_LAMP : MON_DESCENT;
      int orient = n(next(hv, 3), 4);
      // The anchor is the subcell's center (40) moved by -6..6 on each axis.
      int ox = cellX * 243 + si * 81 + 40 + n(next(hv, 4), 13) - 6 - PHASE;
      int oz = cellZ * 243 + sj * 81 + 40 + n(next(hv, 5), 13) - 6 - PHASE;
      // Only the anchor and the eight points at offsets of 0 or ±half are compared. Descents are
      // checked 34 out, everything else 30.
      int base = flatBase(ox, oz, type == MON_DESCENT ? 34 : 30);
      return base == Integer.MIN_VALUE ? null : new int[]{type, ox, oz, base, orient};
   }

   /** The ground height at {@code (x, z)} if the eight points {@code half} away share it,
    * else {@link Integer#MIN_VALUE}. */
   private int flatBase(int x, int z, int half) {
      int[] res = new int[4];
      int g = groundAndTop(x, z, res);
      for (int i = -1; i <= 1; i++) {
         for (int j = -1; j <= 1; j++) {
            if (i == 0 && j == 0) continue;
            // Only heights are compared; top materials may differ.
            if (groundAndTop(x + i * half, z + j * half, res) != g) return Integer.MIN_VALUE;
         }
      }
      return g;
   }

   /**
    * One column of a monument. {@code dx, dz} are relative to its anchor; {@code s, w}
    * are the monument's own axes (along its orientation, and across it); {@code base}
    * is its ground level.
    */
   private void monument(int type, int orient, long hv, int dx, int dz, int base, byte[] out) {
      int s, w;
      // s points along the orientation: 0 toward -z, 1 toward +x, 2 toward +z, 3 toward -x.
      // stairsForward names the same directions N, E, S, W.
      switch (orient) {
         case 0 -> { s = -dz; w = dx; }
         case 1 -> { s = dx; w = dz; }
         case 2 -> { s = dz; w = -dx; }
         default -> { s = -dx; w = -dz; }
      }
      switch (type) {
         case MON_PORTICO -> portico(hv, s, w, base, orient, out);
         case MON_STAIRWAY -> stairway(hv, s, w, base, orient, out);
         case MON_DOORS -> doors(hv, s, w, base, out);
         case MON_MONOLITH -> monolith(s, w, base, out);
         case MON_MENGER -> mengerMonument(hv, dx, dz, base, out);
         case MON_BENCH -> bench(s, w, base, orient, out);
         case MON_LAMP -> { if (s == 0 && w == 0) lamp(out, base); }
         case MON_DESCENT -> descent(s, w, base, orient, out);
         default -> { }
      }
   }

   /** The stairs material that climbs toward +s. */
   private static byte stairsForward(int orient) {
      return switch (orient) {
         case 0 -> STAIRS_N;
         case 1 -> STAIRS_E;
         case 2 -> STAIRS_S;
         default -> STAIRS_W;
      };
   }

   /** The stairs material facing back toward -s. */
   private static byte stairsBackward(int orient) {
      return switch (orient) {
         case 0 -> STAIRS_S;
         case 1 -> STAIRS_W;
         case 2 -> STAIRS_N;
         default -> STAIRS_E;
      };
   }

   // -- the portico: two rows of pillars and arches under a flat roof --

   private static void portico(long hv, int s, int w, int base, int orient, byte[] out) {
      int bays = 4 + n(hv, 4);
      // Bays number 4..7. With 4 bays, len = 34 and pillars stand at 0-1, 8-9, …, 32-33, five per
      // row. The rows are two thick, at lw 0-1 and 6-7.
      int len = bays * 8 + 2; // pillars at 0, 8, ...; arches between them
      int s0 = -len / 2, ls = s - s0, lw = w + 4;
      if (ls < 0 || ls >= len || lw < 0 || lw > 7) return;
      set(out, base, SMOOTH);
      boolean row = lw <= 1 || lw >= 6;
      int inBay = ls % 8;
      boolean pillar = inBay <= 1;
      if (row && pillar) {
         fill(out, base + 1, base + 12, PILLAR);
         set(out, base, BRICK); // pillar foot
      } else if (row) {
         double k = inBay - 4.5; // arch centered in its bay
         // k runs from -2.5 to 2.5, giving base + 10 in the middle of the bay (inBay 4, 5) and
         // base + 9 at its ends (inBay 2, 7).
         int archTop = base + 8 + (int) Math.floor(Math.sqrt(Math.max(0.0, 9 - k * k)));
         fill(out, archTop + 1, base + 12, BRICK);
      }
      fill(out, base + 13, base + 13, SMOOTH);
      if (lw == 0 || lw == 7) set(out, base + 14, SLAB); // cornice
      // lights in the roof's middle, on alternate bays
      if (!row && (lw == 3 || lw == 4) && inBay >= 3 && inBay <= 6 && (ls / 8) % 2 == 0)
         set(out, base + 13, GLIMMER);
   }

   // -- the stairway: a flight of steps up to a landing, sometimes with a doorway --

   private static void stairway(long hv, int s, int w, int base, int orient, byte[] out) {
      int height = 18 + n(hv, 22); // 18..39
      boolean door = u(next(hv, 7)) < 0.5;
      int s0 = -(height + 5) / 2, ls = s - s0;
      if (ls < 0 || ls >= height + 5 || Math.abs(w) > 2) return; // run + 5 landing
      boolean side = Math.abs(w) == 2;
      if (ls < height) {
         // one block up per block along, on solid backing
         int step = base + 1 + ls;
         if (side) {
            fill(out, base + 1, step, BRICK);
            set(out, step + 1, SLAB);
         } else {
            fill(out, base + 1, step - 1, BEDROCK);
            set(out, step, stairsForward(orient));
         }
      } else {
         int top = base + height;
         fill(out, base + 1, top, side ? BRICK : BEDROCK);
         set(out, top, side ? BRICK : SMOOTH);
         int lt = ls - height;
         if (side) set(out, top + 1, SLAB);
         // The doorway is in the middle of the 5-long landing. Jambs at w = ±2 rise to top + 8 and
         // the lintel sits at top + 7..8, leaving an opening 3 wide and 6 high.
         if (door && lt == 2) {
            if (side) fill(out, top + 1, top + 8, BRICK); // jambs
            else fill(out, top + 7, top + 8, BRICK);
         }
      }
   }

   // -- the doors: a row of free-standing doorways --

   private static void doors(long hv, int s, int w, int base, byte[] out) {
      int count = 1 + n(hv, 4);
      int spacing = 7;
      int s0 = -((count - 1) * spacing) / 2, ls = s - s0;
      // Doorways stand only every 7 blocks. Each opening is 5 wide (w from -2 to 2) and 7 high.
      if (ls < 0 || ls > (count - 1) * spacing || ls % spacing != 0 || Math.abs(w) > 3) return;
      set(out, base, SMOOTH);
      if (Math.abs(w) == 3) fill(out, base + 1, base + 9, BRICK);
      else fill(out, base + 8, base + 9, BRICK); // lintel above the opening
   }

   // -- the monolith: a tall slab on a brick foot --

   private static void monolith(int s, int w, int base, byte[] out) {
      if (Math.abs(w) <= 2 && Math.abs(s) <= 6) {
         set(out, base, BRICK); // the foot
         set(out, base + 1, SMOOTH);
      }
      if (Math.abs(w) <= 1 && Math.abs(s) <= 4) fill(out, base + 1, base + 30, SMOOTH);
   }

   // -- the Menger object: a 27-block sponge, sometimes raised, with a light at its center --

   private static void mengerMonument(long hv, int dx, int dz, int base, byte[] out) {
      int i = dx + 13, k = dz + 13;
      if (i < 0 || i >= 27 || k < 0 || k >= 27) return;
      // Lifted by 6..31 with chance 0.6, otherwise resting just above the ground. The center cell
      // (13, 13, 13) is a removed cell, so its light hangs in a void.
      int lift = u(next(hv, 8)) < 0.6 ? 6 + n(next(hv, 9), 26) : 1;
      int y0 = base + lift;
      for (int j = 0; j < 27; j++) {
         if (!menger(i, j, k, 3)) continue;
         boolean shell = i == 0 || i == 26 || j == 0 || j == 26 || k == 0 || k == 26;
         set(out, y0 + j, shell ? BRICK : SMOOTH);
      }
      if (i == 13 && k == 13) set(out, y0 + 13, GLIMMER);
   }

   // -- the bench: three stairs to sit on, and a lamp beside them --

   private static void bench(int s, int w, int base, int orient, byte[] out) {
      if (s == 0 && Math.abs(w) <= 1) set(out, base + 1, stairsBackward(orient));
      if (s == -1 && w == 3) lamp(out, base);
   }

   // -- the descent: a walled stair down to the low rooms' floor --

   private void descent(int s, int w, int base, int orient, byte[] out) {
      int depth = base - (ROOMS_FLOOR - 2);
      int s0 = -(depth + 4) / 2, ls = s - s0;
      if (ls < 0 || ls > depth + 4 || Math.abs(w) > 2) return;
      boolean wall = Math.abs(w) == 2;
      // The first step is at ground level, and each further step is one lower. The steps reach
      // 703, the low rooms' floor layer, exactly at ls = depth. At base 760: depth 58, and ls runs
      // 0..62.
      int stepY = ls == 0 ? base : Math.max(ROOMS_FLOOR - 1, base - ls + 1);
      int floorY = ls <= depth ? stepY : ROOMS_FLOOR - 1;
      if (wall) {
         if (ls <= 4) set(out, base + 1, BRICK); // a low parapet at the entrance
         // The walls rise one block above the tunnel's roof (floorY + 5), capped at the ground.
         int ceiling = Math.min(base, floorY + 5);
         fill(out, floorY, ceiling, BRICK);
         if (ls % 8 == 4 && ls > 4) set(out, floorY + 3, GLIMMER); // lights down the wall
         return;
      }
      int ceiling = floorY + 4;
      if (ls == 0) {
         set(out, base, SMOOTH);
         return;
      }
      if (ls <= depth) set(out, stepY, ls == depth ? TILES : stairsBackward(orient));
      else set(out, floorY, TILES);
      fill(out, floorY + 1, Math.min(ceiling, base), AIR);
      if (ceiling < base) set(out, ceiling + 1, SMOOTH);
      // The last four columns open into the low rooms, clearing 704..708.
      if (ls > depth) fill(out, floorY + 1, ROOMS_TOP - 2, AIR);
   }

   // ---- the halls ----------------------------------------------------------------------

   private void halls(int x, int z, int g, byte[] out) {
      // the upper halls only where the ground stands high enough above them
      if (g >= ROOMS_FLOOR + 20) lowRooms(x, z, out);
      if (g >= GALLERY_TOP + 20) galleries(x, z, out);
      nave(x, z, out);
   }

   private boolean roomEdge(int i, int j, int axis) {
      int bi = Math.floorDiv(i, 6), bj = Math.floorDiv(j, 6);
      // The cell on the other side of this wall: i - 1 for an x-edge, j - 1 for a z-edge.
      int oi = axis == 0 ? Math.floorDiv(i - 1, 6) : bi;
      int oj = axis == 1 ? Math.floorDiv(j - 1, 6) : bj;
      // no walls inside a big room
      if (oi == bi && oj == bj) {
         long big = h(S_ROOM_BIG, bi, bj);
         if (u(big) < 0.16) return false;
      }
      return u(h(S_ROOM_EDGE, i, j, axis)) < 0.52;
   }

   private void lowRooms(int x, int z, byte[] out) {
      int wx = x + roomsX, wz = z + roomsZ;
      int i = Math.floorDiv(wx, 8), j = Math.floorDiv(wz, 8);
      int a = wx - i * 8, b = wz - j * 8;
      set(out, ROOMS_FLOOR - 1, TILES);
      boolean light = u(h(S_ROOM_LIGHT, i, j)) < 0.66;
      // a 2x2 light in the middle of the ceiling
      set(out, ROOMS_TOP + 1, light && (a == 3 || a == 4) && (b == 3 || b == 4)
            ? GLIMMER : SMOOTH);

      if (a == 0 && b == 0) {
         // a corner post: solid where any wall meets it, sometimes alone
         boolean pillar = roomEdge(i, j, 0) || roomEdge(i, j, 1)
               || roomEdge(i, j - 1, 0) || roomEdge(i - 1, j, 1)
               || u(h(S_ROOM_PILLAR, i, j)) < 0.30;
         fill(out, ROOMS_FLOOR, ROOMS_TOP, pillar ? SMOOTH : AIR);
         return;
      }
      if (a != 0 && b != 0) {
         fill(out, ROOMS_FLOOR, ROOMS_TOP, AIR);
         return;
      }
      int axis = a == 0 ? 0 : 1; // a==0 is the x-edge of its cell
      int along = a == 0 ? b : a;
      if (!roomEdge(i, j, axis)) {
         fill(out, ROOMS_FLOOR, ROOMS_TOP, AIR);
         return;
      }
      // a doorway, two blocks wide and four high
      long dh = h(S_ROOM_DOOR, i, j, axis);
      if (u(dh) < 0.62) {
         // o runs 2..5, so the doorway (o, o + 1) never touches a corner post. The lintel fills
         // 708..710.
         int o = 2 + n(next(dh, 1), 4);
         if (along == o || along == o + 1) {
            fill(out, ROOMS_FLOOR, ROOMS_FLOOR + 3, AIR);
            fill(out, ROOMS_FLOOR + 4, ROOMS_TOP, SMOOTH);
            return;
         }
      }
      fill(out, ROOMS_FLOOR, ROOMS_TOP, SMOOTH);
   }

   /** The vault's height above the gallery top at distance {@code a} into a 12-block bay. */
   private static int vault(int a) {
      if (a <= 1) return 0;
      double k = a - 6.5;
      // 30.25 is 5.5 squared. a = 2 gives 3, and a = 6 or 7 gives 5.
      return (int) Math.floor(Math.sqrt(Math.max(0.0, 30.25 - k * k)));
   }

   private void galleries(int x, int z, byte[] out) {
      int wx = x + galleryX, wz = z + galleryZ;
      int a = Math.floorMod(wx, 12), b = Math.floorMod(wz, 12);
      set(out, GALLERY_FLOOR - 1, a <= 1 || b <= 1 ? BRICK : SMOOTH);

      if (a <= 1 && b <= 1) {
         // a pillar, now and then with a light on it
         fill(out, GALLERY_FLOOR, GALLERY_FLOOR + 14, PILLAR);
         int pi = Math.floorDiv(wx, 12), pj = Math.floorDiv(wz, 12);
         if (u(h(S_GALLERY_LIGHT, pi, pj)) < 0.22) set(out, GALLERY_FLOOR + 6, GLIMMER);
         return;
      }

      // Taking the larger of the two vaults gives crossing vaults. At the crown (a, b in 6..7) the
      // top is 694, the pillars' height.
      int top = GALLERY_FLOOR + 9
            + Math.max(vault(a), vault(b));
      int ma = Math.floorMod(wx, 96), mb = Math.floorMod(wz, 96);
      // 96 is 8 bays, so every wall line lies on a pillar line (ma ≤ 1 implies a ≤ 1).
      boolean wallA = ma <= 1, wallB = mb <= 1;

      if (!wallA && !wallB) {
         fill(out, GALLERY_FLOOR, top, AIR);
         // a light at the vault's crown in some bays
         if ((a == 6 || a == 7) && (b == 6 || b == 7)
               && u(h(S_GALLERY_LIGHT, Math.floorDiv(wx, 12), Math.floorDiv(wz, 12), 1)) < 0.40)
            set(out, top + 1, GLIMMER);
         // brick springers around the pillars
         if ((a <= 2 || a == 11) && (b <= 2 || b == 11))
            set(out, GALLERY_TOP, BRICK);
         return;
      }
      if (wallA && wallB) {
         fill(out, GALLERY_FLOOR, GALLERY_FLOOR + 14, SMOOTH);
         return;
      }
      int axis = wallA ? 0 : 1;
      int wi = Math.floorDiv(wx, 96), wj = Math.floorDiv(wz, 96);
      int along = wallA ? mb : ma;
      long wh = h(S_GALLERY_WALL, wi, wj, axis);
      // o1 runs 8..33 and o2 52..81. The openings end by 45 and by 93, so they never overlap or
      // wrap past 96.
      int o1 = 8 + n(wh, 26), o2 = 52 + n(next(wh, 1), 30);
      int open = -1;
      if (along >= o1 && along < o1 + 12) open = along - o1;
      else if (along >= o2 && along < o2 + 12) open = along - o2;
      if (open < 0) {
         fill(out, GALLERY_FLOOR, GALLERY_FLOOR + 14, SMOOTH); // solid wall
         return;
      }
      // an arched opening, 12 wide, in a wall every 96 blocks
      double k = open - 5.5;
      // The arch peaks at 690 in the middle (open 5, 6) and drops to 687 at its edges. Above the
      // arch the bedrock from layerOne stays.
      int archTop = GALLERY_FLOOR + 5 + (int) Math.floor(Math.sqrt(Math.max(0.0, 36 - k * k)));
      fill(out, GALLERY_FLOOR, Math.min(top, archTop), AIR);
   }

   private void nave(int x, int z, byte[] out) {
      int wx = x + naveX, wz = z + naveZ;

      // position relative to the pier grid (every 54 blocks)
      int pa = centered(wx, 54), pb = centered(wz, 54);
      // position relative to the bay centers, halfway between the piers
      int bi = Math.floorDiv(wx + 27, 54), bj = Math.floorDiv(wz + 27, 54);
      // p and q are offsets from the bay center, which lies halfway between piers.
      int p = centered(wx + 27, 54), q = centered(wz + 27, 54);
      int ci = Math.floorDiv(wx, 54), cj = Math.floorDiv(wz, 54);
      boolean checker = (Math.floorDiv(wx, 9) + Math.floorDiv(wz, 9)) % 2 == 0;
      set(out, NAVE_FLOOR - 1, checker ? SMOOTH : BRICK);

      int apa = Math.abs(pa), apb = Math.abs(pb);
      // A 7 × 7 pier without its corners. It is brick at 608..611 and 640..655, with a pillar at
      // 612..639.
      if (apa <= 3 && apb <= 3 && !(apa == 3 && apb == 3)) {
         // a pier: a brick casing around a pillar core, sometimes with lights
         fill(out, NAVE_FLOOR, 655, BRICK);
         fill(out, NAVE_FLOOR + 4, 639, PILLAR);
         if ((apa == 3 || apb == 3) && u(h(S_NAVE_LIGHT, bi, bj, 1)) < 0.45) {
            set(out, NAVE_FLOOR + 14, GLIMMER);
            set(out, NAVE_FLOOR + 15, GLIMMER);
         }
         return;
      }

      int ceiling = NAVE_TOP;
      int ap = Math.abs(p), aq = Math.abs(q);
      if (ap <= 22 && aq <= 22) {
         // the vault: nested coffers raising the ceiling
         int i = p + 22, k = q + 22;
         // i and k run 0..44. The middle 15 × 15 rises 5, nine 5 × 5 coffers rise 3, and single
         // points rise 3 more. At the center the ceiling reaches 643 + 11 = 654, under the pier
         // tops at 655.
         if (i >= 15 && i < 30 && k >= 15 && k < 30) ceiling += 5;
         if (i % 15 >= 5 && i % 15 < 10 && k % 15 >= 5 && k % 15 < 10) ceiling += 3;
         if (i % 5 == 2 && k % 5 == 2) ceiling += 3;
      }

      int floor = NAVE_FLOOR;
      long bay = h(S_NAVE, ci, cj);
      // The floor is raised to 610 and the ceiling capped at 639.
      if (apa <= 5 && apb <= 5) {
         // around the pier: a raised floor and a lowered ceiling
         floor = NAVE_FLOOR + 2;
         fill(out, NAVE_FLOOR, NAVE_FLOOR + 1, BRICK);
         ceiling = Math.min(ceiling, 639);
         fill(out, 640, 655, BRICK);
         if (apa == 5 && apb == 5 && u(h(S_NAVE_LIGHT, bi, bj)) < 0.50)
            set(out, NAVE_FLOOR + 2, GLIMMER); // lights at the corners
      } else if (u(bay) < 0.16 && ap <= 14 && aq <= 14) {
         // a sunken floor of tiles, with a tiled rim
         if (ap != 14 && aq != 14) {
            // The floor drops to a tile top at 605. The rim's tiles rise to 607, flush with the
            // nave floor.
            fill(out, 606, 607, AIR);
            set(out, 605, TILES);
         } else {
            fill(out, 605, 607, TILES);
         }
      }
      fill(out, floor, ceiling, AIR);

      if (p == 0 && q == 0 && u(next(bay, 2)) < 0.65)
         set(out, ceiling + 1, GLIMMER); // a light at the vault's apex

      // lights set in the floor on a square around the bay's center
      if (floor == NAVE_FLOOR && (ap == 9 || aq == 9) && ap <= 9 && aq <= 9
            && (p + q) % 3 == 0 && u(next(bay, 3)) < 0.50 && !(u(bay) < 0.16)) // not in a sunken bay
         set(out, NAVE_FLOOR - 1, GLIMMER);

      // rarely, a small sponge hanging in the bay's center
      if (u(next(bay, 1)) < 0.13 && ap <= 4 && aq <= 4) {
         // The sponge spans 628..636 with its light at 632, and the chain runs from 637 to the
         // ceiling.
         int y0 = NAVE_FLOOR + 20;
         for (int j = 0; j < 9; j++) {
            if (menger(p + 4, j, q + 4, 2)) set(out, y0 + j, SMOOTH);
         }
         if (p == 0 && q == 0) {
            set(out, y0 + 4, GLIMMER);
            fill(out, y0 + 9, ceiling, PILLAR); // the chain it hangs from
         }
      }
   }

   private void stairwell(int x, int z, byte[] out) {
      int wx = x + roomsX, wz = z + roomsZ;
      int i = Math.floorDiv(wx, 8), j = Math.floorDiv(wz, 8);
      int a = wx - i * 8, b = wz - j * 8;
      // a rare spiral stair inside a room, from the low rooms down to the nave
      if (a == 0 || b == 0) return;
      if (u(h(S_STAIRWELL, i, j)) >= 0.018) return;
      int cx = i * 8 + 4 - roomsX, cz = j * 8 + 4 - roomsZ;
      // none near the origin
      if (Math.abs(cx) < 120 && Math.abs(cz) < 120) return;
      // The stair descends 704 to 608, 8 blocks per turn, after clearing 608..703.
      spiral(a - 4, b - 4, 3, 1, 16, ROOMS_FLOOR, NAVE_FLOOR, out, true);
   }

   /**
    * A square spiral stair around a core of radius {@code inner}, out to
    * {@code outer}: blocks and slabs in half steps, {@code sectors} half steps per turn,
    * from {@code top} down to {@code bottom}. With {@code carve}, the shaft is cleared first.
    */
   private static void spiral(int da, int db, int outer, int inner, int sectors,
         int top, int bottom, byte[] out, boolean carve) {
      int r = Math.max(Math.abs(da), Math.abs(db));
      if (r > outer) return;
      if (carve) {
         // bottom - 1 and top are left alone, so the floor under the shaft stays.
         for (int y = bottom; y < top; y++) {
            byte m = get(out, y);
            if (m == AIR) continue;
            set(out, y, AIR);
         }
      }
      // The core is carved with the shaft and stays open.
      if (r <= inner) return;
      double angle = Math.atan2(db, da);
      // atan2 gives values from -π to π, so t runs 0..sectors. floorMod folds the value sectors,
      // reached only at angle π, back to 0.
      int t = (int) Math.floor((angle + Math.PI) / (2 * Math.PI) * sectors);
      t = Math.floorMod(t, sectors);
      int drop = sectors / 2;
      for (int k = 0; ; k++) {
         // s2 is the walking surface in half blocks. An even s2 puts a full block at s2/2 - 1,
         // whose top is s2/2. An odd s2 puts a bottom slab at (s2-1)/2, whose top is also s2/2.
         // Each sector steps down half a block, and each turn drops sectors/2 blocks.
         int s2 = 2 * top - k * sectors - t;
         if (s2 < 2 * bottom) return;
         if ((s2 & 1) == 0) set(out, s2 / 2 - 1, r == outer ? BRICK : SMOOTH);
         else set(out, (s2 - 1) / 2, SLAB);
      }
   }

   /**
    * A well: a brick-lined shaft from the ground down to the nave, with a spiral
    * stair inside.
    */
   private void well(int da, int db, int g, byte[] out) {
      int r = Math.max(Math.abs(da), Math.abs(db));
      if (r == 7) {
         // the parapet, lights at the corners, and a gap to enter by
         if (da != -7 || db != 0 && db != -1)
            set(out, g + 1, Math.abs(da) == 7 && Math.abs(db) == 7 ? GLIMMER : BRICK);
         // line the shaft with brick where it cuts through solid ground, with a light now and then
         for (int y = NAVE_FLOOR; y < g; y++) {
            // Only solid blocks are lined, so hall air crossing the shaft stays open.
            byte m = get(out, y);
            if (m != BEDROCK && m != SMOOTH && m != TILES) continue;
            set(out, y, y % 24 == 0 && Math.abs(da) == Math.abs(db) ? GLIMMER : BRICK);
         }
         return;
      }
      // The stair runs from g + 1 down to the nave floor, 16 blocks per turn, around an open core
      // of radius 3.
      spiral(da, db, 6, 3, 32, g + 1, NAVE_FLOOR, out, true);
   }

   // ---- the Underside -----------------------------------------------------------------

   private void underside(int x, int z, byte[] out) {
      int sx = x + undersideX, sz = z + undersideZ;
      int ci = Math.floorDiv(sx, UNDERSIDE_CELL), cj = Math.floorDiv(sz, UNDERSIDE_CELL);
      long hv = h(S_UNDERSIDE, ci, cj);
      if (u(hv) > 0.24) return;
      // Centers fall 68..187 in a 256-block cell, and the widest pyramid (r = 21) spans 47..208,
      // so each shape stays inside its own cell.
      int cx = ci * UNDERSIDE_CELL + 128 + n(next(hv, 1), 120) - 60;
      int cz = cj * UNDERSIDE_CELL + 128 + n(next(hv, 2), 120) - 60;
      int dx = sx - cx, dz = sz - cz;
      int top = BARRIER_I_MIN - 1; // just under the barrier
      if (u(next(hv, 3)) < 0.60) {
         // an inverted stepped pyramid with a light at its tip
         int r = 10 + n(next(hv, 4), 12);
         int m = Math.max(Math.abs(dx), Math.abs(dz));
         if (m > r) return;
         // The tip (m = 0) hangs r blocks below the barrier, with its light one block lower.
         int depth = r - m;
         fill(out, top - depth, top, SMOOTH);
         set(out, top - depth, (depth & 1) == 0 ? BRICK : SMOOTH);
         if (m == 0) set(out, top - depth - 1, GLIMMER);
      } else {
         // a small Menger sponge hanging from a pillar
         int drop = 14 + n(next(hv, 5), 14);
         if (dx == 0 && dz == 0) fill(out, top - drop, top, PILLAR);
         int i = dx + 4, k = dz + 4;
         if (i < 0 || i >= 9 || k < 0 || k >= 9) return;
         // The 9-block sponge ends one block under the pillar's bottom.
         int y0 = top - drop - 9;
         for (int j = 0; j < 9; j++) {
            if (menger(i, j, k, 2)) set(out, y0 + j, BRICK);
         }
         if (i == 4 && k == 4) set(out, y0 + 4, GLIMMER);
      }
   }

   // ---- the floating fractals -----------------------------------------------------------

   /**
    * The floating fractal of slot {@code slot} in the sky cell containing {@code (x, z)}:
    * type, center x, center y, center z and two values to vary it by, or {@code null}
    * where there is none.
    */
   public int[] floatingInfo(int x, int z, int slot) {
      // Centers fall 82..301 inside a 384-block cell, and no shape reaches more than 48 blocks
      // sideways, so a shape stays within 34..349 of its own cell. That is why only the cell
      // containing (x, z) is looked up.
      int ci = Math.floorDiv(x + skyX, SKY_CELL), cj = Math.floorDiv(z + skyZ, SKY_CELL);
      long hv = h(S_SKY, ci, cj, slot);
      if (u(hv) > 0.55) return null;
      int cx = ci * SKY_CELL + 192 + n(next(hv, 1), 220) - 110 - skyX;
      int cz = cj * SKY_CELL + 192 + n(next(hv, 2), 220) - 110 - skyZ;
      // A shape reaches at most 48 blocks up or down, so slot 0 spans at most -388..-13 and slot 1
      // at least 12..487. The two slots never share a block, and slot 1 stays under the barrier at
      // 544.
      int cy = slot == 0 ? -340 + n(next(hv, 3), 280) : 60 + n(next(hv, 3), 380);
      double t = u(next(hv, 4));
      int type = t < 0.16 ? SKY_MENGER : t < 0.30 ? SKY_MENGER_CHUNKY : t < 0.50 ? SKY_ARMILLARY : t < 0.68 ? SKY_NESTED : t < 0.84 ? SKY_CARPETS : SKY_DIAMOND;
      // >>> 40 keeps the top 24 bits, so both values are non-negative ints.
      return new int[] {
         type, cx, cy, cz, (int) (next(hv, 5) >>> 40), (int) (next(hv, 6) >>> 40)
      };
   }

   private void floatingFractals(int x, int z, byte[] out) {
      for (int slot = 0; slot < 2; slot++) {
         int[] f = floatingInfo(x, z, slot);
         if (f == null) continue;
         int dx = x - f[1], dz = z - f[3];
         // 64 covers the widest shape: an armillary meridian of radius up to 47 plus its 1.6
         // thickness.
         if (Math.abs(dx) > 64 || Math.abs(dz) > 64) continue;
         int cy = f[2];
         // The two 24-bit values give back a 48-bit value: armillary radius 30..47 and diamond
         // size 18..29.
         long hv = ((long) f[4] << 24) ^ f[5];
         switch (f[0]) {
            case SKY_MENGER -> skyMenger(dx, dz, cy, 1, out);
            case SKY_MENGER_CHUNKY -> skyMenger(dx, dz, cy, 3, out);
            case SKY_ARMILLARY -> armillary(dx, dz, cy, 30 + (int) Math.floorMod(hv, 18L), out);
            case SKY_NESTED -> nestedCubes(dx, dz, cy, out);
            case SKY_CARPETS -> carpets(dx, dz, cy, out);
            default -> diamond(dx, dz, cy, 18 + (int) Math.floorMod(hv >>> 7, 12L), out);
         }
      }
   }

   /**
    * An 81-block Menger sponge: level 4 at one block per cell, or level 3 at three
    * blocks per cell when {@code voxel} is 3. Lights mark the centers of some removed
    * cells, and the middle of the sponge.
    */
   private static void skyMenger(int dx, int dz, int cy, int voxel, byte[] out) {
      final int half = 40;
      int i = dx + half, k = dz + half;
      if (i < 0 || i >= half * 2 + 1 || k < 0 || k >= half * 2 + 1) return;
      // Voxel 1 or 3 both give 81 blocks across: 81 cells at level 4, or 27 three-block cells at
      // level 3.
      int level = voxel == 1 ? 4 : 3;
      int y0 = cy - half;
      int vi = i / voxel, vk = k / voxel;
      for (int j = 0; j < half * 2 + 1; j++) {
         // In removed cells, lights go at the centers of the 20 kept 27-block cubes, whose middles
         // are removed.
         if (menger(vi, j / voxel, vk, level)) {
            boolean shell = i == 0 || i == 80 || j == 0 || j == 80 || k == 0 || k == 80;
            set(out, y0 + j, shell ? BRICK : SMOOTH);
         } else if (i % 27 == 13 && j % 27 == 13 && k % 27 == 13
               && menger(i / 27, j / 27, k / 27, 1)) {
            set(out, y0 + j, GLIMMER);
         }
      }
      if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1)
         fill(out, cy - 1, cy + 1, GLIMMER); // a 3x3x3 light at the center
   }

   /** Three rings at right angles and a light at the crossing. */
   private static void armillary(int dx, int dz, int cy, int radius, byte[] out) {
      double hd = Math.sqrt((double) dx * dx + (double) dz * dz);
      // The horizontal ring is 10 smaller than the first meridian, and the second meridian is 5
      // smaller.
      int rh = radius - 10;
      // the horizontal ring, three blocks thick, lit where it crosses the axes
      if (Math.abs(hd - rh) <= 1.6) {
         byte m = Math.abs(dx) > 1 && Math.abs(dz) > 1 ? SMOOTH : GLIMMER;
         fill(out, cy - 1, cy + 1, m);
      }
      // the two meridians
      if (Math.abs(dx) <= 1) verticalRing(dz, cy, radius, out);
      if (Math.abs(dz) <= 1) verticalRing(dx, cy, radius - 5, out);
      // the light at the crossing
      if (dx * dx + dz * dz <= 9) {
         // A ball of light of radius 3.
         int half = (int) Math.floor(Math.sqrt(9 - dx * dx - dz * dz));
         fill(out, cy - half, cy + half, GLIMMER);
      }
   }

   /** One column of a vertical ring at horizontal offset {@code d} from its center. */
   private static void verticalRing(int d, int cy, int radius, byte[] out) {
      double inner = radius - 1.6, outer = radius + 1.6;
      if (Math.abs(d) > outer) return;
      double lo2 = Math.max(0, inner * inner - (double) d * d);
      double hi2 = outer * outer - (double) d * d;
      int yLo = (int) Math.ceil(Math.sqrt(lo2));
      int yHi = (int) Math.floor(Math.sqrt(hi2));
      // A column inside the ring's band crosses it all the way from dy = 0.
      if (Math.abs(d) >= inner) yLo = 0;
      for (int dy = yLo; dy <= yHi; dy++) {
         // Light where |d| ≤ 1 or dy ≤ 1: the ring's top, bottom and side points.
         byte m = Math.abs(d) > 1 && dy > 1 ? SMOOTH : GLIMMER;
         set(out, cy + dy, m);
         set(out, cy - dy, m);
      }
   }

   /** Three wireframe cubes, one inside the other, and a light at the center. */
   private static void nestedCubes(int dx, int dz, int cy, byte[] out) {
      wireCube(dx, dz, cy, 40, 3, out);
      wireCube(dx, dz, cy, 13, 1, out);
      wireCube(dx, dz, cy, 4, 1, out);
      if (dx == 0 && dz == 0) set(out, cy, GLIMMER);
   }

   /** One column of a cube's edges, {@code thick} blocks thick, with lights at the corners. */
   private static void wireCube(int dx, int dz, int cy, int half, int thick, byte[] out) {
      int ax = Math.abs(dx), az = Math.abs(dz);
      if (ax > half || az > half) return;
      // Near both faces is a vertical edge of full height. Near one face are only the top and
      // bottom edges.
      boolean ex = ax > half - thick, ez = az > half - thick;
      if (ex && ez) {
         boolean corner = ax == half && az == half;
         fill(out, cy - half, cy + half, BRICK);
         if (corner) {
            set(out, cy - half, GLIMMER);
            set(out, cy + half, GLIMMER);
         }
      } else if (ex || ez) {
         fill(out, cy - half, cy - half + thick - 1, BRICK);
         fill(out, cy + half - thick + 1, cy + half, BRICK);
      }
   }

   /** Three Sierpinski carpets of decreasing size at different heights. */
   private static void carpets(int dx, int dz, int cy, byte[] out) {
      carpetSlab(dx + 40, dz + 40, 81, 4, cy + 20, 3, out);
      // The smaller carpets are centered at (18, -10) and (-22, 20), matching the lights below.
      carpetSlab(dx - 18 + 13, dz + 10 + 13, 27, 3, cy - 6, 2, out);
      carpetSlab(dx + 22 + 4, dz - 20 + 4, 9, 2, cy - 26, 1, out);
      // a light at each carpet's center
      if (dx == 0 && dz == 0) set(out, cy + 20, GLIMMER);
      if (dx == 18 && dz == -10) set(out, cy - 6, GLIMMER);
      if (dx == -22 && dz == 20) set(out, cy - 26, GLIMMER);
   }

   private static void carpetSlab(int i, int k, int size, int level, int y, int thick, byte[] out) {
      if (i < 0 || i >= size || k < 0 || k >= size) return;
      if (size == 81 && i % 27 == 9 && k % 27 == 9) set(out, y, GLIMMER);
      if (!carpet(i, k, level)) return;
      boolean edge = i == 0 || k == 0 || i == size - 1 || k == size - 1;
      fill(out, y - thick + 1, y - 1, BRICK); // the slab's body
      set(out, y, edge ? BRICK : TILES); // its top face
   }

   private static void diamond(int dx, int dz, int cy, int r, byte[] out) {
      int m = Math.max(Math.abs(dx), Math.abs(dz));
      if (m > r) return;
      // A square bipyramid: its half-height falls one per block of Chebyshev distance.
      int half = r - m;
      fill(out, cy - half, cy + half, SMOOTH);
      set(out, cy + half, (half & 1) == 0 ? BRICK : SMOOTH);
      set(out, cy - half, (half & 1) == 0 ? BRICK : SMOOTH);
      if (m == 0) {
         set(out, cy + half + 1, GLIMMER); // lights above and below the apexes
         set(out, cy - half - 1, GLIMMER);
      }
      // lights at the tips of the horizontal axes
      if (half == 0 && (dx == 0 || dz == 0)) set(out, cy, GLIMMER);
   }

   // ---- the depths -----------------------------------------------------------------------

   /** Bedrock from {@link #DEPTHS_BODY_BOTTOM} up to the floor, the floor's top, and the monoliths. */
   private void depths(int x, int z, byte[] out) {
      int[] res = new int[2];
      int f = depthsFloorAndTop(x, z, res);
      fill(out, DEPTHS_BODY_BOTTOM, f - 1, BEDROCK);
      set(out, f, (byte) res[0]);
      depthsMonolith(x, z, f, out);
   }

   /**
    * The depths floor's height, with its top material in {@code res[0]}: sunk in tiers
    * at the two coarsest fractal levels, with lines of light every 81 blocks.
    */
   private int depthsFloorAndTop(int x, int z, int[] res) {
      int gx = x + depthsX, gz = z + depthsZ;
      int y = DEPTHS_FLOOR;
      byte top = SMOOTH;
      for (int level = 0; level < 2; level++) {
         int s = SIZE[level], third = s / 3;
         int cx = Math.floorDiv(gx, s), cz = Math.floorDiv(gz, s);
         int a = gx - cx * s - third, b = gz - cz * s - third;
         if (a < 0 || a >= third || b < 0 || b >= third) continue;
         long hv = h(S_DEPTHS_MOD, level, cx, cz);
         // Level 0 sinks 40% of cells and level 1 22%. No ancestor test applies here, so tiers
         // simply add up.
         if (u(hv) > (level == 0 ? 0.40 : 0.22)) continue;
         int d = Math.min(Math.min(a, b), Math.min(third - 1 - a, third - 1 - b));
         int amp = level == 0 ? 24 : 12;
         // STEP is 1 here, so the floor sinks up to 24 + 12 blocks, to -536 at the lowest.
         int tier = Math.min(amp, d);
         y -= tier;
         // Unlike the ground, tier 0 is smooth, not brick.
         top = tier < amp ? (tier & 1) == 0 ? SMOOTH : BRICK : SMOOTH;
      }
      if (Math.floorMod(gx, 81) == 0 || Math.floorMod(gz, 81) == 0) top = GLIMMER;
      res[0] = top;
      return y;
   }

   /** The depths' monoliths: 34 to 51 blocks tall with a light on top, sparse. */
   private void depthsMonolith(int x, int z, int f, byte[] out) {
      int gx = x + depthsX, gz = z + depthsZ;
      int cx = Math.floorDiv(gx, 243), cz = Math.floorDiv(gz, 243);
      long hv = h(S_DEPTHS_MON, cx, cz);
      if (u(hv) > 0.32) return;
      int sub = n(next(hv, 1), 8);
      int ax = cx * 243 + SUBCELLS[sub][0] * 81 + 30 + n(next(hv, 2), 20);
      int az = cz * 243 + SUBCELLS[sub][1] * 81 + 30 + n(next(hv, 3), 20);
      if (Math.floorMod(ax, 81) <= 8 || Math.floorMod(az, 81) <= 8) { ax += 10; az += 10; }
      boolean alongX = (hv & 1L) == 0;
      int dx = gx - ax, dz = gz - az;
      int s = alongX ? dx : dz, w = alongX ? dz : dx;
      // The monolith's footprint is 3 × 11, along x or z from the hash's lowest bit.
      if (Math.abs(w) > 1 || Math.abs(s) > 5) return;
      int height = 34 + n(next(hv, 4), 18);
      fill(out, f + 1, f + height, SMOOTH);
      set(out, f + height, GLIMMER); // a light at the top
   }

}
