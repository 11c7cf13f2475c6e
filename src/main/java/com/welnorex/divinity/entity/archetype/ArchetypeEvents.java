/*
 * Global event listeners that govern archetype mobs and arrows once register has run. Archetype
 * arrows that hit something are cancelled and resolved by hand, and other damage whose direct
 * entity is an archetype arrow is blocked unless it is of the PANOPTES_UNMAKING type. Sources that
 * ArchetypeRules rejects are cancelled against any Archetype, explosions caused directly by one
 * are cancelled, and archetypes are kept from griefing. The handlers share no state.
 */
package com.welnorex.divinity.entity.archetype;

import com.welnorex.divinity.registry.ModDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

final class ArchetypeEvents {

    private ArchetypeEvents() {}

    static void register() {
        // Highest priority runs these before other listeners. Griefing uses lowest so its denial
        // is applied after every other listener.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ArchetypeEvents::onProjectileImpact);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ArchetypeEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ArchetypeEvents::onExplosionStart);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ArchetypeEvents::onMobGriefing);
    }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only server-side archetype arrows that actually hit an entity or block are handled.
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;
        if (!(arrow.level() instanceof ServerLevel level)) return;
        if (!ArchetypeRules.isArchetypeArrow(arrow)) return;

        HitResult hit = event.getRayTraceResult();
        if (hit.getType() == HitResult.Type.MISS) return;

        // Cancelling stops the vanilla arrow hit, so any damage comes only from the hurt call
        // below.
        event.setCanceled(true);
        if (hit instanceof EntityHitResult eh) {
            Entity struck = eh.getEntity();
            // Damage is applied only to living targets that do not serve Panoptes, to players only
            // when canHarm allows, and to each victim at most once per volley.
            if (!ArchetypeRules.servesPanoptes(struck)
                    && struck instanceof LivingEntity living
                    && (!(living instanceof Player p) || ArchetypeRules.canHarm(p))
                    && firstOfVolley(arrow, living)) {
                living.hurt(ArchetypeRules.arrowSource(arrow), ArchetypeRules.ARROW_DAMAGE);
            }
        }

        // Effects and discard run for entity and block hits alike, so these arrows never stick or
        // bounce.
        ArchetypeRules.arrowShatterFx(level, hit.getLocation());
        arrow.discard();
    }

    // Volley arrows from an archetype skeleton only strike a victim once per volley.
    private static boolean firstOfVolley(AbstractArrow arrow, LivingEntity victim) {
        // Arrows without the volley tag, or whose owner is not an ArchetypeSkeleton, always
        // strike. Otherwise the skeleton's volleyStrikes decides.
        return !arrow.getTags().contains("divinity.archetype_volley")
                || !(arrow.getOwner() instanceof ArchetypeSkeleton skeleton)
                || skeleton.volleyStrikes(victim);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        DamageSource source = event.getSource();
        // Any damage whose direct entity is an archetype arrow is dropped unless it carries the
        // unmaking type.
        if (ArchetypeRules.isArchetypeArrow(source.getDirectEntity())
                && !source.is(ModDamageTypes.PANOPTES_UNMAKING)) {
            event.setCanceled(true);
            return;
        }
        // Cancels rejected sources at the event stage as well as in the archetype's own hurt.
        if (event.getEntity() instanceof Archetype && ArchetypeRules.rejects(source)) {
            event.setCanceled(true);
        }
    }

    private static void onExplosionStart(ExplosionEvent.Start event) {
        Entity direct = event.getExplosion().getDirectSourceEntity();
        if (!(direct instanceof Archetype)) return;
        // Cancelling at Start prevents the explosion from affecting blocks or entities, and an
        // archetype creeper does its unmakingBlast instead.
        event.setCanceled(true);
        if (direct instanceof ArchetypeCreeper creeper
                && event.getLevel() instanceof ServerLevel level) {
            creeper.unmakingBlast(level);
        }
    }


    private static void onMobGriefing(EntityMobGriefingEvent event) {
        if (event.getEntity() instanceof Archetype) event.setCanGrief(false);
    }
}
