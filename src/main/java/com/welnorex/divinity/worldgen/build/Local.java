package com.welnorex.divinity.worldgen.build;

/**
 * Structure-local drawing: the {@link Draft} primitives shifted so that (u, v) = (0, 0) lands on
 * the structure's origin (ox, oz). Heights stay absolute.
 *
 * <p>Generic helpers (cone, spiral stair, facings) live below.
 */
public class Local {
	protected final Draft d;
	protected final int ox, oz;

	protected Local(Draft d, int ox, int oz) {
		this.d = d;
		this.ox = ox;
		this.oz = oz;
	}

	protected boolean touches(int u0, int v0, int u1, int v1) {
		return d.touches(ox + u0, oz + v0, ox + u1, oz + v1);
	}

	protected boolean touchesDisc(int u, int v, double r) {
		return d.touchesDisc(ox + u, oz + v, r);
	}

	protected void set(int u, int y, int v, int m) {
		d.set(ox + u, y, oz + v, m);
	}

	protected boolean solid(int u, int y, int v) {
		return d.solid(ox + u, y, oz + v);
	}

	protected void fill(int u0, int y0, int v0, int u1, int y1, int v1, int m) {
		d.fill(ox + u0, y0, oz + v0, ox + u1, y1, oz + v1, m);
	}

	protected void clear(int u0, int y0, int v0, int u1, int y1, int v1) {
		d.clear(ox + u0, y0, oz + v0, ox + u1, y1, oz + v1);
	}

	protected void fillDown(int u, int y, int v, int depth, int m) {
		d.fillDown(ox + u, y, oz + v, depth, m);
	}

	/** Level a pad (u0..u1, v0..v1) at height y: clear above it and fill down under it. */
	protected void level(int u0, int v0, int u1, int v1, int y, int clearHeight, int depth, int m) {
		clear(u0, y + 1, v0, u1, y + clearHeight, v1);
		// Clipped to the draft; u0/u1 and v0/v1 may be given in either order.
		int lu = Math.max(Math.min(u0, u1), d.x0 - ox), hu = Math.min(Math.max(u0, u1), d.x1 - ox);
		int lv = Math.max(Math.min(v0, v1), d.z0 - oz), hv = Math.min(Math.max(v0, v1), d.z1 - oz);
		for (int u = lu; u <= hu; u++) for (int v = lv; v <= hv; v++) fillDown(u, y, v, depth, m);
	}

	protected void ring(int u, int y0, int y1, int v, double rIn, double rOut, int m) {
		d.ring(ox + u, y0, y1, oz + v, rIn, rOut, m);
	}

	protected void disc(int u, int y, int v, double r, int m) {
		d.disc(ox + u, y, oz + v, r, m);
	}

	protected void walls(int u0, int y0, int v0, int u1, int y1, int v1, int m) {
		d.walls(ox + u0, y0, oz + v0, ox + u1, y1, oz + v1, m);
	}

	protected void chest(int u, int y, int v, int facing, String loot) {
		d.chest(ox + u, y, oz + v, facing, loot);
	}

	protected void mob(String id, double u, double y, double v, float yaw, int flags) {
		d.mob(id, ox + u, y, oz + v, yaw, flags);
	}

	protected void door(int u, int y, int v, int facing, boolean right) {
		d.door(ox + u, y, oz + v, facing, right);
	}

	/* ____________________________ Generic helpers ____________________________ */

	/**
	 * A cone of stacked discs from {@code y0} in direction {@code dir}: the radius starts at
	 * {@code r0} and shrinks by one every {@code per} layers, ending in a single tip block.
	 */
	protected void cone(int u, int v, int y0, double r0, int per, int dir, int m) {
		for (int i = 0; ; i++) {
			// E.g. r0=2, per=3: layers i=0..6 shrink from 2 to 0, then i=7 is the tip.
			double r = r0 - i / (double) per;
			if (r < 0) {
				set(u, y0 + dir * i, v, m);
				return;
			}
			ring(u, y0 + dir * i, y0 + dir * i, v, 0, r, m);
		}
	}

	/** A 5x5 spiral stair around a central pillar, starting in the sector of (sx, sz). */
	protected void spiral(int cu, int cv, int base, int rise, int sx, int sz, int headroom, boolean lights) {
		fill(cu - 2, base, cv - 2, cu + 2, base, cv + 2, Mat.SMOOTH);
		// Clears the whole 5x5 shaft up to rise+headroom before stairs go in.
		fill(cu - 2, base + 1, cv - 2, cu + 2, base + rise + headroom, cv + 2, Mat.AIR);
		fill(cu, base + 1, cv, cu, base + rise + headroom, cv, Mat.PILLAR);
		int s0 = sector(sx, sz);
		for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
			if (x == 0 && z == 0) continue;
			// Sector offset from the starting sector. A full turn is 12 sectors and rises 12
			// blocks.
			int step = Math.floorMod(sector(x, z) - s0, 12);
			for (int n = 0; step + 1 + 12 * n <= rise; n++) // one step per turn in each column
				set(cu + x, base + step + 1 + 12 * n, cv + z, stairFacing(x, z));
			// The two sectors after the start get a landing at the top.
			if (step <= 1) set(cu + x, base + rise, cv + z, Mat.SMOOTH);
		}
		if (lights) for (int h = base + 4; h < base + rise + headroom; h += 5) set(cu, h, cv, Mat.GLIMMER);
	}

	/** Which of 12 angular sectors (x, z) lies in. */
	protected static int sector(int x, int z) {
		double t = Math.atan2(z, x);
		if (t < 0) t += 2 * Math.PI;
		// %12 handles t rounding up to 2*pi.
		return (int) Math.floor(t / (Math.PI / 6)) % 12;
	}

	/** Stairs facing along the tangent of the circle through (x, z). */
	protected static int stairFacing(int x, int z) {
		double t = Math.atan2(z, x);
		// Counter-clockwise tangent. Ties go to the v axis (S/N).
		double tu = -Math.sin(t), tv = Math.cos(t);
		if (Math.abs(tu) > Math.abs(tv)) return tu > 0 ? Mat.STAIRS_E : Mat.STAIRS_W;
		return tv > 0 ? Mat.STAIRS_S : Mat.STAIRS_N;
	}

	/** Sierpinski carpet test: false where any base-3 digit pair of (i, j) is (1, 1). */
	protected static boolean carpet(int i, int j) {
		// (0,0) and any pair without a (1,1) digit pair pass.
		for (; i > 0 || j > 0; i /= 3, j /= 3) if (i % 3 == 1 && j % 3 == 1) return false;
		return true;
	}

	/** Stairs facing along the dominant axis of (du, dv). */
	protected static int outward(int du, int dv) {
		// Ties go to the v axis.
		if (Math.abs(du) > Math.abs(dv)) return du > 0 ? Mat.STAIRS_E : Mat.STAIRS_W;
		return dv > 0 ? Mat.STAIRS_S : Mat.STAIRS_N;
	}
}
