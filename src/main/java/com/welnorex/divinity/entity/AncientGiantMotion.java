package com.welnorex.divinity.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Shared motion math for the Ancient Giants. Vertical flight is simulated per
 * tick as y += v, v' = (v - 0.08) * 0.98; horizontal travel uses a 0.91 drag.
 */
public final class AncientGiantMotion {
    private AncientGiantMotion() {
    }

    /**
     * Velocity that covers the horizontal distance to {@code to} within
     * {@code ticks} (horizontal speed capped by {@code maxHorizontalSpeed}) and
     * rises by dy in that time (vertical speed at least {@code minVerticalSpeed}).
     */
    public static Vec3 leapVelocity(Vec3 from, Vec3 to, int ticks,
                                     double maxHorizontalSpeed, double minVerticalSpeed) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double dy = to.y - from.y;
        double distance = Math.sqrt(dx * dx + dz * dz);

        // Total horizontal distance over t ticks, per unit of starting speed, under 0.91 drag. For
        // example, t = 20 gives 0.91^20 ≈ 0.152, so the sum is (1 - 0.152) / 0.09 ≈ 9.43. A
        // 10-block leap then needs a speed of about 1.06 unless the cap is lower.
        double horizontalSum = (1.0 - Math.pow(0.91, ticks)) / (1.0 - 0.91); // == (1 - .91^t) / .09
        double speed = Math.min(maxHorizontalSpeed, distance / horizontalSum);

        // Binary search the initial vertical speed for the required rise.
        double lo = 0.0;
        // The upper bound caps the search. A rise unreachable at 4.0 per tick returns a speed
        // close to 4. Thirty halvings narrow the interval to about 4e-9.
        double hi = 4.0;
        for (int i = 0; i < 30; i++) {
            double mid = (lo + hi) * 0.5;
            if (heightAfter(mid, ticks) < dy) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // A target at or below the start makes the search settle near 0, so minVerticalSpeed sets
        // the launch speed.
        double vy = Math.max(minVerticalSpeed, (lo + hi) * 0.5);

        // With no horizontal offset, dividing by distance would give NaN, so only the vertical
        // part is returned.
        if (distance < 0.001) {
            return new Vec3(0.0, vy, 0.0);
        }
        return new Vec3(dx / distance * speed, vy, dz / distance * speed);
    }

    private static double heightAfter(double verticalSpeed, int ticks) {
        double y = 0.0;
        double vy = verticalSpeed;
        for (int t = 0; t < ticks; t++) {
            // Position moves before velocity decays, matching the tick order stated for the class.
            y += vy;
            vy = (vy - 0.08) * 0.98;
        }
        return y;
    }

    /**
     * Launches {@code victim} away from {@code origin}; both components are
     * scaled down by knockback resistance. Does nothing when the resistance
     * leaves 1% or less of the force.
     */
    public static void launch(LivingEntity victim, Vec3 origin, double horizontal, double vertical) {
        double kb = Mth.clamp(victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        double scale = 1.0 - kb;
        if (scale <= 0.01) {
            return;
        }
        Vec3 direction = new Vec3(victim.getX() - origin.x, 0.0, victim.getZ() - origin.z);
        // An origin directly above or below the victim gives no horizontal direction, so +z is
        // used instead.
        if (direction.lengthSqr() < 1.0E-4) {
            direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            direction = direction.normalize();
        }
        victim.setDeltaMovement(direction.x * horizontal * scale, vertical * scale, direction.z * horizontal * scale);
        victim.hasImpulse = true;
        // Marks the new velocity so it reaches the client, not only the server copy.
        victim.hurtMarked = true;
    }
}
