package com.welnorex.divinity.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Where the Behemoth stands in each dimension, kept across restarts.
 */
public final class BehemothState extends SavedData {

    private static final String NAME = "divinity_behemoth";

    /** Where one Behemoth stands in one dimension. */
    public static final class Record {

        public final UUID uuid;
        public double x, y, z;
        public float height;

        /** The point it guards; {@code NaN} until known. */
        public double guardX = Double.NaN;
        public double guardZ = Double.NaN;

        /** When it last fell; {@code Long.MIN_VALUE} when never killed. */
        public long diedAt = Long.MIN_VALUE;

        Record(UUID uuid, double x, double y, double z, float height) {
            this.uuid = uuid;
            this.x = x;
            this.y = y;
            this.z = z;
            this.height = height;
        }
    }

    /**
     * One record per dimension, keyed by the dimension id; remembering a second creature in the
     * same dimension replaces the first.
     */
    private final Map<String, Record> records = new HashMap<>();

    /** The record, lazily created in the overworld's storage so every dimension reads one source of truth. */
    public static BehemothState get(MinecraftServer server) {
        // Always stored in the overworld's data storage, whatever level asked. An empty state is
        // created when nothing has been saved yet.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(BehemothState::new, BehemothState::load), NAME);
    }

    public static BehemothState get(ServerLevel any) {
        return get(any.getServer());
    }

    private static BehemothState load(CompoundTag tag, HolderLookup.Provider registries) {
        BehemothState state = new BehemothState();
        ListTag list = tag.getList("Behemoths", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag r = list.getCompound(i);
            // a record whose uuid we can't read can't be claimed, so it isn't worth keeping
            if (r.hasUUID("Id")) {
                Record record = new Record(r.getUUID("Id"),
                        r.getDouble("X"), r.getDouble("Y"), r.getDouble("Z"), r.getFloat("Height"));
                // An absent DiedAt reads back as never killed, matching save, which leaves the key
                // out in that case.
                record.diedAt = r.contains("DiedAt") ? r.getLong("DiedAt") : Long.MIN_VALUE;
                // If two entries name the same dimension, the later one wins. The guard point is
                // not part of the saved data, so after a load it stays NaN until update sees it.
                state.records.put(r.getString("Dimension"), record);
            }
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Record> e : records.entrySet()) {
            Record r = e.getValue();
            CompoundTag c = new CompoundTag();
            c.putString("Dimension", e.getKey());
            c.putUUID("Id", r.uuid);
            c.putDouble("X", r.x);
            c.putDouble("Y", r.y);
            c.putDouble("Z", r.z);
            c.putFloat("Height", r.height);
            // Left out for a creature never killed, so load can tell the two cases apart.
            if (r.diedAt != Long.MIN_VALUE) {
                c.putLong("DiedAt", r.diedAt);
            }
            list.add(c);
        }
        tag.put("Behemoths", list);
        return tag;
    }

    private static String key(ServerLevel level) {
        return level.dimension().location().toString();
    }

    @Nullable
    public Record record(ServerLevel level) {
        return records.get(key(level));
    }

    /** Whether {@code level} may spawn or keep {@code behemoth}: yes for a known creature, and only one. */
    public boolean claim(ServerLevel level, BehemothEntity behemoth, boolean known) {
        Record r = records.get(key(level));
        if (r == null) {
            if (known) {
                // the record vanished under it: it has no business here
                return false;
            }
            remember(level, behemoth);
            return true;
        }
        // The dimension already belongs to some creature; only that same uuid may stay.
        return r.uuid.equals(behemoth.getUUID());
    }

    public void remember(ServerLevel level, BehemothEntity behemoth) {
        records.put(key(level), new Record(behemoth.getUUID(),
                behemoth.getX(), behemoth.getY(), behemoth.getZ(), behemoth.behemothHeight()));
        setDirty();
    }

    /** It fell, {@code at} that in-world moment. */
    public void died(ServerLevel level, BehemothEntity behemoth, long at) {
        Record r = records.get(key(level));
        // A repeat call with the same moment changes nothing and leaves the state clean.
        if (r != null && r.uuid.equals(behemoth.getUUID()) && r.diedAt != at) {
            r.diedAt = at;
            setDirty();
        }
    }

    public void update(ServerLevel level, BehemothEntity behemoth) {
        Record r = records.get(key(level));
        // Only the recorded creature may move the record; any other is ignored.
        if (r == null || !r.uuid.equals(behemoth.getUUID())) {
            return;
        }
        r.x = behemoth.getX();
        r.y = behemoth.getY();
        r.z = behemoth.getZ();
        r.height = behemoth.behemothHeight();
        // keep the guard point once the creature knows it
        Vec3 guard = behemoth.guardPoint();
        if (guard != null) {
            r.guardX = guard.x;
            r.guardZ = guard.z;
        }
        setDirty();
    }

    public void forget(ServerLevel level, UUID uuid) {
        Record r = records.get(key(level));
        // A stale creature whose uuid no longer matches cannot erase a newer record.
        if (r != null && r.uuid.equals(uuid)) {
            records.remove(key(level));
            setDirty();
        }
    }

}
