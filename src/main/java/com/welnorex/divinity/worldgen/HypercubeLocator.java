package com.welnorex.divinity.worldgen;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Picks the chunk in The Abyss where the Hypercube stands.
 *
 * <p>Candidates are drawn from a ring around the gateway located by
 * {@link BelowGatewayLocator}, seeded from the world seed, and scored by how
 * close their layer-two surface is to {@link #IDEAL_SURFACE_Y} and how flat the
 * floor is across the footprint. The result is cached per seed.
 */
public final class HypercubeLocator {

    /** Range of candidate distances from the gateway column. */
    public static final int MIN_DISTANCE_BLOCKS = 250_000;
    /**
     * Candidates lie 250,000 to 750,000 blocks from the gateway's middle block.
     */
    public static final int MAX_DISTANCE_BLOCKS = 750_000;

    /**
     * Each candidate costs 1 + 27 x 27 surface samples, so a full run takes up to 128 x 730 =
     * 93,440 samples.
     */
    private static final int CANDIDATE_COUNT = 128;

    /** Preferred layer-two surface height at the candidate's centre. */
    private static final int IDEAL_SURFACE_Y = -496;
    private static final long LOCATION_SALT = 7754394411400173406L;

    /** Half-width of the area sampled for floor flatness around a candidate. */
    private static final int FOOTPRINT = 104;
    /** Spacing between floor samples inside the footprint. */
    private static final int FOOTPRINT_STEP = 8;

    /**
     * Keyed by seed only, so the generator and random state of the first caller for a seed decide
     * the cached result.
     */
    private static final ConcurrentMap<Long, ChunkPos> CACHE = new ConcurrentHashMap<>();

    private HypercubeLocator() {}

    /** Drops all cached locations. */
    public static void clearRuntimeCache() {
        CACHE.clear();
    }

    public static ChunkPos locate(ServerLevel level) {
        return locate(level.getSeed(), level.getChunkSource().getGenerator(),
                level, level.getChunkSource().randomState());
    }

    public static ChunkPos locate(long seed, ChunkGenerator generator,
                                  LevelHeightAccessor heightAccessor, RandomState randomState) {
        // The computation runs at most once per seed while it stays cached. Other callers for the
        // same key wait for it.
        return CACHE.computeIfAbsent(seed, ignored -> compute(seed, generator, heightAccessor, randomState));
    }

    private static ChunkPos compute(long seed, ChunkGenerator generator,
                                    LevelHeightAccessor heightAccessor, RandomState randomState) {
        ChunkPos gateway = BelowGatewayLocator.locate(seed, generator, heightAccessor, randomState);
        // X of the gateway's middle block.
        int originX = gateway.getMiddleBlockX();
        int originZ = gateway.getMiddleBlockZ();

        // Derived only from the seed, so every run for a seed draws the same candidates in the
        // same order.
        RandomSource random = RandomSource.create(mix(seed ^ LOCATION_SALT));
        ChunkPos best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < CANDIDATE_COUNT; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance is uniform along the radius, not over the ring's area.
            double distance = MIN_DISTANCE_BLOCKS + random.nextDouble() * (MAX_DISTANCE_BLOCKS - MIN_DISTANCE_BLOCKS);
            int x = originX + (int) Math.round(Math.cos(angle) * distance);
            int z = originZ + (int) Math.round(Math.sin(angle) * distance);
            // floorDiv keeps negative blocks in the right chunk: X -1 is chunk -1, not 0.
            ChunkPos candidate = new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
            int surfaceY = AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(
                    candidate.getMiddleBlockX(), candidate.getMiddleBlockZ(), randomState);
            int[] range  = floorRange(candidate, randomState);
            int lowest = range[0], highest = range[1];

            // Lower is better: distance from the ideal surface height plus a
            // weighted spread of the floor across the footprint.
            int score = Math.abs(surfaceY - IDEAL_SURFACE_Y) + 4 * (highest - lowest);
            // Only a strictly lower score replaces the best, so among ties the earliest candidate
            // stays.
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
            // Stops early when the surface is no more than 8 below the ideal and every footprint
            // sample has the same height. A surface above the ideal passes this test however high
            // it is.
            if (surfaceY >= IDEAL_SURFACE_Y - 8 && lowest == highest) break;
        }
        // Reached only when no candidate was scored. The fallback is 250,000 blocks east of the
        // gateway.
        if (best == null) {
            best = new ChunkPos(Math.floorDiv(originX + MIN_DISTANCE_BLOCKS, 16), Math.floorDiv(originZ, 16));
        }
        return best;
    }

    /**
     * The lowest and highest layer-two surface heights sampled across the
     * footprint around the candidate's centre.
     */
    private static int[] floorRange(ChunkPos candidate, RandomState randomState) {
        int cx = candidate.getMiddleBlockX(), cz = candidate.getMiddleBlockZ();
        int lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
        // Steps of 8 from -104 to 104 give 27 samples per axis, 729 in all.
        for (int dx = -FOOTPRINT; dx <= FOOTPRINT; dx += FOOTPRINT_STEP) {
            for (int dz = -FOOTPRINT; dz <= FOOTPRINT; dz += FOOTPRINT_STEP) {
                int y = AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(cx + dx, cz + dz, randomState);
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        return new int[] { lowest, highest };
    }

    /**
     * Deterministic bit mixer: its shifts and multiplies spread every seed bit across the result,
     * so nearby seeds give unrelated random streams.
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
