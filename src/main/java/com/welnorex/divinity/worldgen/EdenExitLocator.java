/*
 * Picks one chunk per world seed for the exit tower. A public locate call checks a static cache
 * keyed only by seed; on a miss, compute draws up to 24 random points in a ring 96 to 384 blocks
 * from the origin, scores each with terrainScore (lower is better) and stops early on a good
 * enough score. skyBaseY then gives the tower's base Y from the chosen chunk's surface, and
 * clearRuntimeCache empties the cache so the next call recomputes.
 */
package com.welnorex.divinity.worldgen;

import com.mojang.logging.LogUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.slf4j.Logger;

/**
 * Deterministically computes the chunk of Eden's End exit tower. The target
 * is a function of the world seed only and is cached once per seed.
 */
public final class EdenExitLocator {

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * XORed into the seed before mixing; EdenExitMigrationEvents seeds its placement random with
	 * the same value.
	 */
	private static final long SALT = 0x45d3e91a77c1b20fL;
	private static final int CANDIDATES = 24;
	private static final int MIN_DISTANCE = 96;
	private static final int MAX_DISTANCE = 384;
	/**
	 * Shared by every caller in the process and keyed by seed alone, so levels with equal seeds
	 * get the same chunk.
	 */
	private static final ConcurrentMap<Long, ChunkPos> CACHE = new ConcurrentHashMap<>();

	private EdenExitLocator() {
	}

	/**
	 * After this, the next locate call reruns the full candidate search.
	 */
	public static void clearRuntimeCache() {
		CACHE.clear();
	}

	public static ChunkPos locate(ServerLevel level) {
		return locate(level.getSeed(), level.getChunkSource().getGenerator(), level,
			level.getChunkSource().randomState());
	}

	public static ChunkPos locate(long seed, ChunkGenerator generator, LevelHeightAccessor heightAccessor,
								  RandomState randomState) {
		// Once a seed is cached, the generator and random state of later calls are ignored.
		return CACHE.computeIfAbsent(seed, ignored ->
			compute(seed, generator, heightAccessor, randomState));
	}

	/** Block Y where the exit structure's base sits inside its target chunk. */
	public static int skyBaseY(ChunkPos target, ChunkGenerator generator,
							   LevelHeightAccessor heightAccessor, RandomState randomState) {
		int x = target.getMiddleBlockX();
		int z = target.getMiddleBlockZ();
		int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
			heightAccessor, randomState) - 1;
		// The base sits 104 blocks above the surface, at least 224 and at most MOUNTAIN_MAX_Y - 36
		// = 981; a surface of 100 gives 204, raised to 224, and a surface of 900 gives 1004,
		// lowered to 981.
		return Math.min(Math.max(224, surface + 104), EdenDimensions.MOUNTAIN_MAX_Y - 36);
	}

	private static ChunkPos compute(long seed, ChunkGenerator generator,
									LevelHeightAccessor heightAccessor, RandomState randomState) {
		RandomSource random = RandomSource.create(mix(seed ^ SALT));
		// Replaced by the first candidate, because every score is below Long.MAX_VALUE.
		ChunkPos best = new ChunkPos(0, 0);
		long bestScore = Long.MAX_VALUE;

		for (int i = 0; i < CANDIDATES; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			// Uniform in [96, 384) blocks from the origin.
			double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
			int blockX = (int) Math.round(Math.cos(angle) * distance);
			int blockZ = (int) Math.round(Math.sin(angle) * distance);
			// floorDiv keeps negative blocks in the right chunk: block -1 maps to chunk -1, not 0.
			ChunkPos candidate = new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
			long score = terrainScore(candidate, generator, heightAccessor, randomState);
			if (score < bestScore) {
				bestScore = score;
				best = candidate;
			}
			// Accepts the best so far once it scores under 220 instead of scoring every candidate.
			if (bestScore < 220L) {
				break;
			}
		}

		// The sky Y is computed here only for the log line.
		int skyY = skyBaseY(best, generator, heightAccessor, randomState);
		LOGGER.info("[Divinity/Eden] Unique End exit target for seed {}: X={} Y={} Z={} (chunk {}, {})",
			seed, best.getMiddleBlockX(), skyY, best.getMiddleBlockZ(), best.x, best.z);
		return best;
	}

	private static long terrainScore(ChunkPos candidate, ChunkGenerator generator,
									 LevelHeightAccessor heightAccessor, RandomState randomState) {
		int centerX = candidate.getMiddleBlockX();
		int centerZ = candidate.getMiddleBlockZ();

		// The tower must never rise from within (or touch) the giant mountain footprint.
		if (EdenChunkGenerator.giantMountainIntersectsArea(centerX, centerZ, 48, randomState)) {
			return 1_000_000L;
		}

		// Five probes: the middle and 24 blocks out along each axis.
		int[][] samples = {{0, 0}, {24, 0}, {-24, 0}, {0, 24}, {0, -24}};
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int centerY = 0;
		for (int[] sample : samples) {
			int y = generator.getBaseHeight(centerX + sample[0], centerZ + sample[1],
				Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState) - 1;
			if (sample[0] == 0 && sample[1] == 0) {
				centerY = y;
			}
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}

		int slope = maxY - minY;
		long distancePenalty = Math.round(
			Math.sqrt((double) centerX * centerX + (double) centerZ * centerZ) / 8.0);
		// Example: middle at (200, 0) gives round(200 / 8) = 25, centre height 100 adds 8 * 2 = 16
		// and slope 10 adds 80, for 121.
		long score = distancePenalty + Math.abs(centerY - 92L) * 2L + slope * 8L;
		// Applies at Y 67 and below.
		if (centerY <= 67) {
			// Low-lying targets get a heavy penalty.
			score += 5_000L;
		}
		return score;
	}

	/**
	 * MurmurHash3-style 64-bit finalizer, so seeds that differ slightly give unrelated random
	 * streams.
	 */
	private static long mix(long value) {
		value ^= value >>> 33;
		value *= 0xff51afd7ed558ccdL;
		value ^= value >>> 33;
		value *= 0xc4ceb9fe1a85ec53L;
		value ^= value >>> 33;
		return value;
	}
}
