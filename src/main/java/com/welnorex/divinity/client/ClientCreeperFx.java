package com.welnorex.divinity.client;

import com.welnorex.divinity.network.AncientCreeperFxPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client-side presentation for creeper-derived attack effects delivered by
 * {@link AncientCreeperFxPayload}: blasts, shell trails, ground rings, the final-breath charge-up,
 * plus screen flash, warm glow and camera shake. Nothing here touches combat.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientCreeperFx {
    /** Sound propagation speed in blocks per tick for delayed sounds. */
    private static final double SOUND_SPEED = 17.0;

    /**
     * Live effects; each is ticked once per client tick and removed when its tick returns true.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * Effects queued since the last drain; they join EFFECTS at the next drain.
     */
    private static final List<Effect> ADDED = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();

    // Screen-effect state: raised instantly, decayed every client tick.
    private static float flash;   // white overlay 0..1
    private static float glow;    // warm overlay 0..1
    private static float shake;   // camera shake amplitude; 0 = none

    private ClientCreeperFx() {
    }

    public static void handle(AncientCreeperFxPayload p) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Shells and final breaths floor their duration at one tick so age/total never divides by
        // zero. Kind 2 passes time() as the ring's per-tick growth, not a duration.
        switch (p.kind()) {
            // Plain blast.
            case AncientCreeperFxPayload.KIND_BLAST -> blast(mc.level, p.a(), p.size(), true);
            // Shell: a fire trail arcing from a() to b() over time() ticks.
            case AncientCreeperFxPayload.KIND_SHELL -> add(new Shell(p.a(), p.b(),
                    Math.max(1, (int) p.time()), p.size()));
            // Shockwave ring: an expanding ring hugging the local ground contour.
            case AncientCreeperFxPayload.KIND_RING -> add(new Ring(p.a(), p.size(), p.time(), false, 0.7f));
            // The final breath's charge-up.
            case AncientCreeperFxPayload.KIND_FINAL_BREATH -> add(new FinalBreath(p.a(),
                    Math.max(1, (int) p.time())));
            // Handled by ClientBlastFx.
            case AncientCreeperFxPayload.KIND_SHOCKWAVE, AncientCreeperFxPayload.KIND_FIRE_BLAST, AncientCreeperFxPayload.KIND_GREAT_CATACLYSM -> ClientBlastFx.handle(p);
            // Unknown kinds are ignored.
            default -> {
            }
        }
    }

    /** Current camera-shake amplitude. */
    public static float currentShake() {
        return shake;
    }

    /** Raises the shake amplitude (decays at 0.955/tick). */
    static void addShake(float degrees) {
        // Overlapping sources take the maximum rather than stacking.
        shake = Math.max(shake, degrees);
    }

    static void addFlash(float amount) {
        flash = Math.max(flash, Mth.clamp(amount, 0.0f, 1.0f));
    }

    private static void add(Effect effect) {
        ADDED.add(effect);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null || mc.isPaused()) {
            // A pause freezes all effects and overlays as they are; leaving the world drops
            // everything so nothing carries into the next one.
            if (level == null) {
                EFFECTS.clear();
                ADDED.clear();
                flash = 0f;
                glow = 0f;
                shake = 0f;
            }
            return;
        }
        // Effects are queued in ADDED so ticking never modifies EFFECTS while iterating it.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        // Glow decays before effects tick, so a running final breath re-raises it each tick and it
        // fades only after that effect ends; 0.5 falls to 0.425 in one tick.
        glow *= 0.85f;
        var effIt = EFFECTS.iterator();
        while (effIt.hasNext()) {
            if (effIt.next().tick(level)) effIt.remove();
        }
        // Effects queued by other effects during this tick join here and first tick on the next
        // one.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        // Linear decay while the flash is strong, exponential once it drops to 0.6.
        flash = flash > 0.6f ? flash - 0.02f : flash * 0.92f;
        // From full strength the flash takes 20 ticks to reach 0.6. Tiny values snap to zero so
        // the decay ends.
        if (flash < 0.004f) flash = 0f;
        shake *= 0.955f; // ~15-tick half life
        if (shake < 0.003f) shake = 0f;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        var options = Minecraft.getInstance().options;
        // The screen-effect scale and the "hide lightning flashes" setting both apply.
        float f = Mth.clamp((float) options.screenEffectScale().get().doubleValue(), 0f, 1f);
        // With lightning flashes hidden, the white overlay drops to 15% strength.
        float white = Mth.clamp(flash, 0f, 1f) * f
                * (options.hideLightningFlash().get() ? 0.15f : 1f);
        float warm = Mth.clamp(glow, 0f, 1f) * f;
        if (white <= 0.003f && warm <= 0.003f) return;
        var g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // Both values are clamped to 0..1, so alpha fits the top byte: warm 0.5 gives alpha 127.
        // Warm is drawn first so white lies on top.
        if (warm > 0.003f) g.fill(0, 0, w, h, ((int) (warm * 255f) << 24) | 0xFFF2D8);
        if (white > 0.003f) g.fill(0, 0, w, h, ((int) (white * 255f) << 24) | 0xFFFFFF);
    }

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    /** 1 at the camera, fading linearly to 0 at {@code range} blocks. */
    private static float near(Vec3 at, double range) {
        // Example: range 80 with the camera 40 blocks away gives 0.5.
        return (float) Mth.clamp(1.0 - camera().distanceTo(at) / range, 0.0, 1.0);
    }

    /** Spawns a particle that is always visible, regardless of distance. */
    private static void particle(ClientLevel level, ParticleOptions type, double x, double y, double z,
                                 double dx, double dy, double dz) {
        level.addAlwaysVisibleParticle(type, true, x, y, z, dx, dy, dz);
    }

    private static double spread(double amount) {
        return (RANDOM.nextDouble() - 0.5) * 2.0 * amount;
    }

    private static void sound(ClientLevel level, Vec3 at, SoundEvent event,
                              float volume, float pitch) {
        level.playLocalSound(at.x, at.y, at.z, event, SoundSource.HOSTILE,
                volume, pitch, false);
    }

    /** Plays a sound after its speed-of-sound delay from the blast point. */
    private static void delayedSound(Vec3 at, SoundEvent event,
                                     float volume, float pitch, int extraDelay) {
        // At 17 blocks per tick, a blast 170 blocks away is heard 10 ticks later.
        int delay = (int) (camera().distanceTo(at) / SOUND_SPEED) + extraDelay;
        add(new DelayedSound(at, event, volume, pitch, delay));
    }

    /** A blast scaled by {@code size}: flash, explosions, flames, lava, ground debris, smoke,
     *  a ground ring, sound, and proximity-based screen flash and shake. */
    private static void blast(ClientLevel level, Vec3 at, float size, boolean withSound) {
        // Clamping bounds the particle counts: s = 5 gives 6 emitters and 130 flames, s = 0.3
        // gives 1 emitter and 7 flames.
        double s = Mth.clamp(size, 0.3f, 5.0f);
        particle(level, ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 0, 0, 0);
        int e = 1 + (int) Math.round(s);
        for (int i = 0; i < e; i++) {
            particle(level, ParticleTypes.EXPLOSION_EMITTER,
                    at.x + spread(s * 1.2), at.y + 0.5 + spread(s * 0.6),
                    at.z + spread(s * 1.2), 0, 0, 0);
        }
        for (int i = 0; i < (int) (10 * s); i++) {
            Vec3 d = randomDirection();
            particle(level, ParticleTypes.EXPLOSION,
                    at.x + d.x * s * 2.5, at.y + 0.5 + Math.abs(d.y) * s * 2.0,
                    at.z + d.z * s * 2.5, 0, 0, 0);
        }
        for (int i = 0; i < (int) (26 * s); i++) {
            Vec3 d = randomDirection();
            double speed = (0.15 + RANDOM.nextDouble() * 0.35) * s;
            particle(level, ParticleTypes.FLAME, at.x, at.y + 0.8, at.z,
                    d.x * speed, Math.abs(d.y) * speed + 0.05, d.z * speed);
        }
        for (int i = 0; i < (int) (6 * s); i++) {
            particle(level, ParticleTypes.LAVA,
                    at.x + spread(s), at.y + 0.5, at.z + spread(s), 0, 0, 0);
        }
        BlockState state = groundState(level, at);
        if (!state.isAir()) {
            BlockParticleOption debris =
                    new BlockParticleOption(ParticleTypes.BLOCK, state);
            for (int i = 0; i < (int) (30 * s); i++) {
                particle(level, debris, at.x + spread(s * 1.5), at.y + 0.3, at.z + spread(s * 1.5),
                        spread(0.5 * s), 0.4 + RANDOM.nextDouble() * 0.6 * s, spread(0.5 * s));
            }
        }
        for (int i = 0; i < (int) (6 * s); i++) {
            particle(level, ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    at.x + spread(s), at.y + 0.5 + RANDOM.nextDouble() * s, at.z + spread(s),
                    spread(0.02), 0.04 + RANDOM.nextDouble() * 0.04, spread(0.02));
        }
        for (int i = 0; i < (int) (14 * s); i++) {
            particle(level, ParticleTypes.LARGE_SMOKE,
                    at.x + spread(s * 1.5), at.y + 0.5 + RANDOM.nextDouble() * s, at.z + spread(s * 1.5),
                    spread(0.1), 0.08 + RANDOM.nextDouble() * 0.15, spread(0.1));
        }
        // The blast radius, marked on the ground by an expanding ring.
        add(new Ring(at, (float) (3.0 + 4.0 * s), (float) (0.8 + 0.4 * s), true, 0.35f));
        if (withSound) {
            // Bigger blasts are louder and lower.
            float volume = (float) (3.0 + 2.0 * s);
            // Pitch falls from about 0.77 at s = 0.3 to its 0.35 floor at s = 4.5.
            float pitch = (float) Math.max(0.35, 0.8 - 0.1 * s)
                    + (RANDOM.nextFloat() - 0.5f) * 0.1f; // ±0.05 variation
            if (s >= 2.0) {
                // Large blasts are heard after a speed-of-sound delay, with a thunder layer.
                delayedSound(at, SoundEvents.GENERIC_EXPLODE.value(), volume, pitch, 0);
                delayedSound(at, SoundEvents.LIGHTNING_BOLT_IMPACT, (float) (2.0 + s), 0.5f, 0);
            } else {
                sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), volume, pitch);
            }
        }
        // Screen response fades with distance; bigger blasts reach farther.
        float prox = near(at, 30.0 + 25.0 * s);
        // Flash peaks at 0.3 for s of 4 or more; at s = 2 it is at most 0.15.
        if (s >= 2.0) {
            // Large blasts also flash the screen, capped and faded by proximity.
            flash = Math.max(flash, (float) (0.3 * prox * Math.min(1.0, s / 4.0)));
        }
        // At the camera a size-1 blast shakes 0.38; size 5 shakes 1.1.
        shake = Math.max(shake, prox * (float) (0.2 + 0.18 * s));
    }

    private interface Effect {
        boolean tick(ClientLevel level);
    }

    private static final class DelayedSound implements Effect {
        private final Vec3 at;
        private final SoundEvent event;
        private final float volume;
        private final float pitch;
        private int delay;

        private DelayedSound(Vec3 at, SoundEvent event,
                             float volume, float pitch, int delay) {
            this.at = at;
            this.event = event;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Pre-decrement: a delay of 0 or 1 plays on the first tick, a delay of n on the nth.
            if (--delay > 0) return false;
            sound(level, at, event, volume, pitch);
            return true;
        }
    }

    private static final class Shell implements Effect {
        private final Vec3 from;
        private final Vec3 to;
        private final int total;
        private final float size;
        private final double arc;
        private int age;

        /** Parabolic fire trail from {@code from} to {@code to} over {@code total} ticks. */
        private Shell(Vec3 from, Vec3 to, int total, float size) {
            this.from = from;
            this.to = to;
            this.total = total;
            this.size = size;
            // Apex height: five blocks plus 0.3 per horizontal block.
            arc = 5.0 + new Vec3(to.x - from.x, 0.0, to.z - from.z).length() * 0.3;
            var level = Minecraft.getInstance().level;
            if (level != null) {
                // Launch sound and puff at the origin.
                sound(level, from, SoundEvents.BLAZE_SHOOT, 2.0f, 0.5f + RANDOM.nextFloat() * 0.1f);
                particle(level, ParticleTypes.EXPLOSION, from.x, from.y, from.z, 0, 0, 0);
            }
        }

        private Vec3 at(double k) {
            // 4k(1-k) is 0 at both ends and 1 at k = 0.5, so the trail leaves from and lands on
            // the endpoints with the apex halfway.
            double y = arc * 4.0 * k * (1.0 - k);
            return new Vec3(Mth.lerp(k, from.x, to.x),
                    Mth.lerp(k, from.y, to.y) + y,
                    Mth.lerp(k, from.z, to.z));
        }

        @Override
        public boolean tick(ClientLevel level) {
            // a0 is taken before the increment and a1 is capped at 1, so successive ticks cover
            // adjacent stretches and the last ends exactly at the target.
            double a0 = (double) age / total;
            age++;
            double a1 = Math.min(1.0, (double) age / total);
            // Three samples per tick along this tick's stretch of the arc, for a continuous trail.
            int sub = 3;
            for (int i = 1; i <= sub; i++) {
                Vec3 p = at(Mth.lerp((double) i / sub, a0, a1));
                particle(level, ParticleTypes.FLAME,
                        p.x + spread(0.15), p.y + spread(0.15), p.z + spread(0.15),
                        spread(0.02), spread(0.02), spread(0.02));
                // The solid core.
                particle(level, ParticleTypes.SMALL_FLAME, p.x, p.y, p.z, 0, 0, 0);
                if (size >= 1.0f || i == sub) { // large shells smoke at every sample; small ones
                    // only at the last sample of each tick.
                    particle(level, ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z,
                            spread(0.03), 0.02, spread(0.03));
                }
            }
            // Lava drips from the head every other tick.
            if (age % 2 == 0) {
                Vec3 head = at(a1);
                particle(level, ParticleTypes.LAVA, head.x, head.y, head.z, 0, 0, 0);
            }
            return age >= total;
        }
    }

    private static final class Ring implements Effect {
        private final Vec3 center;
        private final float maxRadius;
        private final float speed;
        private final boolean light; // true: fewer points and no poof puffs
        private final float passShake; // shake applied when the ring reaches the camera
        private float radius;
        private boolean passedCamera;

        /** Expanding particle ring hugging the local ground contour. */
        private Ring(Vec3 center, float maxRadius, float speed, boolean light, float passShake) {
            this.center = center;
            this.maxRadius = maxRadius;
            // The 0.2 floor keeps the ring growing so it always reaches maxRadius and ends, within
            // maxRadius/0.2 ticks.
            this.speed = Math.max(0.2f, speed);
            this.light = light;
            this.passShake = passShake;
        }

        @Override
        public boolean tick(ClientLevel level) {
            radius = Math.min(maxRadius, radius + speed);
            // Point count grows with the radius, capped.
            int points = Math.min(light ? 36 : 110, (int) (radius * (light ? 2.0f : 1.2f)) + 8);
            // A random start angle each tick keeps points from landing on the same spots.
            double jitter = RANDOM.nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < points; i++) {
                double angle = jitter + Math.PI * 2.0 * i / points;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double x = center.x + cos * radius;
                double z = center.z + sin * radius;
                double y = groundY(level, x, z, center.y) + 0.15;
                particle(level, ParticleTypes.CLOUD, x, y, z, cos * 0.12, 0.03, sin * 0.12);
                if (!light && i % 5 == 0) {
                    particle(level, ParticleTypes.POOF, x, y + 0.4, z, cos * 0.2, 0.05, sin * 0.2);
                }
            }
            // A one-shot shake when the ring first reaches the camera's column, weaker the
            // farther out the ring has travelled.
            if (!passedCamera) {
                Vec3 cam = camera();
                double cdx = cam.x - center.x, cdz = cam.z - center.z;
                if (cdx * cdx + cdz * cdz <= radius * radius
                        && Math.abs(cam.y - center.y) < 24.0) {
                    passedCamera = true;
                    // Reached at full radius the shake is 40% of passShake; the max(1) guards
                    // small or zero radii.
                    shake = Math.max(shake, passShake * (1.0f - 0.6f * radius / Math.max(1.0f, maxRadius)));
                }
            }
            // A non-positive maxRadius ends the ring after its first tick.
            return radius >= maxRadius;
        }
    }

    /**
     * The final breath's charge-up: a quickening heartbeat, particles streaming inward from a
     * shrinking sphere, ground debris kicked outward, and growing shake and warm glow. The last
     * ten ticks only keep the glow. Fades out with distance up to 260 blocks.
     */
    private static final class FinalBreath implements Effect {
        private final Vec3 center;
        private final int total;
        private int age;

        /** @param center ground position; the effect centre sits five blocks above it. */
        private FinalBreath(Vec3 center, int total) {
            this.center = center.add(0.0, 5.0, 0.0);
            this.total = total;
            var level = Minecraft.getInstance().level;
            if (level != null) {
                // Opening charge sounds at the ground position.
                sound(level, center, SoundEvents.WARDEN_SONIC_CHARGE, 8.0f, 0.5f);
                sound(level, center, SoundEvents.BEACON_POWER_SELECT, 6.0f, 0.5f);
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            float k = Mth.clamp((float) age / total, 0f, 1f);
            // The last ten ticks are glow-only; a total of ten or less skips the build entirely.
            boolean blocking = age > total - 10;
            float prox = near(center, 260.0);
            if (!blocking) {
                // Heartbeat, quickening under the build.
                int beat = Math.max(4, 16 - age / 4);
                if (age % beat == 0) {
                    sound(level, center, SoundEvents.WARDEN_HEARTBEAT, 8.0f, 0.5f + k * 0.2f);
                }
                // Particles drawn inward from a shrinking sphere, cycling three types.
                double rOut = 34.0 - 20.0 * k;
                int n = 14 + (int) (26 * k);
                for (int i = 0; i < n; i++) {
                    Vec3 dir = randomDirection();
                    Vec3 p = center.add(dir.scale(rOut));
                    // Each particle moves 7% of its distance to the centre per tick.
                    Vec3 v = center.subtract(p).scale(0.07);
                    var type = (i % 3 == 0) ? ParticleTypes.END_ROD
                            : (i % 3 == 1) ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.FLAME;
                    particle(level, type, p.x, p.y, p.z, v.x, v.y, v.z);
                }
                // Ground reaction: debris kicked up around the ground position.
                if (age % 2 == 0) {
                    // Undo the five-block lift to sample the ground block.
                    var state = groundState(level, center.subtract(0.0, 5.0, 0.0));
                    if (!state.isAir()) {
                        var debris = new BlockParticleOption(
                                ParticleTypes.BLOCK, state);
                        for (int i = 0; i < 10; i++) {
                            double a = RANDOM.nextDouble() * Math.PI * 2.0;
                            double d = 6.0 + RANDOM.nextDouble() * 18.0;
                            double gx = center.x + Math.cos(a) * d;
                            double gz = center.z + Math.sin(a) * d;
                            particle(level, debris, gx, groundY(level, gx, gz, center.y - 5.0) + 0.2, gz,
                                    -Math.cos(a) * 0.3, 0.6, -Math.sin(a) * 0.3);
                        }
                    }
                }
                // Shake at the camera grows from 0.1 toward 0.55 as the charge builds.
                shake = Math.max(shake, prox * (0.1f + 0.45f * k));
            }
            // Warm glow growing quadratically with progress.
            glow = Math.max(glow, prox * 0.5f * k * k);
            return age >= total;
        }
    }

    /** A uniformly distributed unit vector. */
    private static Vec3 randomDirection() {
        // Picking z uniformly in [-1, 1] and an angle uniformly gives a uniform point on the
        // sphere.
        double z = RANDOM.nextDouble() * 2.0 - 1.0;
        double t = RANDOM.nextDouble() * Math.PI * 2.0;
        double r = Math.sqrt(1.0 - z * z);
        return new Vec3(Math.cos(t) * r, z, Math.sin(t) * r);
    }

    /** Surface Y from the world heightmap when it is within 8 blocks of the expected plane. */
    private static double groundY(ClientLevel level, double x, double z, double fallback) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(x), Mth.floor(z));
        // Example: fallback 64 with heightmap 70 gives 70; heightmap 90 gives 64, so surfaces far
        // above don't lift the effect.
        return Math.abs(top - fallback) <= 8.0 ? top : fallback;
    }

    /** The block just below a point, or the one beneath it when that block is air. */
    private static BlockState groundState(ClientLevel level, Vec3 at) {
        // Sampling 0.6 below the point catches the surface block when the point sits just above
        // it.
        var pos = BlockPos.containing(at.x, at.y - 0.6, at.z);
        var state = level.getBlockState(pos);
        return state.isAir() ? level.getBlockState(pos.below()) : state;
    }
}
