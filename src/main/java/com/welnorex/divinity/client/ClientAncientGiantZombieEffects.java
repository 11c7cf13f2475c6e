/*
 * Adds camera shake near ancient giant zombies on the client. Each client tick scans living giants
 * around the camera entity and picks the strongest of three sources: riding a giant, a giant's
 * impact strength scaled by distance, and footstep pulses from walking giants nearby. The static
 * shakeStrength eases toward that target, and the camera-angles handler reads it to add sine
 * wobble to pitch, yaw and roll, so the two handlers share only that one field.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.AncientGiantZombieEntity;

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
public final class ClientAncientGiantZombieEffects {
    private static final double SHAKE_RADIUS = 56.0D;
    private static final double FOOTSTEP_RADIUS = 24.0D;
    private static float shakeStrength;

    private ClientAncientGiantZombieEffects() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.level == null || minecraft.getCameraEntity() == null) {
            shakeStrength = 0.0F;
            return;
        }

        Entity cameraEntity = minecraft.getCameraEntity();
        // The inflated box is a cube, so its corners reach past 56 blocks; the distance check
        // below trims them to a true radius.
        AABB cameraRange = cameraEntity.getBoundingBox().inflate(SHAKE_RADIUS);
        float target = 0.0F;

        for (AncientGiantZombieEntity giant : minecraft.level.getEntitiesOfClass(
                AncientGiantZombieEntity.class,
                cameraRange,
                LivingEntity::isAlive
        )) {
            if (giant.hasPassenger(cameraEntity)) {
                // Riding a giant holds the shake at no less than 0.18, even when there is no
                // impact and no footstep.
                target = Math.max(target, 0.18F);
            }

            double distance = cameraEntity.distanceTo(giant);
            if (distance > SHAKE_RADIUS) {
                continue;
            }

            // At 14 blocks the factor is 1 − 14/56 = 0.75, and its square root is about 0.866, so
            // an impact of 1.0 aims for about 0.95.
            float distanceFactor = (float) Math.max(0.0D, 1.0D - distance / SHAKE_RADIUS);
            float impactStrength = giant.getClientImpact(0.0F);

            if (impactStrength > 0.0F) {
                target = Math.max(target, (float) Math.sqrt(distanceFactor) * impactStrength * 1.10F);
            }

            if (distance < FOOTSTEP_RADIUS && giant.walkAnimation.speed() > 0.20F) {
                float stepPhase = giant.walkAnimation.position() * 0.42F * 0.6662F;
                // Raising |cos| to the eighth power keeps the value near zero except close to each
                // peak, which turns a smooth gait into short thumps.
                float footfall = (float) Math.pow(Math.abs(Math.cos(stepPhase)), 8.0D);
                float nearby = (float) (1.0D - distance / FOOTSTEP_RADIUS);

                target = Math.max(target, nearby * footfall * Math.min(1.0F, giant.walkAnimation.speed()) * 0.10F);
            }
        }

        if (target > shakeStrength) {
            // The shake rises fast and falls slowly. A target of 0.5 from rest gives 0.4 and then
            // 0.48, while with no source 0.5 decays to 0.37 and then 0.27.
            shakeStrength += (target - shakeStrength) * 0.80F;
        } else {
            shakeStrength *= 0.74F;
        }

        if (shakeStrength < 0.002F) {
            // Snapping tiny values to zero lets the camera handler's 0.001 check skip work once
            // the shake has faded.
            shakeStrength = 0.0F;
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (shakeStrength <= 0.001F) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.level == null) {
            return;
        }

        double time = minecraft.level.getGameTime() + event.getPartialTick();
        // At strength 1.0 the pitch swings by up to 4 × 0.62 = 2.48, the yaw by up to 1.08 and the
        // roll by up to 1.52.
        float amplitude = 4.0F * shakeStrength;

        // Each axis uses its own frequency and phase so the three rotations never move in
        // lockstep.
        event.setPitch(event.getPitch() + (float) Math.sin(time * 5.10D + 0.70D) * amplitude * 0.62F);
        event.setYaw(event.getYaw() + (float) Math.sin(time * 3.90D + 2.10D) * amplitude * 0.27F);
        event.setRoll(event.getRoll() + (float) Math.sin(time * 6.00D + 1.30D) * amplitude * 0.38F);
    }
}
