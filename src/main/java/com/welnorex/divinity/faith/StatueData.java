/*
 * Keeps every placed statue in one saved record stored with the overworld, keyed by dimension and
 * block position. get fetches or creates the shared instance, put and remove change the map and
 * mark it dirty, and at, of and in query it. load and save turn the map into an NBT list and back.
 * Statues handed out are the live objects, so a caller that changes their prayer fields must call
 * setDirty itself for the change to be written.
 */
package com.welnorex.divinity.faith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The statues placed in the world, with their owner, the block they are made
 * of and their prayer record, saved with the overworld.
 */
public final class StatueData extends SavedData {
    /**
     * Name under which the overworld's data storage files and finds this record.
     */
    private static final String NAME = "divinity_statues";

    /** One statue and its prayer record. */
    public static final class Statue {
        public String dimension = "", material = "", ownerName = "";
        public BlockPos pos = BlockPos.ZERO;
        /**
         * Never null in a stored statue: put ignores a null owner and load skips entries without
         * one, so save always has a UUID to write.
         */
        public UUID owner;

        /** -1 until set. */
        public long prayedDay = -1;

        public long prayedAt;

        public int prayers;

        public float gave;
    }

    /** Statues keyed "dimension@x,y,z". */
    private final Map<String, Statue> statues = new LinkedHashMap<>();

    public long epoch;

    /** Not saved. */
    long lastDayTime = -1;

    /**
     * The first call reads the record through load, or starts an empty one; later calls return
     * that same instance.
     */
    public static StatueData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(StatueData::new, StatueData::load, null), NAME);
    }

    static String key(String dimension, BlockPos pos) {
        // For example, dimension "minecraft:overworld" and position (1, 64, -3) give
        // "minecraft:overworld@1,64,-3"; load rebuilds keys the same way, so lookups after a
        // restart match.
        return dimension + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /** Records a statue; a different owner starts a fresh record, the same owner keeps it. */
    public void put(ServerLevel level, BlockPos pos, UUID owner, String ownerName, BlockState material) {
        if (owner == null) return;
        String dim = level.dimension().location().toString();
        String key = key(dim, pos);
        Statue existing = statues.get(key);
        String block = BuiltInRegistries.BLOCK.getKey(material.getBlock()).toString();
        // Nothing changed, so return without setDirty and skip a needless save.
        if (existing != null && owner.equals(existing.owner) && existing.material.equals(block)
                && existing.ownerName.equals(ownerName)) return;
        // A new owner gets a fresh Statue, which resets prayedDay, prayedAt, prayers and gave. The
        // same owner with a new material or name keeps them.
        if (existing == null || !owner.equals(existing.owner)) {
            existing = new Statue();
            statues.put(key, existing);
        }
        existing.dimension = dim;
        // Stores a fixed copy, since the caller may pass a mutable position.
        existing.pos = pos.immutable();
        existing.owner = owner;
        existing.ownerName = ownerName;
        existing.material = block;
        setDirty();
    }

    public void remove(ServerLevel level, BlockPos pos) {
        if (statues.remove(key(level.dimension().location().toString(), pos)) != null) setDirty();
    }

    public Statue at(ServerLevel level, BlockPos pos) {
        return statues.get(key(level.dimension().location().toString(), pos));
    }

    public Map<String, Statue> all() {
        // A read-only view backed by the map: later puts and removes show through it, and the
        // statues inside can still be changed.
        return Collections.unmodifiableMap(statues);
    }

    public List<Statue> of(UUID god) {
        List<Statue> result = new ArrayList<>();
        // god must not be null, since equals is called on it.
        for (Statue s : statues.values()) if (god.equals(s.owner)) result.add(s);
        return result;
    }

    public List<Statue> in(ServerLevel level) {
        String dim = level.dimension().location().toString();
        List<Statue> result = new ArrayList<>();
        for (Statue s : statues.values()) if (s.dimension.equals(dim)) result.add(s);
        return result;
    }

    private static StatueData load(CompoundTag tag, HolderLookup.Provider registries) {
        StatueData data = new StatueData();
        data.epoch = tag.getLong("Epoch");
        ListTag list = tag.getList("Statues", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            if (!t.hasUUID("Owner")) continue;
            Statue s = new Statue();
            s.dimension = t.getString("Dimension");
            s.pos = BlockPos.of(t.getLong("Pos"));
            s.owner = t.getUUID("Owner");
            s.ownerName = t.getString("OwnerName");
            s.material = t.getString("Material");
            // A missing PrayedDay reads as -1, the unset value, rather than the 0 that getLong
            // would give.
            s.prayedDay = t.contains("PrayedDay") ? t.getLong("PrayedDay") : -1;
            s.prayedAt = t.getLong("PrayedAt");
            s.prayers = t.getInt("Prayers");
            s.gave = t.getFloat("Gave");
            data.statues.put(key(s.dimension, s.pos), s);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Statue s : statues.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("Dimension", s.dimension);
            t.putLong("Pos", s.pos.asLong());
            t.putUUID("Owner", s.owner);
            t.putString("OwnerName", s.ownerName);
            t.putString("Material", s.material);
            // Written even when it is -1, so load keeps it unset.
            t.putLong("PrayedDay", s.prayedDay);
            t.putLong("PrayedAt", s.prayedAt);
            t.putInt("Prayers", s.prayers);
            t.putFloat("Gave", s.gave);
            list.add(t);
        }
        tag.put("Statues", list);
        tag.putLong("Epoch", epoch);
        return tag;
    }
}
