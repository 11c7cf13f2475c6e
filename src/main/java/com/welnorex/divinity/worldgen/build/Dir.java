package com.welnorex.divinity.worldgen.build;

/**
 * Plan facings as ints: 0 north, 1 east, 2 south, 3 west, as WorldCanvas maps them. DX and DZ are
 * one step in each facing.
 */
public final class Dir {
	public static final int[] DX = {0, 1, 0, -1};
	public static final int[] DZ = {-1, 0, 1, 0};

	private Dir() {
	}

	public static int clockwise(int dir) {
		return (dir + 1) & 3;
	}

	public static int counterClockwise(int dir) {
		return (dir + 3) & 3;
	}

	/** The yaw a mob faces when looking along dir: south 0, west 90, north 180, east 270. */
	public static float yaw(int dir) {
		return ((dir & 3) * 90 + 180) % 360;
	}
}
