/*
 * Assigns each material a fixed int id, with AIR at 0 and the rest numbered up to 47. The plans
 * pass these ids to the drawing calls. stairs() turns a direction and an upside-down flag into one
 * of the stair ids.
 */
package com.welnorex.divinity.worldgen.build;

/** Symbolic material ids used by the plans. */
public final class Mat {
	/**
	 * KEEP is -1 and lies outside the 0..COUNT-1 range that COUNT counts.
	 */
	public static final int KEEP = -1, AIR = 0;
	public static final int BEDROCK = 1;
	public static final int SMOOTH = 2;
	public static final int BRICK = 3;
	public static final int TILES = 4;

	public static final int PILLAR = 5, PILLAR_X = 6, PILLAR_Z = 7;

	public static final int GLIMMER = 8;
	public static final int BARRIER = 9;

	public static final int SLAB = 10, SLAB_TOP = 11;
	public static final int STAIRS_N = 12, STAIRS_S = 13, STAIRS_E = 14, STAIRS_W = 15;
	/**
	 * Each upside-down id is exactly four above its plain id, in the same N, S, E, W order;
	 * stairs() relies on this spacing.
	 */
	public static final int STAIRS_N_TOP = 16, STAIRS_S_TOP = 17, STAIRS_E_TOP = 18, STAIRS_W_TOP = 19;

	public static final int SEAL = 20;
	public static final int CHAIN = 21, CHAIN_X = 22, CHAIN_Z = 23;
	public static final int BARS_X = 24, BARS_Z = 25, BARS_CROSS = 26;
	public static final int BARS_POST = 27;
	public static final int SOUL_LANTERN_HANGING = 28;
	public static final int SOUL_LANTERN = 29;
	public static final int WATER = 30;
	public static final int LIGHT = 31;
	public static final int SAND = 32;
	public static final int RAIL_X = 33, RAIL_Z = 34;
	public static final int COBWEB = 35;
	public static final int END_ROD_DOWN = 36, END_ROD_UP = 37;
	public static final int TINTED_GLASS = 38;
	public static final int CRYING_OBSIDIAN = 39;
	public static final int SOUL_SAND = 40;
	public static final int SOUL_FIRE = 41;
	public static final int BONE = 42;
	public static final int POLISHED_BLACKSTONE = 43;
	public static final int WARD_BARS_X = 44, WARD_BARS_Z = 45;
	public static final int THRESHOLD_STONE = 46;
	public static final int HYPERCUBE_GATE = 47;
	/** Number of material ids (KEEP excluded). */
	public static final int COUNT = 48;

	private Mat() {
	}

	/** Stairs for a direction (0 = N, 1 = E, 2 = S, otherwise W); {@code top} picks the upside-down variant. */
	public static int stairs(int dir, boolean top) {
		// The direction order N, E, S, W differs from the constant order N, S, E, W, so each case
		// names its constant; 3, -1 or 7 all give STAIRS_W.
		int base = switch (dir) { case 0 -> STAIRS_N; case 1 -> STAIRS_E; case 2 -> STAIRS_S; default -> STAIRS_W; };
		// Example: dir 1 with top gives 14 + 4 = 18, which is STAIRS_E_TOP.
		return top ? base + 4 : base;
	}

}
