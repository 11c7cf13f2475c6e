/*
 * Installs the exit tower in worlds where structure generation did not place it. Every 40 ticks of
 * each server player inside Eden, it reads a per-level saved flag. If the flag is unset, it finds
 * the target chunk, waits until that chunk is loaded and either sees an existing end portal or
 * places the template, then sets the flag. register must run once so the tick listener is
 * attached.
 */
package com.welnorex.divinity.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Places the exit tower into its already loaded Eden chunk when it has not
 * been installed yet, recording completion in saved data.
 */
public final class EdenExitMigrationEvents {

	/**
	 * Name under which the flag is stored in the level's data storage.
	 */
	private static final String DATA_NAME = "divinity_eden_exit";
	private static final ResourceLocation TEMPLATE =
		ResourceLocation.fromNamespaceAndPath("divinity", "eden_exit");
	private static final SavedData.Factory<ExitState> FACTORY =
		new SavedData.Factory<>(ExitState::new, ExitState::load);

	private EdenExitMigrationEvents() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(EdenExitMigrationEvents::onPlayerTick);
	}

	private static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (!player.level().dimension().equals(EdenDimensions.EDEN)) {
			return;
		}
		// Runs the check only once every 40 ticks of each player.
		if (player.tickCount % 40 != 0) {
			return;
		}

		ServerLevel level = player.serverLevel();
		// Loads the stored state or creates one with installed false.
		ExitState state = level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
		if (state.installed) {
			return;
		}

		ChunkPos target = EdenExitLocator.locate(level);
		// Skips chunks that are not loaded instead of forcing a load; a later check retries.
		if (level.getChunkSource().getChunkNow(target.x, target.z) == null) {
			return;
		}

		int startY = EdenExitLocator.skyBaseY(target, level.getChunkSource().getGenerator(),
			level, level.getChunkSource().randomState());
		// Same start position EdenExitStructure uses: 4 blocks west and north of the chunk middle.
		BlockPos start = new BlockPos(target.getMiddleBlockX() - 4, startY, target.getMiddleBlockZ() - 4);
		BlockPos portalCenter = start.offset(4, 8, 4);
		// An end portal at offset (4, 8, 4) from the start means the tower is already there, so
		// only the flag is recorded.
		if (level.getBlockState(portalCenter).is(Blocks.END_PORTAL)) {
			state.markInstalled();
			return;
		}

		StructurePlaceSettings settings = new StructurePlaceSettings()
			.setRotation(Rotation.NONE)
			.setMirror(Mirror.NONE)
			.setIgnoreEntities(true)
			.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
		// Settings match EdenExitPiece, the random is seeded from the world seed so placement
		// repeats per seed, and flag 2 sends block changes to clients.
		boolean placed = level.getStructureManager().getOrCreate(TEMPLATE).placeInWorld(
			level, start, start, settings, RandomSource.create(level.getSeed() ^ 0x45d3e91a77c1b20fL), 2);
		// If placement fails the flag stays false and the next check tries again.
		if (placed) {
			state.markInstalled();
		}
	}

	private static final class ExitState extends SavedData {

		private boolean installed;

		private static ExitState load(CompoundTag tag, HolderLookup.Provider registries) {
			ExitState state = new ExitState();
			// A missing key reads as false.
			state.installed = tag.getBoolean("Installed");
			return state;
		}

		/**
		 * Marks the data dirty only on the first change, so it is saved once.
		 */
		private void markInstalled() {
			if (!installed) {
				installed = true;
				setDirty();
			}
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
			tag.putBoolean("Installed", installed);
			return tag;
		}
	}
}
