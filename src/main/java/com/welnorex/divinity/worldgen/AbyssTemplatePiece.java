/*
 * Places one abyss structure template, unrotated and unmirrored, at a start corner. Before
 * drawing, it sets to air the part of the piece's box that lies in the chunk being generated, from
 * clearFromLocalY above the box bottom up to its top. The first constructor builds a fresh piece.
 * The second rebuilds one from a saved tag, reading the keys addAdditionalSaveData writes. Both
 * paths take their placement settings from makeSettings, so after a reload the saved
 * IncludeEntities flag alone decides whether the template's entities spawn. Data markers in the
 * template do nothing.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * One abyss template placed unrotated at its start corner. Terrain inside the piece's box is
 * cleared from the template-local height clearFromLocalY upwards before the template is drawn.
 */
public final class AbyssTemplatePiece extends TemplateStructurePiece {
	private final boolean includeEntities;
	private final int clearFromLocalY;

	public AbyssTemplatePiece(StructureTemplateManager manager, BlockPos start, ResourceLocation template,
							  boolean includeEntities, int clearFromLocalY) {
		// The template id also serves as the piece's template name, and the generation depth is 0.
		super(ModStructures.ABYSS_TEMPLATE_PIECE.get(), 0, manager, template, template.toString(),
			makeSettings(includeEntities), start);
		this.includeEntities = includeEntities;
		this.clearFromLocalY = clearFromLocalY;
	}

	/**
	 * Keys must match addAdditionalSaveData; the settings are rebuilt from the saved flag.
	 */
	public AbyssTemplatePiece(StructureTemplateManager manager, CompoundTag tag) {
		// The settings function ignores its argument and depends only on the saved flag. A tag
		// without IncludeEntities reads as false, so entities are skipped, and a missing
		// ClearFromLocalY reads as 0, which clears the box's full height.
		super(ModStructures.ABYSS_TEMPLATE_PIECE.get(), tag, manager,
			ignored -> makeSettings(tag.getBoolean("IncludeEntities")));
		this.includeEntities = tag.getBoolean("IncludeEntities");
		this.clearFromLocalY = tag.getInt("ClearFromLocalY");
	}

	/** Structure blocks in the template are dropped; its entities spawn only when asked for. */
	private static StructurePlaceSettings makeSettings(boolean includeEntities) {
		return new StructurePlaceSettings()
			.setRotation(Rotation.NONE)
			.setMirror(Mirror.NONE)
			.setIgnoreEntities(!includeEntities)
			.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		super.addAdditionalSaveData(context, tag);
		tag.putBoolean("IncludeEntities", includeEntities);
		tag.putInt("ClearFromLocalY", clearFromLocalY);
	}

	/**
	 * Clears the part of the box that lies in this chunk, from clearFromLocalY up to the box's
	 * top, then draws the template.
	 */
	@Override
	public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
							RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
		BoundingBox box = getBoundingBox();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// Clamping to chunkBox keeps each call to this chunk's share of the box. If the two do not
		// overlap, a min exceeds its max and the loops run zero times.
		int minX = Math.max(box.minX(), chunkBox.minX());
		int maxX = Math.min(box.maxX(), chunkBox.maxX());
		int minZ = Math.max(box.minZ(), chunkBox.minZ());
		int maxZ = Math.min(box.maxZ(), chunkBox.maxZ());
		// Example: with a box spanning Y 40 to 70, clearFromLocalY 5 and a chunk box spanning Y
		// -64 to 319, the loop clears Y 45 to 70. If clearFromLocalY is larger than the box
		// height, minY exceeds maxY and nothing is cleared.
		int minY = Math.max(box.minY() + clearFromLocalY, chunkBox.minY());
		int maxY = Math.min(box.maxY(), chunkBox.maxY());
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				for (int y = minY; y <= maxY; y++) {
					// Flag 2 sends the change to clients without updating neighbouring blocks.
					level.setBlock(cursor.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
				}
			}
		}
		// This runs after the clearing, so the template's blocks land in the emptied space instead
		// of being overwritten by air.
		super.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, pivot);
	}

	@Override
	protected void handleDataMarker(String data, BlockPos pos, ServerLevelAccessor level,
									RandomSource random, BoundingBox chunkBounds) {
	}
}
