package com.welnorex.divinity.amplification;

import com.welnorex.divinity.enchantment.DivineTargeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Activation shock: damages and knocks back every affectable mob around the player. Damage is three times the
 * player's fist blow; the radius grows with level and, under a cap, with the player's size.
 */
public final class AncientAwakeningShockwave {
    private AncientAwakeningShockwave() {
    }

    public static void unleash(ServerPlayer player, int level) {
        ServerLevel serverLevel = player.serverLevel();
        int clamped = AncientAwakeningMath.clampLevel(level);
        // Zero at level 5 and one at level 20, linear in between; it scales radius and both
        // pushes.
        float levelProgress = (clamped - AncientAwakeningMath.MIN_LEVEL) / (float) (AncientAwakeningMath.MAX_LEVEL
                - AncientAwakeningMath.MIN_LEVEL);

        // Scale radius with physical size (square root, capped at 4x).
        double sizeScale = Math.min(4.0, Math.sqrt(Math.max(1.0,
                DivineAwakeningMath.totalSizeMultiplier(player, clamped))));
        // The base radius runs from 6 to 12; a total size multiplier of 4 doubles it, so level 20
        // at that size reaches 24. Sizes below 1 never shrink it.
        double radius = (6.0 + 6.0 * levelProgress) * sizeScale;
        // Three times the player's fist blow.
        float damage = AwakeningAbilityMath.blow(player) * AwakeningAbilityMath.SHOCKWAVE_BLOWS;
        double horizontalPush = 0.85 + 1.15 * levelProgress;
        double verticalPush = 0.22 + 0.28 * levelProgress;
        Vec3 centre = player.position().add(0.0, Math.min(1.5, Math.max(0.75, player.getBbHeight() * 0.28)), 0.0);
        // The box only prefilters. Its vertical half-height is 0.65 of the radius, at least 3, so
        // the reachable zone is the sphere below clipped to this box.
        AABB area = player.getBoundingBox().inflate(radius, Math.max(3.0, radius * 0.65), radius);
        double radiusSquared = radius * radius;

        for (Mob entity : serverLevel.getEntitiesOfClass(Mob.class, area, mob -> DivineTargeting.canAffect(player, mob))) {
            Vec3 entityCentre = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            Vec3 offset = entityCentre.subtract(centre);
            if (offset.lengthSqr() > radiusSquared) {
                continue;
            }
            entity.hurt(serverLevel.damageSources().explosion(player, player), damage);
            Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
            // A mob straight above or below has no usable horizontal direction, so it is only
            // lifted.
            if (horizontal.lengthSqr() > 1.0E-6) {
                Vec3 direction = horizontal.normalize();
                entity.push(direction.x * horizontalPush, verticalPush, direction.z * horizontalPush);
            } else {
                entity.push(0.0, verticalPush, 0.0);
            }
        }

    }
}
