/*
 * Defers divine fire damage to the end of the server tick. schedule records at most one pending
 * hit per target and keeps only the largest amount. The post-tick handler drains that queue and
 * calls hurt once per target, unless the target was hurt fewer than COOLDOWN_TICKS game ticks
 * before. Both maps are static, shared and unsynchronised, and both schedule and the tick handler
 * touch them. register must run once for the queue to be drained and cleared on server stop.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Queues divine fire damage and applies it after the server tick. Only the strongest
 * queued hit per target is kept, and each target is hurt at most once per COOLDOWN_TICKS.
 */
public final class DivineFireFollowUp {
    private static final long COOLDOWN_TICKS = 10L;
    /**
     * Keyed by reference, so each pending hit belongs to one entity instance.
     */
    private static final Map<LivingEntity, Pending> PENDING = new IdentityHashMap<>();
    /**
     * Weak keys let an entry go once nothing else holds the entity.
     */
    private static final Map<LivingEntity, Long> LAST_FOLLOW_UP = new WeakHashMap<>();

    private DivineFireFollowUp() {
    }

    public static void register() {
        // Drops pending hits on shutdown so they do not carry into a later server session in the
        // same process.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> PENDING.clear());
        NeoForge.EVENT_BUS.addListener(DivineFireFollowUp::onServerTickPost);
    }

    public static void schedule(LivingEntity target, Entity direct, Entity causing, float amount) {
        if (target == null || direct == null || amount <= 0.0F) {
            return;
        }
        // A new target is added only while fewer than 512 are pending; beyond that it is dropped.
        // A target already queued is replaced only by a strictly larger amount.
        Pending pending = PENDING.get(target);
        if (pending == null) {
            if (PENDING.size() < 512) {
                PENDING.put(target, new Pending(direct, causing, amount));
            }
        } else if (amount > pending.amount) {
            PENDING.put(target, new Pending(direct, causing, amount));
        }
    }

    private static void onServerTickPost(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        // Snapshot and clear first, so any schedule made during hurt goes to the next tick without
        // changing the map under iteration.
        List<Map.Entry<LivingEntity, Pending>> due = new ArrayList<>(PENDING.entrySet());
        PENDING.clear();
        for (Map.Entry<LivingEntity, Pending> entry : due) {
            LivingEntity target = entry.getKey();
            Pending pending = entry.getValue();
            // Skips dead or removed targets, and targets whose direct source is in another level.
            if (!target.isAlive() || target.isRemoved() || pending.direct.level() != target.level()) {
                continue;
            }
            long now = target.level().getGameTime();
            Long last = LAST_FOLLOW_UP.get(target);
            // With last at 100, a hit at 105 is skipped and a hit at 110 applies. Skipped hits are
            // dropped, not requeued. The now >= last test ignores the cooldown if game time has
            // gone backwards.
            if (last != null && now - last < COOLDOWN_TICKS && now >= last) {
                continue;
            }
            // The time is stored before hurt, so the cooldown holds even if hurt leads to another
            // follow-up.
            LAST_FOLLOW_UP.put(target, now);
            target.hurt(ModDamageTypes.divineFireFollowUp(pending.direct, pending.causing), pending.amount);
        }
    }

    private record Pending(Entity direct, Entity causing, float amount) { }
}
