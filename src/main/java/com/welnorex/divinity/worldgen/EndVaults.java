/*
 * Records, per world, which End Vaults have had their treasure drawn, and finds the nearest vault
 * that has not. A chest draw resolves the chest to the vault's structure start and stores that
 * start's chunk key in one persisted set. The nearest-vault search reads the same set. It
 * enumerates the vault's random-spread placement grid around a position, drops plundered
 * placements, and sorts the rest by distance. It then confirms real vaults nearest first, up to a
 * fixed number of checks.
 */
package com.welnorex.divinity.worldgen;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Tracks, per world, which End Vaults have already had their treasure drawn,
 * keyed by the chunk of each vault's structure start.
 */
public final class EndVaults extends SavedData {

    private static final String NAME = "divinity_end_vaults";

    public static final ResourceKey<Structure> END_VAULT = ResourceKey.create(
            Registries.STRUCTURE, ResourceLocation.fromNamespaceAndPath("divinity", "endvault"));
    public static final ResourceKey<LootTable> TREASURE = ResourceKey.create(
            Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("divinity", "chests/end_treasure"));

    /**
     * Holds ChunkPos.toLong keys of structure-start chunks, the same encoding that load and save
     * copy to and from the "Plundered" long array.
     */
    private final LongSet plundered = new LongOpenHashSet();

    public static EndVaults get(MinecraftServer server) {
        // Always on the overworld's storage, whichever dimension the chest is in.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(EndVaults::new, EndVaults::load, null), NAME);
    }

    private static EndVaults load(CompoundTag tag, HolderLookup.Provider registries) {
        EndVaults data = new EndVaults();
        // Repeated keys in the saved array collapse into one set entry.
        for (long chunk : tag.getLongArray("Plundered")) data.plundered.add(chunk);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("Plundered", plundered.toLongArray());
        return tag;
    }

    public boolean isPlundered(ChunkPos chunk) {
        return plundered.contains(chunk.toLong());
    }

    private void markPlundered(ChunkPos chunk) {
        // The data is marked dirty only when the key is new, so drawing treasure again from an
        // already plundered vault does not force a save.
        if (plundered.add(chunk.toLong())) setDirty();
    }

    /** Marks the vault holding the chest as plundered, if the chest lies in an
     * End Vault in the End. */
    public static void onTreasureDrawn(ServerLevel level, BlockPos chestPos) {
        if (!level.dimension().equals(Level.END)) return;
        Structure vault = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(END_VAULT);
        if (vault == null) return;
        // The key is the start's chunk, not the chest's, so every chest anywhere in one vault
        // marks the same entry; a chest outside any vault piece gives an invalid start and is
        // ignored.
        StructureStart start = level.structureManager().getStructureWithPieceAt(chestPos, vault);
        if (start.isValid()) get(level.getServer()).markPlundered(start.getChunkPos());
    }

    /** Finds the nearest End Vault that has not been plundered. Potential
     * placements in a grid of cells around the player are sorted by distance,
     * plundered ones skipped, and at most {@code maxChecks} of them are checked
     * for an actual vault. */
    public static Optional<BlockPos> nearestUnplundered(ServerLevel level, BlockPos from, int maxRings, int maxChecks) {
        // With structure generation off no vault can exist, so the grid scan is skipped.
        if (!level.getServer().getWorldData().worldGenOptions().generateStructures()) return Optional.empty();
        Optional<Holder.Reference<Structure>> holder =
                level.registryAccess().registryOrThrow(Registries.STRUCTURE).getHolder(END_VAULT);
        if (holder.isEmpty()) return Optional.empty();

        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        // Only the first random-spread placement is used; other placement kinds give no grid to
        // walk.
        RandomSpreadStructurePlacement placement = state.getPlacementsForStructure(holder.get()).stream()
                .filter(RandomSpreadStructurePlacement.class::isInstance)
                .map(RandomSpreadStructurePlacement.class::cast)
                .findFirst()
                .orElse(null);
        if (placement == null) return Optional.empty();

        EndVaults data = get(level.getServer());
        long seed = state.getLevelSeed();
        int spacing = placement.spacing();
        // These are chunk coordinates. Stepping them by spacing chunks moves one grid cell at a
        // time, so each getPotentialStructureChunk call returns the single candidate chunk of a
        // different cell.
        int originCellX = SectionPos.blockToSectionCoord(from.getX());
        int originCellZ = SectionPos.blockToSectionCoord(from.getZ());

        List<Candidate> ordered = new ArrayList<>();
        // The scan covers a square of (2 * maxRings + 1)² cells, not rings; maxRings = 2 gives 25
        // candidates.
        for (int r = -maxRings; r <= maxRings; r++) {
            for (int s = -maxRings; s <= maxRings; s++) {
                ChunkPos chunk = placement.getPotentialStructureChunk(seed,
                        originCellX + spacing * r, originCellZ + spacing * s);
                // Plundered candidates are dropped here, so they never use up any of the maxChecks
                // budget.
                if (data.isPlundered(chunk)) continue;
                BlockPos pos = placement.getLocatePos(chunk);
                double dx = pos.getX() - from.getX();
                double dz = pos.getZ() - from.getZ();
                // Squared horizontal distance orders candidates the same as true distance without
                // a square root.
                ordered.add(new Candidate(chunk, pos, dx * dx + dz * dz));
            }
        }
        ordered.sort(Comparator.comparingDouble(Candidate::distance));

        StructureManager manager = level.structureManager();
        int used = 0;
        for (Candidate candidate : ordered) {
            // Every candidate tried counts, whether or not a vault is there. With maxChecks = 5,
            // only the five nearest unplundered placements are examined, and maxChecks = 0 always
            // gives empty.
            if (used++ >= maxChecks) break;
            if (exists(level, manager, holder.get().value(), placement, candidate.chunk())) {
                return Optional.of(candidate.at());
            }
        }
        return Optional.empty();
    }

    private record Candidate(ChunkPos chunk, BlockPos at, double distance) {}

    /** Whether a vault really starts in the chunk, loading the chunk up to
     * structure starts when the cached check cannot tell. */
    private static boolean exists(ServerLevel end, StructureManager manager, Structure vault,
                                  StructurePlacement placement, ChunkPos chunk) {
        // A definite cached answer settles the question without touching the chunk; any other
        // result falls through to loading it.
        StructureCheckResult check = manager.checkStructurePresence(chunk, vault, placement, false);
        if (check == StructureCheckResult.START_NOT_PRESENT) return false;
        if (check == StructureCheckResult.START_PRESENT) return true;
        // Loading to STRUCTURE_STARTS runs the vault's own placement test for this chunk, which
        // can generate the chunk. This is the costly step that maxChecks bounds.
        ChunkAccess at = end.getChunk(chunk.x, chunk.z, ChunkStatus.STRUCTURE_STARTS);
        // The section at the bottom of the chunk is the position used to look up the stored start.
        StructureStart start = manager.getStartForStructure(SectionPos.bottomOf(at), vault, at);
        return start != null && start.isValid();
    }
}
