/*
 * Keeps each villager's faith as a believer record keyed by the villager's UUID, each holding one
 * bond per god keyed by the god's UUID, plus a map from god UUID to display name. One instance per
 * server is reached through get, which looks it up in the overworld's data storage. The storage
 * writes it through save once setDirty has been called, and load rebuilds it from that NBT.
 * Believers with no bonds are dropped both when saving and when loading.
 */
package com.welnorex.divinity.faith;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every villager's feelings toward every god, kept on the overworld's data store so it survives restarts. Faith is a pairwise bond: one villager may hold
 * several at once.
 *
 * <p>
 * Keyed by UUIDs rather than entities, so entries outlive unloaded or converted bodies.
 */
public final class FaithData extends SavedData {
    /**
     * Storage key for this data; a different name would look up a different saved entry, so
     * existing faith would not be found.
     */
    private static final String NAME = "divinity_faith";

    /**
     * One villager's standing with one god. Statue and preached are written only while priest is
     * true, so a non-priest bond reads back after a reload with statue empty and preached at -1.
     */
    public static final class Bond {
        /** −100 … +100. */
        public float value;
        public long stamp;
        public long seen;
        public long offered;
        /** {@code -1} = never. */
        public long prayed = -1;
        /** This god has made the villager their priest. */
        public boolean priest;
        /** Where they were ordained. */
        public String statue = "";
        /** {@code -1} = never. */
        public long preached = -1;
    }

    /**
     * A villager's descriptive details plus its bonds keyed by god UUID; a believer whose bonds
     * map is empty is never persisted.
     */
    public static final class Believer {
        public String village = "";
        public long pos;
        public String kind = "";
        public String name = "";
        public String job = "";
        public String villageName = "";
        public final Map<UUID, Bond> bonds = new HashMap<>();
    }

    private final Map<UUID, Believer> believers = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();

    public static FaithData get(MinecraftServer server) {
        // Builds an empty instance when nothing is saved under NAME, otherwise runs load; no
        // data-fixer type is given.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(FaithData::new, FaithData::load, null), NAME);
    }

    public Believer believer(UUID villager) {
        // Null when the villager has no record.
        return this.believers.get(villager);
    }

    public Believer believerOrCreate(UUID villager) {
        // Does not mark the data dirty: callers that fill in the returned believer must call
        // setDirty themselves.
        return this.believers.computeIfAbsent(villager, v -> new Believer());
    }

    public Map<UUID, Believer> believers() {
        // Only the map is read-only; the believers and bonds it returns can still be changed in
        // place.
        return Collections.unmodifiableMap(this.believers);
    }

    /** Drop every bond a villager holds, for when the villager itself is gone. */
    public void remove(UUID villager) {
        // Marks dirty only when a record existed, so removing an unknown UUID costs no save.
        if (this.believers.remove(villager) != null)
            this.setDirty();
    }

    /** Carry a villager's faith over to another body (conversion spawns a new entity). */
    public void transfer(UUID from, UUID to) {
        Believer moved = this.believers.remove(from);
        if (moved != null) {
            // Overwrites any record already held under the new UUID rather than merging the two.
            this.believers.put(to, moved);
            this.setDirty();
        }
    }

    public void name(UUID god, String name) {
        // Map.put returns the previous name, so a first-time god (previous null) or a changed name
        // marks dirty, while re-setting the same name does not. The name must be non-null.
        if (!name.equals(this.names.put(god, name)))
            this.setDirty();
    }

    public String name(UUID god) {
        // Gods with no recorded name show as "?".
        return this.names.getOrDefault(god, "?");
    }

    private static FaithData load(CompoundTag nbt, HolderLookup.Provider registries) {
        FaithData data = new FaithData();
        ListTag believers = nbt.getList("Believers", Tag.TAG_COMPOUND);
        for (int i = 0; i < believers.size(); i++) {
            CompoundTag e = believers.getCompound(i);
            // Entries lacking an Id cannot be keyed and are skipped.
            if (!e.hasUUID("Id"))
                continue;
            Believer believer = new Believer();
            believer.village = e.getString("Village");
            believer.pos = e.getLong("Pos");
            believer.kind = e.getString("Kind");
            believer.name = e.getString("Name");
            believer.job = e.getString("Job");
            believer.villageName = e.getString("VillageName");
            ListTag bonds = e.getList("Bonds", Tag.TAG_COMPOUND);
            for (int j = 0; j < bonds.size(); j++) {
                CompoundTag b = bonds.getCompound(j);
                if (!b.hasUUID("God"))
                    continue;
                Bond bond = new Bond();
                // Clamps stored faith to the −100…100 range, e.g. a stored 150 loads as 100 and
                // −250 as −100.
                bond.value = Math.max(-100f, Math.min(100f, b.getFloat("Faith")));
                bond.stamp = b.getLong("Stamp");
                bond.seen = b.getLong("Seen");
                bond.offered = b.getLong("Offered");
                // getLong yields 0 for a missing key, so the contains check is what keeps the -1
                // "never" default for bonds saved without it.
                bond.prayed = b.contains("Prayed") ? b.getLong("Prayed") : -1;
                bond.priest = b.getBoolean("Priest");
                bond.statue = b.getString("Statue");
                bond.preached = b.contains("Preached") ? b.getLong("Preached") : -1;
                believer.bonds.put(b.getUUID("God"), bond);
            }
            // A believer whose bonds all lacked a God id ends up empty and is dropped.
            if (!believer.bonds.isEmpty())
                data.believers.put(e.getUUID("Id"), believer);
        }
        ListTag gods = nbt.getList("Gods", Tag.TAG_COMPOUND);
        for (int i = 0; i < gods.size(); i++) {
            CompoundTag g = gods.getCompound(i);
            if (g.hasUUID("Id"))
                data.names.put(g.getUUID("Id"), g.getString("Name"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag believers = new ListTag();
        for (Map.Entry<UUID, Believer> entry : this.believers.entrySet()) {
            // Records created but never given a bond are left out of the save.
            if (entry.getValue().bonds.isEmpty())
                continue;
            CompoundTag e = new CompoundTag();
            e.putUUID("Id", entry.getKey());
            e.putString("Village", entry.getValue().village);
            e.putLong("Pos", entry.getValue().pos);
            e.putString("Kind", entry.getValue().kind);
            e.putString("Name", entry.getValue().name);
            e.putString("Job", entry.getValue().job);
            e.putString("VillageName", entry.getValue().villageName);
            ListTag bonds = new ListTag();
            for (Map.Entry<UUID, Bond> bond : entry.getValue().bonds.entrySet()) {
                CompoundTag b = new CompoundTag();
                b.putUUID("God", bond.getKey());
                b.putFloat("Faith", bond.getValue().value);
                b.putLong("Stamp", bond.getValue().stamp);
                b.putLong("Seen", bond.getValue().seen);
                b.putLong("Offered", bond.getValue().offered);
                // Written even when -1, so "never" survives the round trip.
                b.putLong("Prayed", bond.getValue().prayed);
                // The ordination fields are stored only for priests.
                if (bond.getValue().priest) {
                    b.putBoolean("Priest", true);
                    b.putString("Statue", bond.getValue().statue);
                    b.putLong("Preached", bond.getValue().preached);
                }
                bonds.add(b);
            }
            e.put("Bonds", bonds);
            believers.add(e);
        }
        nbt.put("Believers", believers);
        ListTag gods = new ListTag();
        for (Map.Entry<UUID, String> name : this.names.entrySet()) {
            CompoundTag g = new CompoundTag();
            g.putUUID("Id", name.getKey());
            g.putString("Name", name.getValue());
            gods.add(g);
        }
        nbt.put("Gods", gods);
        return nbt;
    }
}
