/*
 * Turns nearby ancient giant endermen into client-side visuals and camera motion. On each post
 * tick, onClientTick collects giants within 160 blocks of the camera entity and spawns particles
 * for each one based on its combat phase and current action. It also folds every giant's distance
 * into a darkness target and a shake target, keeping the largest of each. The darkness goes
 * straight to ClientEnderFx. The shake target is first raised to ClientEnderFx.currentShake() and
 * then eases the static shakeStrength. onCameraAngles only reads shakeStrength, each frame, and
 * adds sine wobble to pitch, yaw and roll.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.AncientGiantEndermanEntity;
import com.welnorex.divinity.entity.client.AncientGiantEndermanRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client-only handler. Each unpaused tick it scans giants near the camera, spawns particles
 * for each one, sets the ambient darkness and eases one shake level that onCameraAngles turns into
 * camera rotation.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAncientGiantEndermanEffects {
    /**
     * Both the search box size and a true distance cap: a corner of the inflated box can lie
     * farther than 160 blocks, so the loop also checks the real distance.
     */
    private static final double RANGE = 160.0;
    /**
     * Walking giants below phase 2 add footstep shake inside this distance, scaled linearly from
     * full at 0 blocks to nothing at 28.
     */
    private static final double FOOTSTEP_RADIUS = 28.0;

    /**
     * One shared random source scatters every particle position and velocity in this class.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Dust colours are RGB from 0 to 1 plus a particle scale: HALO rings the head from phase 3,
     * AURA_EDGE marks the aura edge, STAR alternates with end rods in the orbit and MOTE drifts
     * around the camera.
     */
    private static final DustParticleOptions HALO = new DustParticleOptions(new Vector3f(0.85f, 0.70f, 1.0f), 1.4f);
    private static final DustParticleOptions AURA_EDGE = new DustParticleOptions(new Vector3f(0.35f, 0.05f, 0.55f), 1.6f);
    private static final DustParticleOptions STAR = new DustParticleOptions(new Vector3f(0.95f, 0.90f, 1.0f), 1.1f);
    private static final DustParticleOptions MOTE = new DustParticleOptions(new Vector3f(0.70f, 0.50f, 1.0f), 0.8f);

    /**
     * Written only by onClientTick and read by onCameraAngles; zero means no camera offset at all.
     */
    private static float shakeStrength;

    private ClientAncientGiantEndermanEffects() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Entity camera = minecraft.getCameraEntity();
        // With no world or camera, shake and darkness are cleared so neither carries over when a
        // level is loaded again.
        if (level == null || camera == null) {
            shakeStrength = 0.0f;
            ClientEnderFx.setAmbientDarkness(0.0f);
            return;
        }
        // When paused, the handler returns before touching any state, so shake and darkness hold
        // their values instead of decaying.
        if (minecraft.isPaused()) {
            return;
        }

        // Both targets are maxima over all giants, never sums, so several giants shake or darken
        // no more than the strongest one alone.
        float targetShake = 0.0f;
        float targetDark = 0.0f;
        AABB area = camera.getBoundingBox().inflate(RANGE);
        for (AncientGiantEndermanEntity giant : level.getEntitiesOfClass(AncientGiantEndermanEntity.class,
                area, e -> !e.isRemoved())) {
            double dist = camera.distanceTo(giant);
            if (dist > RANGE) {
                continue;
            }
            int phase = giant.getCombatPhase();
            float age = giant.tickCount;
            // The renderer's hover offset at partial tick 0 lifts the particle centre to match the
            // drawn body height.
            float hover = AncientGiantEndermanRenderer.hoverOffset(giant, 0.0f);
            Vec3 center = giant.position().add(0.0, hover, 0.0);

            // Portal particles around the body; more of them with each phase.
            for (int i = 0; i < 1 + phase; i++) {
                // With 1 + phase particles per tick (phase 0 gives 1, phase 3 gives 4), spread
                // over a 4 by 20 by 4 block column above the centre.
                double px = center.x + (RANDOM.nextDouble() - 0.5) * 4.0;
                double py = center.y + RANDOM.nextDouble() * 20.0;
                double pz = center.z + (RANDOM.nextDouble() - 0.5) * 4.0;
                level.addParticle(ParticleTypes.PORTAL, px, py, pz,
                        (RANDOM.nextDouble() - 0.5) * 4.0, -RANDOM.nextDouble() * 2.0,
                        (RANDOM.nextDouble() - 0.5) * 4.0);
            }

            // Orbiting particles from phase 1 on; more of them and faster with each phase.
            if (phase >= 1 && giant.tickCount % 2 == 0) {
                // Example: phase 2 gives 6 orbs spaced 60 degrees apart that advance 0.051 radians
                // per tick, spawned only on even ticks.
                int orbs = 2 + phase * 2;
                for (int i = 0; i < orbs; i++) {
                    double angle = age * (0.035 + phase * 0.008) + i * Math.PI * 2.0 / orbs;
                    // The orbit radius wobbles between 5.5 and 8.5 and the height between 5 and 13
                    // above the centre, each orb out of step with the others by its index.
                    double orbitRadius = 7.0 + Math.sin(age * 0.03 + i) * 1.5;
                    double height = 9.0 + Math.sin(age * 0.05 + i * 1.7) * 4.0;
                    level.addParticle(i % 2 == 0 ? ParticleTypes.END_ROD : STAR,
                            center.x + Math.cos(angle) * orbitRadius,
                            center.y + height,
                            center.z + Math.sin(angle) * orbitRadius, 0.0, 0.0, 0.0);
                }
            }

            // Ring of aura particles sitting on the aura's current edge.
            if (phase >= 1) {
                // The clamp keeps any phase past the end of the table on the table's last radius.
                double auraRadius = AncientGiantEndermanEntity.AURA_RADIUS[Mth.clamp(phase, 0,
                        AncientGiantEndermanEntity.AURA_RADIUS.length - 1)];
                // Phases 1 and 2 place 1 or 2 edge particles per tick, phase 3 and above place 4.
                int ringCount = phase >= 3 ? 4 : phase;
                for (int i = 0; i < ringCount; i++) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                    level.addParticle(AURA_EDGE, giant.getX() + Math.cos(angle) * auraRadius,
                            giant.getY() + 0.3, giant.getZ() + Math.sin(angle) * auraRadius,
                            0.0, 0.02, 0.0);
                }
            }

            // From phase 3: a halo ring near the head and reverse-portal particles at the feet.
            if (phase >= 3) {
                float bodyRad = giant.yBodyRot * Mth.DEG_TO_RAD;
                // Forward comes from body yaw (yaw 0 gives (0, 0, -1)); side is forward turned 90
                // degrees in the horizontal plane.
                Vec3 forward = new Vec3(Mth.sin(bodyRad), 0.0, -Mth.cos(bodyRad));
                Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
                Vec3 headApprox = center.add(0.0, 19.0, 0.0).add(forward.scale(1.6));
                if (giant.tickCount % 2 == 0) {
                    for (int i = 0; i < 12; i++) {
                        double a = age * 0.02 + i * Math.PI * 2.0 / 12.0;
                        // Twelve points on a vertical circle of radius 3.2 in the side/up plane,
                        // turning 0.02 radians per tick around a spot 19 up and 1.6 forward.
                        Vec3 p = headApprox.add(side.scale(Math.cos(a) * 3.2)).add(0.0, Math.sin(a) * 3.2, 0.0);
                        level.addParticle(HALO, p.x, p.y, p.z, 0.0, 0.0, 0.0);
                    }
                }
                level.addParticle(ParticleTypes.REVERSE_PORTAL,
                        giant.getX() + (RANDOM.nextDouble() - 0.5) * 3.0, giant.getY() + 0.2,
                        giant.getZ() + (RANDOM.nextDouble() - 0.5) * 3.0,
                        0.0, -0.02, 0.0);
            }

            // Particle burst from the eyes early in action 5.
            if (giant.getClientAction() == 5
                    && giant.getClientActionAge(0.0f) < 24.0f) {
                float bodyRad = giant.yBodyRot * Mth.DEG_TO_RAD;
                // The eye point sits 18.2 above the hovered centre and 1.4 along (-sin, cos) of
                // body yaw.
                Vec3 eye = center.add(-Mth.sin(bodyRad) * 1.4, 18.2, Mth.cos(bodyRad) * 1.4);
                for (int i = 0; i < 8; i++) {
                    // The always-visible variant keeps the burst from being dropped by the usual
                    // distance limit, since the eye can be far above the camera.
                    level.addAlwaysVisibleParticle(ParticleTypes.PORTAL, true, eye.x, eye.y, eye.z,
                            (RANDOM.nextDouble() - 0.5) * 10.0, (RANDOM.nextDouble() - 0.5) * 10.0,
                            (RANDOM.nextDouble() - 0.5) * 10.0);
                }
                level.addAlwaysVisibleParticle(ParticleTypes.END_ROD, true, eye.x, eye.y, eye.z,
                        (RANDOM.nextDouble() - 0.5) * 0.2, (RANDOM.nextDouble() - 0.5) * 0.2,
                        (RANDOM.nextDouble() - 0.5) * 0.2);
            }

            // From phase 3 while alive: periodic field pulses around the giant and
            // motes drifting up around the camera when it is within 40 blocks.
            if (phase >= 3 && giant.deathTime <= 0) {
                // Every 40 ticks of the giant's own age, a pulse of radius 40 is sent around its
                // feet position.
                if (giant.tickCount % 40 == 0) {
                    ClientEnderFx.fieldPulse(giant.position(), 40.0);
                }
                double placeDx = camera.getX() - giant.getX();
                double placeDz = camera.getZ() - giant.getZ();
                // Horizontal distance only, squared to avoid a root: the camera's height does not
                // matter for the motes.
                if (placeDx * placeDx + placeDz * placeDz < 40.0 * 40.0) {
                    for (int i = 0; i < 2; i++) {
                        level.addParticle(i == 0 ? ParticleTypes.END_ROD : MOTE,
                                camera.getX() + (RANDOM.nextDouble() - 0.5) * 16.0,
                                camera.getY() - 1.0 + RANDOM.nextDouble() * 4.0,
                                camera.getZ() + (RANDOM.nextDouble() - 0.5) * 16.0,
                                0.0, 0.015 + RANDOM.nextDouble() * 0.02, 0.0);
                    }
                }
            }

            // Particles pulled down around the feet during action 13.
            if (giant.getClientAction() == 13
                    && giant.getClientActionAge(0.0f) < 104.0f) {
                for (int i = 0; i < 6; i++) {
                    level.addAlwaysVisibleParticle(i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                            true, giant.getX() + (RANDOM.nextDouble() - 0.5) * 3.0,
                            giant.getY() + RANDOM.nextDouble() * 2.0,
                            giant.getZ() + (RANDOM.nextDouble() - 0.5) * 3.0,
                            0.0, -0.25 - RANDOM.nextDouble() * 0.2, 0.0);
                }
            }

            if (giant.deathTime > 0) {
                // Death shake falls off linearly over 80 blocks: at 40 blocks it is 0.5 times 0.5,
                // which is 0.25.
                targetShake = Math.max(targetShake, (float) Math.max(0.0, 1.0 - dist / 80.0) * 0.5f);
            }
            if (phase >= 2) {
                // Darkness falls off over 96 blocks: at 48 blocks it is 0.06 in phase 2 and 0.15
                // in phase 3.
                float render = (float) Mth.clamp(1.0 - dist / 96.0, 0.0, 1.0);
                targetDark = Math.max(targetDark, render * (phase >= 3 ? 0.30f : 0.12f));
            }
            if (dist < FOOTSTEP_RADIUS && giant.walkAnimation.speed() > 0.2f
                    && giant.getCombatPhase() < 2) {
                float step = giant.walkAnimation.position() * 0.35f * 0.6662f;
                // Raising |cos| to the 8th power turns the walk cycle into a short spike near each
                // multiple of pi, about every 13.5 units of walk position, so each step gives a
                // brief jolt.
                float impact = (float) Math.pow(Math.abs(Math.cos(step)), 8.0);
                float close = (float) (1.0 - dist / FOOTSTEP_RADIUS);
                // Example: at 14 blocks, speed 1 and the peak of a step, this gives 0.5 times 1
                // times 0.10, which is 0.05.
                targetShake = Math.max(targetShake,
                        close * impact * Math.min(1.0f, giant.walkAnimation.speed()) * 0.10f);
            }
        }

        // Sent on every unpaused tick, so darkness returns to 0 once no qualifying giant is near.
        ClientEnderFx.setAmbientDarkness(targetDark);
        // Also honour shake requested through ClientEnderFx.
        targetShake = Math.max(targetShake, ClientEnderFx.currentShake());

        // The shake rises by 60% of the gap and falls by 30%: from 0 toward 0.5 it goes 0.3 then
        // 0.42, and from 0.5 toward 0 it goes 0.35 then 0.245.
        if (targetShake > shakeStrength) {
            shakeStrength += (targetShake - shakeStrength) * 0.6f;
        } else {
            shakeStrength += (targetShake - shakeStrength) * 0.3f;
        }
        // Proportional easing only approaches zero, so a tiny leftover is snapped to exactly 0
        // once nothing requests shake.
        if (targetShake <= 0.0f && shakeStrength < 0.002f) {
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
        // The time is in ticks plus the partial tick, so the wobble moves smoothly between ticks.
        double t = minecraft.level.getGameTime() + event.getPartialTick();
        // The player's screen-effect scale multiplies the amplitude, and a setting of 0 removes
        // the shake.
        float scale = (float) (double) minecraft.options.screenEffectScale().get();
        float amplitude = 6.5f * shakeStrength * Mth.clamp(scale, 0.0f, 1.0f);
        // Two sines of unrelated frequency keep the motion from looking periodic; at strength 1
        // and scale 1, pitch can reach 6.5 times 0.66, about 4.3 degrees.
        float pitchOffset = (float) (Math.sin(t * 1.7) * amplitude * 0.5
                + Math.sin(t * 5.3 + 0.7) * amplitude * 0.16);
        float yawOffset = (float) (Math.sin(t * 1.3 + 1.4) * amplitude * 0.36
                + Math.sin(t * 4.4) * amplitude * 0.14);
        float rollOffset = (float) (Math.sin(t * 2.05 + 2.2) * amplitude * 0.5);
        // Offsets are added to the incoming angles, so the shake handlers in the other giant
        // effect classes stack with this one.
        event.setPitch(event.getPitch() + pitchOffset);
        event.setYaw(event.getYaw() + yawOffset);
        event.setRoll(event.getRoll() + rollOffset);
    }
}
