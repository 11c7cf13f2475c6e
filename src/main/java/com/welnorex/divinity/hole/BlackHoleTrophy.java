package com.welnorex.divinity.hole;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.ColossusSpecialDamage;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The tiny black hole: pulls living things within reach and sight toward its
 * heart and bites them every half second, harder the closer they are.
 */
public final class BlackHoleTrophy {
    /** Damage of a bite at the edge of the reach. */
    private static final float EDGE_BITE = 0.5F;
    /** Damage of a bite at the heart. */
    private static final float HEART_BITE = 10.0F;

    private BlackHoleTrophy() {}

    public static void tick(ServerLevel level, BlockPos pos, @Nullable UUID placer) {
        Vec3 heart = SableCompat.toWorld(level, Vec3.atCenterOf(pos));
        // Adding the position staggers holes so they don't all bite on the same tick. This gives
        // one bite every 10 ticks, i.e. every half second. A negative sum still hits 0 once per 10
        // ticks.
        boolean bite = (level.getGameTime() + pos.asLong()) % 10L == 0;
        // The damage source is built only on biting ticks.
        DamageSource devour = bite ? ColossusSpecialDamage.awakenedBlackHole(level, null) : null;
        double reach = TinyHoles.REACH;

        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(heart, heart).inflate(reach),
                candidate -> candidate.isAlive() && !candidate.isSpectator()
                        && !(candidate instanceof ArmorStand)
                        && !(candidate instanceof Player p && p.isCreative()))) {
            Vec3 at = e.getBoundingBox().getCenter();
            Vec3 toHeart = heart.subtract(at);
            double distance = toHeart.length();
            // The search box is a cube; this trims it to a sphere of REACH around the heart.
            if (distance > reach || TinyHoles.spared(level, e, placer)) continue;
            if (!TinyHoles.reaches(level, heart, e)) continue; // A wall in between blocks the pull.

            double closeness = 1 - distance / reach;
            // Inside 0.3 blocks there is no pull, which avoids dividing by a near-zero distance
            // and jittering around the heart.
            if (distance > 0.3) {
                Vec3 direction = toHeart.scale(1 / distance);
                // Gravity, quadratic, a gentle draw at the edge of the reach
                // and a strong one at the heart.
                double strength = 0.02 + 0.085 * closeness * closeness;
                Vec3 v = e.getDeltaMovement();
                // Vertical pull only close to the heart.
                double vy = distance < 3 ? v.y + direction.y * strength : v.y;
                Vec3 drawn = new Vec3(v.x + direction.x * strength, vy, v.z + direction.z * strength);
                double speed = drawn.length();
                // Speed is capped at 0.6 blocks per tick. Example: a drawn velocity of length 0.9
                // is scaled by 0.6/0.9.
                if (speed > 0.6) drawn = drawn.scale(0.6 / speed);
                e.setDeltaMovement(drawn);
                e.hasImpulse = true;
                // For players this flags the new velocity to be sent to their client.
                e.hurtMarked = e instanceof Player;
                // Cleared so being dragged up and dropped causes no fall damage.
                e.fallDistance = 0;
            }
            if (bite) {
                // Clears the hurt cooldown so other damage taken just before doesn't swallow the
                // bite.
                e.invulnerableTime = 0;
                // Example: 0.5 at the edge, 5.25 halfway (closeness 0.5), 10 at the heart.
                e.hurt(devour, (float) (EDGE_BITE + (HEART_BITE - EDGE_BITE) * closeness));
            }
        }
    }
}
