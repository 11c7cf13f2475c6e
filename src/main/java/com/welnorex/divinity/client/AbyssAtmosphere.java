package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.AbyssDrift;
import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client-side atmosphere for the Abyss: fog colour and distance, ambient motes, the looping
 * hum and wind, footsteps from nowhere and the drift FOV boost, all updated in one client tick.
 *
 * <p>The halls are detected from the camera: upper layer, below y 757 and with sky light of
 * at most 3 at the eye.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AbyssAtmosphere {

    private AbyssAtmosphere() {
    }

    private static final Vector3f HALL_FOG = new Vector3f(0.03f, 0.028f, 0.04f);
    private static final Vector3f VOID_FOG = new Vector3f(0.006f, 0.014f, 0.022f);

    /** Smoothed 0..1: how much the camera is inside the halls. */
    private static float hall;
    /** Smoothed 0..1: how far below the upper sky layer the camera is (1 minus {@link #upperSky}). */
    private static float depths;
    /** Smoothed 0..1: how much the player is drifting. Drives the wind, the trail motes and the FOV. */
    private static float drift;

    /** Smoothstep from 0 at y 520 to 1 at y 560. */
    public static float upperSky(double cameraY) {
        // Smoothstep with zero slope at both ends, so the blend eases in and out. For example, y
        // 540 gives t 0.5 and a result of 0.5, while y 530 gives t 0.25 and a result of about
        // 0.156.
        float t = Mth.clamp((float) ((cameraY - 520.0) / 40.0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /** Current {@link #depths} strength; 0 while the player is not in the Abyss. */
    public static float depths() {
        return inAbyss ? depths : 0.0f;
    }

    private static boolean isAbyss(ClientLevel level) {
        return level != null && level.dimension().equals(AbyssDimensions.THE_ABYSS);
    }

    private static boolean inAbyss;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // Outside the Abyss every smoothed value resets, so re-entry starts from zero. stopSounds
        // only lowers the targets, so running loops fade out rather than cutting off.
        if (!isAbyss(level) || player == null) {
            inAbyss = false;
            drift = 0.0f;
            depths = 0.0f;
            hall = 0.0f;
            stopSounds();
            // Once the level itself is gone, drop the loops; they are recreated on re-entry.
            if (level == null) {
                hum = null;
                wind = null;
            }
            return;
        }
        inAbyss = true;
        // While paused, inAbyss stays true and the smoothed values freeze, so the FOV boost and
        // depths() hold their last values.
        if (mc.isPaused()) {
            return;
        }

        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        BlockPos camPos = BlockPos.containing(cam);
        float spaceness = upperSky(cam.y);
        int skyLight = level.getBrightness(LightLayer.SKY, camPos);
        // The spaceness > 0.5 test limits indoors to the upper layer, which begins above y 540.
        float indoors = spaceness > 0.5f && cam.y < 757.0 && skyLight <= 3 ? 1.0f : 0.0f;
        // Exponential easing covers 6% of the remaining gap each tick, so it takes roughly 38
        // ticks to get most of the way.
        hall += (indoors - hall) * 0.06f;
        depths += ((1.0f - spaceness) - depths) * 0.1f;

        boolean falling = AbyssDrift.isDrifting(player);
        // Drift eases in at 6% per tick and out faster at 10% per tick.
        drift += ((falling ? 1.0f : 0.0f) - drift) * (falling ? 0.06f : 0.1f);

        RandomSource r = level.random;
        motes(level, player, cam, spaceness, r);
        sounds(mc, cam, spaceness);
        footsteps(level, player, spaceness, r);
    }

    // ---- particles ----

    private static void motes(ClientLevel level, LocalPlayer player, Vec3 cam, float spaceness, RandomSource r) {
        // Drift trail: bright motes well below the camera.
        if (drift > 0.2f) {
            for (int i = 0; i < 3; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rad = 2.0 + r.nextDouble() * 14.0;
                AbyssMoteParticle.spawn(level,
                        cam.x + Math.cos(a) * rad, cam.y - 8.0 - r.nextDouble() * 30.0, cam.z + Math.sin(a) * rad,
                        0.0, 0.0, 0.0,
                        0.92f, 0.9f, 1.0f, 0.85f * drift, 0.05f + r.nextFloat() * 0.06f,
                        50, true, 0.0f, 6);
            }
        }
        // hall < 0.5 splits the upper layer into open sky and halls, matching the threshold the
        // fog shape uses.
        if (spaceness > 0.5f && hall < 0.5f) {
            // Upper layer under the open sky: motes drifting upward.
            if (r.nextFloat() < 0.55f) {
                double a = r.nextDouble() * Math.PI * 2;
                double rad = 2.0 + r.nextDouble() * 22.0;
                AbyssMoteParticle.spawn(level,
                        cam.x + Math.cos(a) * rad, cam.y - 2.0 + r.nextDouble() * 9.0, cam.z + Math.sin(a) * rad,
                        0.0, 0.004 + r.nextDouble() * 0.006, 0.0,
                        0.88f, 0.82f, 1.0f, 0.42f, 0.05f + r.nextFloat() * 0.07f, 140 + r.nextInt(120), true, 0.012f, 5);
            }
        } else if (spaceness > 0.5f) {
            // Halls: sparse dust sinking slowly.
            if (r.nextFloat() < 0.3f) {
                double a = r.nextDouble() * Math.PI * 2;
                double rad = 1.0 + r.nextDouble() * 9.0;
                AbyssMoteParticle.spawn(level,
                        cam.x + Math.cos(a) * rad, cam.y - 1.5 + r.nextDouble() * 4.0, cam.z + Math.sin(a) * rad,
                        0.0, -0.002, 0.0,
                        0.7f, 0.7f, 0.74f, 0.35f, 0.03f + r.nextFloat() * 0.04f, 100 + r.nextInt(80), false, 0.008f, 6);
            }
        } else if (cam.y < -430.0) {
            // Near the bottom: motes rising from just above y -499.
            if (r.nextFloat() < 0.5f) {
                double a = r.nextDouble() * Math.PI * 2;
                double rad = 2.0 + r.nextDouble() * 24.0;
                // These spawn at a fixed height near the floor whatever the camera height is, so
                // the camera can be up to about 70 blocks above them.
                double x = cam.x + Math.cos(a) * rad;
                double z = cam.z + Math.sin(a) * rad;
                AbyssMoteParticle.spawn(level,
                        x, -498.8 + r.nextDouble() * 3.0, z,
                        0.0, 0.012 + r.nextDouble() * 0.012, 0.0,
                        0.35f, 0.85f, 0.95f, 0.45f, 0.04f + r.nextFloat() * 0.05f, 160 + r.nextInt(120), true, 0.01f, 6);
            }
        } else if (r.nextFloat() < 0.25f) {
            // Elsewhere: rare wandering motes around the camera.
            double a = r.nextDouble() * Math.PI * 2;
            double rad = 3.0 + r.nextDouble() * 20.0;
            AbyssMoteParticle.spawn(level,
                    cam.x + Math.cos(a) * rad, cam.y - 10.0 + r.nextDouble() * 20.0, cam.z + Math.sin(a) * rad,
                    0.0, 0.0, 0.0,
                    0.7f, 0.55f, 1.0f, 0.4f, 0.04f + r.nextFloat() * 0.04f, 120, true, 0.006f, 6);
        }
    }

    // ---- sound ----
    // The loops fade toward `target` and stop themselves once silent; nothing cuts the
    // volume directly.
    private abstract static class FadingLoop extends AbstractTickableSoundInstance {
        float target;

        FadingLoop(SoundEvent ev, float pitch) {
            // canStartSilent lets the sound manager start this loop even though it begins nearly
            // silent.
            super(ev, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            this.pitch = pitch;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        @Override
        public void tick() {
            // Each sound tick closes 5% of the gap to target. A loop only stops after its target
            // is zero and it has faded below 0.01.
            volume += (target - volume) * 0.05f;
            if (target <= 0.0f && volume < 0.01f) {
                stop();
            }
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    private static final class HumSound extends FadingLoop {
        HumSound(SoundEvent ev) {
            super(ev, 1.0f);
        }
    }

    private static final class WindSound extends FadingLoop {
        WindSound(SoundEvent ev) {
            super(ev, 0.55f);
        }
    }

    private static HumSound hum;
    private static WindSound wind;

    private static void sounds(Minecraft mc, Vec3 cam, float spaceness) {
        // The hum plays only in the hall height band, y 703 to 712, once the hall blend is past
        // half.
        boolean inHalls = hall > 0.5f && cam.y >= 703.0 && cam.y <= 712.0;
        float humTarget = inHalls ? 0.55f : 0.0f;
        // A new instance replaces one that is null, has stopped itself after fading out, or is no
        // longer playing in the sound manager.
        if (humTarget > 0.0f && (hum == null || hum.isStopped() || !mc.getSoundManager().isActive(hum))) {
            hum = new HumSound(ModSounds.AMBIENT_ABYSS_HUM.get());
            mc.getSoundManager().play(hum);
        }
        // The target is written after play, so a new loop fades up from 0.01.
        if (hum != null) hum.target = humTarget;

        // The wind only starts once drift exceeds about 0.143, which gives 0.05 / 0.35.
        float windTarget = drift * 0.35f;
        if (windTarget > 0.05f && (wind == null || wind.isStopped() || !mc.getSoundManager().isActive(wind))) {
            wind = new WindSound(SoundEvents.ELYTRA_FLYING);
            mc.getSoundManager().play(wind);
        }
        if (wind != null) wind.target = windTarget;
    }

    /** Fade the loops out. */
    private static void stopSounds() {
        if (hum != null) hum.target = 0.0f;
        if (wind != null) wind.target = 0.0f;
    }

    // ---- footsteps from nowhere ----
    // Now and then a short run of steps is staged 9-14 blocks behind the player and walks
    // sideways past them.
    private static int stepsLeft;
    private static int stepsTimer;
    /**
     * The first run can come after 2400 ticks, which is 2 minutes at 20 ticks a second.
     */
    private static int stepsCooldown = 2400;
    private static double stepX, stepY, stepZ;
    private static double stepDX, stepDZ;

    private static void footsteps(ClientLevel level, LocalPlayer player, float spaceness, RandomSource r) {
        if (stepsLeft > 0) {
            // Steps are spaced 7 to 9 ticks apart. Each step moves 0.75 blocks along the sideways
            // direction.
            if (--stepsTimer > 0) return;
            stepsTimer = 7 + r.nextInt(3);
            stepsLeft--;

            stepX += stepDX * 0.75;
            stepZ += stepDZ * 0.75;
            level.playLocalSound(stepX, stepY, stepZ, SoundEvents.STONE_STEP, SoundSource.AMBIENT,
                    0.28f + r.nextFloat() * 0.10f, 0.85f + r.nextFloat() * 0.12f, false);
            return;
        }

        // The cooldown does not count down below the upper layer or while drifting, so time spent
        // there does not bring the next run closer.
        if (spaceness < 0.5f || drift > 0.1f) { // only in the upper layer and not while drifting
            return;
        }
        if (--stepsCooldown > 0) return;
        // The cooldown is 4800 to 11999 ticks.
        stepsCooldown = 4800 + r.nextInt(7200); // 4-10 minutes

        // Start behind the player at their height, then walk at a right angle to that direction.
        double yaw = Math.toRadians(player.getYRot());
        // This points opposite the facing direction, jittered by up to 0.8 rad either side.
        double behind = yaw + Math.PI + (r.nextDouble() - 0.5) * 1.6;
        double dist = 9.0 + r.nextDouble() * 5.0;
        // Minecraft's yaw gives a facing vector of (-sin, cos). This places the start dist blocks
        // along the behind direction.
        stepX = player.getX() - Math.sin(behind) * dist;
        stepZ = player.getZ() + Math.cos(behind) * dist;
        stepY = player.getY();
        double sideways = behind + (r.nextBoolean() ? Math.PI / 2 : -Math.PI / 2);
        stepDX = -Math.sin(sideways);
        stepDZ = Math.cos(sideways);
        stepsLeft = 6 + r.nextInt(8);
        // The timer of 1 makes the first step play on the very next tick.
        stepsTimer = 1;
    }

    // Leave the fog to vanilla with a fluid in the camera or under blindness or darkness.
    static boolean vanillaVision(Camera camera) {
        return camera.getFluidInCamera() != FogType.NONE
                || camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    // ---- fog ----
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!isAbyss(Minecraft.getInstance().level) || vanillaVision(event.getCamera())) {
            return;
        }
        float spaceness = upperSky(event.getCamera().getPosition().y);
        // Void fog below, the sky's horizon colour above, hall fog indoors.
        Vector3f horizon = AbyssSky.horizonColour(1.0f);
        float r = Mth.lerp(spaceness, VOID_FOG.x, horizon.x);
        float g = Mth.lerp(spaceness, VOID_FOG.y, horizon.y);
        float b = Mth.lerp(spaceness, VOID_FOG.z, horizon.z);
        // Hall fog is scaled by spaceness, so it never applies below the upper layer even if hall
        // has not yet decayed.
        float t = hall * spaceness;
        event.setRed(Mth.lerp(t, r, HALL_FOG.x));
        event.setGreen(Mth.lerp(t, g, HALL_FOG.y));
        event.setBlue(Mth.lerp(t, b, HALL_FOG.z));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only plain terrain fog is replaced. Sky fog, fluids, blindness and darkness keep vanilla
        // values.
        if (!isAbyss(Minecraft.getInstance().level) || event.getType() != FogType.NONE
                || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || vanillaVision(event.getCamera())) {
            return;
        }
        float far = event.getFarPlaneDistance();
        float spaceness = upperSky(event.getCamera().getPosition().y);
        float t = hall * spaceness;

        // Closer fog in the void, near-vanilla distances in the upper layer.
        float start = Mth.lerp(spaceness, far * 0.12f, far * 0.30f);
        // For example, with far 192 the void fog runs from 23.04 to 176.64, and the upper-layer
        // fog runs from 57.6 to 192.
        float end = Mth.lerp(spaceness, far * 0.92f, far);

        // Indoors: a close fog, ending at most 56 blocks out.
        if (hall > 0.0f) {
            start = Mth.lerp(t, start, 2.0f);
            end = Mth.lerp(t, end, Math.min(far, 56.0f));
        }
        event.setNearPlaneDistance(start);
        event.setFarPlaneDistance(end);
        // Cylinder under the open sky of the upper layer, sphere everywhere else.
        event.setFogShape(spaceness > 0.5f && t < 0.5f ? FogShape.CYLINDER : FogShape.SPHERE);
        // The event must be cancelled for the new near, far and shape values to take effect.
        event.setCanceled(true);
    }

    // ---- FOV ----
    // Widens the view while drifting, easing with `drift`.
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (drift > 0.01f && inAbyss) {
            // This multiplies the FOV by up to 1.07 at full drift.
            event.setFOV(event.getFOV() * (1.0 + 0.07 * drift));
        }
    }
}
