/*
 * Chooses per-seed chunks for two trees. Creativity targets lie in a ring 18,000,000 to 23,500,000
 * blocks from the origin; True Deity targets sit near one of the four corners at ±29,999,400 on
 * both axes. Each kind has its own seed-keyed cache and salt, and both rank candidates with one
 * terrainScore whose probe radius and mountain margin come from the caller.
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

public final class EdenSacredTreeLocator {

	private static final Logger LOGGER = LogUtils.getLogger();
	public static final int CREATIVITY_MIN_DISTANCE = 18_000_000;
	public static final int CREATIVITY_MAX_DISTANCE = 23_500_000;
	/**
	 * Absolute X and Z of the outermost corner candidate; others step inward up to 2048 blocks on
	 * each axis.
	 */
	public static final int TRUE_DEITY_EDGE_COORDINATE = 29_999_400;
	private static final int CREATIVITY_CANDIDATES = 32;
	/**
	 * The first candidate of each corner is the exact corner, with no inward step.
	 */
	private static final int TRUE_DEITY_CANDIDATES_PER_CORNER = 8;
	private static final long CREATIVITY_SALT = 0x1d3a7c91b5e24f63L;
	private static final long TRUE_DEITY_SALT = 0x7a11d3e17e5ac21bL;
	private static final ConcurrentMap<Long, ChunkPos> CREATIVITY_CACHE = new ConcurrentHashMap<>();
	private static final ConcurrentMap<Long, ChunkPos> TRUE_DEITY_CACHE = new ConcurrentHashMap<>();

	private EdenSacredTreeLocator() {
	}

	public static void clearRuntimeCache() {
		CREATIVITY_CACHE.clear();
		TRUE_DEITY_CACHE.clear();
	}

	public static ChunkPos locateCreativity(ServerLevel level) {
		return locateCreativity(level.getSeed(), level.getChunkSource().getGenerator(),
			level, level.getChunkSource().randomState());
	}

	public static ChunkPos locateTrueDeity(ServerLevel level) {
		return locateTrueDeity(level.getSeed(), level.getChunkSource().getGenerator(),
			level, level.getChunkSource().randomState());
	}

	public static ChunkPos locateCreativity(long seed, ChunkGenerator generator,
											LevelHeightAccessor heightAccessor, RandomState randomState) {
		// Once a seed is cached, later arguments are ignored.
		return CREATIVITY_CACHE.computeIfAbsent(seed, ignored ->
			computeCreativity(seed, generator, heightAccessor, randomState));
	}

	public static ChunkPos locateTrueDeity(long seed, ChunkGenerator generator,
										   LevelHeightAccessor heightAccessor, RandomState randomState) {
		return TRUE_DEITY_CACHE.computeIfAbsent(seed, ignored ->
			computeTrueDeity(seed, generator, heightAccessor, randomState));
	}

	private static ChunkPos computeCreativity(long seed, ChunkGenerator generator,
											  LevelHeightAccessor heightAccessor, RandomState randomState) {
		RandomSource random = RandomSource.create(mix(seed ^ CREATIVITY_SALT));
		ChunkPos best = null;
		long bestScore = Long.MAX_VALUE;
		for (int i = 0; i < CREATIVITY_CANDIDATES; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			double distance = CREATIVITY_MIN_DISTANCE
				+ random.nextDouble() * (CREATIVITY_MAX_DISTANCE - CREATIVITY_MIN_DISTANCE);
			int blockX = (int) Math.round(Math.cos(angle) * distance);
			int blockZ = (int) Math.round(Math.sin(angle) * distance);
			ChunkPos candidate = new ChunkPos(
				Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
			// Probes 72 blocks out and keeps a 84-block clear radius from the giant mountain.
			long score = terrainScore(candidate, 72, generator, heightAccessor, randomState);
			if (score < bestScore) {
				bestScore = score;
				best = candidate;
			}
			// Stops early once a candidate scores under 70.
			if (bestScore < 70L) {
				break;
			}
		}
		if (best == null) {
			// Chunk (1,125,000, 0), at the ring's inner edge on the +X axis.
			best = new ChunkPos(Math.floorDiv(CREATIVITY_MIN_DISTANCE, 16), 0);
		}
		logTarget("Tree of Creativity", seed, best);
		return best;
	}

	private static ChunkPos computeTrueDeity(long seed, ChunkGenerator generator,
											 LevelHeightAccessor heightAccessor, RandomState randomState) {
		RandomSource random = RandomSource.create(mix(seed ^ TRUE_DEITY_SALT));
		// Rotates which corner is searched first, per seed.
		int cornerOffset = random.nextInt(4);
		ChunkPos best = null;
		long bestScore = Long.MAX_VALUE;
		for (int cornerIndex = 0; cornerIndex < 4; cornerIndex++) {
			// Corner 0 is (+X, +Z), 1 is (-X, +Z), 2 is (-X, -Z) and 3 is (+X, -Z).
			int corner = (cornerIndex + cornerOffset) & 3;
			int signX = corner == 0 || corner == 3 ? 1 : -1;
			int signZ = corner == 0 || corner == 1 ? 1 : -1;
			for (int i = 0; i < TRUE_DEITY_CANDIDATES_PER_CORNER; i++) {
				// nextInt(2049) gives 0 to 2048 inclusive.
				int inwardX = i == 0 ? 0 : random.nextInt(2049);
				int inwardZ = i == 0 ? 0 : random.nextInt(2049);
				// Example: signX -1 with inwardX 1000 gives block -29,998,400, chunk -1,874,900.
				int blockX = signX * (TRUE_DEITY_EDGE_COORDINATE - inwardX);
				int blockZ = signZ * (TRUE_DEITY_EDGE_COORDINATE - inwardZ);
				ChunkPos candidate = new ChunkPos(
					Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
				long terrain = terrainScore(candidate, 88, generator, heightAccessor, randomState);
				long inwardPenalty = (long) inwardX + inwardZ;
				// Terrain weighs 16 times the inward distance: terrain 20 with inward sum 300
				// scores 620.
				long score = terrain * 16L + inwardPenalty;
				if (score < bestScore) {
					bestScore = score;
					best = candidate;
				}
				// Returns this candidate itself, not the running best, as soon as terrain is under
				// 75 and the inward sum under 800.
				if (terrain < 75L && inwardPenalty < 800L) {
					logTarget("Tree of True Deity", seed, candidate);
					return candidate;
				}
			}
		}
		if (best == null) {
			// floorDiv(29,999,400, 16) = 1,874,962, the (+X, +Z) corner chunk.
			int edgeChunk = Math.floorDiv(TRUE_DEITY_EDGE_COORDINATE, 16);
			best = new ChunkPos(edgeChunk, edgeChunk);
		}
		logTarget("Tree of True Deity", seed, best);
		return best;
	}

	private static void logTarget(String name, long seed, ChunkPos target) {
		LOGGER.info("[Divinity/Eden] {} target for seed {}: X={} Z={} (chunk {}, {})",
			name, seed, target.getMiddleBlockX(), target.getMiddleBlockZ(), target.x, target.z);
	}

	private static long terrainScore(ChunkPos candidate, int footprintRadius, ChunkGenerator generator,
									 LevelHeightAccessor heightAccessor, RandomState randomState) {
		int centerX = candidate.getMiddleBlockX();
		int centerZ = candidate.getMiddleBlockZ();
		if (EdenChunkGenerator.giantMountainIntersectsArea(
			centerX, centerZ, footprintRadius + 12, randomState)) {
			return 1_000_000L;
		}

		int[][] samples = {
			{0, 0},
			{footprintRadius, 0},
			{-footprintRadius, 0},
			{0, footprintRadius},
			{0, -footprintRadius}
		};
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int centerY = 0;
		for (int[] sample : samples) {
			int dx = sample[0];
			int dz = sample[1];
			int y = generator.getBaseHeight(centerX + dx, centerZ + dz,
				Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState) - 1;
			if (dx == 0 && dz == 0) {
				centerY = y;
			}
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}

		int slope = maxY - minY;
		// Example: centre height 100 and slope 10 give 8 + 60 = 68.
		long score = Math.abs(centerY - 92L) + slope * 6L;
		if (centerY <= 67) {
			// A centre at Y 60 adds 10,000 + 8 * 100 = 10,800.
			score += 10_000L + (68L - centerY) * 100L;
		}
		if (slope > 28) {
			// A slope of 40 adds (40 - 28) * 250 = 3000 on top of the linear term.
			score += (slope - 28L) * 250L;
		}
		return score;
	}

	/**
	 * Same finalizer as EdenExitLocator.mix, so equal inputs give equal streams in both classes.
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
