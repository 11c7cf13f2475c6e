/*
 * Shakes the client camera near Ancient Giant Creepers. Once per client tick, `onClientTick` scans
 * giants within 150 blocks and takes the strongest of three sources: cataclysm charge, landing
 * impacts and footsteps. It also considers `ClientCreeperFx.currentShake()`, then eases the static
 * `shakeStrength` toward that target. Each camera-angle event reads the same field and adds
 * layered sine offsets to pitch, yaw and roll.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.AncientGiantCreeperEntity;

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
public final class ClientAncientGiantCreeperEffects {
    private static final double IMPACT_RADIUS = 64.0D;
    private static final double FOOTSTEP_RADIUS = 24.0D;
    /**
     * Eased shake level shared between the tick handler that writes it and the camera handler that
     * reads it; zero means no shake.
     */
    private static float shakeStrength;

    private ClientAncientGiantCreeperEffects() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getCameraEntity() == null) {
            // Without a level or camera entity the shake is cleared at once rather than eased out.
            shakeStrength = 0.0F;
            return;
        }

        Entity camera = minecraft.getCameraEntity();
        double radius = 150.0D;
        AABB box = camera.getBoundingBox().inflate(radius);
        float target = 0.0F;

        for (AncientGiantCreeperEntity giant : minecraft.level.getEntitiesOfClass(AncientGiantCreeperEntity.class, box, LivingEntity::isAlive)) {
            double distance = camera.distanceTo(giant);
            // The box query returns a cube, so this check trims the set to a true 150-block
            // sphere.
            if (distance > radius) {
                continue;
            }

            if (giant.isChargingCataclysm()) {
                float charge = giant.getChargeProgress();
                float distanceScale = (float) Math.max(0.0D, 1.0D - distance / radius);
                distanceScale = (float) Math.sqrt(distanceScale);
                float nearBoost = (float) (0.6D + 1.25D * Math.max(0.0D, 1.0D - distance / 50.0D));
                float chargeCurve = 0.1F + 1.45F * charge * charge;
                float armedBoost = giant.isCataclysmArmed() ? 1.0F : 0.35F;
                // Example: armed, charge 1, 25 blocks away gives √(1 − 25/150) ≈ 0.913 × (0.6 +
                // 1.25 × 0.5 = 1.225) × 1.55 ≈ 1.73, capped to 1.65. When not armed, the result is
                // scaled by 0.35.
                target = Math.max(target, Math.min(1.65F, distanceScale * nearBoost * chargeCurve * armedBoost));
            }

            // Landing impacts are felt most strongly close to the giant.
            if (distance < IMPACT_RADIUS) {
                float impact = giant.getClientImpact(0.0F);
                if (impact > 0.0F) {
                    // The falloff is a square root, so an impact stays strong over most of the
                    // 64-block radius before dropping near its edge.
                    float localFalloff = (float) Math.sqrt(1.0D - distance / IMPACT_RADIUS);
                    target = Math.max(target, localFalloff * impact * 1.10F);
                }
            }

            if (distance < FOOTSTEP_RADIUS && giant.walkAnimation.speed() > 0.2F) {
                float phase = giant.walkAnimation.position() * 0.45F * 0.6662F;
                // Raising |cos| to the 8th power turns the walk cycle into brief pulses at each
                // footfall instead of a constant wobble.
                float stepPulse = (float) Math.pow(Math.abs(Math.cos(phase)), 8.0D);
                float localFalloff = (float) (1.0D - distance / FOOTSTEP_RADIUS);
                // Footsteps contribute at most 0.10, which keeps them far weaker than impacts or
                // the cataclysm charge.
                target = Math.max(target, localFalloff * stepPulse * Math.min(1.0F, giant.walkAnimation.speed()) * 0.10F);
            }
        }

        target = Math.max(target, ClientCreeperFx.currentShake());
        // Shake rises faster than it falls, covering 60% or 30% of the gap per tick; from 0 toward
        // a target of 1 it goes 0.6, then 0.84.
        if (target > shakeStrength) {
            shakeStrength += (target - shakeStrength) * 0.60F;
        } else {
            shakeStrength += (target - shakeStrength) * 0.30F;
        }
        // Snaps the residue to zero so the camera handler can skip work once the shake has
        // decayed.
        if (target <= 0.0F && shakeStrength < 0.002F) {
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
        // At strength 1 the amplitude is 7.5; summed peaks reach about 5.25 for pitch, 4.05 for
        // yaw and 4.1 for roll. The mismatched frequencies and phase offsets keep the motion from
        // repeating obviously.
        float amplitude = 7.50F * shakeStrength;
        float pitchOffset = (float) (Math.sin(time * 1.85D) * amplitude * 0.52D + Math.sin(time * 5.90D + 0.7D) * amplitude * 0.18D);
        float yawOffset = (float) (Math.sin(time * 1.37D + 1.4D) * amplitude * 0.38D + Math.sin(time * 4.75D) * amplitude * 0.16D);
        float rollOffset = (float) (Math.sin(time * 2.15D + 2.2D) * amplitude * 0.55D);

        event.setPitch(event.getPitch() + pitchOffset);
        event.setYaw(event.getYaw() + yawOffset);
        event.setRoll(event.getRoll() + rollOffset);
    }
}
