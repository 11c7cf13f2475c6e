package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.entity.DiviniumBoltEntity;
import com.welnorex.divinity.registry.ModEnchantments;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Applies Divine Flame on projectile impact.
 *
 * <p>The enchantment level drives an <em>incendiary wave</em> centred on the impact point:
 * every nearby non-immune living entity that may be affected is set on fire and a flame-burst
 * effect is played. Higher levels widen the ignition radius, burn longer and deal more fire damage.
 */
public final class DivineFlameEvents {
    /** Ignition radius before level scaling (blocks). */
    private static final double BASE_RADIUS = 2.5;
    /**
     * Blocks of radius added per unit of scaled reach; the total is capped at MAX_RADIUS.
     */
    private static final double RADIUS_PER_LEVEL = 2.0;
    /** Fire damage per level scheduled on each ignited target. */
    private static final float FIRE_DAMAGE_PER_LEVEL = 8f;
    /** Burn duration (seconds) per level. */
    private static final int FIRE_SECONDS_PER_LEVEL = 5;
    /** Natural maximum level passed to the reach scaling. */
    private static final int NATURAL_MAX_LEVEL = 2;
    /** Hard ceilings so a single shot can't ignite an unbounded (or unboundedly long) burn. */
    private static final double MAX_RADIUS = 16.0;
    private static final int MAX_FIRE_SECONDS = 60;

    private DivineFlameEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivineFlameEvents::onProjectileImpact);
    }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        // Respects cancellation by earlier listeners, so no wave follows a blocked impact.
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getProjectile() instanceof AbstractArrow) && !(event.getProjectile() instanceof DiviniumBoltEntity)) {
            return;
        }
        if (!(event.getProjectile().level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // A projectile may have no recorded weapon, so both null and empty stacks mean no
        // enchantment.
        ItemStack weapon = event.getProjectile().getWeaponItem();
        if (weapon == null || weapon.isEmpty()) {
            return;
        }
        Registry<Enchantment> enchantments = serverLevel.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> divineFlame = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_FLAME);
        int level = weapon.getEnchantmentLevel(divineFlame);
        if (level <= 0) {
            return;
        }

        createIncendiaryWave(serverLevel, event.getProjectile(), level);
    }

    /**
     * Ignites living entities around the impact point with radius, duration and damage scaled by level.
     */
    private static void createIncendiaryWave(ServerLevel level, Projectile arrow, int enchantmentLevel) {
        double radius = Math.min(MAX_RADIUS, BASE_RADIUS + RADIUS_PER_LEVEL * DivineScaling.reach(enchantmentLevel, NATURAL_MAX_LEVEL));
        double radiusSqr = radius * radius;
        // Linear in the raw level with no cap. Level 3 gives 24.
        float fireDamage = FIRE_DAMAGE_PER_LEVEL * enchantmentLevel;
        // Level 3 burns 15 seconds, and level 12 and above hit the 60 second ceiling.
        int fireSeconds = Math.min(MAX_FIRE_SECONDS, FIRE_SECONDS_PER_LEVEL * enchantmentLevel);
        Entity shooter = arrow.getOwner();
        Vec3 center = arrow.position();
        AABB box = new AABB(
                center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius
        );
        // The query box is a cube; the distance check below trims it to a sphere measured from
        // each target's bounding-box centre.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (living.fireImmune() || !DivineTargeting.canAffect(shooter, living)) {
                continue;
            }
            Vec3 targetCenter = living.getBoundingBox().getCenter();
            if (targetCenter.distanceToSqr(center) > radiusSqr) {
                continue;
            }
            // Schedule the level-scaled follow-up fire damage, then ignite.
            DivineFireFollowUp.schedule(living, arrow, shooter, fireDamage);
            living.igniteForSeconds(fireSeconds);
        }

        DivineEnchantFx.flameWave(level, center, radius, enchantmentLevel);
        // Pitch is 1.0 at level 1 and rises 0.1 per level up to 1.5 from level 6.
        level.playSound(null, arrow.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 0.9F + 0.1F * Math.min(6, enchantmentLevel));
    }
}
