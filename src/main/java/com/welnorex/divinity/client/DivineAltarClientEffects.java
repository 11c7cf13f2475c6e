/*
 * Drives client-side camera shake from nearby active altars. Both note methods record a shake
 * source with a radius, a strength and the game time it was last reported. Each client tick drops
 * sources that were not refreshed recently, finds the strongest shake felt at the camera eye, and
 * eases the shared static shakeStrength toward it. The camera-angle event then turns that strength
 * into sine-wave pitch, yaw and roll offsets. A source must keep being reported to persist,
 * because a stale entry is removed within a few ticks.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.ritual.altar.RitualVisualSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class DivineAltarClientEffects {
    /**
     * Keyed by a packed block position or a caller-chosen key, so a later report under the same
     * key replaces the earlier entry instead of adding a second source.
     */
    private static final Map<Long, VisibleAltar> VISIBLE_ALTARS = new HashMap<>();

    /**
     * Smoothed shake strength: written only by onClientTick and read by onCameraAngles every
     * frame.
     */
    private static float shakeStrength;

    private DivineAltarClientEffects() {
    }

    public static void noteVisibleActiveAltar(BlockPos pos, RitualVisualSettings visual, long gameTime, float strengthMultiplier) {
        // A negative multiplier clamps to zero, which the check below then rejects; for example,
        // shake strength 0.8 with multiplier 0.5 records 0.4.
        float effectiveStrength = visual.screenShakeStrength() * Math.max(0.0F, strengthMultiplier);

        if (effectiveStrength <= 0.0F || visual.screenShakeRadius() <= 0.0F) {
            return;
        }

        VISIBLE_ALTARS.put(pos.asLong(), new VisibleAltar(pos.immutable(), visual.screenShakeRadius(), effectiveStrength, gameTime));
    }

    /**
     * Unlike noteVisibleActiveAltar, the caller chooses the key, so an entry here can overwrite
     * one stored under a position's asLong value.
     */
    public static void noteShake(long key, BlockPos pos, float radius, float strength, long gameTime) {
        if (strength <= 0.0F || radius <= 0.0F) {
            return;
        }
        VISIBLE_ALTARS.put(key, new VisibleAltar(pos.immutable(), radius, strength, gameTime));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getCameraEntity() == null) {
            // Clearing here keeps sources and residual shake from carrying over when the player
            // leaves a world or has no camera.
            VISIBLE_ALTARS.clear();
            shakeStrength = 0.0F;
            return;
        }

        // Forget altars that have not been reported for a few ticks.
        long gameTime = minecraft.level.getGameTime();
        Iterator<VisibleAltar> iterator = VISIBLE_ALTARS.values().iterator();
        while (iterator.hasNext()) {
            VisibleAltar altar = iterator.next();
            // The comparison is strict, so a source last seen at tick 100 survives through tick
            // 105 and is dropped at tick 106.
            if (gameTime - altar.lastSeenGameTime() > 5L) {
                iterator.remove();
            }
        }

        Entity cameraEntity = minecraft.getCameraEntity();
        Vec3 camera = cameraEntity.getEyePosition();
        float strongest = 0.0F;

        for (VisibleAltar altar : VISIBLE_ALTARS.values()) {
            // The measuring point is 0.85 above the block centre, passed through
            // SableCompat.toWorld before the distance to the eye is taken.
            Vec3 center = SableCompat.toWorld(minecraft.level, Vec3.atCenterOf(altar.pos()).add(0.0D, 0.85D, 0.0D));
            double distance = center.distanceTo(camera);
            if (distance > altar.radius()) {
                continue;
            }

            float rawDistanceFactor = (float) Math.max(0.0D, 1.0D - distance / altar.radius());
            float distanceFactor = (float) Math.sqrt(rawDistanceFactor);
            // The sqrt keeps the falloff gentle and the 0.35 floor keeps the shake noticeable at
            // the edge: at the centre the full strength applies, at half radius 0.35 + 0.65 ×
            // 0.707 ≈ 0.81 of it, and at the radius 0.35.
            float candidate = altar.strength() * (0.35F + 0.65F * distanceFactor);
            strongest = Math.max(strongest, candidate);
        }

        // Ease toward the strongest nearby shake.
        shakeStrength += (strongest - shakeStrength) * 0.30F;
        // Each tick closes 30% of the gap (0 toward 1 gives 0.3, then 0.51, then 0.657), so
        // without this snap the value would only approach zero and never reach it.
        if (strongest <= 0.0F && shakeStrength < 0.001F) {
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

        // Adding the partial tick lets the sine waves advance smoothly between game ticks.
        double time = minecraft.level.getGameTime() + event.getPartialTick();
        // At strength 1 the pitch offset peaks near 2.8 × (0.45 + 0.10) = 1.54 degrees, yaw near
        // 1.04 and roll near 0.50.
        float amplitude = 2.8F * shakeStrength;

        float pitchShake = (float) (
                Math.sin(time * 1.55D) * amplitude * 0.45D
                        + Math.sin(time * 5.10D + 0.90D) * amplitude * 0.10D
        );

        float yawShake = (float) (
                Math.sin(time * 1.18D + 1.60D) * amplitude * 0.28D
                        + Math.sin(time * 4.25D) * amplitude * 0.09D
        );

        float rollShake = (float) (
                Math.sin(time * 1.82D + 0.55D) * amplitude * 0.18D
        );

        event.setPitch(event.getPitch() + pitchShake);
        event.setYaw(event.getYaw() + yawShake);
        event.setRoll(event.getRoll() + rollShake);
    }

    private record VisibleAltar(BlockPos pos, float radius, float strength, long lastSeenGameTime) {
    }
}
