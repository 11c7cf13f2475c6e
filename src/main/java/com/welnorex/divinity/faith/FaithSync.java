package com.welnorex.divinity.faith;

import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.network.FaithViewPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * What a god may see of the faithful, streamed under a cap so a crowd of believers cannot
 * turn into a packet storm:
 *
 * <ul>
 *   <li><strong>Streamed only to deities.</strong> A player who stops being one is sent a
 *       single empty view.</li>
 *   <li><strong>Capped and prioritised.</strong> At most {@value #VIEW_MAX} believers within
 *       {@value #VIEW_RADIUS} blocks, nearest first.</li>
 *   <li><strong>Change-gated.</strong> Checked twice a second, re-sent only when the view's
 *       hash changed or 100 ticks have passed since the last send.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "divinity")
public final class FaithSync {

    private FaithSync() {}

    /** The most devotees one view carries. */
    static final int VIEW_MAX = 96;
    /** How far the devotees are gathered around the god, in blocks. */
    static final double VIEW_RADIUS = 40.0;

    /** Hashed content of the last view sent to each god — the send gate. */
    private static final Map<UUID, Integer> SENT = new HashMap<>();
    /** The game time the last view went out; a view is re-sent at least every 100 ticks
     *  whatever the hash says. */
    private static final Map<UUID, Long> SENT_AT = new HashMap<>();

    /** The heartbeat, every 10 ticks per player, offset by entity id. */
    @SubscribeEvent
    public static void onGodTick(PlayerTickEvent.Post event) {
        // Adding the entity id spreads players across the ten tick slots, so they are not all
        // handled on one tick.
        if (!(event.getEntity() instanceof ServerPlayer god)
                || (god.tickCount + god.getId()) % 10 != 3) return;
        // No longer a deity: take his view away once.
        if (!AscensionState.isDeity(god)) {
            // SENT holds an entry only after a send, so the empty view goes out once, and never to
            // a player who was never sent one.
            if (SENT.remove(god.getUUID()) != null) {
                PacketDistributor.sendToPlayer(god, new FaithViewPayload(List.of()));
            }
            return;
        }

        FaithViewPayload view = view(god);
        // A hash collision can hold back a changed view, but for at most 100 ticks.
        int hash = view.entries().hashCode();
        // Send if the content changed, or if 100 ticks have passed.
        long now = god.serverLevel().getGameTime();
        Integer lastHash = SENT.get(god.getUUID());
        Long lastAt = SENT_AT.get(god.getUUID());
        // No stored hash (first send or after a dimension change) always sends. A game time behind
        // the stored stamp also sends instead of waiting.
        if (lastHash != null && lastHash == hash && lastAt != null && now - lastAt < 100L && now >= lastAt) return;
        SENT.put(god.getUUID(), hash);
        SENT_AT.put(god.getUUID(), now);
        PacketDistributor.sendToPlayer(god, view);
    }

    /** Build what {@code god} may see: the believers within {@link #VIEW_RADIUS}, nearest first,
     *  capped at {@link #VIEW_MAX}. */
    public static FaithViewPayload view(ServerPlayer god) {
        MinecraftServer server = god.getServer();
        FaithData data = FaithData.get(server);
        long now = Faith.now(server);

        // The inflated box is a cube; the predicate trims it to a 40-block sphere.
        List<PathfinderMob> near = god.serverLevel().getEntitiesOfClass(
                PathfinderMob.class, god.getBoundingBox().inflate(VIEW_RADIUS),
                m -> Faith.believes(m) && m.distanceToSqr(god) <= VIEW_RADIUS * VIEW_RADIUS);
        near.sort((a, b) -> Double.compare(a.distanceToSqr(god), b.distanceToSqr(god)));

        List<FaithViewPayload.Entry> entries = new ArrayList<>();
        for (PathfinderMob mob : near) {
            // The cap counts entries added, so skipped mobs don't use up slots.
            if (entries.size() >= VIEW_MAX) break;
            FaithData.Believer him = data.believer(mob.getUUID());
            // Believes is true but there is no record: he is skipped.
            if (him == null) continue;
            FaithData.Bond bond = him.bonds.get(god.getUUID());
            // His strongest other faith of at least curious strength, read as a magnitude, so
            // dread counts as much as love.
            UUID strongestGod = null;
            float strongest = 0f;
            for (var e : him.bonds.entrySet()) {
                float v = Faith.effective(e.getValue(), now);
                // The comparison is by magnitude, but the signed value is kept: bonds of +30 and
                // -45 give -45. On a tie the first found stays.
                if (!e.getKey().equals(god.getUUID()) && Math.abs(v) >= FaithLevel.CURIOUS.threshold
                        && Math.abs(v) > Math.abs(strongest)) { strongest = v; strongestGod = e.getKey(); }
            }
            // Only a soul bound to the viewer, or one another god holds strongly enough.
            if (bond == null && strongestGod == null) continue;
            // With no bond to the viewer, his value is sent as 0; with no other god, the name is
            // "".
            entries.add(new FaithViewPayload.Entry(mob.getId(), bond != null,
                    bond == null ? 0 : Math.round(Faith.effective(bond, now)),
                    strongestGod == null ? "" : data.name(strongestGod), Math.round(strongest),
                    bond != null && bond.priest));
        }

        return new FaithViewPayload(entries);
    }

    /** Forget a departing god's send state. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        SENT.remove(id);
        SENT_AT.remove(id);
    }

    /** Drop the last hash of a god who changes dimension, so the next heartbeat sends him a
     *  fresh view. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only the hash is dropped; a missing hash alone is enough to force the next send.
        SENT.remove(event.getEntity().getUUID());
    }

    /** The maps are static and would outlive the server; clear them when it stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so they would otherwise carry over to the next server started in
        // the same JVM.
        SENT.clear();
        SENT_AT.clear();
    }

}
