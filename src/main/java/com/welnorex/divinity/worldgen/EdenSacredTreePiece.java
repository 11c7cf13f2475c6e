/*
 * Places one sacred-tree template as a structure piece and then stocks a chest inside it with two
 * apples of the piece's reward kind. A piece is either built fresh with a reward kind and a chest
 * offset from the template origin, or rebuilt from saved NBT using the same tags that
 * addAdditionalSaveData writes. Each chunk pass places the template blocks first and then tries
 * the reward step, which acts only in the chunk holding the chest. Placement uses no rotation or
 * mirror, so the offset maps to world coordinates by plain addition.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class EdenSacredTreePiece extends TemplateStructurePiece {
	/**
	 * The saving method and the loading constructor share these keys; renaming one makes
	 * already-saved pieces load with default values.
	 */
	private static final String TAG_REWARD_KIND = "DivinitySacredTreeReward";
	private static final String TAG_REWARD_X = "DivinitySacredTreeRewardX";
	private static final String TAG_REWARD_Y = "DivinitySacredTreeRewardY";
	private static final String TAG_REWARD_Z = "DivinitySacredTreeRewardZ";

	public enum RewardKind {
		CREATIVITY,
		TRUE_DEITY
	}

	private final RewardKind rewardKind;
	private final BlockPos localRewardPos;

	public EdenSacredTreePiece(
		StructureTemplateManager manager,
		BlockPos start,
		ResourceLocation template,
		RewardKind rewardKind,
		BlockPos localRewardPos
	) {
		// Generation depth is 0, and the template id's string form is also used as the piece's
		// template name.
		super(ModStructures.EDEN_SACRED_TREE_PIECE.get(), 0, manager, template, template.toString(), makeSettings(), start);
		this.rewardKind = rewardKind;
		this.localRewardPos = localRewardPos;
	}

	public EdenSacredTreePiece(StructureTemplateManager manager, CompoundTag tag) {
		// Settings are rebuilt here rather than read from the tag, so loaded pieces place exactly
		// as new ones do.
		super(ModStructures.EDEN_SACRED_TREE_PIECE.get(), tag, manager, ignored -> makeSettings());

		RewardKind parsed;
		// A missing or unrecognized name makes valueOf throw, so the kind falls back to
		// CREATIVITY; missing coordinates read as 0, which points the chest check at the template
		// origin.
		try {
			parsed = RewardKind.valueOf(tag.getString(TAG_REWARD_KIND));
		} catch (IllegalArgumentException ignored) {
			parsed = RewardKind.CREATIVITY;
		}
		this.rewardKind = parsed;
		this.localRewardPos = new BlockPos(
			tag.getInt(TAG_REWARD_X),
			tag.getInt(TAG_REWARD_Y),
			tag.getInt(TAG_REWARD_Z)
		);
	}

	/**
	 * With no rotation or mirror, localRewardPos stays valid as a direct offset; template entities
	 * are skipped and structure blocks are not placed.
	 */
	private static StructurePlaceSettings makeSettings() {
		return new StructurePlaceSettings()
			.setRotation(Rotation.NONE)
			.setMirror(Mirror.NONE)
			.setIgnoreEntities(true)
			.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
	}

	@Override
	public void postProcess(
		WorldGenLevel level,
		StructureManager structureManager,
		ChunkGenerator generator,
		RandomSource random,
		BoundingBox chunkBox,
		ChunkPos chunkPos,
		BlockPos referencePos
	) {
		super.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, referencePos);
		populateSacredReward(level, chunkBox);
	}

	private void populateSacredReward(WorldGenLevel level, BoundingBox chunkBox) {
		// Example: template origin (1000, 60, 2000) plus offset (72, 5, 72) gives (1072, 65,
		// 2072).
		BlockPos rewardPos = this.templatePosition.offset(this.localRewardPos);
		// postProcess runs once for each chunk the piece overlaps, so only the chunk containing
		// the chest writes to it.
		if (!chunkBox.isInside(rewardPos)) {
			return;
		}
		// If the template has no chest at this spot, no reward is placed.
		if (!(level.getBlockEntity(rewardPos) instanceof ChestBlockEntity chest)) {
			return;
		}

		ItemStack reward = switch (this.rewardKind) {
			case CREATIVITY -> new ItemStack(ModItems.APPLE_OF_CREATION.get(), 2);
			case TRUE_DEITY -> new ItemStack(ModItems.TRUE_DEITY_APPLE.get(), 2);
		};
		// Clearing first removes anything the template put in the chest; slot 13 is the centre of
		// a 27-slot chest, at row 1 and column 4 counting from 0.
		chest.clearContent();
		chest.setItem(13, reward);
		// Marks the block entity dirty so the new contents are saved with the chunk.
		chest.setChanged();
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		super.addAdditionalSaveData(context, tag);
		tag.putString(TAG_REWARD_KIND, this.rewardKind.name());
		tag.putInt(TAG_REWARD_X, this.localRewardPos.getX());
		tag.putInt(TAG_REWARD_Y, this.localRewardPos.getY());
		tag.putInt(TAG_REWARD_Z, this.localRewardPos.getZ());
	}

	/**
	 * Data-marker blocks in the template get no handling.
	 */
	@Override
	protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
	}
}
