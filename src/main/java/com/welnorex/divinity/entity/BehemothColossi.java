package com.welnorex.divinity.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the Behemoth's colossi, per dimension, so they outlive an unload.
 *
 * <p>Each dimension keeps its own brood: its living colossi, its queued waves
 * and regulars, and the colossi currently in flight.  Colossi not seen for a
 * while are reaped by the sweep, which returns their lineage to the queue.</p>
 *
 * <p>A colossus remembers its own lineage, so a reaped colossus returns its
 * wave with the lineage it was raised by.</p>
 */
public final class BehemothColossi extends SavedData {
    /**
     * Key under which this data is kept in the overworld's storage.
     */
    private static final String NAME = "divinity_behemoth_colossi";

    /** 5 minutes unseen = not being fought: reap it. */
    public static final long STALE = 6000L;

    /** One colossus: which death ladder it was raised by, and when it was last seen alive. */
    private static final class Entry {
        final int lineage;
        long seen;

        Entry(int lineage, long seen) {
            this.lineage = lineage;
            this.seen = seen;
        }
    }

    /** One dimension's brood: its living colossi (with their lineages) and its wave queue. */
    private static final class Brood {
        final Map<UUID, Entry> colossi = new HashMap<>();

        /** Deaths not yet spent on a colossus. */
        final List<Integer> waves = new ArrayList<>();

        /** Queued lineages that come after the waves. */
        final List<Integer> regulars = new ArrayList<>();

        /** Colossi walking the sky right now. */
        final List<Integer> flying = new ArrayList<>();

        /** When the next unprompted colossus uncouples, or -1 for unset. */
        long nextRegular = -1L;
    }

    /**
     * Keyed by the dimension id text from key(). That same text is written as "Dimension" on save.
     */
    private final Map<String, Brood> broods = new HashMap<>();

    /**
     * Always the overworld's data storage, so one instance holds the broods of every dimension.
     * The factory passes no data fixer.
     */
    public static BehemothColossi get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(BehemothColossi::new, BehemothColossi::load, null), NAME);
    }

    public static BehemothColossi get(ServerLevel any) {
        return get(any.getServer());
    }

    private static String key(ServerLevel level) {
        return level.dimension().location().toString();
    }

    /**
     * Creates an empty brood on first use. Most read-only queries below use broods.get instead, so
     * asking about an unknown dimension leaves nothing behind.
     */
    private Brood brood(ServerLevel level) {
        return broods.computeIfAbsent(key(level), k -> new Brood());
    }

    /** A colossus was just woken: it now stands in this dimension. */
    public void add(ServerLevel level, UUID colossus, int lineage) {
        // A UUID already present is overwritten, both its lineage and its seen time.
        brood(level).colossi.put(colossus, new Entry(lineage, level.getGameTime()));
        this.setDirty();
    }

    /** Mark a colossus as seen alive "now" (it is loaded). Returns true if known here. */
    public boolean seen(ServerLevel level, UUID colossus) {
        Brood b = broods.get(key(level));
        Entry e = b == null ? null : b.colossi.get(colossus);
        if (e == null) return false;
        // No setDirty here. The fresh seen time stays in memory and is written with the next save
        // that something else triggers.
        e.seen = level.getGameTime();
        return true;
    }

    public void forget(ServerLevel level, UUID colossus) {
        Brood b = broods.get(key(level));
        if (b != null && b.colossi.remove(colossus) != null) this.setDirty();
    }

    /**
     * Drop colossi not seen within {@code STALE}, or seen in the future, and put
     * each one's lineage back at the front of the wave queue.
     */
    public void purge(ServerLevel level) {
        Brood b = broods.get(key(level));
        if (b == null) return;
        long now = level.getGameTime();
        boolean any = false;
        var it = b.colossi.entrySet().iterator();
        while (it.hasNext()) {
            Entry e = it.next().getValue();
            // The future as well as the stale: a colossus last seen ahead of the
            // current clock would otherwise never age and never be reaped.
            if (now - e.seen > STALE || e.seen > now + 20L) {
                it.remove();
                // Each reaped lineage goes to index 0. Several reaped in one pass therefore end up
                // in reverse HashMap iteration order, which is unspecified.
                b.waves.add(0, e.lineage);
                any = true;
            }
        }
        if (any) this.setDirty();
    }

    /** UUIDs of colossi in this dimension unseen for more than {@code ticks}. */
    public List<UUID> unseen(ServerLevel level, long ticks) {
        List<UUID> out = new ArrayList<>();
        Brood b = broods.get(key(level));
        if (b != null) {
            long now = level.getGameTime();
            for (var e : b.colossi.entrySet()) {
                // Strictly greater than ticks. Nothing is removed here.
                if (now - e.getValue().seen > ticks) out.add(e.getKey());
            }
        }
        return out;
    }

    public List<UUID> members(ServerLevel level) {
        Brood b = broods.get(key(level));
        // A copy, so changing it does not touch the brood.
        return b == null ? new ArrayList<>() : new ArrayList<>(b.colossi.keySet());
    }

    /** The death ladder a colossus was raised by, or -1 if unknown. */
    public int lineageOf(ServerLevel level, UUID colossus) {
        Brood b = broods.get(key(level));
        Entry e = b == null ? null : b.colossi.get(colossus);
        return e == null ? -1 : e.lineage;
    }

    /** Mark every known colossus in this dimension alive "now". */
    public void touchAll(ServerLevel level) {
        Brood b = broods.get(key(level));
        if (b == null) return;
        long now = level.getGameTime();
        for (var e : b.colossi.values()) e.seen = now;
        this.setDirty();
    }

    public void addFlight(ServerLevel level, int lineage) {
        brood(level).flying.add(lineage);
        this.setDirty();
    }

    /** How many colossi of this lineage are walking the sky right now. */
    public int flying(ServerLevel level, int lineage) {
        Brood b = broods.get(key(level));
        if (b == null) return 0;
        int n = 0;
        for (int l : b.flying) if (l == lineage) n++;
        return n;
    }

    public void removeFlight(ServerLevel level, int lineage) {
        Brood b = broods.get(key(level));
        // The cast selects List.remove(Object). Without it, remove(int) would drop the element at
        // position lineage. Only the first matching entry is removed.
        if (b != null && b.flying.remove((Integer) lineage)) this.setDirty();
    }

    /** Put every flying lineage back at the front of the wave queue. */
    public void requeueFlights(ServerLevel level) {
        Brood b = broods.get(key(level));
        if (b != null && !b.flying.isEmpty()) {
            // Flying lineages go ahead of the existing waves and keep their own order.
            b.waves.addAll(0, b.flying);
            b.flying.clear();
            this.setDirty();
        }
    }

    /** Live colossi in this dimension. */
    public int alive(ServerLevel level) {
        Brood b = broods.get(key(level));
        return b == null ? 0 : b.colossi.size();
    }

    /** Live colossi of one lineage. */
    public int alive(ServerLevel level, int lineage) {
        Brood b = broods.get(key(level));
        if (b == null) return 0;
        int n = 0;
        for (Entry e : b.colossi.values()) if (e.lineage == lineage) n++;
        return n;
    }

    /** The whole queue, waves first — the order {@link #take} indexes into. */
    public List<Integer> queue(ServerLevel level) {
        // Uses brood(), so this creates an empty brood for an unknown dimension without setDirty.
        Brood b = brood(level);
        List<Integer> out = new ArrayList<>(b.waves.size() + b.regulars.size());
        out.addAll(b.waves);
        out.addAll(b.regulars);
        return out;
    }

    /** How many colossi this dimension still has queued. */
    public int waiting(ServerLevel level) {
        Brood b = broods.get(key(level));
        return b == null ? 0 : b.waves.size() + b.regulars.size();
    }

    /** Append lineages to the wave queue. */
    public void pushWave(ServerLevel level, List<Integer> wave) {
        brood(level).waves.addAll(wave);
        this.setDirty();
    }

    /** Append lineages to the regular queue. */
    public void pushRegular(ServerLevel level, List<Integer> some) {
        brood(level).regulars.addAll(some);
        this.setDirty();
    }

    /** Return a lineage to the front of the wave queue. */
    public void pushBack(ServerLevel level, int lineage) {
        brood(level).waves.add(0, lineage);
        this.setDirty();
    }

    /** Take a queued beast's lineage (waves before regulars — see {@link #queue}). */
    public int take(ServerLevel level, int index) {
        Brood b = brood(level);
        // Worked: with waves [4, 7] and regulars [1, 2, 3], index 1 takes 7 and index 3 takes
        // regulars[1], which is 2. An index at or past the combined size throws
        // IndexOutOfBoundsException.
        int l = index < b.waves.size() ? b.waves.remove(index) : b.regulars.remove(index - b.waves.size());
        this.setDirty();
        return l;
    }

    /** When the next colossus may uncouple on its own, or -1 for unset. */
    public long nextRegular(ServerLevel level) {
        // Also creates the brood if absent, without setDirty.
        return brood(level).nextRegular;
    }

    public void setNextRegular(ServerLevel level, long tick) {
        brood(level).nextRegular = tick;
        this.setDirty();
    }

    /** Forget everything in this dimension. */
    public void clear(ServerLevel level) {
        // Drops colossi, queues, flights and nextRegular together.
        if (broods.remove(key(level)) != null) this.setDirty();
    }

    /**
     * Only the queues are cleared. Living colossi, flights and nextRegular stay.
     */
    public void clearQueue(ServerLevel level) {
        Brood b = broods.get(key(level));
        if (b != null) {
            b.waves.clear();
            b.regulars.clear();
            this.setDirty();
        }
    }

    private static BehemothColossi load(CompoundTag tag, HolderLookup.Provider registries) {
        BehemothColossi state = new BehemothColossi();
        // 10 is the NBT compound type, so entries of any other type are not read.
        ListTag list = tag.getList("Broods", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag d = list.getCompound(i);
            Brood b = new Brood();
            ListTag colossi = d.getList("Colossi", 10);
            for (int j = 0; j < colossi.size(); j++) {
                CompoundTag c = colossi.getCompound(j);

                // Entries without an id are skipped.
                if (c.hasUUID("Id")) b.colossi.put(c.getUUID("Id"), new Entry(c.getInt("Lineage"), c.getLong("Seen")));
            }
            // A missing array reads as empty.
            for (int l : d.getIntArray("Waves")) b.waves.add(l);
            for (int l : d.getIntArray("Regulars")) b.regulars.add(l);
            for (int l : d.getIntArray("Flying")) b.flying.add(l);

            // Absent means unset.
            b.nextRegular = d.contains("NextRegular") ? d.getLong("NextRegular") : -1L;
            state.broods.put(d.getString("Dimension"), b);
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var e : broods.entrySet()) {
            Brood b = e.getValue();
            CompoundTag d = new CompoundTag();
            d.putString("Dimension", e.getKey());
            ListTag colossi = new ListTag();
            for (var c : b.colossi.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("Id", c.getKey());
                t.putInt("Lineage", c.getValue().lineage);
                t.putLong("Seen", c.getValue().seen);
                colossi.add(t);
            }
            d.put("Colossi", colossi);
            d.put("Waves", new IntArrayTag(b.waves.stream().mapToInt(Integer::intValue).toArray()));
            d.put("Regulars", new IntArrayTag(b.regulars.stream().mapToInt(Integer::intValue).toArray()));
            d.put("Flying", new IntArrayTag(b.flying.stream().mapToInt(Integer::intValue).toArray()));
            // -1 is stored as is and reads back as unset.
            d.putLong("NextRegular", b.nextRegular);
            list.add(d);
        }
        tag.put("Broods", list);
        return tag;
    }
}
