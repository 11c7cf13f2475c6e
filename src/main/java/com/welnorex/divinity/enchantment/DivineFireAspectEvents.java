/*
 * Casts the Heat Wave from the main-hand item once its Divine Fire Aspect level is positive and
 * the ability is enabled on that stack. Living entities inside a cone along the player's look are
 * ignited at once. Each of the first 24 such targets also bursts onto nearby entities. Damage is
 * not dealt here: the largest amount recorded per entity is handed to DivineFireFollowUp, so each
 * entity gets one queued hit per wave.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModEnchantments;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Heat Wave of Divine Fire Aspect: a cone of fire in the player's look direction that
 * ignites the targets it reaches and bursts around them. The damage itself is queued
 * through DivineFireFollowUp and applied after the server tick.
 */
public final class DivineFireAspectEvents {
    /**
     * The forward length is 1.5 + 2 × breadth, capped at MAX_REACH. The cone radius starts at 0.18
     * and grows 0.24 per forward block.
     */
    private static final double MAX_FORWARD_BASE = 1.5D;
    private static final double MAX_FORWARD_PER_LEVEL = 2.0D;
    private static final double CONE_BASE_RADIUS = 0.18D;
    private static final double CONE_RADIUS_PER_FORWARD_BLOCK = 0.24D;
    private static final float PRIMARY_DAMAGE_PER_LEVEL = 6.0F;
    private static final int WAVE_FIRE_BASE_SECONDS = 5;
    private static final int WAVE_FIRE_SECONDS_PER_LEVEL = 2;

    private static final double BURST_RADIUS_BASE = 2.2D;
    private static final double BURST_RADIUS_PER_LEVEL = 0.45D;
    private static final float BURST_DAMAGE_PER_LEVEL = 4.0F;
    private static final int MAX_BURST_VISUALS = 8;

    private static final int NATURAL_MAX_LEVEL = 2;
    /**
     * MAX_REACH and MAX_BURST_RADIUS bound the lengths however large breadth grows.
     * MAX_BURST_SOURCES bounds the bursts per wave and MAX_BURST_VISUALS bounds the effects
     * played.
     */
    private static final double MAX_REACH = 32.0D;
    private static final double MAX_BURST_RADIUS = 9.0D;
    private static final int MAX_BURST_SOURCES = 24;

    private DivineFireAspectEvents() {
    }

    /**
     * Returns false with no effect when the level is 0 or the ability is disabled. True means a
     * wave was cast.
     */
    public static boolean tryTriggerHeatWave(ServerPlayer player) {
        ItemStack mainHand = player.getMainHandItem();
        int divineFireAspectLevel = getDivineFireAspectLevel(player, mainHand);

        if (divineFireAspectLevel <= 0) {
            return false;
        }

        if (!DivineAbilities.isEnabled(mainHand, DivineAbility.HEAT_WAVE)) {
            return false;
        }

        createHeatWave(player, divineFireAspectLevel);
        return true;
    }

    public static int getDivineFireAspectLevel(Player player, ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        Registry<Enchantment> enchantments = player.level()
                .registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT);

        // Throws if the enchantment key is missing from the registry.
        Holder.Reference<Enchantment> enchantment = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_FIRE_ASPECT);
        return stack.getEnchantmentLevel(enchantment);
    }

    private static void createHeatWave(ServerPlayer player, int enchantmentLevel) {
        ServerLevel level = player.serverLevel();
        // An identity map, so each entity is counted once per wave under the largest damage from
        // its primary or burst hits.
        Map<LivingEntity, Float> burns = new IdentityHashMap<>();

        Vec3 start = player.getEyePosition();
        // Normalised so the dot product below gives a distance in blocks.
        Vec3 direction = player.getLookAngle().normalize();

        double breadth = DivineScaling.reach(enchantmentLevel, NATURAL_MAX_LEVEL);
        // For a breadth of 3: forward = 1.5 + 6 = 7.5 and coneRadius = 0.18 + 7.5 × 0.24 = 1.98.
        double forward = Math.min(MAX_REACH, MAX_FORWARD_BASE + MAX_FORWARD_PER_LEVEL * breadth);
        double coneRadius = CONE_BASE_RADIUS + forward * CONE_RADIUS_PER_FORWARD_BLOCK;

        Vec3 end = start.add(direction.scale(forward));
        // A coarse box from the eyes to the cone tip, widened by the radius plus 1 to catch entity
        // boxes. The cone test below does the exact filtering.
        AABB search = new AABB(start, end).inflate(coneRadius + 1.0D);

        DivineEnchantFx.heatWave(level, player, start, direction, forward, coneRadius);

        // Damage is linear in level: level 2 gives 12 primary and 8 burst.
        float primaryDamage = PRIMARY_DAMAGE_PER_LEVEL * enchantmentLevel;
        float burstDamage = BURST_DAMAGE_PER_LEVEL * enchantmentLevel;
        // 5 + 2 × level, so 9 at level 2, passed to igniteForSeconds.
        int burnTicks = WAVE_FIRE_BASE_SECONDS + WAVE_FIRE_SECONDS_PER_LEVEL * enchantmentLevel;
        // 2.2 + 0.45 × breadth, capped at 9 blocks.
        double burstRadius = Math.min(MAX_BURST_RADIUS, BURST_RADIUS_BASE + breadth * BURST_RADIUS_PER_LEVEL);
        int burstSources = 0;

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, search)) {
            if (target.fireImmune()) {
                continue;
            }
            if (!DivineTargeting.canAffect(player, target)) {
                continue;
            }

            Vec3 center = target.getBoundingBox().getCenter();
            Vec3 relative = center.subtract(start);
            // Projection of the target's centre onto the look ray. Targets behind the eyes or past
            // the tip are skipped.
            double distanceAhead = relative.dot(direction);
            if (distanceAhead <= 0.0D || distanceAhead > forward) {
                continue;
            }

            Vec3 alongRay = direction.scale(distanceAhead);
            Vec3 offset = relative.subtract(alongRay);
            double offsetDistance = offset.length();
            // Half the target's width is added so wide mobs whose edge enters the cone still
            // count. At 4 blocks with a width of 0.6: 0.18 + 0.96 + 0.3 = 1.44.
            double maxRadiusAtTarget = CONE_BASE_RADIUS + distanceAhead * CONE_RADIUS_PER_FORWARD_BLOCK + target.getBbWidth() * 0.5D;
            if (offsetDistance > maxRadiusAtTarget) {
                continue;
            }

            // Merging with max means an entity hit both as a primary target and by another burst
            // keeps the larger amount.
            burns.merge(target, primaryDamage, Math::max);
            target.igniteForSeconds(burnTicks);

            // Each primary target bursts onto nearby entities, up to MAX_BURST_SOURCES bursts per wave.
            if (burstSources >= MAX_BURST_SOURCES) {
                continue;
            }

            // The box is a cube, so the squared-distance check below trims it to a sphere without
            // a square root.
            double burstRadiusSqr = burstRadius * burstRadius;
            AABB burstBounds = new AABB(center, center).inflate(burstRadius);
            for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, burstBounds)) {
                if (nearby == target) {
                    continue;
                }
                if (nearby.fireImmune()) {
                    continue;
                }
                if (!DivineTargeting.canAffect(player, nearby)) {
                    continue;
                }

                Vec3 nearbyCenter = nearby.getBoundingBox().getCenter();
                if (nearbyCenter.distanceToSqr(center) > burstRadiusSqr) {
                    continue;
                }

                burns.merge(nearby, burstDamage, Math::max);
                nearby.igniteForSeconds(burnTicks);
            }

            // Post-increment counts this burst source. Only the first 8 play particles and sound;
            // later sources up to 24 still deal burst damage.
            if (burstSources++ < MAX_BURST_VISUALS) {
                DivineEnchantFx.fireBurst(level, center, burstRadius);
                level.playSound(
                        null,
                        center.x,
                        center.y,
                        center.z,
                        SoundEvents.FIRECHARGE_USE,
                        SoundSource.PLAYERS,
                        1.2F,
                        1.0F
                );
            }
        }

        for (Map.Entry<LivingEntity, Float> entry : burns.entrySet()) {
            // The player is passed as both the direct and the causing entity.
            DivineFireFollowUp.schedule(entry.getKey(), player, player, entry.getValue());
        }

        level.playSound(
                null,
                player.blockPosition(),
                SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS,
                1.5F,
                0.9F
        );
    }

}
