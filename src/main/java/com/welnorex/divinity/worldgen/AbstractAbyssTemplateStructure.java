/*
 * Places one template piece per chunk for a structure in the abyss. findGenerationPoint first asks
 * the subclass hook shouldGenerateAt, then rejects chunks whose middle lies near the origin. It
 * then centres the template's width-by-depth footprint on the chunk's middle block and lets the
 * subclass pick the start height from the sampled surface. The piece receives the template, the
 * entity flag and the clearing height from clearFromLocalY, which subclasses may override.
 */
package com.welnorex.divinity.worldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

public abstract class AbstractAbyssTemplateStructure extends Structure {
	private final ResourceLocation template;
	private final int width;
	private final int depth;
	private final boolean includeEntities;

	protected AbstractAbyssTemplateStructure(StructureSettings settings, ResourceLocation template, int width, int depth) {
		this(settings, template, width, depth, false);
	}

	protected AbstractAbyssTemplateStructure(
			StructureSettings settings,
			ResourceLocation template,
			int width,
			int depth,
			boolean includeEntities
	) {
		super(settings);
		this.template = template;
		this.width = width;
		this.depth = depth;
		this.includeEntities = includeEntities;
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		if (!shouldGenerateAt(context)) {
			return Optional.empty();
		}

		ChunkPos chunk = context.chunkPos();
		int centerX = chunk.getMiddleBlockX();
		int centerZ = chunk.getMiddleBlockZ();
		// Both axes must be under 128 for a chunk to be rejected, so a middle at x=200, z=8 still
		// generates and only the square around the origin is excluded.
		if (Math.abs(centerX) < 128 && Math.abs(centerZ) < 128) {
			return Optional.empty();
		}

		int surfaceY = referenceSurfaceY(context, centerX, centerZ);

		// Integer halving: width 16 puts startX at centerX - 8, so the footprint runs to centerX +
		// 7 and even sizes sit one block further toward negative x.
		int startX = centerX - width / 2;
		int startZ = centerZ - depth / 2;
		int startY = startY(context, centerX, centerZ, surfaceY);

		BlockPos start = new BlockPos(startX, startY, startZ);
		return Optional.of(new GenerationStub(start, builder -> builder.addPiece(new AbyssTemplatePiece(
				context.structureTemplateManager(),
				start,
				template,
				includeEntities,
				clearFromLocalY()
		))));
	}

	protected boolean shouldGenerateAt(GenerationContext context) {
		return true;
	}

	/**
	 * Receives the value from referenceSurfaceY and must return the absolute y used for the
	 * template's start corner.
	 */
	protected abstract int startY(GenerationContext context, int centerX, int centerZ, int surfaceY);

	protected int clearFromLocalY() {
		return 0;
	}

	/**
	 * The base height is the first free y above the ground, so subtracting one gives the top solid
	 * block; with AbyssChunkGenerator this is exactly groundHeight.
	 */
	protected int referenceSurfaceY(GenerationContext context, int centerX, int centerZ) {
		return context.chunkGenerator().getBaseHeight(
				centerX,
				centerZ,
				Heightmap.Types.WORLD_SURFACE_WG,
				context.heightAccessor(),
				context.randomState()
		) - 1;
	}
}
