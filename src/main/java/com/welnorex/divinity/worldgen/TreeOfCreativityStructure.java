/*
 * Declares the Tree of Creativity structure, built on AbstractEdenSacredTreeStructure with the
 * tree_of_creativity template and the CREATIVITY reward. Its chunk comes from
 * EdenSacredTreeLocator.locateCreativity, using the generation context's seed, generator, height
 * accessor and random state.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class TreeOfCreativityStructure extends AbstractEdenSacredTreeStructure {
	public static final MapCodec<TreeOfCreativityStructure> CODEC = Structure.simpleCodec(TreeOfCreativityStructure::new);

	private static final ResourceLocation TEMPLATE =
		ResourceLocation.fromNamespaceAndPath("divinity", "tree_of_creativity");

	public TreeOfCreativityStructure(Structure.StructureSettings settings) {
		// EdenSacredTreePiece adds the chest offset (72, 5, 72) to the template origin, so a chest
		// must sit there in the template or no apples are stocked.
		super(
			settings,
			TEMPLATE,
			145,
			145,
			EdenSacredTreePiece.RewardKind.CREATIVITY,
			new BlockPos(72, 5, 72)
		);
	}

	@Override
	protected ChunkPos locate(Structure.GenerationContext context) {
		return EdenSacredTreeLocator.locateCreativity(
			context.seed(),
			context.chunkGenerator(),
			context.heightAccessor(),
			context.randomState()
		);
	}

	@Override
	public StructureType<?> type() {
		return ModStructures.TREE_OF_CREATIVITY.get();
	}
}
