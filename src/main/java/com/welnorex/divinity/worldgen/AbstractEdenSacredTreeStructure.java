/*
 * Base for Eden sacred-tree structures built from one template. Subclasses choose a single chunk
 * in locate, and findGenerationPoint returns a stub only when the chunk being examined is that
 * one. The stub centres the template footprint on the chunk's middle block at the terrain surface.
 * It adds one EdenSacredTreePiece carrying the template, the reward kind and the reward position.
 */
package com.welnorex.divinity.worldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

public abstract class AbstractEdenSacredTreeStructure extends Structure {
    private final ResourceLocation template;
    private final int width;
    private final int depth;
    private final EdenSacredTreePiece.RewardKind rewardKind;
    private final BlockPos localRewardPos;

    protected AbstractEdenSacredTreeStructure(
            StructureSettings settings,
            ResourceLocation template,
            int width,
            int depth,
            EdenSacredTreePiece.RewardKind rewardKind,
            BlockPos localRewardPos
    ) {
        super(settings);
        this.template = template;
        this.width = width;
        this.depth = depth;
        this.rewardKind = rewardKind;
        this.localRewardPos = localRewardPos;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Every other chunk gets no stub, so locate has to return the same chunk whichever chunk's
        // context it is called with.
        ChunkPos target = locate(context);
        if (!context.chunkPos().equals(target)) {
            return Optional.empty();
        }

        int centerX = target.getMiddleBlockX();
        int centerZ = target.getMiddleBlockZ();
        // getBaseHeight gives the first Y above the surface, so subtracting 1 yields the top
        // block.
        int surfaceY = context.chunkGenerator().getBaseHeight(
                centerX,
                centerZ,
                Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(),
                context.randomState()
        ) - 1;
        // A width of 31 puts startX at centerX - 15.
        int startX = centerX - (width / 2);
        int startZ = centerZ - (depth / 2);
        // The start sits one block below the top block and never below Y -206.
        int startY = Math.max(-206, surfaceY - 1);
        BlockPos start = new BlockPos(startX, startY, startZ);

        return Optional.of(new GenerationStub(start, builder -> builder.addPiece(new EdenSacredTreePiece(
                context.structureTemplateManager(),
                start,
                template,
                rewardKind,
                localRewardPos
        ))));
    }

    protected abstract ChunkPos locate(GenerationContext context);
}
