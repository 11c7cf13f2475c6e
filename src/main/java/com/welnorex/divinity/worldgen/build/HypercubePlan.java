package com.welnorex.divinity.worldgen.build;

/**
 * The Hypercube: a round plaza with lit rings, rays and a star, eight obelisks on its rim, a
 * Menger-carved cube hanging over the centre, a central pillar with a gate platform, a spiral
 * ramp around the pillar, and a summit platform with bridges on top.
 * <p>All measurements are block offsets from the origin; origin[1] is the plaza floor.
 */
public final class HypercubePlan implements Plan {

	/** Radius of the paved plaza; the curb ring lies beyond it. */
	public static final int PLAZA_R = 98;
	/** Curb radii. */
	static final int CURB_IN = 99, CURB_OUT = 100;

	/** Depth of the fill under the plaza. */
	static final int FOUNDATION = 40;
	/** Height cleared above the plaza floor. */
	static final int CLEAR = 56;
	/** Radii of the lit pavement rings. */
	static final int[] RINGS = {40, 64, 88};
	/** Radius of the inner ring where the rays start. */
	static final int RAY_FROM = 12;

	/** Height of the cube's bottom face above the plaza floor. */
	public static final int CUBE_LIFT = 25;
	/** Edge length of the cube. */
	public static final int CUBE_SIZE = 81;
	/** Half the cube's edge: cube blocks run from -CUBE_HALF to +CUBE_HALF around the centre. */
	static final int CUBE_HALF = (CUBE_SIZE - 1) / 2;
	/** Height of the gate level above the plaza; the platform lies one block below it. */
	public static final int GATE_RISE = CUBE_LIFT + 39;
	/** Height of the gate platform block above the plaza. */
	public static final int GATE_Y = GATE_RISE - 1;
	/**
	 * Half-width of the gate square in the platform centre: blocks -1..1, 3x3.
	 */
	static final int GATE_HALF = 1;
	/** Half-width of the gate platform. */
	static final int PLATFORM_HALF = 3;
	/** Height of the summit above the plaza. */
	public static final int TOP_RISE = 106;
	/** Height of the throne point above the summit. */
	public static final int THRONE_RISE = 20;
	/** Reach of the summit bridges from the centre. */
	static final int MOUTH_HALF = 13;
	/** Height above the plaza where the pillar resumes over the gate platform. */
	static final int PILLAR_RESUME = 79;
	/** Radius of the lit ring on the cube's top face. */
	static final int CROWN_R = 20;
	public static final int BEACON_RISE = 220;

	/** Inner and outer radius of the spiral ramp. */
	static final double RAMP_IN = 5.5, RAMP_OUT = 9.5;
	/** Steps per full turn of the ramp. */
	static final int RAMP_SECTORS = 24;
	static final int RAMP_STEPS = 126;
	/** Angle in degrees where the first ramp sector starts. */
	static final double RAMP_START = 7.5;
	/** Highest step number drawn on the ramp. */
	static final int RAMP_TOP_STEPS = 210;
	/** Distance of the obelisks from the centre and their height. */
	static final int OBELISK_R = 84, OBELISK_TOP = 22;

	/**
	 * Entity id of the watchers at the ramp foot and on the even obelisks.
	 */
	public static final String WATCHER = "divinity:abyss_watcher";

	@Override
	public int[] bounds(int[] origin) {
		// 14 blocks beyond the plaza covers the curb (radius 100) and the cleared ring out to 101.
		// The top is one above the cube's top layer (floor+105), which also holds the summit
		// platform.
		return new int[] {
				origin[0] - PLAZA_R - 14, origin[1] - FOUNDATION - 1, origin[2] - PLAZA_R - 14,
				origin[0] + PLAZA_R + 14, origin[1] + CUBE_LIFT + CUBE_SIZE + 1, origin[2] + PLAZA_R + 14
		};
	}

	/**
	 * Centre block of the gate platform, floor+63.
	 */
	public static int[] gate(int[] origin) {
		return new int[] {origin[0], origin[1] + GATE_Y, origin[2]};
	}

	/**
	 * Standing level on the summit; the summit platform block is one below it.
	 */
	public static int topSurface(int[] origin) {
		return origin[1] + TOP_RISE;
	}

	public static int[] throne(int[] origin) {
		return new int[] {origin[0], topSurface(origin) + THRONE_RISE, origin[2]};
	}

	@Override
	public void draw(Draft d, int[] origin) {
		new Build(d, origin[0], origin[1], origin[2]).run();
	}

	/**
	 * Holds one draw call's absolute heights. Every method only writes inside the draft's area.
	 */
	private static final class Build extends Local {
		final int floor, cubeBase, gateY, top;

		Build(Draft d, int ox, int floor, int oz) {
			super(d, ox, oz);
			this.floor = floor;
			this.cubeBase = floor + CUBE_LIFT;
			this.gateY = floor + GATE_RISE;
			this.top = floor + TOP_RISE;
		}

		/**
		 * The plaza goes first because it clears floor+1..floor+56, which would erase anything
		 * drawn before it in that band. The cube's hollow middle (|u|,|v| <= 13) leaves room for
		 * the pillar, platform and ramp.
		 */
		void run() {
			plaza();
			for (int k = 0; k < 8; k++) obelisk(k);
			cube();
			pillar();
			platform();
			ramp();
			summit();
			// 7.5 blocks out at -14.5 degrees lies on the ramp ring in sector 22, just before
			// sector 0 where step 1 starts. That column's lowest step is n=23 at floor+12, so
			// floor+1 is free.
			if (touches(-12, -12, 12, 12)) {
				double a = Math.toRadians(-14.5);
				mob(WATCHER, Math.cos(a) * 7.5 + 0.5, floor + 1, Math.sin(a) * 7.5 + 0.5, -90.0F, 3);
			}
		}

		/* Plaza: cleared headroom, a bedrock fill below, pavement inside and a curb ring outside. */

		void plaza() {
			// Radius 101 matches the outermost column that gets cleared.
			if (!touchesDisc(0, 0, CURB_OUT + 1.0)) return;
			// Loops are clipped to the draft's area, converted to local u/v.
			int lu = Math.max(-CURB_OUT - 1, d.x0 - ox), hu = Math.min(CURB_OUT + 1, d.x1 - ox);
			int lv = Math.max(-CURB_OUT - 1, d.z0 - oz), hv = Math.min(CURB_OUT + 1, d.z1 - oz);
			for (int u = lu; u <= hu; u++) {
				for (int v = lv; v <= hv; v++) {
					int d2 = u * u + v * v;
					if (!Draft.inRadius(u, v, CURB_OUT + 1.0)) continue;
					clear(u, floor + 1, v, u, floor + CLEAR, v);
					if (d2 >= (CURB_OUT + 0.5) * (CURB_OUT + 0.5)) continue; // outside the curb: only cleared
					fillDown(u, floor - 1, v, FOUNDATION, Mat.BEDROCK);
					// Radii 98.5..100.5 hold the CURB_IN and CURB_OUT rings. The floor block is
					// always placed; the raised block is left out in the gaps.
					if (d2 >= (PLAZA_R + 0.5) * (PLAZA_R + 0.5)) { // the curb, open at the axis crossings
						set(u, floor, v, Mat.THRESHOLD_STONE);
						if (!curbGap(u, v)) set(u, floor + 1, v, Mat.THRESHOLD_STONE);
						continue;
					}
					set(u, floor, v, pavement(u, v, d2));
				}
			}
		}

		/** Curb openings along the two axes. */
		static boolean curbGap(int u, int v) {
			// Each gap is five blocks wide, |u| or |v| <= 2.
			return Math.abs(u) <= 2 || Math.abs(v) <= 2;
		}

		/** Pavement material: lit rings and rays, a brick star, tiled and smooth bands in between. */
		int pavement(int u, int v, int d2) {
			double r = Math.sqrt(d2);
			// Order sets priority: rings beat rays, rays beat the star, the star beats the bands.
			for (int ring : RINGS) if (onRing(d2, ring)) return Mat.GLIMMER;
			if (onRing(d2, RAY_FROM)) return Mat.GLIMMER;
			if (r < RAY_FROM) return Mat.SMOOTH;
			for (int k = 0; k < 16; k++) { // rays on 22.5-degree lines: cardinals wide, the rest thin
				double a = 2 * Math.PI * k / 16, along = u * Math.cos(a) + v * Math.sin(a);
				double across = Math.abs(-u * Math.sin(a) + v * Math.cos(a));
				// Each k paints a half-line from the centre; the opposite side is its own k.
				if (along <= 0) continue;
				boolean cardinal = k % 4 == 0, diagonal = k % 4 == 2;
				double w = cardinal ? 1.5 : 0.5;
				// Cardinals (3 wide) and diagonals run 12..98; the 22.5-degree rays run only
				// 40..88.
				double lo = cardinal || diagonal ? RAY_FROM : RINGS[0], hi = cardinal || diagonal ? PLAZA_R : RINGS[2];
				if (across < w && along >= lo && along <= hi) return Mat.GLIMMER;
			}
			if (r < star(Math.atan2(v, u))) return Mat.BRICK;
			if (r < RINGS[0]) return Mat.TILES;
			// Tile grid lines every 9 blocks, e.g. u = -4, 5, 14.
			if (r < RINGS[1]) return Math.floorMod(u + 4, 9) != 0 && Math.floorMod(v + 4, 9) != 0
					? Mat.SMOOTH : Mat.TILES;
			if (r < RINGS[2]) return Mat.TILES;
			// Scattered tiles in the outer band.
			return d.unit(u, v, 7L) < 0.06 ? Mat.TILES : Mat.SMOOTH;
		}

		/** Is a block at squared distance d2 on the one-block ring of this radius? */
		static boolean onRing(int d2, int ring) {
			// A one-block band [ring-0.5, ring+0.5), compared squared to avoid sqrt.
			return d2 >= (ring - 0.5) * (ring - 0.5) && d2 < (ring + 0.5) * (ring + 0.5);
		}

		/** Star outline radius at angle t: straight edges between 16 vertices. */
		static double star(double t) {
			// Brings atan2's -pi..pi into [0, 2pi).
			t -= Math.floor(t / (2 * Math.PI)) * 2 * Math.PI;
			double step = 2 * Math.PI / 16;
			// Keeps i at 15 if rounding puts t/step at 16.
			int i = Math.min(15, (int) Math.floor(t / step));
			double s = t - i * step;
			double r0 = starVertex(i), r1 = starVertex(i + 1);
			// Polar equation of the straight edge from vertex i (radius r0) to vertex i+1 (radius
			// r1). At s=0 it gives r0, at s=step it gives r1.
			return r0 * r1 * Math.sin(step) / (r0 * Math.sin(s) + r1 * Math.sin(step - s));
		}

		static double starVertex(int i) {
			// floorMod lets starVertex(16) wrap to vertex 0.
			int k = Math.floorMod(i, 16);
			if (k % 4 == 0) return RINGS[0] - 1;   // cardinal points: just inside the first ring
			if (k % 2 == 0) return 27;
			return 15;
		}

		/* Eight obelisks on the plaza rim; the even ones carry a watcher, the odd ones a light. */

		void obelisk(int k) {
			double a = 2 * Math.PI * k / 8;
			// Rounded to whole blocks, e.g. k=1: cos 45 * 84 = 59.4, giving (59, 59).
			int cu = (int) Math.round(Math.cos(a) * OBELISK_R), cv = (int) Math.round(Math.sin(a) * OBELISK_R);
			if (!touches(cu - 3, cv - 3, cu + 3, cv + 3)) return;
			fill(cu - 2, floor + 1, cv - 2, cu + 2, floor + 1, cv + 2, Mat.TILES);
			// The shaft overwrites the centre 3x3 of the tile base.
			fill(cu - 1, floor + 1, cv - 1, cu + 1, floor + OBELISK_TOP - 1, cv + 1, Mat.THRESHOLD_STONE);
			fill(cu - 1, floor + OBELISK_TOP, cv - 1, cu + 1, floor + OBELISK_TOP, cv + 1, Mat.GLIMMER);
			if ((k & 1) == 0) {
				// Even obelisks sit on the axes; each takes a distinct direction, 1, 2, 3, 0 for k
				// = 0, 2, 4, 6.
				int dir = k == 0 ? 1 : k == 2 ? 2 : k == 4 ? 3 : 0;
				mob(WATCHER, cu + 0.5, floor + OBELISK_TOP + 1, cv + 0.5, Dir.yaw(dir), Canvas.PERSIST);
			} else {
				set(cu, floor + OBELISK_TOP + 1, cv, Mat.GLIMMER);
			}
		}

		/* The cube: a Menger-carved block of threshold stone with lit edges, accents and a crown ring. */

		void cube() {
			// Clipped to the draft; nothing is drawn if the clipped box is empty.
			int lu = Math.max(-CUBE_HALF, d.x0 - ox), hu = Math.min(CUBE_HALF, d.x1 - ox);
			int lv = Math.max(-CUBE_HALF, d.z0 - oz), hv = Math.min(CUBE_HALF, d.z1 - oz);
			int ly = Math.max(cubeBase, d.y0), hy = Math.min(cubeBase + CUBE_SIZE - 1, d.y1);
			if (lu > hu || lv > hv || ly > hy) return;
			for (int u = lu; u <= hu; u++) {
				// i, j, k are 0..80 cube coordinates. A coordinate of 0 or 80 lies on a face.
				int i = u + CUBE_HALF, mi = ones(i);
				boolean ei = i == 0 || i == CUBE_SIZE - 1;
				for (int v = lv; v <= hv; v++) {
					int k = v + CUBE_HALF, mk = ones(k), mik = mi & mk;
					boolean ek = k == 0 || k == CUBE_SIZE - 1;
					for (int y = ly; y <= hy; y++) {
						int j = y - cubeBase, mj = ones(j);
						// Hollow where two coordinates share a middle third at the same level.
						if ((mi & mj | mj & mk | mik) != 0) {
							if (heart(i, j, k)) set(u, y, v, Mat.GLIMMER);
							continue;
						}
						boolean ej = j == 0 || j == CUBE_SIZE - 1;
						int edges = (ei ? 1 : 0) + (ej ? 1 : 0) + (ek ? 1 : 0);
						// Lit where at least two coordinates are on a face (a cube edge), on a
						// face's accent pattern, or on the crown ring of the top face.
						boolean rung = edges >= 2 || ei && accent(j, k) || ej && accent(i, k) || ek && accent(i, j)
								|| j == CUBE_SIZE - 1 && crown(i, k);
						set(u, y, v, rung ? Mat.GLIMMER : Mat.THRESHOLD_STONE);
					}
				}
			}
		}

		/** Lit lines on a face: the frame around the centre panel and a grid of dots outside it. */
		static boolean accent(int a, int b) {
			// 26 and 54 are the rows just outside the 27..53 central hole, framing it.
			boolean fa = a == 26 || a == 54, fb = b == 26 || b == 54;
			if (fa && b >= 26 && b <= 54 || fb && a >= 26 && a <= 54) return true;
			// Dots at 8 and 18 sit on the corners around each 9..17 hole in the outer cells; the
			// centre cell is skipped.
			int ra = a % 27, rb = b % 27;
			return (ra == 8 || ra == 18) && (rb == 8 || rb == 18) && !(a / 27 == 1 && b / 27 == 1);
		}

		/** Lit ring on the cube's top face. */
		static boolean crown(int i, int k) {
			int a = i - CUBE_HALF, b = k - CUBE_HALF;
			return onRing(a * a + b * b, CROWN_R);
		}

		/** Bit mask of the base-3 digits (27s, 9s, 3s) of n that are 1, i.e. the middle thirds it lies in. */
		static int ones(int n) {
			int m = 0;
			// 81 = 3^4 with three levels tested, so the smallest holes are 3 wide. E.g. 40 gives
			// mask 7, in every middle third.
			if (n / 27 % 3 == 1) m |= 1;
			if (n / 9 % 3 == 1) m |= 2;
			if (n / 3 % 3 == 1) m |= 4;
			return m;
		}

		/** Light blocks floating at the centres of the large cells, at most one coordinate in the middle third. */
		static boolean heart(int i, int j, int k) {
			// Centres are 13, 40, 67. At most one middle coordinate picks the 20 cells kept at the
			// top level; every such centre lies in a hollow.
			if (!(i % 27 == 13 && j % 27 == 13 && k % 27 == 13)) return false;
			int n = (i / 27 == 1 ? 1 : 0) + (j / 27 == 1 ? 1 : 0) + (k / 27 == 1 ? 1 : 0);
			return n <= 1;
		}

		/* The central pillar: up to the gate platform, then on from PILLAR_RESUME to the summit. */

		void pillar() {
			if (!touches(-2, -2, 2, 2)) return;
			// First segment floor+1..floor+61, capped at floor+62 under the platform at floor+63.
			fill(-1, floor + 1, -1, 1, gateY - 3, 1, Mat.THRESHOLD_STONE);
			bands(floor + 1, gateY - 4);
			fill(-2, gateY - 2, -2, 2, gateY - 2, 2, Mat.THRESHOLD_STONE);
			// Open from floor+64 to floor+78 above the gate; the second segment runs to floor+103,
			// capped at floor+104.
			int foot = floor + PILLAR_RESUME;
			fill(-1, foot, -1, 1, top - 3, 1, Mat.THRESHOLD_STONE);
			fill(-1, foot, -1, 1, foot, 1, Mat.GLIMMER);
			bands(foot + 1, top - 3);
			fill(-2, top - 2, -2, 2, top - 2, 2, Mat.THRESHOLD_STONE);
		}

		/** Lit bands around the pillar every tenth block, within y0..y1. */
		void bands(int y0, int y1) {
			// Bands are phased from floor, not y0, so both segments share one lattice: floor+5, 15
			// ... 55, then 85, 95.
			for (int y = floor + 5; y <= y1; y += 10) {
				if (y < y0) continue;
				for (int u = -1; u <= 1; u++) {
					for (int v = -1; v <= 1; v++) {
						if (u != 0 || v != 0) set(u, y, v, Mat.GLIMMER);
					}
				}
			}
		}

		/* The gate platform: a threshold-stone square with a lit ring, the gate in the centre, lit
		 * corner posts and a runner on the +v side. */

		void platform() {
			// Extends to v = h+2 to include the runner.
			if (!touches(-PLATFORM_HALF, -PLATFORM_HALF, PLATFORM_HALF, PLATFORM_HALF + 2)) return;
			int h = PLATFORM_HALF;
			fill(-h, gateY - 1, -h, h, gateY - 1, h, Mat.THRESHOLD_STONE);
			for (int u = -2; u <= 2; u++) {
				for (int v = -2; v <= 2; v++) {
					if (Math.max(Math.abs(u), Math.abs(v)) == 2) set(u, gateY - 1, v, Mat.GLIMMER);
				}
			}
			// Overwrites the centre of the platform square.
			fill(-GATE_HALF, gateY - 1, -GATE_HALF, GATE_HALF, gateY - 1, GATE_HALF, Mat.HYPERCUBE_GATE);
			for (int su = -1; su <= 1; su += 2) {
				for (int sv = -1; sv <= 1; sv += 2) {
					set(su * h, gateY, sv * h, Mat.THRESHOLD_STONE);
					set(su * h, gateY + 1, sv * h, Mat.GLIMMER);
				}
			}
			// The runner at v=4..5 meets step 126 (floor+63) in sector 5, 82.5..97.5 degrees, the
			// +v side.
			fill(-1, gateY - 1, h + 1, 1, gateY - 1, h + 2, Mat.THRESHOLD_STONE);
		}

		/* The spiral ramp around the pillar: half-block steps, one sector per step. */

		void ramp() {
			int r = (int) Math.ceil(RAMP_OUT);
			if (!touches(-r, -r, r, r)) return;
			for (int u = -r; u <= r; u++) {
				for (int v = -r; v <= r; v++) {
					int s = rampSector(u, v);
					if (s < 0) continue;
					double rr = Math.sqrt(u * u + v * v);
					// Outer block ring (r >= 8.5) lit; inner ring (r < 6.5) stone.
					boolean outer = rr >= RAMP_OUT - 1, inner = rr < RAMP_IN + 1;
					for (int n = s + 1; n <= RAMP_TOP_STEPS; n += RAMP_SECTORS) {
						// Step n rises n/2 blocks: n=1 is a slab at floor+1, n=2 a full block
						// there. Each column keeps one parity, so sectors alternate.
						if ((n & 1) == 1) {         // odd steps are slabs, even steps full blocks
							set(u, floor + 1 + (n - 1) / 2, v, Mat.SLAB);
						} else {
							set(u, floor + n / 2, v, outer ? Mat.GLIMMER : inner ? Mat.THRESHOLD_STONE : Mat.SMOOTH);
						}
					}
				}
			}
		}

		/** Ramp sector (0..RAMP_SECTORS-1) of (u,v), or -1 outside the ramp. */
		static int rampSector(int u, int v) {
			double r = Math.sqrt(u * u + v * v);
			if (r < RAMP_IN || r >= RAMP_OUT) return -1;
			double phi = Math.toDegrees(Math.atan2(v, u)) - RAMP_START;
			phi -= 360.0 * Math.floor(phi / 360.0);
			// Sectors are 15 degrees wide from RAMP_START. min guards rounding at 360.
			return Math.min(RAMP_SECTORS - 1, (int) (phi / (360.0 / RAMP_SECTORS)));
		}

		/** Highest ramp step drawn in the column at (u,v), 0 outside the ramp. */
		static int highestStep(int u, int v) {
			int s = rampSector(u, v);
			if (s < 0) return 0;
			int n = s + 1;
			// Last of s+1, s+25, ... not above 210. E.g. sector 0 gives 193; sector 17 gives 210.
			return n + (RAMP_TOP_STEPS - n) / RAMP_SECTORS * RAMP_SECTORS;
		}

		/** Summit bridge block; over the top of the ramp it becomes slabs so the steps stay walkable. */
		void bridge(int u, int v, int y, int m) {
			// Headroom in half-blocks between step n's top (floor+1+n/2) and the bridge bottom. At
			// the summit it is 208-n.
			int n = highestStep(u, v), room = 2 * (y - floor) - 2 - n;
			if (n == 0 || room < 0 || room >= 6) { set(u, y, v, m); return; }
			// Keep six half-blocks clear: w=1 to 3 lifts a slab above the step; w >= 4 leaves the
			// column open.
			int w = 6 - room;
			if (w == 1) set(u, y, v, Mat.SLAB_TOP);
			else if (w == 2) set(u, y + 1, v, Mat.SLAB);
			else if (w == 3) set(u, y + 1, v, Mat.SLAB_TOP);
		}

		void summit() {
			int r = MOUTH_HALF;
			if (!touches(-r, -r, r, r)) return;
			int y = top - 1;
			int h = PLATFORM_HALF;
			for (int u = -h; u <= h; u++) for (int v = -h; v <= h; v++) {
				int c = Math.max(Math.abs(u), Math.abs(v));
				set(u, y, v, c == 2 || c == 0 ? Mat.GLIMMER : Mat.THRESHOLD_STONE);
			}
			for (int p = h + 1; p <= r; p++) {      // four bridges, one along each axis
				// Here d is the offset across the bridge and shadows the Draft field.
				for (int d = -1; d <= 1; d++) {
					int m = d == 0 ? Mat.THRESHOLD_STONE : Mat.GLIMMER;
					bridge(p, d, y, m); bridge(-p, d, y, m); bridge(d, p, y, m); bridge(d, -p, y, m);
				}
			}
		}
	}
}
