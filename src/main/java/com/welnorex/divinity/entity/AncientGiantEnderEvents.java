/*
 * Hooks the Ancient Giant Enderman into the NeoForge event bus, and nothing here runs until
 * register is called. Damage is cancelled around time-frozen entities and between the giant and
 * its summons. Explosions whose direct or indirect source is the giant have their entity list
 * emptied. Players lose leftover stasis modifiers on login, respawn and dimension change. Target
 * changes onto an owning giant enderman, zombie or spider are redirected or cancelled.
 */
package com.welnorex.divinity.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class AncientGiantEnderEvents {
    private AncientGiantEnderEvents() {
    }

    /**
     * addListener works out each listener's event type from its method parameter, so the
     * signatures below decide which event each handler receives.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(AncientGiantEnderEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(AncientGiantEnderEvents::onLivingChangeTarget);
        NeoForge.EVENT_BUS.addListener(AncientGiantEnderEvents::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(AncientGiantEnderEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(AncientGiantEnderEvents::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(AncientGiantEnderEvents::onPlayerRespawn);
    }

    /**
     * Cancelling this event drops the hit entirely. The frozen-in-time test runs first, so it
     * applies to every pair of entities, the boss and its summons included.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        Entity direct = event.getSource().getDirectEntity();

        // No damage is dealt while the victim, the attacker or the direct
        // source is frozen in time.
        if (AncientGiantEndermanEntity.isFrozenInTime(victim)
                || AncientGiantEndermanEntity.isFrozenInTime(attacker)
                || AncientGiantEndermanEntity.isFrozenInTime(direct)) {
            event.setCanceled(true);
            return;
        }

        // No damage between the giant and its own summons, in either direction.
        if (victim instanceof AncientGiantEndermanEntity bossVictim
                && (bossVictim.ownsSummon(attacker) || bossVictim.ownsSummon(direct))) {
            event.setCanceled(true);
            return;
        }
        // The causing entity and the direct entity can differ, so the boss is tested in each role
        // on its own.
        if (attacker instanceof AncientGiantEndermanEntity bossAttacker && bossAttacker.ownsSummon(victim)) {
            event.setCanceled(true);
            return;
        }
        if (direct instanceof AncientGiantEndermanEntity bossDirect && bossDirect.ownsSummon(victim)) {
            event.setCanceled(true);
            return;
        }
    }

    /**
     * The indirect source is read only when the direct source is not the giant, so either record
     * counts. Clearing the affected-entity list stops the blast from hurting or pushing any
     * entity; this code leaves the block list untouched.
     */
    private static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Explosion explosion = event.getExplosion();
        Entity source = explosion.getDirectSourceEntity();
        if (!(source instanceof AncientGiantEndermanEntity)) {
            source = explosion.getIndirectSourceEntity();
        }
        if (source instanceof AncientGiantEndermanEntity) {
            event.getAffectedEntities().clear();
        }
    }

    // Strip leftover stasis modifiers whenever a player logs in, respawns or
    // changes dimension.
    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        AncientGiantEndermanEntity.clearStasisModifiers(event.getEntity());
    }

    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        AncientGiantEndermanEntity.clearStasisModifiers(event.getEntity());
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        AncientGiantEndermanEntity.clearStasisModifiers(event.getEntity());
    }

    /**
     * Only a candidate that is an Ancient Giant Enderman, Zombie or Spider is examined. For any
     * other target, ownedByCandidate stays false and the event passes through unchanged.
     */
    private static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity candidateTarget = event.getNewAboutToBeSetTarget();
        LivingEntity ownerTarget = null;
        boolean ownedByCandidate = false;
        if (candidateTarget instanceof AncientGiantEndermanEntity boss) {
            ownedByCandidate = boss.ownsSummon(event.getEntity());
            ownerTarget = boss.getTarget();
        } else if (candidateTarget instanceof AncientGiantZombieEntity zombie) {
            ownedByCandidate = zombie.ownsSummon(event.getEntity());
            ownerTarget = zombie.getTarget();
        } else if (candidateTarget instanceof AncientGiantSpiderEntity spider) {
            ownedByCandidate = spider.ownsSummon(event.getEntity());
            ownerTarget = spider.getTarget();
        }
        if (!ownedByCandidate) {
            return;
        }
        // A summon never targets its owner: it takes the owner's living target
        // instead, or the target change is cancelled.
        if (ownerTarget != null && ownerTarget.isAlive()) {
            event.setNewAboutToBeSetTarget(ownerTarget);
        } else {
            // A cancelled target change leaves the mob's previous target in place.
            event.setCanceled(true);
        }
    }
}
