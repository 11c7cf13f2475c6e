/*
 * Produces camera shake and footstep dust for ancient giant iron golems near the client camera. On
 * each post tick, onClientTick scans living golems within 96 blocks and takes the largest shake
 * from attack windup, landed impact and walking. It also spawns dust when a golem within 64 blocks
 * plants a new foot. Finally it eases the static shakeStrength toward that target, merged with
 * ClientGolemFx.currentShake(). Each frame, onCameraAngles turns shakeStrength into sine offsets
 * on pitch, yaw and roll.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.AncientGiantIronGolemEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAncientGiantIronGolemEffects {
    /**
     * Walking shake reaches out 36 blocks, while footstep dust is shown out to 64.
     */
    private static final double FOOTSTEP_RADIUS = 36.0;
    private static final double FOOTSTEP_DUST_RADIUS = 64.0;
    /**
     * Written only by onClientTick and read by onCameraAngles.
     */
    private static float shakeStrength;

    private ClientAncientGiantIronGolemEffects() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getCameraEntity() == null) {
            shakeStrength = 0.0f;
            return;
        }

        Entity camera = minecraft.getCameraEntity();
        double radius = 96.0;
        AABB area = camera.getBoundingBox().inflate(radius);
        float target = 0.0f;

        for (AncientGiantIronGolemEntity golem : minecraft.level.getEntitiesOfClass(
                AncientGiantIronGolemEntity.class, area, LivingEntity::isAlive)) {
            double dist = camera.distanceTo(golem);
            if (dist > radius) {
                continue;
            }
            // Linear closeness: 1 on top of the golem and 0 at 96 blocks.
            float close = (float) Math.max(0.0, 1.0 - dist / radius);
            if (golem.getAttackAnimationTick() > 0) {
                // The windup saturates at 8 ticks: tick 4 at 48 blocks gives 0.5 times 0.5 times
                // 0.85, about 0.21.
                float windup = Math.min(1.0f, golem.getAttackAnimationTick() / 8.0f);
                target = Math.max(target, close * windup * 0.85f);
            }
            float impact = golem.getClientImpact(0.0f);
            if (impact > 0.0f) {
                // The square root makes impact shake fade slowly: at 72 blocks closeness is 0.25
                // but the factor is 0.5.
                target = Math.max(target, (float) Math.sqrt(close) * impact);
            }
            if (dist < FOOTSTEP_RADIUS && golem.walkAnimation.speed() > 0.15f) {
                float near = (float) (1.0 - dist / FOOTSTEP_RADIUS);
                // Walking adds a steady shake up to 0.12, with no pulse per step.
                target = Math.max(target, near * Math.min(1.0f, golem.walkAnimation.speed()) * 0.12f);
            }
            if (dist < FOOTSTEP_DUST_RADIUS) {
                footstepDust(minecraft.level, golem);
            }
        }

        // Also honour shake requested through ClientGolemFx.
        target = Math.max(target, ClientGolemFx.currentShake());

        if (target > shakeStrength) {
            // The shake rises by 80% of the gap but falls by a fixed 26% per tick whatever the
            // target: 0.5 decays to 0.37 and then 0.27.
            shakeStrength += (target - shakeStrength) * 0.80f;
        } else {
            shakeStrength *= 0.74f;
        }
        // The multiplicative decay never reaches zero on its own, so tiny values are snapped to 0.
        if (shakeStrength < 0.002f) {
            shakeStrength = 0.0f;
        }
    }

    /**
     * Spawns block and poof particles around the planted foot whenever a new step begins.
     */
    private static void footstepDust(ClientLevel level, AncientGiantIronGolemEntity golem) {
        float speed = golem.walkAnimation.speed();
        if (speed < 0.20f || !golem.onGround()) {
            return;
        }
        float position = golem.walkAnimation.position();
        float previous = position - speed;
        // Step indices change every 6.5 units of walk position, and the 3.25 shift centres each
        // index on a multiple of 6.5; position minus speed stands in for last tick. Example:
        // position 9.9 and speed 0.5 give index 2 now and 1 before, so dust spawns once.
        int stepNow = (int) Math.floor((position + 3.25f) / 6.5f);
        int stepBefore = (int) Math.floor((previous + 3.25f) / 6.5f);
        if (stepNow == stepBefore) {
            return;
        }
        // Even steps plant the right foot 2.0 to one side, odd steps the left foot 2.2 to the
        // other.
        boolean rightFoot = (stepNow & 1) == 0;
        float bodyRad = golem.yBodyRot * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin(bodyRad);
        double forwardZ = Mth.cos(bodyRad);
        double sideways = rightFoot ? -2.0 : 2.2;
        double planted = 0.8;
        // The sideways offset runs along (-forwardZ, forwardX), at right angles to facing, and the
        // foot is moved 0.8 forward.
        double x = golem.getX() - forwardZ * sideways + forwardX * planted;
        double z = golem.getZ() + forwardX * sideways + forwardZ * planted;
        double y = golem.getY();
        // The block half a block under the feet supplies the dust texture.
        BlockState ground =
                level.getBlockState(BlockPos.containing(x, y - 0.5, z));
        for (int i = 0; i < 10; i++) {
            double angle = i * Math.PI * 2.0 / 10.0;
            // Ten points around the foot: block particles start at radius 0.96 and poofs, on every
            // other point, at 1.2, all moving outward.
            double cos = Math.cos(angle) * 0.12;
            double sin = Math.sin(angle) * 0.12;
            // Air has no block texture, so air ground gives only the poof puffs.
            if (!ground.isAir()) {
                level.addParticle(new BlockParticleOption(
                                ParticleTypes.BLOCK, ground),
                        x + cos * 8.0, y + 0.1, z + sin * 8.0, cos, 0.12, sin);
            }
            if (i % 2 == 0) {
                level.addParticle(
                        ParticleTypes.POOF,
                        x + cos * 10.0, y + 0.2, z + sin * 10.0,
                        cos * 0.5, 0.02, sin * 0.5);
            }
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (shakeStrength <= 0.001f) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        double t = minecraft.level.getGameTime() + event.getPartialTick();
        // At strength 1, pitch swings up to 4.8 times 0.62, about 3 degrees; the offsets add to
        // the incoming angles.
        float amplitude = 4.8f * shakeStrength;
        event.setPitch(event.getPitch() + (float) Math.sin(t * 5.4) * amplitude * 0.62f);
        event.setYaw(event.getYaw() + (float) Math.sin(t * 4.1 + 1.2) * amplitude * 0.27f);
        event.setRoll(event.getRoll() + (float) Math.sin(t * 6.2 + 0.4) * amplitude * 0.38f);
    }
}
