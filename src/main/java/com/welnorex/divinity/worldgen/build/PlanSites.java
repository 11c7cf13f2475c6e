package com.welnorex.divinity.worldgen.build;

import com.welnorex.divinity.worldgen.AbyssChunkGenerator;
import com.welnorex.divinity.worldgen.AbyssShape;

import java.util.OptionalInt;

import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Deterministic, terrain-only site finders for plans that sit on raw abyss
 * terrain rather than a slot region. Each returns the site level, or empty when
 * the site is not admissible.
 */
public final class PlanSites {
    private PlanSites() {
    }

    /**
     * Flat abyss terrain at (x,z) for a plan of the given half-size, or empty.
     * {@code step} is the footprint sampling stride, and every sample must read
     * the same ground level as the centre.
     */
    public static OptionalInt plain(Structure.GenerationContext c, int x, int z, int radius, int step) {
        // Stay clear of the area around the origin.
        if (Math.abs(x) < 192 + radius && Math.abs(z) < 192 + radius) return OptionalInt.empty();
        // Only the abyss generator has the shape sampled below, so any other generator yields no
        // site.
        if (!(c.chunkGenerator() instanceof AbyssChunkGenerator)) return OptionalInt.empty();
        AbyssShape shape = AbyssChunkGenerator.shape(c.randomState());
        if (!shape.plainIsClear(x, z, radius)) return OptionalInt.empty();
        int y = shape.groundHeight(x, z);
        // The stride reaches +radius only when step divides 2·radius. Radius 104 with step 10
        // samples up to +96, hence the corner check below.
        for (int dx = -radius; dx <= radius; dx += step)
            for (int dz = -radius; dz <= radius; dz += step)
                if (shape.groundHeight(x + dx, z + dz) != y) return OptionalInt.empty();
        // The corners too, in case the stride skips them.
        for (int dx : new int[]{-radius, radius}) for (int dz : new int[]{-radius, radius})
            if (shape.groundHeight(x + dx, z + dz) != y) return OptionalInt.empty();
        return OptionalInt.of(y);
    }

    /**
     * Like {@link #plain}, but accepts samples within {@code maxDiff} of the
     * centre level and skips the corner check.
     */
    public static OptionalInt plainLevelled(Structure.GenerationContext c, int x, int z, int radius, int step,
                                            int maxDiff) {
        // Same exclusion as plain(): with radius 104, sites where both |x| and |z| are under 296
        // are refused.
        if (Math.abs(x) < 192 + radius && Math.abs(z) < 192 + radius) return OptionalInt.empty();
        if (!(c.chunkGenerator() instanceof AbyssChunkGenerator)) return OptionalInt.empty();
        AbyssShape shape = AbyssChunkGenerator.shape(c.randomState());
        if (!shape.plainIsClear(x, z, radius)) return OptionalInt.empty();
        int y = shape.groundHeight(x, z);
        // Unlike plain(), the far edge goes unchecked when step does not divide 2·radius.
        for (int dx = -radius; dx <= radius; dx += step)
            for (int dz = -radius; dz <= radius; dz += step)
                if (Math.abs(shape.groundHeight(x + dx, z + dz) - y) > maxDiff) return OptionalInt.empty();
        return OptionalInt.of(y);
    }

    /**
     * Flat depths floor at (x,z) for a plan of the given half-size, or empty:
     * every sample must read the same depths floor level as the centre.
     */
    public static OptionalInt depths(Structure.GenerationContext c, int x, int z, int radius, int step) {
        // No origin exclusion or clear-plain check here, only the depths floor level.
        if (!(c.chunkGenerator() instanceof AbyssChunkGenerator)) return OptionalInt.empty();
        AbyssShape shape = AbyssChunkGenerator.shape(c.randomState());
        int y = shape.depthsFloorHeight(x, z);
        for (int dx = -radius; dx <= radius; dx += step)
            for (int dz = -radius; dz <= radius; dz += step)
                if (shape.depthsFloorHeight(x + dx, z + dz) != y) return OptionalInt.empty();
        return OptionalInt.of(y);
    }
}
