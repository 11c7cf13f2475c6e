package com.welnorex.divinity.entity;

import com.welnorex.divinity.ascension.DivineCombatRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Combat rules for the Guardian of the Void.
 *
 * <p>Arrows (except tridents) and divinium bolts that hit the guardian are cancelled and
 * discarded in {@link ProjectileImpactEvent}; {@link LivingIncomingDamageEvent} cancels any
 * damage whose direct entity is such a projectile.
 *
 * <p>In {@link LivingDamageEvent.Pre} every other hit is scaled by
 * {@link VoidGuardianEntity#voidGuardDamageMultiplier()}, except true damage while the guardian
 * does not serve Panoptes. {@code GENERIC_KILL} damage is left untouched.
 */
public final class VoidGuardianCombatEvents {

    private VoidGuardianCombatEvents() {}

    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        // Runs ahead of other impact listeners, so a blocked arrow is cancelled before they react
        // to the hit.
        bus.addListener(EventPriority.HIGHEST, VoidGuardianCombatEvents::onProjectileImpact);
        bus.addListener(EventPriority.HIGHEST, VoidGuardianCombatEvents::onIncomingDamage);
        // Runs last, so the scaling applies to the damage after every other listener has changed
        // it.
        bus.addListener(EventPriority.LOWEST, VoidGuardianCombatEvents::onBossDamagePre);
        bus.addListener(EventPriority.LOWEST, false,
                LivingDeathEvent.class, VoidGuardianCombatEvents::onVoidGuardianDeath);
        VoidGuardianSanctumEvents.register();
    }

    /** Tells the linked altar that the guardian has been defeated. */
    private static void onVoidGuardianDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof VoidGuardianEntity guardian)) return;
        if (guardian.level() instanceof ServerLevel) guardian.notifyLinkedAltarOfDefeat();
    }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        // Only non-trident arrows and divinium bolts are blocked; tridents and other projectiles
        // still hit.
        if (!((p instanceof AbstractArrow arrow && !(arrow instanceof ThrownTrident))
                || p instanceof DiviniumBoltEntity)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (hit.getEntity() instanceof VoidGuardianEntity) {
            event.setCanceled(true);
            // Cancelling alone leaves the projectile in the world; discarding removes it.
            p.discard();
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof VoidGuardianEntity)) return;
        // Arrows and divinium bolts that got past the impact check deal no damage.
        if (isArrowProjectile(event.getSource().getDirectEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Must match the filter in onProjectileImpact, so both checks block the same projectiles.
     */
    private static boolean isArrowProjectile(Entity direct) {
        return (direct instanceof AbstractArrow arrow && !(arrow instanceof ThrownTrident))
                || direct instanceof DiviniumBoltEntity;
    }

    /**
     * Scales incoming damage by the guardian's void guard. True damage passes at full force
     * unless the guardian serves Panoptes; a strongly reduced hit counts as a guarded hit.
     * The resulting damage is recorded as charge damage.
     */
    private static void onBossDamagePre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof VoidGuardianEntity guardian)) return;
        // Zero or negative hits are neither scaled nor recorded as charge damage.
        if (guardian.level().isClientSide() || event.getNewDamage() <= 0) return;
        // Kill-command damage passes unscaled and unrecorded, so the guardian can still be
        // removed.
        if (event.getSource().is(DamageTypes.GENERIC_KILL)) return;

        final boolean trueBlow = DivineCombatRules.isTrueDamage(event.getSource()) && !guardian.servesPanoptes();
        float multiplier = trueBlow ? 1.0F : guardian.voidGuardDamageMultiplier();
        // A true blow uses 1.0 and so never counts as guarded.
        if (multiplier < 0.5F) guardian.onGuardedHit(event.getSource());
        // Clamped at zero; e.g. 12 damage at multiplier 0.25 records and applies 3.
        float damage = Math.max(0f, event.getNewDamage() * multiplier);
        guardian.recordChargeDamage(damage);
        event.setNewDamage(damage);
    }

    public static void applyVoidWither(LivingEntity target) {
        // 20 seconds of wither.
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 20, 0, false, true, true));
    }

    /** True when the damage was caused by a Void Guardian. */
    public static boolean isVoidGuardianPiercingSource(DamageSource src) {
        // Matches any damage whose causing entity is a guardian, including hits through its
        // projectiles.
        return src.getEntity() instanceof VoidGuardianEntity;
    }
}
