/*
 * Shakes the client camera for ancient giant skeletons near it. On each post tick, onClientTick
 * takes the largest target from each living giant within 56 blocks, using its landed impact and a
 * pulse per footstep. It then eases the static shakeStrength toward that target. Each frame,
 * onCameraAngles adds sine offsets scaled by shakeStrength to pitch, yaw and roll.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.AncientGiantSkeletonEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAncientGiantSkeletonEffects {
    /**
     * Impact shake and the scan box both reach 56 blocks; footstep shake only reaches 24.
     */
    private static final double SHAKE_RADIUS = 56.0;
    private static final double FOOTSTEP_RADIUS = 24.0;

    private static float shakeStrength;

    private ClientAncientGiantSkeletonEffects() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getCameraEntity() == null) {
            shakeStrength = 0.0f;
            return;
        }

        Entity camera = minecraft.getCameraEntity();
        AABB area = camera.getBoundingBox().inflate(SHAKE_RADIUS);
        float target = 0.0f;

        for (AncientGiantSkeletonEntity giant : minecraft.level.getEntitiesOfClass(
                AncientGiantSkeletonEntity.class, area, LivingEntity::isAlive)) {
            double dist = camera.distanceTo(giant);
            if (dist > SHAKE_RADIUS) {
                continue;
            }

            // Closeness is linear, so the square root below gives 0.866 at 14 blocks, and an
            // impact of 1 then gives about 0.95.
            float close = (float) Math.max(0.0, 1.0 - dist / SHAKE_RADIUS);
            float impact = giant.getClientImpact(0.0f);
            if (impact > 0.0f) {
                target = Math.max(target, (float) Math.sqrt(close) * impact * 1.1f);
            }

            if (dist < FOOTSTEP_RADIUS && giant.walkAnimation.speed() > 0.2f) {
                float step = giant.walkAnimation.position() * 0.42f * 0.6662f;
                // The 8th power of |cos| spikes near each multiple of pi, about every 11.2 units
                // of walk position, giving one short jolt per step.
                float footstep = (float) Math.pow(Math.abs(Math.cos(step)), 8.0);
                float near = (float) (1.0 - dist / FOOTSTEP_RADIUS);
                target = Math.max(target, near * footstep
                        * Math.min(1.0f, giant.walkAnimation.speed()) * 0.10f);
            }
        }

        // The shake rises by 80% of the gap and otherwise decays by 26% per tick, then snaps to 0
        // below 0.002.
        if (target > shakeStrength) {
            shakeStrength += (target - shakeStrength) * 0.80f;
        } else {
            shakeStrength *= 0.74f;
        }
        if (shakeStrength < 0.002f) {
            shakeStrength = 0.0f;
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
        // At strength 1, pitch swings up to 4 times 0.62, about 2.5 degrees, added to the incoming
        // angles.
        float amplitude = 4.0f * shakeStrength;
        event.setPitch(event.getPitch() + (float) Math.sin(t * 5.3 + 1.7) * amplitude * 0.62f);
        event.setYaw(event.getYaw() + (float) Math.sin(t * 4.2 + 0.3) * amplitude * 0.27f);
        event.setRoll(event.getRoll() + (float) Math.sin(t * 6.4 + 2.6) * amplitude * 0.38f);
    }
}
