/*
 * Places the_cube template only in the chunk that TheCubeLocator picks, buried under the layer-two
 * surface. Each generation check asks the locator for the target chunk and compares it with the
 * current chunk. The reference height comes from AbyssChunkGenerator's layer-two surface sample at
 * the centre, and the start Y puts the template's top a roof's thickness below that surface.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class TheCubeStructure extends AbstractAbyssTemplateStructure {
	public static final MapCodec<TheCubeStructure> CODEC = Structure.simpleCodec(TheCubeStructure::new);

	private static final ResourceLocation TEMPLATE =
		ResourceLocation.fromNamespaceAndPath("divinity", "the_cube");

	private static final int TEMPLATE_HEIGHT = 88;
	private static final int ROOF_THICKNESS = 8;

	public TheCubeStructure(Structure.StructureSettings settings) {
		super(settings, TEMPLATE, 128, 128, true);
	}

	@Override
	protected boolean shouldGenerateAt(Structure.GenerationContext context) {
		ChunkPos target = TheCubeLocator.locate(
			context.seed(),
			context.chunkGenerator(),
			context.heightAccessor(),
			context.randomState()
		);
		return context.chunkPos().equals(target);
	}

	@Override
	protected int referenceSurfaceY(Structure.GenerationContext context, int centerX, int centerZ) {
		return AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(centerX, centerZ, context.randomState());
	}

	@Override
	protected int startY(Structure.GenerationContext context, int centerX, int centerZ, int surfaceY) {
		// Example: a surface at -496 gives -496 - 88 - 8 = -592, while a surface at -520 gives
		// -616, which the floor raises to -608.
		int desired = surfaceY - TEMPLATE_HEIGHT - ROOF_THICKNESS;
		return Math.max(-608, desired);
	}

	@Override
	public StructureType<?> type() {
		return ModStructures.THE_CUBE.get();
	}
}
