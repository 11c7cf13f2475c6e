/*
 * Runs the client-side visuals for the amplification and awakening abilities. handle turns each
 * network payload into a short-lived Effect and queues it in ADDED. The client tick merges that
 * queue into EFFECTS, ages every effect, drops the finished ones, and also refreshes per-player
 * Presence records and the grab-tether pairs. The world-render hook draws all live effects, the
 * tethers and the local first-person charge through one geometry batch. Effects raise shared
 * static shake and flash values; these decay each tick and are read by the camera-angle and GUI
 * hooks, and everything is cleared when no level is loaded.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.amplification.AwakeningAbilityMath;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.network.AmplificationFxPayload;
import com.welnorex.divinity.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Subscribed on the client side only. Every handler is static, and all state lives in static
 * fields shared by the handlers, the network entry point and the nested effect classes.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAmplificationFx {

    // ── Palette ─────────────────────────────────────────
    static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1.00F, 1.00F, 1.00F, 1.0F);
    static final DivineFxGeo.Rgba HALO = new DivineFxGeo.Rgba(1.00F, 0.96F, 0.82F, 1.0F);
    static final DivineFxGeo.Rgba GOLD = new DivineFxGeo.Rgba(1.00F, 0.78F, 0.30F, 1.0F);
    static final DivineFxGeo.Rgba AMBER = new DivineFxGeo.Rgba(1.00F, 0.52F, 0.12F, 1.0F);
    static final DivineFxGeo.Rgba BLOOD = new DivineFxGeo.Rgba(0.82F, 0.06F, 0.04F, 1.0F);
    static final DivineFxGeo.Rgba CRIMSON = new DivineFxGeo.Rgba(1.00F, 0.20F, 0.10F, 1.0F);
    static final DivineFxGeo.Rgba DIVINE = new DivineFxGeo.Rgba(1.00F, 0.97F, 0.88F, 1.0F);
    static final DivineFxGeo.Rgba ASH = new DivineFxGeo.Rgba(0.55F, 0.55F, 0.60F, 1.0F);

    /**
     * Vanilla dust particles: a fixed RGB colour and a size factor, with BIG_MOTE the largest of
     * the three.
     */
    private static final DustParticleOptions GOLD_MOTE = new DustParticleOptions(new Vector3f(1.00F, 0.82F, 0.36F), 0.7F);
    private static final DustParticleOptions BRIGHT_MOTE = new DustParticleOptions(new Vector3f(1.00F, 0.93F, 0.66F), 1.0F);
    private static final DustParticleOptions BIG_MOTE = new DustParticleOptions(new Vector3f(1.00F, 0.86F, 0.45F), 1.8F);
    /**
     * Transition dust shifts from the first colour to the second as the particle ages; DYING_EMBER
     * ends on a near grey.
     */
    private static final DustColorTransitionOptions EMBER = new DustColorTransitionOptions(
            new Vector3f(1.00F, 0.22F, 0.06F), new Vector3f(1.00F, 0.80F, 0.35F), 0.9F);
    private static final DustColorTransitionOptions DIVINE_EMBER = new DustColorTransitionOptions(
            new Vector3f(1.00F, 0.95F, 0.80F), new Vector3f(1.00F, 0.70F, 0.25F), 1.0F);
    private static final DustColorTransitionOptions DYING_EMBER = new DustColorTransitionOptions(
            new Vector3f(1.00F, 0.45F, 0.15F), new Vector3f(0.30F, 0.28F, 0.28F), 0.8F);

    /**
     * Both ranges are compared as squares against the camera entity. A Presence is created and
     * kept within 96 blocks, but it only spawns particles within 48.
     */
    private static final double PRESENCE_RANGE = 96.0;
    private static final double PARTICLE_RANGE = 48.0;
    /**
     * Upper bound on live plus queued effects; add() silently drops any new effect beyond it, so a
     * burst of payloads can't grow the lists without limit.
     */
    private static final int MAX_EFFECTS = 320;

    /**
     * EFFECTS is iterated by the tick and render hooks; add() only appends to ADDED, and the tick
     * merges that queue before and after it iterates.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static final List<Effect> ADDED = new ArrayList<>();
    /**
     * Keyed by entity id; entries are created and removed only in tickPresences.
     */
    private static final Map<Integer, Presence> PRESENCES = new HashMap<>();
    /**
     * One shared random source for particle scatter; bolt patterns that must match between frames
     * build their own seeded sources instead.
     */
    static final RandomSource RANDOM = RandomSource.create();

    /**
     * Screen flash strength, decayed each tick and drawn by onRenderGui. flashColor is the RGB in
     * the low 24 bits that came with the flash that last raised the value.
     */
    private static float flash;
    private static int flashColor = 0xFFE7B8;
    /**
     * shake collects the strongest request and decays each tick; shakeNow is the copy taken before
     * that decay, which the camera hook reads until the next tick.
     */
    private static float shake;
    private static float shakeNow;

    private ClientAmplificationFx() {
    }

    // ════════════════════════════════════════════════════
    // Network entry point
    // ════════════════════════════════════════════════════

    public static void handle(AmplificationFxPayload payload) {
        // Payloads that arrive with no level loaded are dropped; each branch only builds and
        // queues an effect, nothing is drawn here.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 origin = payload.a();
        Vec3 direction = payload.b();
        float value = payload.f1();
        // The stage travels as a float and is rounded back to an int.
        int stage = Math.round(payload.f2());
        int id = payload.id();
        int extra = payload.extra();
        switch (payload.kind()) {
            // The value field is truncated to an int and passed as the awakening level.
            case AmplificationFxPayload.KIND_AWAKENING_START ->
                    add(new AwakeningBurst(level, id, origin, (int) value, stage));
            // The stage for a collapse comes from the entity's own ascension state, not from the
            // payload; a missing or non-player entity uses stage 0.
            case AmplificationFxPayload.KIND_EXHAUSTION_COLLAPSE ->
                    add(new ExhaustionCollapse(level, id, origin,
                            level.getEntity(id) instanceof Player player
                                    ? AscensionState.getStage(player).id() : 0));
            case AmplificationFxPayload.KIND_LEAP ->
                    add(new LeapTrail(level, id, origin, stage));
            case AmplificationFxPayload.KIND_SLAM_ARM ->
                    add(new SlamDive(id, stage));
            case AmplificationFxPayload.KIND_SLAM_IMPACT -> {
                // A landing supersedes the dive of the same entity.
                EFFECTS.removeIf(effect -> effect instanceof SlamDive dive && dive.id == id);
                // The dive may still sit in ADDED if it arrived during the same tick, so both
                // lists are filtered before the impact is queued.
                ADDED.removeIf(effect -> effect instanceof SlamDive dive && dive.id == id);
                add(new SlamImpact(level, id, origin, value, stage));
            }
            // extra carries the charge in hundredths, clamped to 0–1: extra 75 gives 0.75 and
            // extra 250 gives 1.0.
            case AmplificationFxPayload.KIND_RELEASE ->
                    add(new Release(level, id, origin, value, Mth.clamp(extra / 100.0F, 0.0F, 1.0F), stage));
            // extra is the thrown body's scale in hundredths, turned into a visual size factor by
            // giantSize.
            case AmplificationFxPayload.KIND_ATTRACT_THROW ->
                    add(new HurlTrail(level, id, origin, direction, stage, giantSize(extra)));
            // The value field is the orb size, and extra is its flight time in ticks, raised to at
            // least 1; the payload direction is passed on as the velocity.
            case AmplificationFxPayload.KIND_ORB_THROW ->
                    add(OrbFlight.energyOrb(level, id, origin, direction, value, Math.max(1, extra), stage));
            case AmplificationFxPayload.KIND_ORB_EXPLODE -> {
                // The explosion replaces the owner's energy orb still in flight.
                EFFECTS.removeIf(effect -> effect instanceof OrbFlight orb && orb.owner == id && orb.shotId < 0);
                ADDED.removeIf(effect -> effect instanceof OrbFlight orb && orb.owner == id && orb.shotId < 0);
                // The explosion size arrives in hundredths and is never below 1.0: extra 150 gives
                // 1.5, extra 40 gives 1.0.
                add(new OrbExplosion(level, origin, value, Math.max(1.0F, extra / 100.0F), stage));
            }
            case AmplificationFxPayload.KIND_ORB_FIZZLE ->
                    add(new OrbFizzle(level, id, origin));
            // Impact strength is clamped to 0.2–1.0 before it scales the debris, shake and shapes.
            case AmplificationFxPayload.KIND_ATTRACT_IMPACT ->
                    add(new HurlImpact(level, origin, direction, Mth.clamp(value, 0.2F, 1.0F), stage, giantSize(extra)));

            // For a barrage shot extra is the shot id, and value, truncated and raised to at least
            // 1, is the flight time in ticks.
            case AmplificationFxPayload.KIND_BARRAGE_SHOT ->
                    add(OrbFlight.barrageOrb(level, id, extra, origin, direction, Math.max(1, (int) value), stage));
            case AmplificationFxPayload.KIND_BARRAGE_HIT -> {
                // Drop the barrage orb with the same owner and shot id, then show its burst.
                EFFECTS.removeIf(effect -> effect instanceof OrbFlight orb
                        && orb.owner == id && orb.shotId == extra);
                ADDED.removeIf(effect -> effect instanceof OrbFlight orb
                        && orb.owner == id && orb.shotId == extra);
                // The burst radius comes from the payload value; MiniBurst raises it to at least
                // 0.8.
                add(new MiniBurst(level, origin, value, stage));
            }
            // extra packs two fields: bit 0 is the critical flag and the remaining bits are the
            // attacker's body scale in hundredths, floored at 1.0. For extra 301, critical is true
            // and 301 >> 1 = 150 gives body 1.5; extra 3 gives body 1.0.
            case AmplificationFxPayload.KIND_PUNCH ->
                    add(new PunchImpact(level, id, origin, direction, value,
                            (extra & 1) == 1, stage, Math.max(100, extra >> 1) / 100.0));
            // Unknown kinds are ignored.
            default -> {
            }
        }
    }

    /**
     * Visual size factor for a body scale sent as hundredths (at least 1.0):
     * the square root of {@link AwakeningAbilityMath#giant(double)}.
     */
    private static double giantSize(int bodyTimes100) {
        // Values below 100 are raised to 100 first, so a zero or missing scale counts as 1.0. For
        // extra 250, giant receives 2.5 and the square root of its result is returned.
        return Math.sqrt(AwakeningAbilityMath.giant(Math.max(100, bodyTimes100) / 100.0));
    }

    // ════════════════════════════════════════════════════
    // Ticking
    // ════════════════════════════════════════════════════

    private static void add(Effect effect) {
        // The cap counts queued effects too, so a flood of payloads within one tick can't push
        // past MAX_EFFECTS.
        if (EFFECTS.size() + ADDED.size() < MAX_EFFECTS) {
            ADDED.add(effect);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Leaving a world resets every list, the tethers and the shake and flash, so nothing
        // carries into the next level.
        if (level == null) {
            EFFECTS.clear();
            ADDED.clear();
            PRESENCES.clear();
            TETHERS.clear();
            flash = 0.0F;
            shake = 0.0F;
            shakeNow = 0.0F;
            return;
        }
        // While paused nothing ages or spawns, and the shake and flash keep their current values.
        if (minecraft.isPaused()) return;

        // Presences and tethers are refreshed before the effects age, so renderTethers always
        // works from this tick's list of grabs.
        tickPresences(level, minecraft);
        tickTethers(level, minecraft);

        // Queued effects join before ticking, so an effect's first tick runs in the same client
        // tick it was merged, taking its age to 1.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        Iterator<Effect> iterator = EFFECTS.iterator();
        while (iterator.hasNext()) {
            // tick returns true once age reaches life, and the iterator removes the effect right
            // away.
            if (iterator.next().tick(level)) iterator.remove();
        }
        // A second merge picks up anything queued while the list was being iterated.
        EFFECTS.addAll(ADDED);
        ADDED.clear();

        // The flash loses 18% a tick: 0.75 falls to about 0.1 after ten ticks, and anything under
        // 0.004 snaps to zero so the overlay stops.
        flash *= 0.82F;
        if (flash < 0.004F) flash = 0.0F;
        // shakeNow keeps the value from before this tick's decay; shake then loses 15% a tick and
        // snaps to zero below 0.003.
        shakeNow = shake;
        shake *= 0.85F;
        if (shake < 0.003F) shake = 0.0F;
    }

    // ─── Passive states ─────────────────────────────────

    private static final class Presence {
        /**
         * The player's entity id, also added to the breath timer so different players don't
         * breathe in step.
         */
        final int id;
        /**
         * Full visual level (see {@link AmplificationVisualState}).
         */
        int visual;
        /**
         * Coarse state: aura / awakening / exhausted.
         */
        int phase;
        /**
         * Ticks spent in the current phase.
         */
        int phaseAge;
        /**
         * Set each tick the player is found in level.players(); the removal pass clears it, so an
         * entry missed for one tick is dropped.
         */
        boolean seen;
        /**
         * Fractional spawn accumulators: each tick adds a rate, and every whole unit spawns one
         * particle, so rates below one per tick still emit at the right average.
         */
        float steamCarry;
        float emberCarry;
        float moteCarry;

        Presence(int id, int initialVisual) {
            this.id = id;
            this.visual = initialVisual;
            this.phase = AmplificationVisualState.phase(initialVisual);
            // Starting the phase clock at its cap treats a player first seen mid-phase as long
            // settled: no exhaustion vapour, which needs phaseAge below 600, and no lingering
            // under the 1200-tick retention rule.
            this.phaseAge = 100000;
        }

        void update(int newVisual) {
            int newPhase = AmplificationVisualState.phase(newVisual);
            // A change of phase restarts its clock.
            if (newPhase != phase) {
                phase = newPhase;
                phaseAge = 0;
            } else if (phaseAge < 100000) {
                // Capped at 100000 so a phase that never changes can't overflow the counter.
                phaseAge++;
            }
            visual = newVisual;
        }

        /**
         * Both levels are decoded from the packed visual value by AmplificationVisualState.
         */
        int amplification() {
            return AmplificationVisualState.amplificationLevel(visual);
        }

        int awakening() {
            return AmplificationVisualState.awakeningLevel(visual);
        }

        void tick(ClientLevel level, Player player, boolean firstPerson) {
            double w = player.getBbWidth();
            double h = player.getBbHeight();
            // Height relative to a 1.8-block body, never below 0.5; a player 3.6 blocks high gets
            // scale 2.0.
            double scale = Math.max(0.5, h / 1.8);
            Vec3 feet = player.position();

            // Phase 1 runs the awakening particles, phase 2 the exhaustion ones, and any other
            // phase the idle aura.
            switch (phase) {
                case 1 ->
                        tickAwakening(level, player, feet, w, h, scale, firstPerson);
                case 2 ->
                        tickExhausted(level, player, feet, w, h, scale, firstPerson);
                default -> tickAura(level, feet, w, h, firstPerson);
            }
        }

        /**
         * Amplified idle: motes drifting up the body.
         */
        private void tickAura(ClientLevel level, Vec3 feet, double w, double h, boolean firstPerson) {
            int amplification = amplification();
            if (amplification <= 0 || firstPerson) return;

            // The rate grows with amplification: at level 10 the carry gains 0.04 + 0.26 * 0.5 =
            // 0.17 a tick, about one mote every six ticks, and at level 20 it gains 0.30.
            float k = amplification / 20.0F;
            moteCarry += 0.04F + 0.26F * k;
            while (moteCarry >= 1.0F) {
                moteCarry -= 1.0F;
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                // Motes start on a ring 0.45–0.90 body widths from the feet axis, at a random
                // height over the lower 85% of the body.
                double r = w * (0.45 + RANDOM.nextDouble() * 0.45);
                double y = feet.y + RANDOM.nextDouble() * h * 0.85;
                // From amplification 14 up, one mote in four uses the brighter, larger dust.
                ParticleOptions mote = amplification >= 14 && RANDOM.nextInt(4) == 0
                        ? BRIGHT_MOTE : GOLD_MOTE;
                particle(level, mote, feet.x + Math.cos(angle) * r, y, feet.z + Math.sin(angle) * r,
                        0.0, 0.02 + RANDOM.nextDouble() * 0.03, 0.0);
            }
        }

        /**
         * Awakening: the body boils. Scaled by awakening level and body size.
         */
        private void tickAwakening(ClientLevel level, Player player, Vec3 feet,
                                   double w, double h, double scale, boolean firstPerson) {
            // No particles around your own body in first person.
            if (firstPerson) return;

            // Awakening levels below 5 are treated as 5 for the progress curve.
            int awakening = Math.max(5, awakening());
            float p = progress(awakening);
            // Any ascension stage above 0 counts as divine and tints part of the steam and embers.
            boolean divine = AscensionState.getStage(player).id() > 0;
            // sizeScale is the square root of body scale, so a body twice as tall gives about 1.41
            // times the steam size and speed.
            double sizeScale = Math.sqrt(scale);

            // sizeScale counts at most 3 here; with p = 0.5 and a normal body the carry gains (1.6
            // + 1.6) * 1 = 3.2 a tick.
            steamCarry += (float) ((1.6 + 3.2 * p) * Math.min(3.0, sizeScale));

            // At most 24 puffs per tick; whatever stays in steamCarry past that carries into the
            // next tick rather than being dropped.
            for (int guard = 0; steamCarry >= 1.0F && guard++ < 24; steamCarry -= 1.0F) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                double r = w * (0.25 + RANDOM.nextDouble() * 0.30);
                // pow(random, 0.6) skews heights toward the top of the band, which runs from 30%
                // to 92% of body height.
                double y = feet.y + h * (0.30 + Math.pow(RANDOM.nextDouble(), 0.6) * 0.62);
                double x = feet.x + Math.cos(angle) * r;
                double z = feet.z + Math.sin(angle) * r;
                // Steam rises and spreads outward.
                double out = 0.012 * sizeScale;

                AmplificationSteamParticle.spawn(level, x, y, z,
                        Math.cos(angle) * out + spread(0.006),
                        (0.025 + RANDOM.nextDouble() * 0.035) * sizeScale,
                        Math.sin(angle) * out + spread(0.006),
                        awakeningSteam((float) (0.55 * sizeScale), divine));
            }

            // Sparks blown off the boiling surface.
            emberCarry += 0.5F + 1.6F * p;
            // Embers gain 0.5 + 1.6p a tick; with p = 0.5 that is 1.3, so one or two embers each
            // tick.
            while (emberCarry >= 1.0F) {
                emberCarry -= 1.0F;
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                double r = w * (0.3 + RANDOM.nextDouble() * 0.6);
                double y = feet.y + RANDOM.nextDouble() * h * 0.9;
                // Divine players pick randomly between the two ember colours for each spark.
                particle(level, divine && RANDOM.nextBoolean() ? DIVINE_EMBER : EMBER,
                        feet.x + Math.cos(angle) * r, y, feet.z + Math.sin(angle) * r,
                        spread(0.02), 0.05 + RANDOM.nextDouble() * 0.07, spread(0.02));
            }
        }

        /**
         * Exhaustion: cooling vapour off the body for the first 600 ticks, a breath of
         * steam at the mouth and drops of sweat.
         */
        private void tickExhausted(ClientLevel level, Player player, Vec3 feet,
                                   double w, double h, double scale, boolean firstPerson) {
            // Vapour tapers linearly over the first 600 ticks of the phase: at phaseAge 300 the
            // rate is 0.8 a tick, and at 600 it stops.
            if (phaseAge < 600 && !firstPerson) {
                float rate = 1.6F * (1.0F - phaseAge / 600.0F);
                steamCarry += rate;
                while (steamCarry >= 1.0F) {
                    steamCarry -= 1.0F;
                    double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                    double r = w * (0.2 + RANDOM.nextDouble() * 0.3);
                    AmplificationSteamParticle.spawn(level,
                            feet.x + Math.cos(angle) * r,
                            feet.y + h * (0.35 + RANDOM.nextDouble() * 0.6),
                            feet.z + Math.sin(angle) * r,
                            spread(0.004), 0.012 + RANDOM.nextDouble() * 0.02, spread(0.004),
                            coolingSteam((float) (0.45 * Math.sqrt(scale))));
                }
            }

            // A short breath of steam from the mouth every 38 ticks.
            if ((player.tickCount + id) % 38 == 0) {
                Vec3 look = player.getViewVector(1.0F);
                // Pushed out in front of the face, further in first person.
                Vec3 mouth = player.getEyePosition()
                        .add(look.scale(firstPerson ? 0.55 : 0.30 * scale))
                        .add(0.0, -0.18 * scale, 0.0);
                // Three small, non-glowing puffs per breath, drifting along the horizontal part of
                // the look direction.
                for (int i = 0; i < 3; i++) {
                    AmplificationSteamParticle.spawn(level, mouth.x, mouth.y, mouth.z,
                            look.x * 0.035 + spread(0.010), -0.004 + spread(0.006), look.z * 0.035 + spread(0.010),
                            new AmplificationSteamParticle.Style()
                                    .small()
                                    .life(12 + RANDOM.nextInt(6))
                                    .size(0.08F, 0.22F)
                                    .from(1.0F, 1.0F, 1.0F)
                                    .to(0.9F, 0.9F, 0.95F)
                                    .alpha(firstPerson ? 0.16F : 0.32F)
                                    .glowing(false)
                                    .buoyancy(0.0F));
                }
            }

            // Sweat
            if (!firstPerson && RANDOM.nextInt(18) == 0) {
                // One chance in 18 each tick, and only when the body is seen from outside; the
                // drop appears at eye height on a random side.
                double side = RANDOM.nextBoolean() ? 1.0 : -1.0;
                // cos and sin of the yaw give an offset at right angles to the facing direction,
                // so the drop forms beside the head rather than in front of it.
                double yaw = Math.toRadians(player.getYRot());
                double ox = Math.cos(yaw) * side * w * 0.42;
                double oz = Math.sin(yaw) * side * w * 0.42;
                particle(level, ParticleTypes.FALLING_WATER, feet.x + ox, player.getEyeY() + 0.05 * scale, feet.z + oz,
                        0.0, 0.0, 0.0);
            }
        }
    }

    private static void tickPresences(ClientLevel level, Minecraft minecraft) {
        Entity camera = minecraft.getCameraEntity();
        // Without a camera entity there is nothing to measure range against, so all presences are
        // dropped.
        if (camera == null) {
            PRESENCES.clear();
            return;
        }

        // Only players get presences, and the visual state is read fresh every tick.
        for (Player player : level.players()) {
            int visual = AmplificationVisualState.get(player);
            Presence presence = PRESENCES.get(player.getId());
            boolean inRange = player.distanceToSqr(camera) < PRESENCE_RANGE * PRESENCE_RANGE;

            if (presence == null) {
                // A new entry needs a non-zero visual state and a player within 96 blocks; once
                // created, it keeps updating even out of range so its phase clock stays right.
                if (visual == 0 || !inRange) continue;
                presence = new Presence(player.getId(), visual);
                PRESENCES.put(player.getId(), presence);
            }
            presence.seen = true;
            presence.update(visual);

            // Particles also need the player visible, not spectating, and within 48 blocks of the
            // camera.
            if (inRange && !player.isInvisible() && !player.isSpectator()
                    && player.distanceToSqr(camera) < PARTICLE_RANGE * PARTICLE_RANGE) {
                // The camera's own entity in first person passes true, which turns off most of the
                // particles around the body.
                presence.tick(level, player, isLocalFirstPerson(player));
            }
        }

        PRESENCES.values().removeIf(candidate -> {
            // Players no longer seen drop at once; a presence with no visual state
            // lingers until 1200 ticks after its last phase change.
            boolean keep = candidate.seen
                    && (candidate.visual != 0 || candidate.phaseAge < 1200);
            // Cleared after the check, so each entry must be marked again on the next tick to
            // survive.
            candidate.seen = false;
            return !keep;
        });
    }

    // ════════════════════════════════════════════════════
    // Screen-space reaction: vignette flash + camera shake
    // ════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // Scaled by the vanilla screen effects option.
        float w = Mth.clamp(flash, 0.0F, 1.0F)
                * Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        // Below about 0.003 the overlay would not show, so nothing is drawn.
        if (w <= 0.003F) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // The top byte is the alpha, up to 175 at full strength (w 0.5 gives 87), over the
        // flashColor RGB; the fill covers the whole GUI area.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                ((int) (w * 175.0F) << 24) | flashColor);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Scaled by the vanilla damage tilt option, so zero turns the shake off.
        float s = Math.min(1.5F, shakeNow)
                * minecraft.options.damageTiltStrength().get().floatValue();
        // Skipped when the shake is negligible or no level is loaded, since the wobble is driven
        // by game time.
        if (s <= 0.002F || minecraft.level == null) return;
        // Game time plus the partial tick keeps the wobble smooth between ticks.
        double time = minecraft.level.getGameTime() + event.getPartialTick();
        // Peak offset is 2.8 degrees times s, 4.2 at full shake and full option strength; the
        // three axes use different frequencies and phases so the motion does not visibly repeat.
        float amplitude = 2.8F * s;
        event.setPitch(event.getPitch() + (float) Math.sin(time * 5.1) * amplitude * 0.55F);
        event.setYaw(event.getYaw() + (float) Math.sin(time * 3.9 + 1.3) * amplitude * 0.35F);
        event.setRoll(event.getRoll() + (float) Math.sin(time * 6.9 + 0.4) * amplitude * 0.4F);
    }

    // ════════════════════════════════════════════════════
    // World rendering
    // ════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawn once per frame, after vanilla particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        int localAction = localFirstPersonAction(minecraft);
        // Skips all buffer work when there are no effects, no tethers and no first-person charge
        // to show.
        if (EFFECTS.isEmpty() && TETHERS.isEmpty() && localAction == 0) return;

        Camera cam = minecraft.gameRenderer.getMainCamera();
        Vec3 camera = cam.getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // The camera's own screen-facing vectors serve as the billboard basis.
        Vector3f leftF = cam.getLeftVector();
        Vector3f upF = cam.getUpVector();
        Vec3 left = new Vec3(leftF.x(), leftF.y(), leftF.z());
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // One geometry writer over the rays render type carries every effect, tether and the
        // charge for this frame; endBatch at the end flushes it once.
        DivineFxGeo glow = new DivineFxGeo(buffers.getBuffer(DivinityRenderTypes.rays()), camera, left, up);
        // Fractional game time, so animated shapes move smoothly within a tick.
        double time = level.getGameTime() + partialTick;

        for (Effect effect : EFFECTS) {
            effect.render(level, glow, partialTick, time);
        }
        renderTethers(level, glow, partialTick, time);

        if (localAction != 0 && minecraft.player != null) {
            Vector3f lookF = cam.getLookVector();
            renderFirstPersonCharge(glow, minecraft.player, localAction, camera,
                    new Vec3(lookF.x(), lookF.y(), lookF.z()), up, partialTick, time);
        }

        buffers.endBatch(DivinityRenderTypes.rays());
    }

    /**
     * Returns the local player's action code only when it is 4 or 1 and the camera shows the
     * player's own first-person view; any other case gives 0.
     */
    private static int localFirstPersonAction(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.getCameraEntity() != player
                || !minecraft.options.getCameraType().isFirstPerson()) {
            return 0;
        }
        int action = ClientAwakeningActions.action(player);
        return action == 4 || action == 1 ? action : 0;
    }

    private static void renderFirstPersonCharge(DivineFxGeo g, LocalPlayer player, int action,
                                                Vec3 camera, Vec3 look, Vec3 up,
                                                float partialTick, double time) {
        // The charge is drawn below the crosshair and close to the body.
        float held = ClientAwakeningActions.elapsed(player, partialTick);
        // Any ascension stage above 0 switches the core colour to DIVINE.
        boolean divine = AscensionState.getStage(player).id() > 0;
        DivineFxGeo.Rgba core = divine ? DIVINE : GOLD;
        if (action == 4) {
            // Action 4 counts as ready after 30 ticks of holding; from then the orb takes the size
            // for the current hold time.
            boolean ready = held >= 30.0F;
            // Before that the radius grows with hold time from the size-1 orb radius: at 15 ticks
            // it is half, and it never drops under 15%.
            double radius = ready
                    ? AwakeningAbilityMath.orbVisualRadius(AwakeningAbilityMath.orbSize(held))
                    : AwakeningAbilityMath.orbVisualRadius(1.0F)
                    * Mth.clamp(held / 30.0F, 0.15F, 1.0F);
            // Shrunk in first person so the orb stays clear of the view.
            radius *= 0.6;
            // Moving the centre forward by the radius keeps its near surface about 0.85 ahead of
            // the camera, and the orb sits lower as it grows.
            Vec3 center = camera.add(look.scale(0.85 + radius)).add(up.scale(-0.30 - radius * 0.35));
            // The drawn radius breathes between 76% and 100% of the computed value.
            float pulse = 0.88F + 0.12F * Mth.sin((float) time * 0.8F);
            OrbVisual.draw(g, center, radius * pulse, (float) time, ready ? 1.0F : 0.5F, divine);
            return;
        }

        // Action 1 draws streams converging on a point below the view, scaled by the release
        // charge for the hold time.
        float charge = AwakeningAbilityMath.releaseCharge(held);
        Vec3 chest = camera.add(look.scale(0.70)).add(up.scale(-0.75));
        // side is at right angles to both look and up; it falls back to +X when the two are
        // parallel and the cross product vanishes.
        Vec3 side = look.cross(up);
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // From 5 to 10 streams: a charge of 0.5 rounds 2.5 up to 3, giving 8.
        int streams = 5 + Math.round(5.0F * charge);
        for (int s = 0; s < streams; s++) {
            double angle = s * Math.PI * 2.0 / streams + time * 0.07;
            // u cycles from 0 to 1 about every 17 ticks, offset per stream, so each stream starts
            // at radius 2.1, closes in to 0.2 and then restarts.
            double u = (time * 0.06 + s * 0.37) % 1.0;
            double r0 = 1.9 * (1.0 - u) + 0.20;
            // The inner end stays 0.55 closer to the centre, but never under 0.12.
            double r1 = Math.max(0.12, r0 - 0.55);
            // Directions are squashed to 0.8 vertically and lifted by 0.35, so the streams come in
            // mostly from above.
            Vec3 dir0 = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle) * 0.8 + 0.35));
            Vec3 dir1 = side.scale(Math.cos(angle + 0.25)).add(up.scale(Math.sin(angle + 0.25) * 0.8 + 0.35));
            // Alpha rises as a stream closes in and with charge: 0.035 for a far stream at zero
            // charge, up to 0.5 for one near the centre at full charge.
            float a = (float) (0.10 + 0.40 * u) * (0.35F + 0.65F * charge);
            g.streak(chest.add(dir0.scale(r0)), chest.add(dir1.scale(r1)),
                    0.012, 0.022, GOLD.alpha(a * 0.40F), core.alpha(a));
        }
        // Two flares mark the gathering point, both growing and brightening with charge.
        g.flare(chest, 0.20 + 0.45 * charge, core.alpha(0.12F + 0.35F * charge));
        g.flare(chest, 0.08 + 0.18 * charge, WHITE.alpha(0.20F + 0.50F * charge));
    }

    // ════════════════════════════════════════════════════
    // Shared helpers (also used by the effect classes below)
    // ════════════════════════════════════════════════════

    static double ease(double t) {
        // Cubic ease-out of t clamped to 0–1, fast at first and slow at the end: ease(0.5) = 1 -
        // 0.5^3 = 0.875. Effects call ease(t / n) so a shape reaches full size at tick n.
        double u = 1.0 - Mth.clamp(t, 0.0, 1.0);
        return 1.0 - u * u * u;
    }

    /**
     * Opacity factor: 1 until age passes start, then a linear drop to 0 over length ticks;
     * fadeOut(10, 4, 16) = 1 - 6/16 = 0.625, and it stays 0 after start + length.
     */
    static float fadeOut(float age, float start, float length) {
        if (age <= start) return 1.0F;
        return Mth.clamp(1.0F - (age - start) / length, 0.0F, 1.0F);
    }

    /**
     * Uniform random value in [-amount, amount).
     */
    static double spread(double amount) {
        return (RANDOM.nextDouble() - 0.5) * 2.0 * amount;
    }

    /**
     * Alias so the effect classes can call progress directly.
     */
    static float progress(int level) {
        return AwakeningAbilityMath.progress(level);
    }

    /**
     * Core colour by stage: 0 is GOLD, 2 and 3 get their own pale blue tones, and 1 or any other
     * value falls to DIVINE. Stages 2 and 3 build a new colour on each call.
     */
    static DivineFxGeo.Rgba stageCore(int stage) {
        return switch (stage) {
            case 0 -> GOLD;
            case 2 -> new DivineFxGeo.Rgba(0.92F, 0.98F, 1.0F, 1.0F);
            case 3 -> new DivineFxGeo.Rgba(0.84F, 0.89F, 1.0F, 1.0F);
            default -> DIVINE;
        };
    }

    /**
     * Wave colour by stage with the same layout: 0 is BLOOD, 2 and 3 are blues, and any other
     * value is GOLD.
     */
    static DivineFxGeo.Rgba stageWave(int stage) {
        return switch (stage) {
            case 0 -> BLOOD;
            case 2 -> new DivineFxGeo.Rgba(0.66F, 0.86F, 1.0F, 1.0F);
            case 3 -> new DivineFxGeo.Rgba(0.23F, 0.36F, 1.0F, 1.0F);
            default -> GOLD;
        };
    }

    /**
     * Edge colour by stage: 0 is CRIMSON, 2 and 3 are their own tones, and any other value is
     * AMBER.
     */
    static DivineFxGeo.Rgba stageEdge(int stage) {
        return switch (stage) {
            case 0 -> CRIMSON;
            case 2 -> new DivineFxGeo.Rgba(0.75F, 0.92F, 1.0F, 1.0F);
            case 3 -> new DivineFxGeo.Rgba(0.48F, 0.30F, 1.0F, 1.0F);
            default -> AMBER;
        };
    }

    /**
     * True when this entity is what the camera follows in a first-person view, so spectating
     * another entity in first person counts for that entity.
     */
    static boolean isLocalFirstPerson(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        return entity == minecraft.getCameraEntity()
                && minecraft.options.getCameraType().isFirstPerson();
    }

    /**
     * The same test by entity id, false when there is no camera entity; used by effects that keep
     * only an id.
     */
    static boolean isLocalFirstPerson(int id) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity();
        return camera != null && camera.getId() == id && minecraft.options.getCameraType().isFirstPerson();
    }

    /**
     * Checks the local player rather than the camera, so it stays true in third person and false
     * while spectating someone else.
     */
    static boolean isLocal(int entityId) {
        Player player = Minecraft.getInstance().player;
        return player != null && player.getId() == entityId;
    }

    /**
     * Players use PlayerRenderAnchors so effects follow the drawn body; other entities use their
     * position interpolated by partialTick.
     */
    static Vec3 anchor(Entity entity, float partialTick) {
        return entity instanceof Player player
                ? PlayerRenderAnchors.feet(player, partialTick)
                : entity.getPosition(partialTick);
    }

    /**
     * Rejection sampling: a point in the cube, with its vertical axis shrunk by yScale, is kept
     * only inside the unit ball and away from the origin, then normalized. A yScale below 1 biases
     * directions toward the horizontal, and after 12 misses the result is +X.
     */
    static Vec3 randomDir(RandomSource random, double yScale) {
        for (int i = 0; i < 12; i++) {
            Vec3 d = new Vec3(random.nextDouble() * 2.0 - 1.0,
                    (random.nextDouble() * 2.0 - 1.0) * yScale,
                    random.nextDouble() * 2.0 - 1.0);
            double l = d.lengthSqr();
            if (l > 1.0e-3 && l <= 1.0) return d.normalize();
        }
        return new Vec3(1.0, 0.0, 0.0);
    }

    /**
     * Ground height within 12 blocks below, or the point's own height when none is found.
     */
    static double groundY(ClientLevel level, Vec3 from) {
        double found = groundBelow(level, from, 12);
        return Double.isNaN(found) ? from.y : found;
    }

    /**
     * Top of the first solid block at or below {@code from}, searching {@code depth}
     * blocks down; NaN when there is none.
     */
    static double groundBelow(ClientLevel level, Vec3 from, int depth) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(from).mutable();
        for (int i = 0; i <= depth; i++) {
            // Stops at the bottom of the world instead of reading below it.
            if (pos.getY() < level.getMinBuildHeight()) return Double.NaN;
            BlockState state = level.getBlockState(pos);
            // Blocks with an empty collision shape are passed over, so the search goes on through
            // them.
            if (!state.isAir() && !state.getCollisionShape(level, pos).isEmpty()) {
                double top = pos.getY() + state.getCollisionShape(level, pos).max(Direction.Axis.Y);
                // A top above the start point is skipped, so the solid block the point sits inside
                // is ignored: from y 64.5 inside a full block at 64, its top 65 is rejected and
                // the block at 63 gives 64.03, while a bottom slab at 64 gives 64.53.
                if (top <= from.y + 0.01) return top + 0.03;
            }
            pos.move(0, -1, 0);
        }
        return Double.NaN;
    }

    /**
     * Walks down at most 8 blocks for the first non-air block with a visible render shape; null
     * when there is none, and callers then skip block particles.
     */
    static BlockState groundState(ClientLevel level, Vec3 at) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(at).mutable();
        for (int i = 0; i < 8; i++) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && state.getRenderShape() != RenderShape.INVISIBLE) return state;
            pos.move(0, -1, 0);
        }
        return null;
    }

    /**
     * Single funnel for the particles this class and its effects spawn.
     */
    static void particle(ClientLevel level, ParticleOptions options, double x, double y, double z,
                         double vx, double vy, double vz) {
        level.addParticle(options, x, y, z, vx, vy, vz);
    }

    /**
     * Throws block debris and dust outward in a ring on the ground below {@code center}.
     */
    static void debrisRing(ClientLevel level, Vec3 center, double radius, int count, double speed) {
        // The floor is searched from 0.6 above the centre, and the block just beneath it sets the
        // debris texture.
        double floor = groundY(level, center.add(0.0, 0.6, 0.0));
        BlockState ground = groundState(level, new Vec3(center.x, floor - 0.1, center.z));
        for (int i = 0; i < count; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // Spawn points fall 20–100% of the radius out, and each piece moves outward along its
            // own angle.
            double r = radius * (0.2 + RANDOM.nextDouble() * 0.8);
            double x = center.x + Math.cos(angle) * r;
            double z = center.z + Math.sin(angle) * r;
            double vx = Math.cos(angle) * speed;
            double vz = Math.sin(angle) * speed;
            // With a ground block, two pieces in three are block fragments thrown upward; the
            // rest, and all of them without ground, are poof puffs.
            if (ground != null && RANDOM.nextInt(3) != 0) {
                particle(level, new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        x, floor + 0.1, z, vx, 0.2 + RANDOM.nextDouble() * 0.35, vz);
            } else {
                particle(level, ParticleTypes.POOF, x, floor + 0.15, z,
                        vx * 0.6, 0.05, vz * 0.6);
            }
        }
    }

    /**
     * Linear falloff: the full amount at distance 0, none at range. Requests don't add up, the
     * strongest one wins; amount 1.0 at 5 blocks within range 20 gives 0.75.
     */
    static void addShake(Vec3 at, double range, float amount) {
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        if (viewer == null) return;
        double distance = viewer.position().distanceTo(at);
        if (distance > range) return;
        shake = Math.max(shake, amount * (float) (1.0 - distance / range));
    }

    static void addFlash(Vec3 at, double range, float amount, int color) {
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        if (viewer == null) return;
        double distance = viewer.position().distanceTo(at);
        if (distance > range) return;
        // Same falloff as addShake; a weaker flash arriving while a stronger one decays changes
        // neither the value nor the colour.
        float value = amount * (float) (1.0 - distance / range);
        if (value > flash) {
            flash = value;
            // The strongest flash also sets the colour.
            flashColor = color;
        }
    }

    /**
     * Lightning bolts radiating from {@code center}; the pattern re-rolls every two ticks.
     */
    static void radialBolts(DivineFxGeo g, Vec3 center, long seed, double time, int count,
                            double minReach, double maxReach, double width, double yScale,
                            DivineFxGeo.Rgba core, DivineFxGeo.Rgba glow, int forks) {
        // Time is bucketed into two-tick steps; hashing the bucket with the seed draws identical
        // bolts on every frame within a bucket and a new pattern when it changes.
        long bucket = (long) Math.floor(time / 2.0);
        RandomSource random = RandomSource.create(seed * 341873128712L + bucket * 132897987541L);
        for (int i = 0; i < count; i++) {
            Vec3 dir = randomDir(random, yScale);
            // Each bolt runs from 8% of its reach out to the full reach, which is random between
            // minReach and maxReach.
            double reach = minReach + random.nextDouble() * (maxReach - minReach);
            g.bolt(center.add(dir.scale(reach * 0.08)), center.add(dir.scale(reach)),
                    width, 8, reach * 0.12, random, core, glow, forks);
        }
    }

    /**
     * Hot, glowing steam.
     */
    static AmplificationSteamParticle.Style awakeningSteam(float size, boolean divine) {
        // Colour ranges from pale gold to deep amber; divine steam is sometimes paler.
        float hue = RANDOM.nextFloat();
        // Squaring the random value pushes most steam toward the paler end: a draw of 0.5 gives
        // hue 0.25.
        hue *= hue;
        float r = 1.0F;
        float g = Mth.lerp(hue, 0.80F, 0.10F);
        float b = Mth.lerp(hue, 0.52F, 0.07F);
        // One divine puff in three is pulled halfway toward a paler tone.
        if (divine && RANDOM.nextInt(3) == 0) {
            g = Mth.lerp(0.5F, g, 0.95F);
            b = Mth.lerp(0.5F, b, 0.85F);
        }

        // The start colour sits 35% of the way from white to the target, so g 0.8 starts at 0.93;
        // the end colour is the target darkened by 10%.
        return new AmplificationSteamParticle.Style()
                .life(28 + RANDOM.nextInt(26))
                .size(size * 0.55F, size * (1.5F + RANDOM.nextFloat() * 0.7F))
                .from(1.0F, Mth.lerp(0.35F, 1.0F, g), Mth.lerp(0.35F, 1.0F, b))
                .to(r * 0.95F, g * 0.9F, b * 0.9F)
                .alpha(0.26F + RANDOM.nextFloat() * 0.16F)
                .buoyancy(0.0016F);
    }

    /**
     * Cool, non-glowing steam.
     */
    static AmplificationSteamParticle.Style coolingSteam(float size) {
        // Pale mist fading to grey.
        float grey = 0.72F + RANDOM.nextFloat() * 0.20F;
        // Lives 30–49 ticks with lower alpha than the hot steam, and is not glowing.
        return new AmplificationSteamParticle.Style()
                .life(30 + RANDOM.nextInt(20))
                .size(size * 0.50F, size * 1.60F)
                .from(0.95F, 0.90F, 0.88F)
                .to(grey, grey, grey * 1.04F)
                .alpha(0.20F + RANDOM.nextFloat() * 0.10F)
                .glowing(false)
                .buoyancy(0.0012F);
    }

    static void steamBlast(ClientLevel level, Vec3 from, int count, double speedMin, double speedMax,
                           float size, boolean divine, boolean firstPerson) {
        // No steam blast in the local first-person view.
        if (firstPerson) {
            return;
        }
        // Directions are flattened to 45% vertically; each puff starts 0.3 out, gets half its
        // vertical speed plus a 0.03 lift, and a shorter life of 18–35 ticks.
        for (int i = 0; i < count; i++) {
            Vec3 dir = randomDir(RANDOM, 0.45);
            double speed = speedMin + RANDOM.nextDouble() * (speedMax - speedMin);
            Vec3 at = from.add(dir.scale(0.3));
            AmplificationSteamParticle.spawn(level, at.x, at.y, at.z,
                    dir.x * speed, 0.03 + dir.y * speed * 0.5, dir.z * speed,
                    awakeningSteam(size, divine).life(18 + RANDOM.nextInt(18)));
        }
    }

    /**
     * Base for timed effects: life is fixed at construction and age counts ticks toward it.
     */
    private abstract static class Effect {
        final int life;
        int age;

        Effect(int life) {
            this.life = life;
        }

        /**
         * age rises before onTick, so onTick first sees age 1; an onTick that sets age to life
         * ends the effect on that same tick.
         */
        final boolean tick(ClientLevel level) {
            age++;
            onTick(level);
            return age >= life;
        }

        void onTick(ClientLevel level) {
        }

        /**
         * Fractional age used for smooth shapes between ticks.
         */
        float t(float partialTick) {
            return age + partialTick;
        }

        abstract void render(ClientLevel level, DivineFxGeo g, float partialTick, double time);
    }

    // ════════════════════════════════════════════════════
    // AWAKENING BURST
    // ════════════════════════════════════════════════════

    private static final class AwakeningBurst extends Effect {
        final int id;
        final Vec3 at;
        final double floor;
        final double radius;
        final int stage;
        double height;
        double scale;
        final Vec3[] rays;
        final double[] rayLengths;

        AwakeningBurst(ClientLevel level, int id, Vec3 at, int awakening, int stage) {
            // Lasts 50 ticks. All particles, debris, shake and flash are emitted once here; render
            // only draws shapes.
            super(50);
            this.id = id;
            this.at = at;
            this.stage = stage;
            float p = progress(awakening);
            // The radius grows from 6 with progress: p = 0.5 gives 9.
            this.radius = 6.0 + 6.0 * p;

            // The floor is searched from half a block above the given point.
            this.floor = groundY(level, at.add(0.0, 0.5, 0.0));
            Entity entity = level.getEntity(id);
            // A missing entity is treated as 4 blocks high; otherwise the height is never below
            // 1.8, so scale is at least 1.
            this.height = entity == null ? 4.0 : Math.max(1.8, entity.getBbHeight());
            this.scale = Math.max(1.0, height / 1.8);

            // 16 rays plus 6 per stage, each a random flattened direction with a length factor of
            // 0.55–1.30.
            this.rays = new Vec3[16 + 6 * stage];
            this.rayLengths = new double[rays.length];
            for (int i = 0; i < rays.length; i++) {
                rays[i] = randomDir(RANDOM, 0.7);
                rayLengths[i] = 0.55 + RANDOM.nextDouble() * 0.75;
            }

            boolean firstPerson = isLocalFirstPerson(id);
            double sizeScale = Math.sqrt(scale);
            Vec3 chest = at.add(0.0, height * 0.55, 0.0);

            // More steam for a later awakening and a bigger body, capped at 140.
            int steam = (int) Math.min(140.0, (60.0 + 60.0 * p) * Math.min(2.0, sizeScale));
            // With p = 1 and a normal body that is 120 puffs; the body factor counts at most 2
            // before the cap.
            steamBlast(level, chest, steam,
                    0.10 * sizeScale, 0.35 * sizeScale, (float) (0.8 * sizeScale), stage > 0, firstPerson);

            for (int i = 0; i < 50; i++) {
                Vec3 d = randomDir(RANDOM, 0.8).scale(0.4 + RANDOM.nextDouble() * 0.6);
                // In first person the embers start 1.2 out from the chest instead of at it.
                Vec3 from = firstPerson ? chest.add(d.normalize().scale(1.2)) : chest;
                particle(level, stage > 0 && RANDOM.nextBoolean() ? DIVINE_EMBER : EMBER,
                        from.x, from.y, from.z, d.x, Math.abs(d.y) * 0.6 + 0.1, d.z);
            }

            // Debris thrown up in a ring that grows with the awakening.
            debrisRing(level, at, radius * 0.8, (int) Math.min(120.0, 40.0 + radius * 5.0), 0.45);
            // Shake reaches four times the radius and grows with stage; the flash is stronger for
            // the local player and uses a paler colour above stage 0.
            addShake(at, radius * 4.0, 0.9F + 0.2F * stage);
            addFlash(at, radius * 2.5, isLocal(id) ? 0.75F : 0.45F,
                    stage > 0 ? 0xFFF6E0 : 0xFFD7A0);
            // The local player's own awakening also notifies ClientExhaustionFx.
            if (isLocal(id)) {
                ClientExhaustionFx.onAwakeningStart();
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            boolean firstPerson = isLocalFirstPerson(id);
            Vec3 ground = new Vec3(at.x, floor + 0.05, at.z);
            Vec3 chest = at.add(0.0, height * 0.55, 0.0);
            DivineFxGeo.Rgba core = stageCore(stage);
            DivineFxGeo.Rgba wave = stageWave(stage);

            // The entity may grow during the effect; the sampled height only ever grows.
            Entity grown = level.getEntity(id);
            if (grown != null) {
                this.height = Math.max(this.height, grown.getBbHeight());
                this.scale = Math.max(1.0, height / 1.8);
            }
            // The drawn radius grows with the square root of the current scale: a body at scale 4
            // doubles it.
            double radius = this.radius * Math.sqrt(scale);

            // 1. Detonation: an in-body flare swells and goes out, sized to the body.
            float flareA = fadeOut(t, 0, 9);
            // Skipped in the owner's first-person view, where the chest point is close to the
            // camera.
            if (flareA > 0 && !firstPerson) {
                g.flare(chest, 1.5 * scale + radius * 0.25, core.alpha(0.80F * flareA));
                g.star(chest, 2.5 * scale + radius * 0.30, 0.08 * scale, 0.4,
                        WHITE.alpha(0.9F * flareA));
            }

            // 2. The aura: a dome that blooms out of the body and fades.
            float domeA = fadeOut(t, 2, 12);
            // The dome reaches 80% of the radius by tick 8 and fades between ticks 2 and 14; radii
            // under 0.1 are skipped.
            double rd = radius * 0.8 * ease(t / 8.0);
            if (domeA > 0 && rd > 0.1) {
                g.fieldSphere(chest, rd,
                        AMBER.alpha(0.05F * domeA), core.alpha(0.75F * domeA), 12, 28, t * 0.02);
            }

            // 3. Shock wave: a wider shell races out and dies.
            float waveA = fadeOut(t, 4, 16);
            // The wave reaches 1.2 radii by tick 14 and fades between ticks 4 and 20, with a fully
            // transparent inner colour.
            double rw = radius * 1.2 * ease(t / 14.0);
            if (waveA > 0 && rw > 0.1) {
                g.fieldSphere(chest, rw, wave.alpha(0.0F), wave.alpha(0.45F * waveA), 10, 24, -t * 0.015);
            }

            // 4. Bursting rays.
            float rayA = fadeOut(t, 3, 14);
            if (rayA > 0) {
                // Rays reach full length by tick 7 and start 0.4 scale out from the chest.
                double reach = radius * ease(t / 7.0);
                for (int i = 0; i < rays.length; i++) {
                    g.streak(chest.add(this.rays[i].scale(0.4 * scale)),
                            chest.add(this.rays[i].scale(reach * this.rayLengths[i])),
                            0.22 * scale, 0.0, WHITE.alpha(0.65F * rayA), core.alpha(0.0F));
                }
            }

            // 5. Branching lightning snapping out of the core. The pattern re-rolls every
            //    two ticks, so each snapshot is a fresh strike.
            if (t < 18) {
                // Bolts fade linearly over 18 ticks; 5 plus 3 per stage are drawn, seeded by the
                // entity id.
                float boltA = 1.0F - t / 18.0F;
                double reach = radius * 0.9 * ease(t / 8.0);
                radialBolts(g, chest, id, time,
                        5 + 3 * stage, reach * 0.45, Math.max(1.0, reach), 0.06 * scale, 0.6,
                        WHITE.alpha(0.95F * boltA), core.alpha(0.45F * boltA), 1);
            }

            // 6. Pillars of light rising from the ground.
            float pillarA = fadeOut(t, 3, 26);
            if (pillarA > 0 && !firstPerson) {
                // Pillars stand three body heights plus 12 blocks tall, shoot up by tick 6, and
                // are hidden in first person.
                double pillarH = height * 3.0 + 12.0;
                g.beam(ground, pillarH * ease(t / 6.0), 0.90 * scale,
                        core.alpha(0.55F * pillarA), wave.alpha(0.0F));
                g.beam(ground, pillarH * 0.8 * ease(t / 6.0), 0.28 * scale,
                        WHITE.alpha(0.85F * pillarA), core.alpha(0.0F));
            }

            // 7. Stage bolts striking down from the sky.
            if (stage > 0 && t < 10) {
                // Seeded by the id and the whole tick, so the strike layout changes once per tick.
                RandomSource bolts = RandomSource.create(id * 31L + (long) t);
                for (int i = 0; i < 4 + stage * 2; i++) {
                    // Strikes are spaced evenly around a circle at 55% of the radius, each turned
                    // by a small random amount.
                    double angle = i * Math.PI * 2.0 / (4 + stage * 2) + bolts.nextDouble() * 0.3;
                    Vec3 strike = ground.add(Math.cos(angle) * radius * 0.55, 0.0, Math.sin(angle) * radius * 0.55);
                    Vec3 sky = strike.add(spread(3.0), 26.0 + height, spread(3.0));
                    g.bolt(sky, strike, 0.12, 9, 2.4, bolts,
                            WHITE.alpha(0.95F * (1.0F - t / 10.0F)), GOLD.alpha(0.4F * (1.0F - t / 10.0F)), 2);
                }
            }
        }
    }

    // ════════════════════════════════════════════════════
    // EXHAUSTION COLLAPSE
    // ════════════════════════════════════════════════════

    private static final class ExhaustionCollapse extends Effect {
        final int id;
        final Vec3 at;
        final double height;
        final double radius;
        final Vec3[] streams;
        final int stage;

        ExhaustionCollapse(ClientLevel level, int id, Vec3 at, int stage) {
            // Lasts 40 ticks; the stream directions and every particle are set up here once.
            super(40);
            this.id = id;
            this.at = at;
            this.stage = stage;
            Entity entity = level.getEntity(id);
            // Same height rule as the awakening burst: 4 when the entity is gone, otherwise at
            // least 1.8.
            this.height = entity == null ? 4.0 : Math.max(1.8, entity.getBbHeight());
            // Radius 2.5 plus 0.8 per block of height: a 1.8-high body gives 3.94.
            this.radius = 2.5 + height * 0.8;
            this.streams = new Vec3[12];
            for (int i = 0; i < streams.length; i++) streams[i] = randomDir(RANDOM, 0.7);

            boolean firstPerson = isLocalFirstPerson(id);
            double sizeScale = Math.sqrt(Math.max(1.0, height / 1.8));
            // Steam and smoke are skipped in the collapsing player's own first-person view; the
            // falling embers still spawn.
            if (!firstPerson) {
                for (int i = 0; i < 70; i++) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                    double speed = (0.04 + RANDOM.nextDouble() * 0.14) * sizeScale;
                    AmplificationSteamParticle.spawn(level, at.x, at.y + RANDOM.nextDouble() * height, at.z,
                            Math.cos(angle) * speed, -0.01 + RANDOM.nextDouble() * 0.05, Math.sin(angle) * speed,
                            // Mostly cooling steam, with some hot wisps
                            RANDOM.nextInt(3) == 0
                                    ? awakeningSteam((float) (0.7 * sizeScale), false).life(26)
                                    : coolingSteam((float) (0.8 * sizeScale)));
                }
                // The grey column it leaves
                for (int i = 0; i < 24; i++) {
                    particle(level, ParticleTypes.LARGE_SMOKE,
                            at.x + spread(0.6), at.y + RANDOM.nextDouble() * height * 0.8, at.z + spread(0.6),
                            spread(0.04), 0.02, spread(0.04));
                }
            }
            // The last embers falling off the body
            for (int i = 0; i < 30; i++) {
                particle(level, DYING_EMBER, at.x + spread(radius * 0.4),
                        at.y + height * (0.3 + RANDOM.nextDouble() * 0.6), at.z + spread(radius * 0.4),
                        spread(0.03), -0.05 - RANDOM.nextDouble() * 0.05, spread(0.03));
            }
            // A light shake within 18 blocks.
            addShake(at, 18.0, 0.35F);
            // The local player's own collapse also notifies ClientExhaustionFx.
            if (isLocal(id)) {
                ClientExhaustionFx.onCollapse();
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            // Nothing is drawn for the collapsing player's own first-person view.
            if (isLocalFirstPerson(id)) {
                return;
            }
            float t = t(partialTick);
            Vec3 chest = at.add(0.0, height * 0.55, 0.0);

            // 1. The shell of heat collapsing into the body.
            float shellA = fadeOut(t, 0, 16);
            // The shell shrinks from the full radius toward the chest: at t 7, ease(0.5) = 0.875
            // leaves 12.5% of it.
            double r = radius * (1.0 - ease(t / 14.0));
            if (shellA > 0 && r > 0.05) {
                // Its edge colour drains toward ASH as t approaches 16.
                g.fieldSphere(chest, r, ASH.alpha(0.02F * shellA),
                        stageEdge(stage).mix(ASH, t / 16.0F).alpha(0.6F * shellA), 10, 22, t * 0.05);
            }

            // 2. Streams of the fading aura, converging at the body.
            float streamA = fadeOut(t, 0, 12);
            if (streamA > 0) {
                // Streams slide inward with the same ease, keeping a 0.3 minimum, and each spans
                // from outer in to 45% of it.
                double outer = radius * (1.0 - ease(t / 12.0)) + 0.3;
                for (Vec3 dir : streams) {
                    g.streak(chest.add(dir.scale(outer)), chest.add(dir.scale(outer * 0.45)),
                            0.0, 0.08, GOLD.alpha(0.0F),
                            (stage > 0 ? stageCore(stage) : AMBER).mix(ASH, t / 12.0F).alpha(0.6F * streamA));
                }
            }

            // 3. The last ember fading.
            float coreA = fadeOut(t, 0, 14);
            if (coreA > 0) {
                // The core flare shrinks toward a radius of 1.2 over 14 ticks.
                g.flare(chest, 1.2 + height * 0.25 * (1.0 - t / 14.0),
                        stageWave(stage).alpha(0.55F * coreA));
            }
        }
    }

    // ════════════════════════════════════════════════════
    // THE LEAP — a trail of fire behind the body
    // ════════════════════════════════════════════════════

    private static final class LeapTrail extends Effect {
        final int id;
        final int stage;
        final Vec3 takeoff;
        final double floor;
        /**
         * Flight-path samples, oldest first; count grows to 14, then each new sample shifts the
         * array left and drops the oldest.
         */
        final Vec3[] points = new Vec3[14];
        int count;

        LeapTrail(ClientLevel level, int id, Vec3 at, int stage) {
            // Lasts 34 ticks.
            super(34);
            this.id = id;
            this.stage = stage;
            this.takeoff = at;
            this.floor = groundY(level, at.add(0.0, 0.5, 0.0));
            Entity entity = level.getEntity(id);
            // A missing entity counts as 3.6 blocks high.
            double h = entity == null ? 3.6 : entity.getBbHeight();
            double sizeScale = Math.sqrt(Math.max(1.0, h / 1.8));

            // The debris radius grows with height: 2 + 0.4h.
            debrisRing(level, at, 2.0 + h * 0.4, 30, 0.35);
            // No steam around the leaper in their own first-person view.
            for (int i = 0; i < (isLocalFirstPerson(id) ? 0 : 18); i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                AmplificationSteamParticle.spawn(level, at.x, at.y + 0.2, at.z,
                        Math.cos(angle) * 0.18 * sizeScale, 0.02, Math.sin(angle) * 0.18 * sizeScale,
                        awakeningSteam((float) (0.7 * sizeScale), stage > 0).life(24));
            }
            addShake(at, 14.0, 0.25F);
        }

        @Override
        void onTick(ClientLevel level) {
            Entity entity = level.getEntity(id);
            // While the entity is not loaded the path stops growing, but the effect keeps ageing.
            if (entity == null) return;

            // Ring buffer flight path: every point stays where the entity actually was.
            if (count < points.length) {
                // Samples are taken at 45% of body height.
                points[count++] = entity.position().add(0.0, entity.getBbHeight() * 0.45, 0.0);
            } else {
                System.arraycopy(points, 1, points, 0, points.length - 1);
                points[points.length - 1] = entity.position().add(0.0, entity.getBbHeight() * 0.45, 0.0);
            }

            // Steam trailing the body while airborne.
            if (age < 24 && !entity.onGround() && !isLocalFirstPerson(entity)) {
                double sizeScale = Math.sqrt(Math.max(1.0, entity.getBbHeight() / 1.8));
                Vec3 back = entity.position().add(0.0, entity.getBbHeight() * 0.4, 0.0);
                AmplificationSteamParticle.spawn(level,
                        back.x + spread(0.3), back.y + spread(0.3), back.z + spread(0.3),
                        0.0, 0.01, 0.0,
                        awakeningSteam((float) (0.55 * sizeScale), stage > 0).life(20));
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            Vec3 ground = new Vec3(takeoff.x, floor + 0.05, takeoff.z);

            // The kick: rings tearing across the floor at the moment of leaving it.
            float ringA = fadeOut(t, 0, 12);
            if (ringA > 0) {
                // Two rings spread from the takeoff point, the wider reaching 4.6 by tick 8.
                g.softRing(ground, DivineFxGeo.UP, 0.6 + 4.0 * ease(t / 8.0), 0.35,
                        stageCore(stage).alpha(0.8F * ringA), 48);
                g.softRing(ground, DivineFxGeo.UP, 0.4 + 2.6 * ease(t / 10.0), 0.25,
                        stageEdge(stage).alpha(0.5F * ringA), 40);
            }

            // The trail: a tapered ribbon, wide and bright near the body, gone at the tip.
            if (count >= 2 && !isLocalFirstPerson(id)) {
                // The trail holds full brightness until tick 18, then fades to zero by tick 32.
                float trailA = fadeOut(t, 18, 14);
                double[] widths = new double[count];
                DivineFxGeo.Rgba[] colors = new DivineFxGeo.Rgba[count];
                for (int i = 0; i < count; i++) {
                    // u runs from 0 at the oldest sample to 1 at the newest, so the ribbon narrows
                    // from 0.5 to 0.05 and fades out toward its old end.
                    float u = (float) i / (count - 1);
                    widths[i] = 0.05 + 0.45 * u;
                    colors[i] = stageWave(stage).mix(stageCore(stage), u).alpha(0.55F * u * trailA);
                }
                g.ribbon(points, widths, colors, count);
                return;
            }
        }
    }

    // ════════════════════════════════════════════════════
    // THE SLAM — a dive and its landing
    // ════════════════════════════════════════════════════

    private static final class SlamDive extends Effect {
        final int id;
        final int stage;

        SlamDive(int id, int stage) {
            // Lasts at most 80 ticks; landing, or a SLAM_IMPACT for the same id, ends it sooner.
            super(80);
            this.id = id;
            this.stage = stage;
        }

        @Override
        void onTick(ClientLevel level) {
            Entity entity = level.getEntity(id);
            // Ends when the diver is gone or has landed after the first few ticks.
            if (entity == null || (age > 3 && entity.onGround())) {
                age = life;
                return;
            }
            double h = entity.getBbHeight();
            double sizeScale = Math.sqrt(Math.max(1.0, h / 1.8));
            boolean firstPerson = isLocalFirstPerson(entity);
            // Three embers a tick rise off the body; in first person they come only from its lower
            // 40%.
            for (int i = 0; i < 3; i++) {
                particle(level, stage > 0 && RANDOM.nextBoolean() ? DIVINE_EMBER : EMBER,
                        entity.getX() + spread(entity.getBbWidth()),
                        entity.getY() + RANDOM.nextDouble() * h * (firstPerson ? 0.4 : 1.0),
                        entity.getZ() + spread(entity.getBbWidth()),
                        spread(0.05), 0.25 + RANDOM.nextDouble() * 0.2, spread(0.05));
            }
            if (!firstPerson) {
                AmplificationSteamParticle.spawn(level, entity.getX() + spread(0.4),
                        entity.getY() + h * 0.8, entity.getZ() + spread(0.4), 0.0, 0.08, 0.0,
                        awakeningSteam((float) (0.6 * sizeScale), stage > 0).life(16));
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            Entity entity = level.getEntity(id);
            if (entity == null) return;
            double h = entity.getBbHeight();
            double w = entity.getBbWidth();
            // Anchored at the interpolated feet; the flare at the bottom shows even in first
            // person, the cone and streaks only to others.
            Vec3 feet = anchor(entity, partialTick);
            Vec3 bottom = feet.add(0.0, h * 0.1, 0.0);
            // The cone grows in over the first four ticks.
            float grow = (float) Math.min(1.0, (age + partialTick) / 4.0);
            g.flare(bottom, w * 1.4, stageEdge(stage).alpha(0.35F));
            if (isLocalFirstPerson(entity)) return;

            // A cone of light trailing upward from the falling body.
            g.coneShell(bottom, DivineFxGeo.UP, h * 2.2 * grow, w * 0.95, w * 0.15, 18, 4,
                    stageCore(stage).alpha(0.45F), stageWave(stage).alpha(0.0F), time * 0.3);
            // Six streaks circle the body, turning with time and bobbing in height.
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3.0 + time * 0.2;
                Vec3 base = feet.add(Math.cos(angle) * w * 0.6, h * 0.2, Math.sin(angle) * w * 0.6);
                g.streak(base, base.add(0.0, h * (1.4 + 0.4 * Math.sin(time * 0.5 + i)), 0.0), 0.09, 0.0,
                        HALO.alpha(0.5F * grow), GOLD.alpha(0.0F));
            }
        }
    }

    private static final class SlamImpact extends Effect {
        final Vec3 center;
        final double radius;
        final double floor;
        final int stage;
        /**
         * Seed fixed per impact, so the crack layout stays the same for this effect.
         */
        final long seed = RANDOM.nextLong();
        /**
         * Built lazily from the second tick on and then reused.
         */
        GroundCracks.Cracks cracks;

        SlamImpact(ClientLevel level, int id, Vec3 center, double radius, int stage) {
            // Lasts 42 ticks; a radius below 2 is raised to 2.
            super(42);
            this.center = center;
            this.radius = Math.max(2.0, radius);
            this.stage = stage;
            this.floor = groundY(level, center.add(0.0, 0.5, 0.0));
            Vec3 ground = new Vec3(center.x, floor, center.z);
            // Debris count grows 7 per block of radius up to 220, and speed gains 0.03 per block
            // up to 1.0 extra; radius 10 gives 120 pieces at speed 0.7.
            debrisRing(level, ground, this.radius,
                    (int) Math.min(220.0, 50.0 + this.radius * 7.0), 0.4 + Math.min(1.0, this.radius * 0.03));
            // Sixty more block fragments burst upward from the centre when a visible floor block
            // is found.
            BlockState state = groundState(level, new Vec3(center.x, floor - 0.1, center.z));
            if (state != null) {
                for (int i = 0; i < 60; i++) {
                    particle(level, new BlockParticleOption(ParticleTypes.BLOCK, state),
                            ground.x + spread(1.5), ground.y + 0.2, ground.z + spread(1.5),
                            spread(0.5), 0.5 + RANDOM.nextDouble() * 0.8, spread(0.5));
                }
            }
            // The steam ring is skipped in the slammer's own first-person view.
            for (int i = 0; i < (isLocalFirstPerson(id) ? 0 : 40); i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                double speed = 0.2 + RANDOM.nextDouble() * 0.4;
                AmplificationSteamParticle.spawn(level, ground.x, ground.y + 0.3, ground.z,
                        Math.cos(angle) * speed, 0.03 + RANDOM.nextDouble() * 0.06, Math.sin(angle) * speed,
                        awakeningSteam(1.2F, stage > 0).life(26 + RANDOM.nextInt(12)));
            }
            // Shake reaches three radii and grows with radius, capped at 1.5.
            addShake(center, this.radius * 3.0, (float) Math.min(1.5, 0.5 + this.radius * 0.03));
            addFlash(center, this.radius * 1.5, 0.35F, stage > 0 ? 0xFFF6E0 : 0xFFD9A8);
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            // Linear fade over the whole life.
            float a = 1.0F - t / life;
            Vec3 ground = new Vec3(center.x, floor + 0.05, center.z);
            DivineFxGeo.Rgba core = stageCore(stage);

            // Shock rings racing across the floor.
            double r1 = radius * ease(t / 8.0);
            // Two shock rings: the inner reaches the radius by tick 8, the outer 1.18 radii by
            // tick 15, both thicker for bigger slams.
            g.softRing(ground, DivineFxGeo.UP, r1, 0.4 + radius * 0.05, core.alpha(0.95F * a), 80);
            double r2 = radius * 1.18 * ease(t / 15.0);
            g.softRing(ground, DivineFxGeo.UP, r2, 1.0 + radius * 0.07,
                    stageEdge(stage).alpha(0.5F * a), 80);

            // Ground cracks, laid out once two ticks in.
            if (cracks == null && age >= 2) {
                // 10 cracks plus half the radius, at most 28: radius 10 gives 15.
                int count = 10 + (int) Math.min(18.0, radius * 0.5);
                cracks = GroundCracks.around(new Vec3(center.x, floor + 0.5, center.z), new Vec3(0.0, -1.0, 0.0),
                        radius * 0.95, Math.min(0.45, 0.12 + radius * 0.008), count, seed,
                        GroundCracks.levelSurface(level), 1.0);
            }
            float crackA = fadeOut(t, 6, 24);
            if (crackA > 0 && cracks != null) {
                // settle runs on every drawn frame before the cracks are drawn.
                cracks.settle(level);
                // Stage 0 mixes the edge colour fully into AMBER; higher stages keep 80% of their
                // own edge colour.
                GroundCracks.draw(g, cracks, radius * 2.0 * ease(t / 8.0), radius * 0.25,
                        stageEdge(stage).mix(AMBER, stage > 0 ? 0.2F : 1.0F).alpha(0.55F * crackA),
                        stageCore(stage).mix(HALO, 0.5F).alpha(0.8F * crackA), 2.4, 0.7);
            }

            // A dome over the floor, fading between ticks 2 and 11.
            float domeA = fadeOut(t, 2, 9);
            double rd = radius * 0.65 * ease(t / 6.0);
            if (domeA > 0 && rd > 0.1) {
                g.fieldSphere(ground, rd, AMBER.alpha(0.05F * domeA), core.alpha(0.75F * domeA), 10, 22, 0.0);
            }

            float flareA = fadeOut(t, 0, 6);
            if (flareA > 0) {
                g.flare(ground.add(0.0, 0.5, 0.0), 1.5 + radius * 0.3, HALO.alpha(0.85F * flareA));
                g.star(ground.add(0.0, 0.5, 0.0), 2.5 + radius * 0.35, 0.1, 0.2, WHITE.alpha(0.9F * flareA));
            }

            // Stage arcs running out along the floor.
            if (stage > 0 && t < 12) {
                // Seeded from the centre coordinates and the whole tick, so the arcs re-roll once
                // per tick and match across frames within it.
                RandomSource random = RandomSource.create((long) (center.x * 13.0 + center.z * 7.0) + (long) t);
                // 6 arcs plus 2 per stage, ending at 90% of the inner ring's radius.
                int arcs = 6 + stage * 2;
                for (int i = 0; i < arcs; i++) {
                    double angle = i * Math.PI * 2.0 / arcs;
                    Vec3 end = ground.add(Math.cos(angle) * r1 * 0.9, 0.2, Math.sin(angle) * r1 * 0.9);
                    g.bolt(ground.add(0.0, 0.3, 0.0), end, 0.08, 7, 1.0, random,
                            WHITE.alpha(0.9F * (1.0F - t / 12.0F)), GOLD.alpha(0.35F), 1);
                }
            }
        }
    }

    // ════════════════════════════════════════════════════
    // AWAKENING RELEASE — the charged discharge
    // ════════════════════════════════════════════════════

    private static final class Release extends Effect {
        final int id;
        final Vec3 center;
        final double radius;
        final float charge;
        final int stage;
        final double floor;
        final Vec3[] rays;
        final double[] rayLengths;

        Release(ClientLevel level, int id, Vec3 center, double radius, float charge, int stage) {
            // Lasts 46 ticks; charge is already 0–1 from handle, and the radius is at least 2.
            super(46);
            this.id = id;
            this.center = center;
            this.radius = Math.max(2.0, radius);
            this.charge = charge;
            this.stage = stage;
            // The floor search goes as many blocks down as the radius; with no ground in reach
            // floor stays NaN and every ground part below is skipped.
            double found = groundBelow(level, center, (int) Math.ceil(this.radius));
            this.floor = Double.isNaN(found) ? Double.NaN : found;
            // Ray count is 18, plus up to 18 for charge, plus 6 per stage: charge 0.5 at stage 0
            // gives 27.
            this.rays = new Vec3[18 + Math.round(18.0F * charge) + 6 * stage];
            this.rayLengths = new double[rays.length];
            for (int i = 0; i < rays.length; i++) {
                rays[i] = randomDir(RANDOM, 0.55);
                rayLengths[i] = 0.6 + RANDOM.nextDouble() * 0.6;
            }

            boolean divine = stage > 0;
            boolean firstPerson = isLocalFirstPerson(id);
            // Steam count and speed grow with charge: 50 puffs at zero, 110 at 0.5, capped at 170.
            steamBlast(level, center, (int) Math.min(170.0, 50.0 + 120.0 * charge),
                    0.35 * (0.6 + 0.8 * charge), 0.9 * (0.6 + 0.8 * charge), 1.0F + 0.8F * charge, divine, firstPerson);
            // In first person the embers start 1.4 out from the centre and the end-rod sparks 1.6,
            // instead of 0.3 and 0.5.
            for (int i = 0; i < 60; i++) {
                Vec3 d = randomDir(RANDOM, 0.6);
                double speed = 0.4 + RANDOM.nextDouble() * (0.6 + 0.8 * charge);
                Vec3 from = center.add(d.scale(firstPerson ? 1.4 : 0.3));
                particle(level, divine && RANDOM.nextBoolean() ? DIVINE_EMBER : EMBER,
                        from.x, from.y, from.z, d.x * speed, d.y * speed + 0.05, d.z * speed);
            }
            for (int i = 0; i < 30; i++) {
                Vec3 d = randomDir(RANDOM, 0.6);
                double speed = 0.6 + RANDOM.nextDouble() * 0.9;
                Vec3 from = center.add(d.scale(firstPerson ? 1.6 : 0.5));
                particle(level, ParticleTypes.END_ROD, from.x, from.y, from.z,
                        d.x * speed, d.y * speed, d.z * speed);
            }
            if (!Double.isNaN(floor)) {
                // Debris count is min(260, 60 + 6r): radius 10 gives 120.
                debrisRing(level, new Vec3(center.x, floor, center.z), this.radius * 0.9,
                        (int) Math.min(260.0, 60.0 + this.radius * 6.0), 0.6 + 0.6 * charge);
            }
            // The gust and, above half charge, three explosion puffs are hidden in first person.
            if (!firstPerson) {
                particle(level, ParticleTypes.GUST_EMITTER_LARGE, center.x, center.y, center.z, 0, 0, 0);
                if (charge > 0.5F) {
                    for (int i = 0; i < 3; i++) {
                        particle(level, ParticleTypes.EXPLOSION,
                                center.x + spread(1.0), center.y + spread(0.6), center.z + spread(1.0), 0, 0, 0);
                    }
                }
            }
            // Shake and flash both scale with charge; the flash starts a little stronger for the
            // local player.
            addShake(center, this.radius * 3.5, 0.5F + 0.9F * charge);
            addFlash(center, this.radius * 2.0,
                    (isLocal(id) ? 0.35F : 0.25F) + 0.4F * charge, divine ? 0xFFF6E0 : 0xFFD9A0);
        }

        @Override
        void onTick(ClientLevel level) {
            // The shock front kicks up dust and debris along the ground as it spreads.
            if (age <= 10 && !Double.isNaN(floor)) {
                // The front follows the same ease over 8 ticks, so at age 4 it sits at 87.5% of
                // the radius.
                double front = radius * ease(age / 8.0);
                // The ground block under the centre is looked up again each tick.
                BlockState ground = groundState(level, new Vec3(center.x, floor - 0.1, center.z));
                // Dust count grows with the front, 8 plus 1.5 per block, at most 40.
                int count = (int) Math.min(40.0, 8.0 + front * 1.5);
                for (int i = 0; i < count; i++) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                    double x = center.x + Math.cos(angle) * front;
                    double z = center.z + Math.sin(angle) * front;
                    // With a ground block, one piece in three is a block fragment; the rest are
                    // clouds.
                    if (ground != null && RANDOM.nextInt(3) == 0) {
                        particle(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), x, floor + 0.1, z,
                                Math.cos(angle) * 0.3, 0.25, Math.sin(angle) * 0.3);
                    } else {
                        particle(level, ParticleTypes.CLOUD, x, floor + 0.2, z,
                                Math.cos(angle) * 0.18, 0.02 + RANDOM.nextDouble() * 0.05, Math.sin(angle) * 0.18);
                    }
                }
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            boolean firstPerson = isLocalFirstPerson(id);
            DivineFxGeo.Rgba core = stageCore(stage);
            // Shared radius for the shell, ray lengths and bolt reach, full by tick 8.
            double r = radius * ease(t / 8.0);

            float coreA = fadeOut(t, 0, 7);
            // The core flare and star are skipped in the releaser's first-person view.
            if (coreA > 0 && !firstPerson) {
                g.flare(center, 1.2 + radius * 0.22, HALO.alpha(0.9F * coreA));
                g.star(center, 1.8 + radius * 0.5, 0.1, t * 0.05, WHITE.alpha(0.9F * coreA));
            }

            float shellA = fadeOut(t, 3, 12);
            if (shellA > 0 && r > 0.1) {
                g.fieldSphere(center, r, AMBER.alpha(0.05F * shellA), core.alpha(0.85F * shellA), 12, 28, t * 0.03);
            }

            float frontA = fadeOut(t, 1, 9);
            // A faster front, full by tick 6, runs slightly past the shell at 1.08 radii.
            double rf = radius * 1.08 * ease(t / 6.0);
            if (frontA > 0 && rf > 0.1) {
                g.fieldSphere(center, rf, WHITE.alpha(0.0F), HALO.alpha(0.55F * frontA), 10, 24, 0.0);
            }

            float rayA = fadeOut(t, 2, 12);
            if (rayA > 0) {
                double width = 0.15 + 0.25 * charge;
                for (int i = 0; i < rays.length; i++) {
                    // Rays stay at least 0.6 long while the radius is still small.
                    g.streak(center.add(rays[i].scale(0.5)),
                            center.add(rays[i].scale(Math.max(0.6, r * rayLengths[i]))), width, 0.0,
                            WHITE.alpha(0.75F * rayA), core.alpha(0.0F));
                }
            }

            if (t < 16) {
                float boltA = 1.0F - t / 16.0F;
                // Seeded per entity with a different offset from the burst; the count grows with
                // charge and stage.
                radialBolts(g, center, id * 7L + 3L, time,
                        6 + Math.round(8.0F * charge) + 2 * stage, Math.max(0.8, r * 0.55), Math.max(1.0, r),
                        0.06 + 0.06 * charge, 0.5, WHITE.alpha(0.95F * boltA), core.alpha(0.45F * boltA), 1);
            }

            // The ground ring is drawn only when a floor was found.
            if (!Double.isNaN(floor)) {
                float groundA = fadeOut(t, 4, 16);
                if (groundA > 0) {
                    g.softRing(new Vec3(center.x, floor + 0.06, center.z), DivineFxGeo.UP,
                            radius * ease(t / 10.0), 0.6 + radius * 0.08,
                            core.mix(AMBER, 0.5F).alpha(0.45F * groundA), 72);
                }
            }
        }
    }

    // ════════════════════════════════════════════════════
    // THE GRAB TETHER — beams from the hand to whoever is held.
    //
    // Held entities carry ModAttachments.AWAKENING_GRABBED_BY with the holder's id.
    // ════════════════════════════════════════════════════

    private static final java.util.List<int[]> TETHERS = new java.util.ArrayList<>();

    /**
     * Rebuilds the owner and target id pairs from scratch each tick, so a released grab disappears
     * on the next tick with no extra bookkeeping.
     */
    private static void tickTethers(ClientLevel level, Minecraft minecraft) {
        TETHERS.clear();
        Entity camera = minecraft.getCameraEntity();
        for (Player player : level.players()) {
            // Only players with action code 3 within 96 blocks of the camera hold tethers; with no
            // camera entity the range test is skipped.
            if (ClientAwakeningActions.action(player) != 3
                    || (camera != null && player.distanceToSqr(camera) > 96.0 * 96.0)) {
                continue;
            }
            int owner = player.getId();
            boolean divine = AscensionState.getStage(player).id() > 0;
            // Search reach is 56 times giant(bodyScale) to the 0.75 power, capped at 140 blocks.
            double reach = Math.min(140.0,
                    7.0 * 8.0 * Math.pow(AwakeningAbilityMath.giant(
                            AwakeningAbilityMath.bodyScale(player)), 0.75));
            // Any entity in the enlarged box whose grabbed-by attachment equals this player's id
            // becomes a tether target.
            for (Entity entity : level.getEntities(player, player.getBoundingBox().inflate(reach),
                    e -> e.hasData(ModAttachments.AWAKENING_GRABBED_BY.get())
                            && e.getData(ModAttachments.AWAKENING_GRABBED_BY.get()) == owner)) {
                TETHERS.add(new int[]{owner, entity.getId()});
                // Each held entity sheds a particle on about half the ticks.
                if (RANDOM.nextInt(2) == 0) {
                    double w = entity.getBbWidth() * 0.7;
                    particle(level, divine && RANDOM.nextBoolean() ? DIVINE_EMBER : GOLD_MOTE,
                            entity.getX() + spread(w),
                            entity.getY() + RANDOM.nextDouble() * entity.getBbHeight(),
                            entity.getZ() + spread(w), spread(0.02), 0.02, spread(0.02));
                }
            }
        }
    }

    /**
     * Where the holding hand is: near the camera in the local first-person view, otherwise
     * ahead of and below the eye, to the main-arm side, scaled with the body.
     */
    private static Vec3 gripHand(Player player, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // First person: 0.8 ahead of the camera, 0.28 below, and 0.18 to the main-hand side; the
        // right arm negates side because the offset runs along the camera's left vector.
        if (isLocalFirstPerson(player)) {
            Camera cam = minecraft.gameRenderer.getMainCamera();
            Vector3f look = cam.getLookVector();
            Vector3f up = cam.getUpVector();
            Vector3f left = cam.getLeftVector();
            float side = player.getMainArm() == HumanoidArm.RIGHT ? -1.0F : 1.0F;
            return cam.getPosition()
                    .add(look.x() * 0.8 + up.x() * -0.28 + left.x() * 0.18 * side,
                            look.y() * 0.8 + up.y() * -0.28 + left.y() * 0.18 * side,
                            look.z() * 0.8 + up.z() * -0.28 + left.z() * 0.18 * side);
        }
        // Third person: look crossed with up points to the player's right, for example looking
        // along +Z gives -X; the right arm uses +0.33 and the left -0.33, all scaled by body
        // height.
        double scale = Math.max(1.0, player.getBbHeight() / 1.8);
        Vec3 look = player.getViewVector(partialTick).normalize();
        Vec3 side = look.cross(DivineFxGeo.UP);
        // Looking straight up or down makes the cross product vanish, so +X is used instead.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        double hand = player.getMainArm() == HumanoidArm.RIGHT ? 0.33 : -0.33;
        return anchor(player, partialTick)
                .add(0.0, player.getEyeHeight() - 0.45 * scale, 0.0)
                .add(look.scale(0.6 * scale))
                .add(side.scale(hand * scale));
    }

    private static void renderTethers(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
        for (int[] pair : TETHERS) {
            // Pairs whose owner is no longer a loaded player or whose target has gone are skipped
            // for this frame.
            if (!(level.getEntity(pair[0]) instanceof Player owner)
                    || level.getEntity(pair[1]) == null) {
                continue;
            }
            Entity target = level.getEntity(pair[1]);
            boolean divine = AscensionState.getStage(owner).id() > 0;
            DivineFxGeo.Rgba core = divine ? DIVINE : GOLD;
            Vec3 hand = gripHand(owner, partialTick);
            Vec3 center = anchor(target, partialTick).add(0.0, target.getBbHeight() * 0.5, 0.0);
            // The pulse ranges 0.6 to 1.0 and is phase-shifted by the target id, so separate
            // tethers don't pulse together.
            float pulse = 0.8F + 0.2F * Mth.sin((float) time * 0.7F + pair[1]);

            // Both ends grow with the holder's size.
            double giant = AwakeningAbilityMath.giant(AwakeningAbilityMath.bodyScale(owner));
            double w = Math.pow(giant, 0.6);
            // In the local first-person view the hand end keeps its normal size.
            double wHand = isLocalFirstPerson(owner) ? 1.0 : w;

            // The held core: a tapered beam in the ability colour.
            double length = hand.distanceTo(center);
            // Bolt segments follow length over width, between 4 and 48: a 10-block tether at w 1
            // gets 15.
            int segments = Math.min(48, Math.max(4, (int) (length * 1.5 / w)));
            // Two layered streaks, a bright narrow core and a wide faint halo, each tapering from
            // the hand width to the target width.
            g.streak(hand, center, 0.05 * wHand, 0.09 * w,
                    HALO.alpha(0.55F * pulse), core.alpha(0.35F * pulse));
            g.streak(hand, center, 0.16 * wHand, 0.26 * w, GOLD.alpha(0.10F), AMBER.alpha(0.08F));

            // Lightning between the two, re-rolled every two ticks.
            long bucket = (long) Math.floor(time / 2.0);
            // The seed mixes both ids with the two-tick bucket, so each tether's bolt holds its
            // shape for two ticks.
            RandomSource random = RandomSource.create(pair[0] * 341873128712L + pair[1] * 132897987541L + bucket);
            // Bolt jitter grows with length, 0.12w plus 0.05 per block, capped at 0.6w.
            g.bolt(hand, center, 0.025 * wHand, segments, Math.min(0.6 * w, 0.12 * w + length * 0.05),
                    random, WHITE.alpha(0.85F), core.alpha(0.35F), 1);

            // A glow at the hand, breathing with the hold.
            g.flare(hand, 0.22 * wHand, HALO.alpha(0.6F * pulse));

            // A field around the target shows what is being held.
            double r = (Math.max(target.getBbWidth(), target.getBbHeight()) * 0.62 + 0.2) * Math.pow(giant, 0.4);
            g.fieldSphere(center, r * (1.0 + 0.05 * Math.sin(time * 0.6)),
                    core.alpha(0.03F), HALO.alpha(0.5F * pulse), 10, 20, time * 0.05);
            // Three small bolts with no forks crackle around the held field.
            radialBolts(g, center, pair[1] * 31L + 5L, time, 3, r * 0.9, r * 1.25, 0.02, 1.0,
                    WHITE.alpha(0.75F), core.alpha(0.30F), 0);
        }
    }

    // ════════════════════════════════════════════════════
    // HURL — thrown entities
    // ════════════════════════════════════════════════════

    private static final class HurlTrail extends Effect {
        final int id;
        final int stage;
        final double size;
        /**
         * The last 10 centre positions of the thrown entity, shifted the same way as LeapTrail's
         * samples.
         */
        final Vec3[] points = new Vec3[10];
        int count;

        HurlTrail(ClientLevel level, int id, Vec3 at, Vec3 direction, int stage, double size) {
            // Lasts 26 ticks; the cloud and gust puffs mark the throw point once.
            super(26);
            this.id = id;
            this.stage = stage;
            this.size = size;
            // A zero direction falls back to +Z.
            Vec3 dir = direction.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
            for (int i = 0; i < 14; i++) {
                // Clouds scatter in a cone around the throw direction at speeds of 0.3–0.7.
                Vec3 d = dir.add(randomDir(RANDOM, 1.0).scale(0.6)).normalize()
                        .scale(0.3 + RANDOM.nextDouble() * 0.4);
                particle(level, ParticleTypes.CLOUD, at.x, at.y, at.z, d.x, d.y, d.z);
            }
            particle(level, ParticleTypes.GUST, at.x, at.y, at.z, 0, 0, 0);
        }

        @Override
        void onTick(ClientLevel level) {
            Entity entity = level.getEntity(id);
            // When the entity dies or unloads, age jumps to 8 ticks before the end, which falls
            // inside the render fade window, so the trail fades out instead of vanishing.
            if (entity == null || !entity.isAlive()) {
                age = Math.max(age, life - 8);
                return;
            }
            Vec3 center = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            if (count < points.length) {
                points[count++] = center;
            } else {
                System.arraycopy(points, 1, points, 0, points.length - 1);
                points[points.length - 1] = center;
            }
            // Embers only during the first 18 ticks.
            if (age < 18) {
                particle(level, stage > 0 && RANDOM.nextBoolean() ? DIVINE_EMBER : EMBER,
                        center.x + spread(0.3), center.y + spread(0.3), center.z + spread(0.3), 0.0, 0.02, 0.0);
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            if (count < 2) return;
            Entity entity = level.getEntity(id);
            // Width follows the entity's width (at least 0.3, or 0.5 when it is gone) times the
            // size factor from the throw.
            double width = (entity == null ? 0.5 : Math.max(0.3, entity.getBbWidth() * 0.6)) * size;

            // Fades between ticks 14 and 26.
            float fade = fadeOut(t(partialTick), 14, 12);
            double[] widths = new double[count];
            DivineFxGeo.Rgba[] colors = new DivineFxGeo.Rgba[count];
            for (int i = 0; i < count; i++) {
                float u = (float) i / (count - 1);
                // The ribbon widens from nothing at the oldest sample to full width at the newest.
                widths[i] = width * u;
                colors[i] = AMBER.mix(stageCore(stage), u).alpha(0.5F * u * fade);
            }
            g.ribbon(points, widths, colors, count);
            // The glow at the body uses the interpolated anchor.
            if (entity != null && fade > 0.0F) {
                Vec3 center = anchor(entity, partialTick).add(0.0, entity.getBbHeight() * 0.5, 0.0);
                g.flare(center, width * 1.6, stageCore(stage).alpha(0.25F * fade));
            }
        }
    }

    private static final class HurlImpact extends Effect {
        final Vec3 at;
        final float strength;
        final int stage;
        final long seed;
        final double size;

        HurlImpact(ClientLevel level, Vec3 at, Vec3 direction, float strength, int stage, double size) {
            // Lasts 20 ticks; strength is already clamped to 0.2–1.0 by handle.
            super(20);
            this.at = at;
            this.strength = strength;
            this.stage = stage;
            this.size = size;
            // The bolt seed depends only on the impact position.
            this.seed = (long) (at.x * 31.0) ^ (long) (at.z * 17.0) ^ (long) (at.y * 7.0);
            // Debris radius is (1.5 + 2s) times size: strength 1 at size 1 gives radius 3.5 and 48
            // pieces.
            debrisRing(level, at, (1.5 + 2.0 * strength) * size,
                    (int) Math.min(120.0, (18.0F + 30.0F * strength) * size), (0.35 + 0.3 * strength) * Math.sqrt(size));
            for (int i = 0; i < 14; i++) {
                Vec3 d = randomDir(RANDOM, 1.0).scale(0.2 + RANDOM.nextDouble() * 0.3);
                particle(level, ParticleTypes.CLOUD, at.x, at.y, at.z, d.x, d.y + 0.05, d.z);
            }
            for (int i = 0; i < 12; i++) {
                Vec3 d = randomDir(RANDOM, 1.0).scale(0.3 + RANDOM.nextDouble() * 0.4);
                particle(level, ParticleTypes.CRIT, at.x, at.y, at.z, d.x, d.y + 0.1, d.z);
            }
            // Shake scales with strength and reaches 16 times the size factor.
            addShake(at, 16.0 * size, 0.3F * strength);
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            float a = 1.0F - t / life;
            DivineFxGeo.Rgba core = stageCore(stage);
            // The shell grows to (1.2 + 2s) times size by tick 6, while the whole effect fades
            // linearly over its life.
            double r = (1.2 + 2.0 * strength) * size * ease(t / 6.0);
            if (r > 0.05) {
                g.fieldSphere(at, r, WHITE.alpha(0.0F), HALO.alpha(0.6F * a), 8, 18, 0.0);
            }
            g.flare(at, (0.8 + 1.2 * strength) * size, core.alpha(0.7F * a));
            g.star(at, (1.2 + 1.6 * strength) * size * ease(t / 3.0), 0.06 * size, 0.3, WHITE.alpha(0.9F * a));
            // 3 bolts plus one per stage during the first 10 ticks.
            if (t < 10) {
                radialBolts(g, at, seed, time, 3 + stage, 0.8 * size, (1.4 + 1.2 * strength) * size,
                        0.035 * size, 0.8, WHITE.alpha(0.9F * a), core.alpha(0.4F * a), 1);
            }
        }
    }

    // ════════════════════════════════════════════════════
    // ENERGY BLASTS — travelling spheres and collapsing shells
    // ════════════════════════════════════════════════════

    private static final class OrbFlight extends Effect {
        final int owner;
        /**
         * -1 for energy orbs; barrage orbs keep the shot id from the payload so a BARRAGE_HIT can
         * find them.
         */
        final int shotId;
        final Vec3 dir;
        final double speed;
        final double radius;
        final int stage;
        final boolean small;
        /**
         * Simulated on the client: advanced by dir times speed each tick until a block stops it.
         */
        Vec3 position;
        /**
         * Position at the end of the previous tick: the sphere draws between the two.
         */
        Vec3 previous;
        /**
         * Set when the clip hits a block; stoppedFor counts the ticks since.
         */
        boolean stopped;
        int stoppedFor;
        /**
         * Recent positions, oldest first, used for the trailing ribbon.
         */
        final Vec3[] trail;
        int trailCount;

        /**
         * Energy orb radius is the visual radius for the size, at least 1, times the square root
         * of the owner's body scale; the speed falls back to 1.5 when the velocity is near zero.
         */
        static OrbFlight energyOrb(ClientLevel level, int owner, Vec3 start, Vec3 velocity,
                                   float size, int maxTicks, int stage) {
            double radius = AwakeningAbilityMath.orbVisualRadius(Math.max(1.0F, size))
                    * Math.sqrt(ownerBody(level, owner));
            return new OrbFlight(level, owner, -1, start, velocity, speedOf(velocity, 1.5), radius, maxTicks, stage, false);
        }

        /**
         * Barrage orb radius depends only on the owner's body; the speed falls back to 2.4.
         */
        static OrbFlight barrageOrb(ClientLevel level, int owner, int shotId, Vec3 start,
                                    Vec3 velocity, int maxTicks, int stage) {
            double radius = AwakeningAbilityMath.barrageOrbRadius(ownerBody(level, owner));
            return new OrbFlight(level, owner, shotId, start, velocity, speedOf(velocity, 2.4), radius, maxTicks, stage, true);
        }

        private static double speedOf(Vec3 velocity, double fallback) {
            double speed = velocity.length();
            return speed > 1.0e-3 ? speed : fallback;
        }

        /**
         * Owners that are not loaded living entities count as body 1.0.
         */
        private static double ownerBody(ClientLevel level, int owner) {
            return level.getEntity(owner) instanceof LivingEntity living
                    ? AwakeningAbilityMath.bodyScale(living) : 1.0;
        }

        private OrbFlight(ClientLevel level, int owner, int shotId, Vec3 start, Vec3 direction,
                          double speed, double radius, int maxTicks, int stage, boolean small) {
            // Lives 12 ticks longer than the flight time from the payload.
            super(maxTicks + 12);
            this.owner = owner;
            this.shotId = shotId;
            this.dir = direction.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
            this.speed = speed;
            this.radius = radius;
            this.stage = stage;
            this.small = small;
            // Barrage trails hold ceil(15 / speed) points clamped to 3–6: speed 2.4 gives 7,
            // clamped to 6, and speed 4 gives 4; energy orbs keep 12.
            this.trail = new Vec3[small ? Mth.clamp((int) Math.ceil(15.0 / speed), 3, 6) : 12];
            this.position = start;
            this.previous = start;
            // 3 launch sparks for barrage shots, 16 for energy orbs.
            for (int i = 0; i < (small ? 3 : 16); i++) {
                Vec3 d = dir.add(randomDir(RANDOM, 1.0).scale(0.5)).normalize()
                        .scale(0.3 + RANDOM.nextDouble() * 0.4);
                particle(level, ParticleTypes.END_ROD, start.x, start.y, start.z, d.x, d.y, d.z);
            }
        }

        @Override
        void onTick(ClientLevel level) {
            // previous is taken before the move, so render can interpolate across the last step;
            // the trail also records the pre-move point.
            previous = position;
            if (trailCount < trail.length) trail[trailCount++] = position;
            else {
                System.arraycopy(trail, 1, trail, 0, trail.length - 1);
                trail[trail.length - 1] = position;
            }
            // A stopped orb keeps feeding its resting point into the trail, and the effect ends on
            // the seventh tick after stopping.
            if (stopped) {
                if (++stoppedFor > 6) age = life; // ends a few ticks after hitting a block
                return;
            }
            Vec3 next = position.add(dir.scale(speed));
            // The step is clipped against block colliders through SableCompat, ignoring fluids; on
            // a hit the orb rests at the hit point.
            BlockHitResult hit = SableCompat.clip(level, new ClipContext(position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.BLOCK) {
                position = hit.getLocation();
                stopped = true;
            } else {
                position = next;
            }
            // Energy orbs shed three particles a tick, the first an end rod; barrage orbs shed one
            // ember.
            for (int i = 0; i < (small ? 1 : 3); i++) {
                Vec3 at = position.add(randomDir(RANDOM, 1.0).scale(radius * 0.9));
                particle(level, i == 0 && !small ? ParticleTypes.END_ROD
                                : (stage > 0 ? DIVINE_EMBER : EMBER),
                        at.x, at.y, at.z, -dir.x * 0.05 + spread(0.03), -dir.y * 0.05 + spread(0.03),
                        -dir.z * 0.05 + spread(0.03));
            }
            // Steam every other tick, for energy orbs only.
            if (!small && age % 2 == 0) {
                AmplificationSteamParticle.spawn(level, position.x, position.y, position.z,
                        spread(0.01), 0.01, spread(0.01),
                        awakeningSteam((float) (radius * 1.4), stage > 0).life(12 + RANDOM.nextInt(6)));
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            // Interpolated between last tick's and this tick's position.
            Vec3 at = previous.lerp(position, partialTick);
            float pulse = 0.92F + 0.08F * Mth.sin((float) time * 0.9F);
            OrbVisual.draw(g, at, radius * pulse, (float) time, 1.0F, stage > 0);

            if (trailCount < 1) return;
            // A fading streak behind it.
            int count = trailCount + 1;
            // The ribbon uses every trail point plus the drawn position, so it joins the orb;
            // width and alpha rise toward that end.
            Vec3[] points = new Vec3[count];
            double[] widths = new double[count];
            DivineFxGeo.Rgba[] colors = new DivineFxGeo.Rgba[count];
            DivineFxGeo.Rgba core = stageCore(stage);
            for (int i = 0; i < count; i++) {
                points[i] = i < trailCount ? trail[i] : at;
                float u = (float) i / (count - 1);
                widths[i] = radius * 0.9 * u;
                colors[i] = AMBER.mix(core, u).alpha(0.55F * u);
            }
            g.ribbon(points, widths, colors, count);
        }
    }

    private static final class OrbExplosion extends Effect {
        final Vec3 center;
        final double radius;
        final float size;
        final int stage;
        final double floor;
        final Vec3[] rays;
        final double[] rayLengths;
        final long seed;

        OrbExplosion(ClientLevel level, Vec3 center, double radius, float size, int stage) {
            // Lasts 64 ticks; the radius is at least 3, and size is at least 1 from handle.
            super(64);
            this.center = center;
            this.radius = Math.max(3.0, radius);
            this.size = size;
            this.stage = stage;
            // The ground search starts half a block up and reaches ceil(radius) blocks down; NaN
            // means the blast is treated as airborne.
            this.floor = groundBelow(level, center.add(0.0, 0.5, 0.0), (int) Math.ceil(this.radius));

            // Ray directions; with ground below they point into the upper half.
            this.rays = new Vec3[24 + Math.round(10.0F * size)];
            // 24 rays plus 10 per unit of size: size 1.5 gives 39.
            this.rayLengths = new double[rays.length];
            for (int i = 0; i < rays.length; i++) {
                Vec3 d = randomDir(RANDOM, 1.0);
                // The y is made positive and offset by 0.05 before normalizing: a ray pointing
                // down at (0.6, -0.8, 0) becomes (0.6, 0.77, 0), about (0.61, 0.79, 0) once
                // normalized.
                rays[i] = Double.isNaN(floor) ? d : new Vec3(d.x, Math.abs(d.y) * 0.9 + 0.05, d.z).normalize();
                rayLengths[i] = 0.7 + RANDOM.nextDouble() * 0.8;
            }
            // The bolt seed comes from the blast position.
            this.seed = (long) (center.x * 13.0) ^ (long) (center.z * 7.0) ^ (long) (center.y * 3.0);

            boolean divine = stage > 0;
            // Spawned through addAlwaysVisibleParticle, unlike the rest, which go through
            // particle().
            level.addAlwaysVisibleParticle(ParticleTypes.EXPLOSION_EMITTER,
                    center.x, center.y, center.z, 0, 0, 0);
            // 8 plus 6 per unit of size extra explosion puffs, placed within 40% of the radius.
            for (int i = 0; i < 8 + Math.round(6.0F * size); i++) {
                Vec3 at = center.add(randomDir(RANDOM, 1.0).scale(this.radius * 0.4 * RANDOM.nextDouble()));
                particle(level, ParticleTypes.EXPLOSION, at.x, at.y, at.z, 0, 0, 0);
            }
            particle(level, ParticleTypes.FLASH, center.x, center.y, center.z, 0, 0, 0);
            for (int i = 0; i < 90; i++) {
                Vec3 d = randomDir(RANDOM, 1.0);
                double speed = 0.5 + RANDOM.nextDouble() * (0.8 + 0.3 * size);
                particle(level, divine && RANDOM.nextBoolean() ? DIVINE_EMBER : EMBER,
                        center.x, center.y, center.z, d.x * speed, d.y * speed + 0.1, d.z * speed);
            }
            for (int i = 0; i < 40; i++) {
                Vec3 d = randomDir(RANDOM, 1.0);
                double speed = 0.8 + RANDOM.nextDouble() * 1.2;
                particle(level, ParticleTypes.END_ROD, center.x, center.y, center.z,
                        d.x * speed, d.y * speed, d.z * speed);
            }
            for (int i = 0; i < 20; i++) {
                Vec3 d = randomDir(RANDOM, 1.0).scale(0.4);
                particle(level, BIG_MOTE, center.x, center.y, center.z, d.x, d.y + 0.1, d.z);
            }

            // Steam is 70 plus 40 per unit of size, capped at 200: size 1.5 gives 130.
            int steam = (int) Math.min(200.0, 70.0 + 40.0 * size);
            for (int i = 0; i < steam; i++) {
                Vec3 d = randomDir(RANDOM, 0.8);
                double speed = 0.25 + RANDOM.nextDouble() * (0.5 + 0.2 * size);
                Vec3 at = center.add(d.scale(this.radius * 0.15));
                AmplificationSteamParticle.spawn(level, at.x, at.y, at.z,
                        d.x * speed, d.y * speed * 0.6 + 0.04, d.z * speed,
                        awakeningSteam(1.4F + 0.6F * size, divine).life(26 + RANDOM.nextInt(24)));
            }

            // Debris thrown up from the ground below the blast.
            if (!Double.isNaN(floor)) {
                debrisRing(level, new Vec3(center.x, floor, center.z), this.radius,
                        (int) Math.min(300.0, 80.0 + this.radius * 6.0), 0.7 + 0.2 * size);
            }
            // Shake reaches five radii and the flash three.
            addShake(center, this.radius * 5.0, 1.0F + 0.25F * size);
            addFlash(center, this.radius * 3.0, 0.85F, divine ? 0xFFF6E0 : 0xFFD9A0);
        }

        @Override
        void onTick(ClientLevel level) {
            // A column of steam and smoke rising from the blast, hot at first, then grey.
            if (age <= 30 && age % 2 == 0) {
                for (int i = 0; i < 2; i++) {
                    // Puffs climb 0.12 * radius / 6 per tick of age, so for a radius-6 blast the
                    // column top reaches 3.6 at age 30; before age 12 the steam is hot, after it
                    // cooling.
                    Vec3 at = center.add(spread(radius * 0.2), age * 0.12 * radius / 6.0, spread(radius * 0.2));
                    AmplificationSteamParticle.spawn(level, at.x, at.y, at.z,
                            spread(0.03), 0.08 + RANDOM.nextDouble() * 0.06, spread(0.03),
                            age < 12 ? awakeningSteam(1.6F + 0.4F * size, stage > 0).life(30) : coolingSteam(1.8F + 0.4F * size));
                    particle(level, ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z,
                            spread(0.05), 0.1, spread(0.05));
                }
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            DivineFxGeo.Rgba core = stageCore(stage);
            DivineFxGeo.Rgba outer = stageWave(stage);

            // 1. Detonation: a white flare and star.
            float birth = fadeOut(t, 0, 6);
            if (birth > 0) {
                g.flare(center, radius * 0.7 * (0.5 + ease(t / 3.0)), WHITE.alpha(0.95F * birth));
                g.star(center, radius * 1.6, radius * 0.03, 0.3, WHITE.alpha(0.9F * birth));
            }

            // 2. The fire ball: a dense hot core that lingers.
            float fireA = fadeOut(t, 6, 26);
            // The fireball grows to 55% of the radius by tick 6, wobbles by 6%, and holds until
            // tick 6 before fading out by tick 32.
            double rf = radius * 0.55 * ease(t / 6.0) * (1.0 + 0.06 * Math.sin(t * 0.7));
            if (fireA > 0 && rf > 0.1) {
                g.fieldSphere(center, rf, core.alpha(0.22F * fireA),
                        AMBER.mix(outer, 0.3F).alpha(0.9F * fireA), 14, 30, t * 0.03);
                g.flare(center, rf * 1.5, core.alpha(0.35F * fireA));
                g.flare(center, rf * 0.7, WHITE.alpha(0.5F * fireA));
            }

            // 3. Shock shell racing out past the fireball.
            float s1 = fadeOut(t, 2, 10);
            // The shell reaches 1.05 radii by tick 7 and fades between ticks 2 and 12.
            double r1 = radius * 1.05 * ease(t / 7.0);
            if (s1 > 0 && r1 > 0.1) {
                g.fieldSphere(center, r1, WHITE.alpha(0.0F), HALO.alpha(0.75F * s1), 12, 28, 0.0);
            }

            // 4. Outer wave: slower, wider.
            float s2 = fadeOut(t, 5, 16);
            // The outer wave reaches 1.6 radii by tick 14 and fades between ticks 5 and 21.
            double r2 = radius * 1.6 * ease(t / 14.0);
            if (s2 > 0 && r2 > 0.1) {
                g.fieldSphere(center, r2, outer.alpha(0.0F), outer.alpha(0.45F * s2), 12, 28, 0.0);
            }

            // 5. Bursting rays.
            float rayA = fadeOut(t, 2, 14);
            if (rayA > 0) {
                double reach = radius * ease(t / 6.0);
                for (int i = 0; i < rays.length; i++) {
                    // Rays start halfway to the fireball's surface and are at least 0.5 long.
                    g.streak(center.add(rays[i].scale(rf * 0.5)),
                            center.add(rays[i].scale(Math.max(0.5, reach * rayLengths[i]))),
                            radius * 0.06, 0.0, WHITE.alpha(0.8F * rayA), core.alpha(0.0F));
                }
            }

            // 6. Branching lightning raking the field, re-rolled every two ticks.
            if (t < 22) {
                float boltA = 1.0F - t / 22.0F;
                double reach = radius * 1.1 * ease(t / 8.0);
                // 8 bolts, plus 4 per unit of size, plus 2 per stage, with forks set to 2.
                radialBolts(g, center, seed, time,
                        8 + Math.round(4.0F * size) + 2 * stage,
                        Math.max(0.8, reach * 0.5), Math.max(1.0, reach), 0.08 + 0.03 * size, 1.0,
                        WHITE.alpha(0.95F * boltA), core.alpha(0.45F * boltA), 2);
            }

            // 7. With ground below: columns of light rising from it and a ring across it.
            if (!Double.isNaN(floor)) {
                Vec3 ground = new Vec3(center.x, floor + 0.06, center.z);
                // The columns rise to 2.2 and 1.6 radii by tick 10 and fade between ticks 8 and
                // 40.
                float colA = fadeOut(t, 8, 32);
                if (colA > 0) {
                    g.beam(ground, radius * 2.2 * ease(t / 10.0), radius * 0.28,
                            core.alpha(0.50F * colA), outer.alpha(0.0F));
                    g.beam(ground, radius * 1.6 * ease(t / 10.0), radius * 0.09,
                            WHITE.alpha(0.70F * colA), core.alpha(0.0F));
                }
                float groundA = fadeOut(t, 4, 18);
                if (groundA > 0) {
                    g.softRing(ground, DivineFxGeo.UP, radius * 1.3 * ease(t / 12.0), 1.0 + radius * 0.10,
                            core.mix(AMBER, 0.5F).alpha(0.5F * groundA), 80);
                }
            }

            // Lingering heat haze.
            g.flare(center, radius * 0.45, AMBER.alpha(0.25F * (1.0F - t / life)));
        }
    }

    private static final class OrbFizzle extends Effect {
        final Vec3 at;
        final boolean divine;

        OrbFizzle(ClientLevel level, int id, Vec3 feet) {
            // Lasts 16 ticks.
            super(16);
            Entity entity = level.getEntity(id);
            // For a player the fizzle sits 0.9 scaled blocks ahead of and 0.4 below the eye; any
            // other entity, or none, uses the payload point raised by 1.2.
            if (entity instanceof Player player) {
                double scale = Math.max(1.0, player.getBbHeight() / 1.8);
                Vec3 look = player.getLookAngle();
                at = player.getEyePosition().add(0.0, -0.40 * scale, 0.0).add(look.scale(0.9 * scale));
                divine = AscensionState.getStage(player).id() > 0;
            } else {
                at = feet.add(0.0, 1.2, 0.0);
                divine = false;
            }
            for (int i = 0; i < 10; i++) {
                particle(level, ParticleTypes.SMOKE, at.x + spread(0.2), at.y + spread(0.2), at.z + spread(0.2),
                        spread(0.02), 0.04, spread(0.02));
            }
            for (int i = 0; i < 12; i++) {
                particle(level, DYING_EMBER, at.x, at.y, at.z,
                        spread(0.08), -0.02 - RANDOM.nextDouble() * 0.06, spread(0.08));
            }
            // Steam is skipped in the owner's first-person view.
            for (int i = 0; i < (isLocalFirstPerson(id) ? 0 : 4); i++) {
                AmplificationSteamParticle.spawn(level, at.x, at.y, at.z,
                        spread(0.01), 0.02, spread(0.01), coolingSteam(0.35F).life(16));
            }
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            float a = 1.0F - t / life;
            // The orb shrinks and dies in place.
            double r = 0.30 * (1.0 - ease(t / 6.0));
            if (r > 0.01) {
                OrbVisual.draw(g, at, r, (float) time, 0.7F * a, divine);
            }
            // The flare fades out and drains toward ASH.
            g.flare(at, 0.6 * a, AMBER.mix(ASH, t / life).alpha(0.4F * a));
        }
    }

    /**
     * A punch landing: flare, star, shock rings, a cone and speed lines at the contact point,
     * sized by strength and the attacker's body scale.
     */
    private static final class PunchImpact extends Effect {
        final Vec3 at;
        final Vec3 dir;
        final float strength;
        final boolean critical;
        final int stage;
        /**
         * Size factor from the attacker's body, 0.55 + 0.45 * sqrt(body): body 1 gives 1.0 and
         * body 4 gives 1.45.
         */
        final double k;
        final Vec3[] lines;
        final double[] lineLengths;
        /**
         * A random angle from 0 to pi per hit, passed to star.
         */
        final double angle;
        final long seed;
        /**
         * Captured at creation, so later camera changes don't alter this hit's glare.
         */
        final boolean ownFirstPerson;

        PunchImpact(ClientLevel level, int attacker, Vec3 at, Vec3 direction,
                    float strength, boolean critical, int stage, double body) {
            // Lasts 14 ticks.
            super(14);
            this.at = at;
            this.dir = direction.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
            // Strength is clamped to 0–1.25; counts and sizes use s, which caps it at 1.
            this.strength = Mth.clamp(strength, 0.0F, 1.25F);
            this.critical = critical;
            this.stage = stage;
            this.k = 0.55 + 0.45 * Math.sqrt(body);
            this.ownFirstPerson = isLocalFirstPerson(attacker);
            this.angle = RANDOM.nextDouble() * Math.PI;
            this.seed = RANDOM.nextLong();

            // Speed lines raking out of the contact point.
            float s = Math.min(1.0F, this.strength);
            // 7 to 16 lines, plus 4 for a critical: s 0.5 gives 7 + 5 = 12, since round(4.5) is 5.
            int count = 7 + Math.round(9.0F * s) + (critical ? 4 : 0);
            this.lines = new Vec3[count];
            this.lineLengths = new double[count];
            for (int i = 0; i < count; i++) {
                // Folded toward the direction of the blow.
                Vec3 out = randomDir(RANDOM, 1.0);
                // Removing 85% of the component along the blow and adding 0.25–0.75 of it back
                // tilts every line forward.
                out = out.subtract(dir.scale(out.dot(dir) * 0.85))
                        .add(dir.scale(0.25 + RANDOM.nextDouble() * 0.5));
                this.lines[i] = out.normalize();
                this.lineLengths[i] = 0.6 + RANDOM.nextDouble() * 0.8;
            }

            boolean divine = stage > 0;
            // Crits thrown forward off the contact point, faster for a bigger body.
            for (int i = 0; i < 6 + Math.round(12.0F * s); i++) {
                Vec3 d = dir.scale(0.3 + RANDOM.nextDouble() * 0.5)
                        .add(randomDir(RANDOM, 1.0).scale(0.45))
                        .scale((0.4 + 0.5 * s) * Math.sqrt(k));
                particle(level, ParticleTypes.CRIT, at.x, at.y, at.z, d.x, d.y, d.z);
            }
            // Embers: the hit is glowing.
            for (int i = 0; i < 4 + Math.round(8.0F * s); i++) {
                // Ember speed scales with the square root of k.
                Vec3 d = randomDir(RANDOM, 1.0).scale((0.15 + RANDOM.nextDouble() * 0.3) * Math.sqrt(k));
                particle(level, divine && RANDOM.nextBoolean() ? DIVINE_EMBER : EMBER,
                        at.x, at.y, at.z, d.x, d.y + 0.04, d.z);
            }
            // Strong hits add a puff and a sweep.
            if (s > 0.5F) {
                particle(level, ParticleTypes.CLOUD, at.x, at.y, at.z, dir.x * 0.08, dir.y * 0.08 + 0.02, dir.z * 0.08);
                particle(level, ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0, 0, 0);
            }
            // Criticals add ten end-rod sparks.
            if (critical) {
                for (int i = 0; i < 10; i++) {
                    Vec3 d = randomDir(RANDOM, 1.0).scale(0.4 * Math.sqrt(k));
                    particle(level, ParticleTypes.END_ROD, at.x, at.y, at.z, d.x, d.y, d.z);
                }
            }
            // Shake ranges 0.06 to 0.22, plus 0.08 for a critical, within 10k blocks.
            addShake(at, 10.0 * k, 0.06F + 0.16F * s + (critical ? 0.08F : 0.0F));
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            float s = Math.min(1.0F, strength);
            DivineFxGeo.Rgba core = stageCore(stage);
            DivineFxGeo.Rgba warm = stage > 0 ? GOLD : AMBER;
            // Dimmed in the attacker's own first-person view.
            float glare = ownFirstPerson ? 0.45F : 1.0F;
            // Overall size is (0.6 + 0.9s) times k: s 1 at k 1 gives 1.5.
            double size = (0.6 + 0.9 * s) * k;

            // 1. The contact flare: white at the core, fading fast.
            float flashA = fadeOut(t, 0, 3.5F);
            if (flashA > 0) {
                // A smaller flare in the attacker's own view.
                double flare = ownFirstPerson ? 0.6 : 0.9;
                g.flare(at, size * flare, WHITE.alpha(0.85F * flashA * glare));
                g.flare(at, size * flare * 1.8, core.alpha(0.45F * flashA * glare));
            }

            // 2. The star burst: opens fast, dies fast.
            if (t < 4 && (critical || s > 0.6F)) {
                // Drawn only for criticals or s above 0.6, fading over 4 ticks.
                float a = 1.0F - t / 4.0F;
                g.star(at, size * (critical ? 2.4 : 1.6) * ease(t / 1.5), 0.05 * k, angle,
                        WHITE.alpha(0.9F * a * glare));
            }

            // The main ring sits 0.15k ahead of the contact point; the second sits 0.45k ahead.
            Vec3 ahead = at.add(dir.scale(0.15 * k));
            // 3. Main shock ring, flat on the blow.
            float ringA = fadeOut(t, 1, 8);
            if (ringA > 0) {
                double r1 = size * (0.25 + 1.5 * ease(t / 6.0));
                g.softRing(ahead, dir, r1, 0.14 * k, HALO.alpha(0.75F * ringA), 32);
            }

            // 4. Second ring trailing behind it in the warm colour.
            float ring2A = fadeOut(t, 3, 8);
            // The second ring starts 1.5 ticks late and eases from that point.
            if (t > 1.5F && ring2A > 0) {
                double r2 = size * (0.2 + 1.1 * ease((t - 1.5) / 6.0));
                g.softRing(at.add(dir.scale(0.45 * k)), dir, r2, 0.09 * k, warm.alpha(0.6F * ring2A), 28);
            }

            // 5. A cone shell opening along the blow.
            float coneA = fadeOut(t, 1, 6);
            if (coneA > 0) {
                double grow = ease(t / 5.0);
                g.coneShell(at, dir, size * (0.6 + 1.4 * grow), size * 0.12, size * (0.35 + 0.9 * grow),
                        18, 3, HALO.alpha(0.35F * coneA), core.alpha(0.0F), t * 0.1);
            }

            // 6. Speed lines: the trailing edge starts 1.5 ticks late, so the lines stretch.
            float lineA = fadeOut(t, 1, 7);
            if (lineA > 0) {
                double reach = size * (0.5 + 1.8 * ease(t / 5.0));
                double tail = size * (0.2 + 1.2 * ease(Math.max(0.0, t - 1.5) / 5.0));
                for (int i = 0; i < lines.length; i++) {
                    // Each line's length factor, 0.6–1.4, scales both its tail and its tip.
                    Vec3 from = at.add(lines[i].scale(tail * lineLengths[i]));
                    Vec3 to = at.add(lines[i].scale(reach * lineLengths[i]));
                    g.streak(from, to, 0.035 * k, 0.0, WHITE.alpha(0.8F * lineA * glare), core.alpha(0.0F));
                }
            }

            // 7. Critical (and stage) forks: branching bolts at the point.
            if ((critical || stage > 0) && t < 7) {
                // 2 bolts, plus 2 for a critical and one per stage, during the first 7 ticks, with
                // no forks.
                float a = 1.0F - t / 7.0F;
                radialBolts(g, at, seed, time, 2 + (critical ? 2 : 0) + stage,
                        size * 0.3, size * 1.4, 0.02 * k, 1, WHITE.alpha(0.85F * a), core.alpha(0.35F * a), 0);
            }
        }
    }

    /**
     * A small burst where a barrage orb ends.
     */
    private static final class MiniBurst extends Effect {
        final Vec3 at;
        final double radius;
        final int stage;
        final long seed;

        MiniBurst(ClientLevel level, Vec3 at, double radius, int stage) {
            // Lasts 12 ticks; the radius is at least 0.8.
            super(12);
            this.at = at;
            this.radius = Math.max(0.8, radius);
            this.stage = stage;
            // The bolt seed comes from the burst position.
            this.seed = (long) (at.x * 13.0) ^ (long) (at.z * 7.0) ^ (long) (at.y * 3.0);
            // Grows sub-linearly with the radius, never below 1.
            double spread = Math.max(1.0, Math.sqrt(this.radius / 3.0));

            boolean divine = stage > 0;
            // A short stab of embers.
            for (int i = 0; i < 8; i++) {
                Vec3 d = randomDir(RANDOM, 1.0).scale((0.2 + RANDOM.nextDouble() * 0.35) * spread);
                particle(level, divine && RANDOM.nextBoolean() ? DIVINE_EMBER : EMBER,
                        at.x, at.y, at.z, d.x, d.y + 0.05, d.z);
            }
            for (int i = 0; i < 3; i++) {
                Vec3 d = randomDir(RANDOM, 1.0).scale(0.3 * spread);
                particle(level, ParticleTypes.END_ROD, at.x, at.y, at.z, d.x, d.y, d.z);
            }
            // The large explosion puff replaces the poof once spread exceeds 1.5, which means
            // radii above 6.75; radius 12 gives spread 2.
            particle(level, spread > 1.5 ? ParticleTypes.EXPLOSION : ParticleTypes.POOF,
                    at.x, at.y, at.z, 0, 0.02, 0);
            // Shake reach grows with spread.
            addShake(at, 10.0 * spread, 0.06F);
        }

        @Override
        void render(ClientLevel level, DivineFxGeo g, float partialTick, double time) {
            float t = t(partialTick);
            float a = 1.0F - t / life;
            DivineFxGeo.Rgba core = stageCore(stage);
            // A soft shell, small flares, a star and a few sparks.
            double r = radius * ease(t / 4.0);
            if (r > 0.05) {
                g.fieldSphere(at, r, core.alpha(0.04F * a), HALO.alpha(0.55F * a), 8, 14, 0.0);
            }
            g.flare(at, radius * 0.7, core.alpha(0.6F * a));
            g.flare(at, radius * 0.3, WHITE.alpha(0.8F * a));
            // k matches the constructor's spread factor and thickens the star and bolts.
            double k = Math.max(1.0, Math.sqrt(radius / 3.0));
            if (t < 4) {
                g.star(at, radius * 1.1, 0.04 * k, 0.4, WHITE.alpha(0.8F * (1.0F - t / 4.0F)));
            }
            if (t < 6) {
                radialBolts(g, at, seed, time, 2, 0.5 * radius, radius, 0.02 * k, 1.0,
                        WHITE.alpha(0.8F * a), core.alpha(0.35F * a), 0);
            }
        }
    }

    // ════════════════════════════════════════════════════
    // Client-local feedback
    // ════════════════════════════════════════════════════

    static void playDenied() {
        Minecraft minecraft = Minecraft.getInstance();
        // Needs both a player and a level; the sound plays only on this client, at the player's
        // position.
        if (minecraft.player == null || minecraft.level == null) return;
        // Bass note at volume 0.5 and pitch 0.6, with no distance delay.
        minecraft.level.playLocalSound(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(),
                SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.5F, 0.6F, false);
    }

}
