/*
 * Turns arrow and Divinium bolt impacts into a knockback shockwave when the weapon that fired them
 * carries Divine Punch. The impact listener checks the projectile type, the server side and the
 * enchantment level, then hands off to createShockwave. That method derives radius and forces from
 * a square-root-damped level and pushes ships and nearby entities outward. It then spawns the wave
 * effect and plays an explosion sound rate-limited per shooter through LAST_SOUND.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.DiviniumBoltEntity;
import com.welnorex.divinity.registry.ModEnchantments;

import java.util.Map;
import java.util.WeakHashMap;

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

public final class DivinePunchEvents {
    private static final double BASE_RADIUS = 2.5;
    private static final double RADIUS_PER_LEVEL = 2.5;
    private static final double BASE_HORIZONTAL_FORCE = 1.4;
    private static final double HORIZONTAL_FORCE_PER_LEVEL = 0.9;
    private static final double BASE_VERTICAL_FORCE = 0.18;
    private static final double VERTICAL_FORCE_PER_LEVEL = 0.10;
    private static final double EXTRA_VERTICAL_FORCE_PER_LEVEL = 0.08;
    private static final double MIN_DISTANCE = 0.25;
    private static final double FALLOFF_RADIUS_PADDING = 0.5;
    private static final double MIN_FALLOFF = 0.25;
    private static final int NATURAL_MAX_LEVEL = 2;
    private static final double MAX_RADIUS = 16.0;
    private static final double MAX_HORIZONTAL_FORCE = 6.0;
    private static final double MAX_VERTICAL_FORCE = 2.2;
    private static final long SOUND_COOLDOWN_TICKS = 4;
    private static final double SHIP_IMPULSE = 150.0;
    /**
     * Game time of the last explosion sound per shooter, or per projectile when it has no owner;
     * weak keys let removed entities drop out.
     */
    private static final Map<Entity, Long> LAST_SOUND = new WeakHashMap<>();

    private DivinePunchEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivinePunchEvents::onProjectileImpact);
    }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        // An impact already cancelled by another listener produces no wave.
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getProjectile() instanceof AbstractArrow)
                && !(event.getProjectile() instanceof DiviniumBoltEntity)) {
            return;
        }
        Projectile arrow = event.getProjectile();
        if (!(arrow.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ItemStack weapon = arrow.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) {
            return;
        }
        Registry<Enchantment> enchantments = serverLevel.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> divinePunch = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_PUNCH);
        int level = weapon.getEnchantmentLevel(divinePunch);
        if (level <= 0) {
            return;
        }
        createShockwave(serverLevel, arrow, level);
    }

    private static void createShockwave(ServerLevel level, Projectile arrow, int enchantmentLevel) {
        // Levels above 2 grow by square root: level 6 gives 2 + sqrt(4) = 4, so radius 12.5,
        // horizontal force 5.0 and verticalBase 0.58, while level 2 gives 7.5, 3.2 and 0.38.
        double effective = DivineScaling.reach(enchantmentLevel, NATURAL_MAX_LEVEL);
        double radius = Math.min(MAX_RADIUS, BASE_RADIUS + RADIUS_PER_LEVEL * effective);
        double horizontalForce = Math.min(MAX_HORIZONTAL_FORCE, BASE_HORIZONTAL_FORCE + HORIZONTAL_FORCE_PER_LEVEL * effective);
        double verticalBase = BASE_VERTICAL_FORCE + VERTICAL_FORCE_PER_LEVEL * effective;
        Entity shooter = arrow.getOwner();
        Vec3 center = arrow.position();
        // The search box is the projectile's box grown by radius on every side, so entities in its
        // corners can lie farther than radius from the center.
        AABB area = arrow.getBoundingBox().inflate(radius);

        // Ships receive 150 times the horizontal force, which is 480 at level 2.
        SableCompat.blastShips(level, center, radius, SHIP_IMPULSE * horizontalForce, shooter, null);

        for (Entity entity : level.getEntities(arrow, area)) {
            // Skips the shooter, the projectile itself, and anything that is neither pushable nor
            // living.
            if (entity == shooter || entity == arrow || (!entity.isPushable() && !(entity instanceof LivingEntity))) {
                continue;
            }
            if (!DivineTargeting.canAffect(shooter, entity)) {
                continue;
            }
            Vec3 offset = entity.position().subtract(center);
            double distance = Math.max(MIN_DISTANCE, offset.length());
            // An entity exactly on the impact point normalizes to a zero vector and gets only the
            // vertical push.
            Vec3 direction = offset.normalize();
            // Falloff drops linearly toward the padded radius but never below 0.25; at level 2 an
            // entity 5 blocks away gets 1 - 5/8 = 0.375, a horizontal push of 1.2 and pushY of
            // 0.38 + 0.08 times 0.375 times 2 = 0.44.
            double falloff = Math.max(MIN_FALLOFF, 1.0 - distance / (radius + FALLOFF_RADIUS_PADDING));
            double pushX = direction.x * horizontalForce * falloff;
            double pushY = Math.min(MAX_VERTICAL_FORCE, verticalBase + EXTRA_VERTICAL_FORCE_PER_LEVEL * falloff * effective);
            double pushZ = direction.z * horizontalForce * falloff;
            entity.push(pushX, pushY, pushZ);
            // Flags the velocity change so the server sends it to clients.
            entity.hurtMarked = true;
        }

        DivineEnchantFx.punchWave(level, center, radius, enchantmentLevel);

        long now = level.getGameTime();
        Entity soundKey = shooter != null ? shooter : arrow;
        Long last = LAST_SOUND.get(soundKey);
        // The sound plays at most once per 4 ticks per key; a stored time ahead of now, as when
        // game time moves back, does not block it.
        if (last == null || (now - last) >= SOUND_COOLDOWN_TICKS || now < last) {
            LAST_SOUND.put(soundKey, now);
            level.playSound(null, arrow.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.9f, 1.2f);
        }
    }
}
