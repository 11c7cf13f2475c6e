/*
 * Keeps a per-world set of villager UUIDs marked as giants, saved through the overworld's data
 * storage. The data is loaded from disk or created empty on first use. markGiant flags the data
 * dirty only when the set actually grows, and save writes each UUID as a key set to true. load
 * rebuilds the set from those keys.
 */
package com.welnorex.divinity.compat.mca;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World-owned ledger of the villagers marked as giants. */
public final class McaGiantLineageData extends SavedData {

    private static final String DATA_NAME = "divinity_mca_giant_lineage";
    private static final String GIANTS_TAG = "Giants";
    private static final Factory<McaGiantLineageData> FACTORY = new Factory<>(
            McaGiantLineageData::new,
            McaGiantLineageData::load);

    private final Set<UUID> giants = new HashSet<>();

    public static McaGiantLineageData get(MinecraftServer server) {
        // Always the overworld's storage, so villagers in every dimension share this one ledger.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public boolean isGiant(UUID id) {
        return id != null && giants.contains(id);
    }

    public boolean markGiant(UUID id) {
        // Set.add returns false for a UUID already present, so a repeat mark neither dirties the
        // data nor reports success.
        if (id == null || !giants.add(id)) {
            return false;
        }
        setDirty();
        return true;
    }

    private static McaGiantLineageData load(CompoundTag tag,
            HolderLookup.Provider registries) {
        McaGiantLineageData data = new McaGiantLineageData();
        CompoundTag giants = tag.getCompound(GIANTS_TAG);
        for (String key : giants.getAllKeys()) {
            try {
                // Only keys whose value reads true are taken back into the set.
                if (giants.getBoolean(key)) {
                    data.giants.add(UUID.fromString(key));
                }
            } catch (IllegalArgumentException ignored) {
                // A key that is not a UUID is skipped rather than making the
                // whole world unloadable.
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag giants = new CompoundTag();
        for (UUID id : this.giants) {
            // The boolean only marks presence; the UUID string key carries the data.
            giants.putBoolean(id.toString(), true);
        }
        tag.put(GIANTS_TAG, giants);
        return tag;
    }
}
