package com.welnorex.divinity.entity;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.entity.behemoth.BehemothSkeleton;
import com.welnorex.divinity.worldgen.BehemothLairs;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps the Behemoth's chunk, and the chunk of its guard point, loaded while a player is near it, and
 * awards the trail advancement to players who come close enough.
 */
public final class BehemothTracker {

    /** Ticket radius held around the Behemoth's chunk. */
    private static final int TICKET_DISTANCE = 3;

    /**
     * Removal passes the same chunk, distance and value as the add, so it matches the ticket that
     * was added.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("divinity_behemoth", Comparator.comparingLong(ChunkPos::toLong));
    /**
     * Keyed by dimension id. Holds at most one chunk per level, the one whose ticket is currently
     * held.
     */
    private static final Map<String, ChunkPos> HELD = new HashMap<>();

    /** Ticket radius held around the chunk of the Behemoth's guard point, while its own chunk is held. */
    private static final int GUARD_DISTANCE = 5;
    private static final TicketType<ChunkPos> GUARD_TICKET =
            TicketType.create("divinity_behemoth_guard", Comparator.comparingLong(ChunkPos::toLong));
    private static final Map<String, ChunkPos> GUARD_HELD = new HashMap<>();

    /**
     * Guards register so that a second call adds no second set of listeners and starts no second
     * thread.
     */
    private static boolean registered;

    /** Horizontal distance from the Behemoth at which its trail counts as found. */
    private static final double TRAIL_FOUND = 384.0;

    private BehemothTracker() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Loads the skeleton on a background daemon thread.
        Thread skeleton = new Thread(BehemothSkeleton::boneCount, "Divinity Behemoth skeleton");
        skeleton.setDaemon(true);
        skeleton.start();
        NeoForge.EVENT_BUS.addListener(BehemothTracker::onServerTick);
        BehemothThroat.register();
        BehemothBrood.register();
        BehemothWeakPointEntity.registerEvents();
        BehemothWaves.register();
        BehemothCalling.register();
        BehemothLairs.register();
        BehemothRising.register();
        NeoForge.EVENT_BUS.addListener(BehemothTracker::onServerStopping);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 20 server ticks, which is once a second at the normal tick rate.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        BehemothState state = BehemothState.get(server);

        for (ServerLevel level : server.getAllLevels()) {
            String key = level.dimension().location().toString();
            BehemothState.Record record = state.record(level);

            // Non-spectators within TRAIL_FOUND of the Behemoth have found its trail.
            if (record != null) {
                for (ServerPlayer player : level.players()) {
                    double dx = player.getX() - record.x;
                    double dz = player.getZ() - record.z;
                    // Compares squared distances to avoid a square root: 384 squared is 147456.
                    if (!player.isSpectator() && dx * dx + dz * dz <= TRAIL_FOUND * TRAIL_FOUND) {
                        DivinityAdvancements.award(player, "behemoth_trail");
                    }
                }
            }

            // The Behemoth's chunk is held loaded while a player is near it, and let go otherwise.
            ChunkPos wanted = record != null && someoneNear(level, record.x, record.z)
                    ? new ChunkPos((int) Math.floor(record.x) >> 4, (int) Math.floor(record.z) >> 4)
                    : null;
            // The old ticket is released before the new one is added, so a moved Behemoth never
            // holds two. When wanted equals held, neither branch runs and the ticket stays.
            ChunkPos held = HELD.get(key);
            if (held != null && !held.equals(wanted)) {
                level.getChunkSource().removeRegionTicket(TICKET, held, TICKET_DISTANCE, held);
                HELD.remove(key);
            }
            if (wanted != null && !wanted.equals(held)) {
                level.getChunkSource().addRegionTicket(TICKET, wanted, TICKET_DISTANCE, wanted);
                HELD.put(key, wanted);
            }

            // The guard point's chunk is held alongside the Behemoth's own.
            ChunkPos guard = null;
            // Only taken when the Behemoth's own chunk is wanted, so the guard ticket drops with
            // it. A NaN guardX means there is no guard point.
            if (wanted != null && !Double.isNaN(record.guardX)) {
                // Floor before the shift keeps negatives right: x = -0.5 floors to -1 and lands in
                // chunk -1, where a plain cast would give chunk 0.
                guard = new ChunkPos((int) Math.floor(record.guardX) >> 4, (int) Math.floor(record.guardZ) >> 4);
            }
            ChunkPos guardHeld = GUARD_HELD.get(key);
            if (guardHeld != null && !guardHeld.equals(guard)) {
                level.getChunkSource().removeRegionTicket(GUARD_TICKET, guardHeld, GUARD_DISTANCE, guardHeld);
                GUARD_HELD.remove(key);
            }
            if (guard != null && !guard.equals(guardHeld)) {
                level.getChunkSource().addRegionTicket(GUARD_TICKET, guard, GUARD_DISTANCE, guard);
                GUARD_HELD.put(key, guard);
            }
        }
    }

    private static boolean someoneNear(ServerLevel level, double x, double z) {
        // Squared to compare against squared distances: 22000 squared is 484000000.
        double range = 22000.0 * 22000.0;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - x;
            double dz = player.getZ() - z;
            if (!player.isSpectator() && dx * dx + dz * dz <= range) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the held tickets when the server stops. */
    private static void onServerStopping(ServerStoppingEvent event) {
        // Only the maps are cleared, so the next server start begins with nothing recorded as
        // held.
        HELD.clear();
        GUARD_HELD.clear();
    }
}
