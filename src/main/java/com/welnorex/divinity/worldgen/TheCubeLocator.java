/*
 * Picks the chunk where The Cube starts for a given world seed. It anchors on the chunk from
 * BelowGatewayLocator, then draws up to 128 random points in a ring 250,000 to 750,000 blocks from
 * that chunk's centre. From these it keeps the point whose layer-two surface height from
 * AbyssChunkGenerator is nearest -496. The draws depend only on the mixed seed, so they repeat for
 * the same seed, and results are cached per seed until clearRuntimeCache is called.
 */
package com.welnorex.divinity.worldgen;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public final class TheCubeLocator {
	public static final int MIN_DISTANCE_BLOCKS = 250_000;
	public static final int MAX_DISTANCE_BLOCKS = 750_000;

	private static final int CANDIDATE_COUNT = 128;
	private static final int IDEAL_SURFACE_Y = -496;
	private static final long LOCATION_SALT = 0x6B9D24A1F3C8175EL;

	private static final ConcurrentMap<Long, ChunkPos> CACHE = new ConcurrentHashMap<>();

	private TheCubeLocator() {
	}

	/**
	 * Without this call, cached results last as long as the class stays loaded.
	 */
	public static void clearRuntimeCache() {
		CACHE.clear();
	}

	public static ChunkPos locate(ServerLevel level) {
		return locate(level.getSeed(), level.getChunkSource().getGenerator(), level, level.getChunkSource().randomState());
	}

	public static ChunkPos locate(
		long seed,
		ChunkGenerator generator,
		LevelHeightAccessor heightAccessor,
		RandomState randomState
	) {
		// The seed alone is the key, so the generator and random state passed on the first call
		// for a seed decide the result for every later call with that seed.
		return CACHE.computeIfAbsent(seed, ignored -> compute(seed, generator, heightAccessor, randomState));
	}

	private static ChunkPos compute(
		long seed,
		ChunkGenerator generator,
		LevelHeightAccessor heightAccessor,
		RandomState randomState
	) {
		ChunkPos gateway = BelowGatewayLocator.locate(seed, generator, heightAccessor, randomState);
		int originX = gateway.getMiddleBlockX();
		int originZ = gateway.getMiddleBlockZ();

		RandomSource random = RandomSource.create(mix(seed ^ LOCATION_SALT));
		ChunkPos best = null;
		int bestScore = Integer.MAX_VALUE;

		for (int i = 0; i < CANDIDATE_COUNT; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			// Example: draws of 0.0 and 0.5 give an angle of 0 and a distance of 250,000 + 0.5 ×
			// 500,000 = 500,000, placing the point 500,000 blocks toward +X from the origin.
			double distance = MIN_DISTANCE_BLOCKS + random.nextDouble() * (MAX_DISTANCE_BLOCKS - MIN_DISTANCE_BLOCKS);
			int blockX = originX + (int) Math.round(Math.cos(angle) * distance);
			int blockZ = originZ + (int) Math.round(Math.sin(angle) * distance);
			// floorDiv keeps negative coordinates in the right chunk: block -17 maps to chunk -2,
			// where plain division would give -1.
			ChunkPos candidate = new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
			int surfaceY = AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(
				candidate.getMiddleBlockX(),
				candidate.getMiddleBlockZ(),
				randomState
			);
			// Example: a surface at -500 scores 4 and one at -470 scores 26; on a tie the earlier
			// candidate is kept.
			int score = Math.abs(surfaceY - IDEAL_SURFACE_Y);
			if (score < bestScore) {
				best = candidate;
				bestScore = score;
			}
			// Surface is high enough; stop searching early
			if (surfaceY >= IDEAL_SURFACE_Y - 8) {
				// The loop stops at the first candidate at or above -504, even when an earlier
				// candidate scored better.
				break;
			}
		}

		if (best == null) {
			best = new ChunkPos(
				Math.floorDiv(originX + MIN_DISTANCE_BLOCKS, 16),
				Math.floorDiv(originZ, 16)
			);
		}

		return best;
	}

	/**
	 * Scrambles the value with xor-shifts and multiplications so that nearby seeds give unrelated
	 * random streams.
	 */
	private static long mix(long value) {
		value ^= value >>> 33;
		value *= 0xFF51AFD7ED558CCDL;
		value ^= value >>> 33;
		value *= 0xC4CEB9FE1A85EC53L;
		value ^= value >>> 33;
		return value;
	}
}
