/*
 * Two server-side movement abilities tied to awakening. Sneak-jumping launches the player forward
 * along the look direction. Sneaking while falling arms a ground slam in the shared
 * AmplificationState, which drives the player downward. On landing, detected by the tick or by the
 * fall event, the armed flag is cleared first, so each arming yields one slam that damages and
 * pushes nearby mobs while fall damage is suppressed.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.enchantment.DivineTargeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

public final class AncientAwakeningAbilities {
    /**
     * Vertical speed per tick that counts as a real descent; motion must be at or below this to
     * arm.
     */
    private static final double MIN_SLAM_DESCENT_SPEED = -0.08D;
    /**
     * Blocks already fallen before arming is allowed, so a small hop does not arm.
     */
    private static final float MIN_SLAM_FALL_DISTANCE = 0.5F;

    private AncientAwakeningAbilities() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AncientAwakeningAbilities::onLivingJump);
        NeoForge.EVENT_BUS.addListener(AncientAwakeningAbilities::onLivingFall);
    }

    /**
     * Requires sneaking, the leap toggle, active awakening and no ability being charged, and rules
     * out a mount, water or elytra flight.
     */
    private static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.isShiftKeyDown()
                || !AwakeningAbilities.leapEnabled(player)
                || !AncientAwakeningEvents.isAwakeningActive(player)
                || AmplificationStateManager.get(player).chargingAbility() != null
                || player.isPassenger()
                || player.isInWater()
                || player.isFallFlying()) {
            return;
        }

        int level = AncientAwakeningEvents.getAwakeningLevel(player);
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // Looking nearly straight up or down leaves almost no horizontal component, so the
        // direction falls back to body yaw through the forward vector (-sin yaw, 0, cos yaw).
        if (horizontal.lengthSqr() < 1.0E-6D) {
            double yaw = Math.toRadians(player.getYRot());
            horizontal = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        } else {
            horizontal = horizontal.normalize();
        }

        double horizontalSpeed = AncientAwakeningAbilityMath.leapHorizontalVelocity(level);
        double verticalSpeed = AncientAwakeningAbilityMath.leapVerticalVelocity(level);
        Vec3 launch = new Vec3(
                horizontal.x * horizontalSpeed,
                verticalSpeed,
                horizontal.z * horizontalSpeed);
        // Velocity is replaced, not added. hurtMarked makes the server send the new motion to the
        // client, and clearing fall distance keeps the launch from counting toward fall damage.
        player.setDeltaMovement(launch);
        player.hurtMarked = true;
        player.resetFallDistance();
        AncientAwakeningAbilityVisuals.playLeap(player, level);
        AmplificationFx.leap(player, launch, level, AscensionState.getStage(player));
    }

    /**
     * While armed, this cancels the slam in water, on a mount or in elytra flight, or triggers it
     * once on the ground. When not armed, it arms only if the player is airborne, sneaking, not
     * charging, leap-enabled, descending at 0.08 blocks per tick or faster, and at least half a
     * block into a fall.
     */
    static void tick(ServerPlayer player, AmplificationState state) {
        if (state.groundSlamArmed()) {
            if (player.isInWater() || player.isPassenger() || player.isFallFlying()) {
                state.setGroundSlamArmed(false);
                return;
            }
            if (player.onGround()) {
                // Clearing the flag before unleashing keeps the fall event from starting a second
                // slam for the same landing.
                state.setGroundSlamArmed(false);
                player.resetFallDistance();
                unleashGroundSlam(player, AncientAwakeningMath.clampLevel(state.awakeningLevel()));
            }
            return;
        }

        if (player.onGround()
                || !player.isShiftKeyDown()
                || state.chargingAbility() != null
                || !AwakeningAbilities.leapEnabled(player)
                || player.getDeltaMovement().y > MIN_SLAM_DESCENT_SPEED
                || player.fallDistance < MIN_SLAM_FALL_DISTANCE
                || player.isInWater()
                || player.isPassenger()
                || player.isFallFlying()) {
            return;
        }

        armGroundSlam(player, state);
    }

    /**
     * Keeps 28% of horizontal motion and replaces vertical speed with the level's downward
     * velocity, so the player drops steeply near the arming point. Fall distance resets so the
     * forced dive does not add to fall damage.
     */
    private static void armGroundSlam(ServerPlayer player, AmplificationState state) {
        if (state.groundSlamArmed()) {
            return;
        }
        int level = AncientAwakeningMath.clampLevel(state.awakeningLevel());
        Vec3 motion = player.getDeltaMovement();
        state.setGroundSlamArmed(true);
        player.setDeltaMovement(
                motion.x * 0.28D,
                AncientAwakeningAbilityMath.slamDownwardVelocity(level),
                motion.z * 0.28D);
        player.hurtMarked = true;
        player.resetFallDistance();
        AncientAwakeningAbilityVisuals.playSlamArm(player, level);
        AmplificationFx.slamArm(player, level, AscensionState.getStage(player));
    }

    /**
     * Only an armed slam reacts here. Fall distance and the damage multiplier are zeroed and the
     * flag cleared whether or not awakening is still active, but the slam itself requires
     * awakening.
     */
    private static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        AmplificationState state = AmplificationStateManager.get(player);
        if (!state.groundSlamArmed()) {
            return;
        }
        event.setDistance(0.0F);
        event.setDamageMultiplier(0.0F);
        state.setGroundSlamArmed(false);
        if (!AncientAwakeningEvents.isAwakeningActive(player)) {
            return;
        }
        unleashGroundSlam(player, AncientAwakeningEvents.getAwakeningLevel(player));
    }

    /**
     * Reach, damage and push come from DivineAwakeningMath, combining stage and level, and damage
     * derives from the player's current blow. The search box is a coarse prefilter with a height
     * of at least 3 or 55% of the radius. The exact check is a sphere around a point just above
     * the feet, measured to each mob's mid-height.
     */
    private static void unleashGroundSlam(ServerPlayer player, int level) {
        ServerLevel world = player.serverLevel();
        AscensionStage stage = AscensionState.getStage(player);
        double radius = DivineAwakeningMath.groundSlamRadius(stage, level);
        float damage = DivineAwakeningMath.groundSlamDamage(AwakeningAbilityMath.blow(player));
        double horizontalPush = DivineAwakeningMath.groundSlamHorizontalPush(stage, level);
        double verticalPush = DivineAwakeningMath.groundSlamVerticalPush(stage, level);
        Vec3 origin = new Vec3(player.getX(), player.getY() + 0.15D, player.getZ());
        AABB search = player.getBoundingBox().inflate(radius, Math.max(3.0D, radius * 0.55D), radius);
        double radiusSqr = radius * radius;
        for (Mob mob : world.getEntitiesOfClass(Mob.class, search,
                target -> DivineTargeting.canAffect(player, target))) {
            Vec3 center = mob.position().add(0.0D, mob.getBbHeight() * 0.5D, 0.0D);
            Vec3 offset = center.subtract(origin);
            if (offset.lengthSqr() > radiusSqr) {
                continue;
            }
            // Explosion damage with the player as both the direct and the causing entity.
            mob.hurt(world.damageSources().explosion(player, player), damage);
            Vec3 horizontal = new Vec3(offset.x, 0.0D, offset.z);
            // Mobs are pushed outward from the origin, and one directly above or below gets only
            // the vertical push, which avoids normalizing a zero vector.
            if (horizontal.lengthSqr() > 1.0E-6D) {
                Vec3 direction = horizontal.normalize();
                mob.push(
                        direction.x * horizontalPush,
                        verticalPush,
                        direction.z * horizontalPush);
            } else {
                mob.push(0.0D, verticalPush, 0.0D);
            }
            mob.hurtMarked = true;
        }
        AncientAwakeningAbilityVisuals.playGroundSlam(player, level, stage, origin, radius);
        AmplificationFx.slamImpact(player, origin, radius, level, stage);
    }
}
