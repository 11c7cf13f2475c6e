package com.welnorex.divinity.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Panoptes boss bar, driven by the boss itself. Players are added while the
 * boss watches them and removed (with a fade signal through
 * {@link PanoptesScreen}) once it no longer does.
 */
@EventBusSubscriber(modid = "divinity")
public final class PanoptesBar {
    /**
     * Keyed by boss UUID, so each boss has exactly one bar however often update runs.
     */
    private static final Map<UUID, Entry> BARS = new HashMap<>();

    private PanoptesBar() {
    }

    /**
     * Per-boss bar state. lastUpdate, level and bossId let the server tick fail-safe judge whether
     * the boss is still driving the bar.
     */
    private static final class Entry {
        final ServerBossEvent bar;
        long lastUpdate;
        ServerLevel level;
        int bossId = -1;

        Entry() {
            this.bar = new ServerBossEvent(
                    Component.translatable("entity.divinity.panoptes.bar"),
                    BossEvent.BossBarColor.PURPLE,
                    BossEvent.BossBarOverlay.PROGRESS);
            this.bar.setDarkenScreen(false);
            this.bar.setPlayBossMusic(false);
        }
    }

    /**
     * Progress is refreshed on every call, but the player roster only every tenth boss tick. A
     * not-shown call removes the whole entry, so the next shown call starts a fresh bar.
     */
    static void update(PanoptesEntity boss, ServerLevel level, boolean shown) {
        if (!shown) {
            hide(boss);
            return;
        }
        Entry e = BARS.computeIfAbsent(boss.getUUID(), k -> new Entry());
        e.lastUpdate = level.getGameTime();
        e.level = level;
        e.bossId = boss.getId();
        // While the boss is dying, progress reads 0 instead of its act fraction.
        e.bar.setProgress(boss.isAlive() && !boss.isDeadOrDying() ? boss.actFraction() : 0f);
        // The player roster is only maintained every ten ticks.
        if (boss.tickCount % 10 != 0) return;

        // Every second roster pass is a beat, which re-sends state 1 to players who are still
        // watched.
        boolean beat = boss.tickCount % 20 == 0;
        for (ServerPlayer p : level.players()) {
            boolean near = boss.watches(p);
            // contains matches by instance, so a player with a new ServerPlayer object counts as
            // absent and is added again.
            boolean has = e.bar.getPlayers().contains(p);
            if (near && !has) {
                // Drop any older instance of the same player still held by the bar.
                for (ServerPlayer old : new ArrayList<>(e.bar.getPlayers())) {
                    if (old != p && old.getUUID().equals(p.getUUID())) {
                        e.bar.removePlayer(old);
                    }
                }
                e.bar.addPlayer(p);
                boss.welcome(p);
            } else if (!near && has) {
                e.bar.removePlayer(p);
                // Removal sends state 0, the fade signal. The beat branch below sends state 1.
                PanoptesScreen.send(p, PanoptesScreen.FIGHT, 0, boss.getId());
            } else if (near && beat) {
                PanoptesScreen.send(p, PanoptesScreen.FIGHT, 1, boss.getId());
            }
        }
        prune(e, level);
    }

    /**
     * Does nothing for a boss with no bar.
     */
    static void hide(PanoptesEntity boss) {
        Entry e = BARS.remove(boss.getUUID());
        if (e != null) e.bar.removeAllPlayers();
    }

    /**
     * Drops bar entries whose ServerPlayer was removed or left the boss's level.
     * If another live instance with the same UUID is on the bar, the current
     * instance of that player is re-added.
     */
    private static void prune(Entry e, ServerLevel level) {
        // Iterates over a copy because this loop removes players from the bar.
        for (ServerPlayer p : new ArrayList<>(e.bar.getPlayers())) {
            if (!p.isRemoved() && p.level() == level) continue;
            UUID id = p.getUUID();
            boolean reborn = false;
            // Only reads the live set, so no copy is needed here.
            for (ServerPlayer q : e.bar.getPlayers()) {
                if (q != p && q.getUUID().equals(id) && !q.isRemoved()) {
                    reborn = true;
                    break;
                }
            }
            if (reborn) {
                e.bar.removePlayer(p);
                // Re-add under the fresh instance so the client can't miss the flip.
                ServerPlayer now = level.getServer().getPlayerList().getPlayer(id);
                if (now != null) {
                    // Removing first forces a fresh add even when this instance is already on the
                    // bar.
                    e.bar.removePlayer(now);
                    e.bar.addPlayer(now);
                }
            } else {
                e.bar.removePlayer(p);
            }
        }
    }

    /** Fail-safe: once a second, retires bars whose boss is gone or has not
     * updated them for more than 40 ticks. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once every 20 server ticks and does nothing while no bar exists.
        if (event.getServer().getTickCount() % 20 != 0 || BARS.isEmpty()) return;
        for (Iterator<Map.Entry<UUID, Entry>> it = BARS.entrySet().iterator(); it.hasNext(); ) {
            Entry e = it.next().getValue();
            ServerLevel level = e.level;
            // A boss is only found by its runtime id in the level it last updated from. If it
            // moved levels or stopped updating for two seconds, its bar is retired.
            if (level == null || level.getGameTime() - e.lastUpdate > 40
                    || !(level.getEntity(e.bossId) instanceof PanoptesEntity boss)
                    || boss.isRemoved()) {
                e.bar.removeAllPlayers();
                it.remove();
            } else {
                prune(e, level);
            }
        }
    }

    /**
     * BARS is static. Without this, entries would carry into the next server started in the same
     * process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (Entry e : BARS.values()) e.bar.removeAllPlayers();
        BARS.clear();
    }
}
