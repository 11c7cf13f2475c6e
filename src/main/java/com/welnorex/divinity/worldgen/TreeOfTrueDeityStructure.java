/*
 * Declares the Tree of True Deity structure, built on AbstractEdenSacredTreeStructure with the
 * tree_of_true_deity template and the TRUE_DEITY reward. Its chunk comes from
 * EdenSacredTreeLocator.locateTrueDeity, using the generation context's seed, generator, height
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

public final class TreeOfTrueDeityStructure extends AbstractEdenSacredTreeStructure {
	public static final MapCodec<TreeOfTrueDeityStructure> CODEC = Structure.simpleCodec(TreeOfTrueDeityStructure::new);

	private static final ResourceLocation TEMPLATE =
		ResourceLocation.fromNamespaceAndPath("divinity", "tree_of_true_deity");

	public TreeOfTrueDeityStructure(Structure.StructureSettings settings) {
		// EdenSacredTreePiece adds the chest offset (88, 6, 88) to the template origin, so a chest
		// must sit there in the template or no apples are stocked.
		super(
			settings,
			TEMPLATE,
			177,
			177,
			EdenSacredTreePiece.RewardKind.TRUE_DEITY,
			new BlockPos(88, 6, 88)
		);
	}

	@Override
	protected ChunkPos locate(Structure.GenerationContext context) {
		return EdenSacredTreeLocator.locateTrueDeity(
			context.seed(),
			context.chunkGenerator(),
			context.heightAccessor(),
			context.randomState()
		);
	}

	@Override
	public StructureType<?> type() {
		return ModStructures.TREE_OF_TRUE_DEITY.get();
	}
}
