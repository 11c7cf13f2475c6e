package com.welnorex.divinity.worldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The base of the procedurally built abyss sites. kind is the {@link AbyssProceduralPiece} kind
 * code to build; reach is how far the site spreads from its centre column, and the site sits on
 * the lowest surface found at its centre and at the corners that far out, so no edge floats.
 */
public abstract class AbstractAbyssProceduralStructure extends Structure {
    private final int kind;
    private final int reach;

    protected AbstractAbyssProceduralStructure(StructureSettings settings, int kind, int reach) {
        super(settings);
        this.kind = kind;
        this.reach = reach;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();

        int y = Integer.MAX_VALUE;
        for (int dx = -reach; dx <= reach; dx += reach) {
            for (int dz = -reach; dz <= reach; dz += reach) {
                y = Math.min(y, surfaceY(context, x + dx, z + dz));
            }
        }
        int oy = y;
        long seed = context.random().nextLong();
        return Optional.of(new GenerationStub(new BlockPos(x, oy, z),
                builder -> builder.addPiece(new AbyssProceduralPiece(kind, x, oy, z, seed))));
    }

    /** The top solid block of a column: getBaseHeight gives the first free Y above it. */
    private static int surfaceY(GenerationContext context, int x, int z) {
        return context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState()) - 1;
    }
}
