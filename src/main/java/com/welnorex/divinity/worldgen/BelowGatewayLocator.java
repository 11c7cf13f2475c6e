package com.welnorex.divinity.worldgen;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Finds the Abyss's one Gateway entrance: a deterministic chunk far out from the origin whose surface
 * lies closest to {@link #IDEAL_SURFACE_Y}.
 */
public final class BelowGatewayLocator {
    /** Four million blocks out, with the ring spanning four million more. */
    public static final int MIN_DISTANCE_BLOCKS = 4_000_000;
    public static final int MAX_DISTANCE_BLOCKS = 8_000_000;

    /** Candidates tried; the one whose surface is closest to the ideal height wins. */
    private static final int CANDIDATE_COUNT = 48;
    private static final int IDEAL_SURFACE_Y = 760;
    private static final long LOCATION_SALT = 0x4A17_B39C_6D8E_205FL;

    /**
     * Keyed by seed alone, so every generator with that seed gets the first computed location
     * until clearRuntimeCache.
     */
    private static final ConcurrentMap<Long, ChunkPos> CACHE = new ConcurrentHashMap<>();

    private BelowGatewayLocator() {
    }

    /** Clears the cached locations. */
    public static void clearRuntimeCache() {
        CACHE.clear();
    }

    public static ChunkPos locate(ServerLevel level) {
        return locate(level.getSeed(),
                level.getChunkSource().getGenerator(),
                level,
                level.getChunkSource().randomState());
    }

    public static ChunkPos locate(long seed, ChunkGenerator generator, LevelHeightAccessor heightAccessor,
                                  RandomState randomState) {
        // The 48 height samples run at most once per seed; the first caller's generator and state
        // decide the result.
        return CACHE.computeIfAbsent(seed, ignored -> compute(seed, generator, heightAccessor, randomState));
    }

    private static ChunkPos compute(long seed, ChunkGenerator generator, LevelHeightAccessor heightAccessor,
                                    RandomState randomState) {
        // A fixed salt and mix make the candidate sequence depend only on the world seed, so it
        // repeats across restarts.
        RandomSource random = RandomSource.create(mix(seed ^ LOCATION_SALT));
        ChunkPos best = null;
        int bestScore = Integer.MAX_VALUE;

        for (int i = 0; i < CANDIDATE_COUNT; i++) {
            double angle = random.nextDouble() * (Math.PI * 2.0);
            // Uniform in distance, so candidates fall between 4,000,000 and 8,000,000 blocks from
            // the origin.
            double distance = MIN_DISTANCE_BLOCKS
                    + random.nextDouble() * (MAX_DISTANCE_BLOCKS - MIN_DISTANCE_BLOCKS);
            int blockX = (int) Math.round(Math.cos(angle) * distance);
            int blockZ = (int) Math.round(Math.sin(angle) * distance);
            // floorDiv rounds negatives down: block -1 is chunk -1, where plain division would
            // give 0.
            ChunkPos candidate = new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));

            // The heightmap gives the first free Y above the surface; one below it is the surface block.
            int surfaceY = generator.getBaseHeight(candidate.getMiddleBlockX(), candidate.getMiddleBlockZ(),
                    Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState) - 1;
            int score = Math.abs(surfaceY - IDEAL_SURFACE_Y);
            // Strict less-than keeps the earliest of equally scored candidates.
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
            // Within 4 blocks of the ideal height ends the search early.
            if (score <= 4) break;
        }

        // Any first score beats MAX_VALUE, so the fallback is reached only with no candidates.
        return best == null ? new ChunkPos(MIN_DISTANCE_BLOCKS / 16, 0) : best;
    }

    /**
     * 64-bit finalizer with the MurmurHash3 fmix64 constants, so nearby seeds give unrelated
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
