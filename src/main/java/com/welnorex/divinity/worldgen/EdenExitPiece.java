/*
 * Template-backed structure piece for the exit tower. The first constructor builds it fresh at a
 * start position during generation; the second restores it from chunk NBT. Both use the same
 * placement settings, so a reloaded piece places exactly like a new one.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class EdenExitPiece extends TemplateStructurePiece {

	public EdenExitPiece(StructureTemplateManager manager, BlockPos start, ResourceLocation template) {
		// Generation depth 0; the template id string is passed as the template name.
		super(ModStructures.EDEN_EXIT_PIECE.get(), 0, manager, template, template.toString(),
			makeSettings(), start);
	}

	public EdenExitPiece(StructureTemplateManager manager, CompoundTag tag) {
		super(ModStructures.EDEN_EXIT_PIECE.get(), tag, manager,
			ignored -> makeSettings());
	}

	/**
	 * Structure blocks in the template are dropped and its entities are not spawned.
	 */
	private static StructurePlaceSettings makeSettings() {
		return new StructurePlaceSettings()
			.setRotation(Rotation.NONE)
			.setMirror(Mirror.NONE)
			.setIgnoreEntities(true)
			.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
	}

	/**
	 * Data markers in the template cause no action.
	 */
	@Override
	protected void handleDataMarker(String data, BlockPos pos, ServerLevelAccessor level,
									RandomSource random, BoundingBox chunkBounds) {
	}
}
