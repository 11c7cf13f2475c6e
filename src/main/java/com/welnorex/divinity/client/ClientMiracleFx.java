package com.welnorex.divinity.client;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.miracle.DivineMiracle;
import com.welnorex.divinity.miracle.HolyLight;
import com.welnorex.divinity.network.MiracleFxPayload;
import com.welnorex.divinity.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client side of the divine renderer: it animates the body of whoever is channelling, bursts
 * particles around blessed or revealed players, and draws every beam, ring and flare each frame.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientMiracleFx {

    /**
     * Every colour is opaque here; each use sets its own alpha through alpha().
     */
    static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1.0f, 1.0f, 1.0f, 1.0f);
    static final DivineFxGeo.Rgba PALE  = new DivineFxGeo.Rgba(1.0f, 0.96f, 0.80f, 1.0f);
    static final DivineFxGeo.Rgba GOLD  = new DivineFxGeo.Rgba(1.0f, 0.80f, 0.36f, 1.0f);
    /**
     * BLESS_TICKS is how long blessFx draws; BLESS_TOUCH is the tick at which the falling shaft
     * reaches the feet and the particle pop fires.
     */
    static final double BLESS_TICKS = 64.0;
    static final double BLESS_TOUCH = 16.0;
    static final double REVEAL_TICKS = 96.0;
    /** Tick at which the body unfolds. */
    static final double REVEAL_BURST = 14.0;

    /**
     * A one-shot effect at a place, optionally following the entity it was cast on.
     */
    private record Moment(int kind, Vec3 at, float size, long start, int entity) {}

    /**
     * Moments share one list across kinds, bounded by the cap below; entries are appended in start
     * order, so index 0 is always the oldest.
     */
    private static final List<Moment> MOMENTS = new ArrayList<>();
    /**
     * Counts only unpaused client ticks, so moments freeze with the game; moment ages are measured
     * against this counter, not level game time.
     */
    private static long ticks;

    /**
     * Per player pose state: current weight, miracle id, previous weight and last seen game time.
     * The weight is eased every tick instead of snapping on and off.
     */
    private static final Map<Integer, float[]> POSES = new HashMap<>();

    private ClientMiracleFx() {}

    /** Starts a one-shot effect sent by the server. */
    public static void handle(MiracleFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Non-finite coordinates are dropped before they reach any position or particle.
        if (level == null || !Double.isFinite(p.x()) || !Double.isFinite(p.y()) || !Double.isFinite(p.z())) {
            return;
        }
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        // Size is the subject's height in blocks for most kinds; clamping keeps a bad value from
        // blowing up ring radii.
        float size = Mth.clamp(p.size(), 0.5f, 16.0f);
        MOMENTS.add(new Moment(p.kind(), at, size, ticks, p.entity()));
        // Past 48 moments the oldest is evicted first, so a flood of payloads cannot grow the
        // list.
        if (MOMENTS.size() > 48) {
            MOMENTS.remove(0);
        }
        RandomSource random = level.getRandom();
        if (p.kind() == MiracleFxPayload.REVEALED) {
            // The form layer unfolds the body when the burst lands; the rest is drawn each frame.
            DivineFormLayer.reveal(p.entity(), level.getGameTime() + REVEAL_BURST);
            return;
        }
        if (p.kind() == MiracleFxPayload.BLESSED) {
            // Drawn each frame and by the tick particles; no burst here.
            return;
        }
        // Kind 0 gets ash and end rods; kind 1 and any other unmatched kind get the green sparkle
        // burst.
        if (p.kind() == MiracleFxPayload.PURIFIED) {
            for (int i = 0; i < 18; i++) {
                level.addParticle(ParticleTypes.WHITE_ASH,
                        at.x + (random.nextDouble() - 0.5) * size * 0.6,
                        at.y + (random.nextDouble() - 0.5) * size,
                        at.z + (random.nextDouble() - 0.5) * size * 0.6, 0.0, 0.05, 0.0);
                level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z,
                        (random.nextDouble() - 0.5) * 0.2, random.nextDouble() * 0.15,
                        (random.nextDouble() - 0.5) * 0.2);
            }
        } else {
            for (int i = 0; i < 24; i++) {
                level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                        at.x + (random.nextDouble() - 0.5) * 1.2,
                        at.y + (random.nextDouble() - 0.5) * size,
                        at.z + (random.nextDouble() - 0.5) * 1.2, 0.0, 0.0, 0.0);
            }
        }
    }

    /** Ages transient moments and eases each player's pose; clears everything without a level. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            MOMENTS.clear();
            POSES.clear();
            return;
        }
        long now = level.getGameTime();
        if (!mc.isPaused()) {
            ticks++;
            long tick = ticks;
            // Lifetime is exclusive: a moment is dropped once its age exceeds lifetime, so it is
            // drawn for lifetime plus one ticks.
            MOMENTS.removeIf(m -> tick - m.start() > lifetime(m.kind()));
            for (Moment m : MOMENTS) {
                // Age is a whole tick here, which is what lets momentParticles fire single-tick
                // events by equality.
                momentParticles(level, m, tick - m.start());
            }
        }
        for (Player player : level.players()) {
            int active = player.getData(ModAttachments.DIVINE_MIRACLE_ACTIVE.get());
            // Keyed by entity id; a reused id inherits the old entry, which then eases from
            // whatever weight it held.
            float[] pose = POSES.computeIfAbsent(player.getId(), i -> new float[]{0f, 0f, 0f, 0f});
            // The previous weight must be saved before the update so applyPose can interpolate
            // across the frame.
            pose[2] = pose[0];
            // Keep the last miracle while inactive so the arms ease out of its pose.
            if (active != 0) {
                pose[1] = active;
            }
            // Eases in over 4 ticks (0.25 per tick) and out over 5 ticks (0.2 per tick), always
            // within 0 to 1.
            pose[0] = Mth.clamp(pose[0] + (active != 0 ? 0.25f : -0.2f), 0f, 1f);
            // Game time is kept as a float in the same array; the prune below reads it back.
            pose[3] = now;

            // Blessing motes spawn only on even game ticks, halving the particle rate.
            if (active != DivineMiracle.BLESSING.id() || (now & 1L) != 0L) {
                continue;
            }

            RandomSource random = level.getRandom();
            double radius = HolyLight.blessingRadius(player);
            double a = random.nextDouble() * Math.PI * 2.0;
            // Square root of the random value spreads points evenly over the disc area rather than
            // crowding the centre.
            double r = radius * Math.sqrt(random.nextDouble());
            level.addParticle(ParticleTypes.END_ROD,
                    player.getX() + Math.cos(a) * r, player.getY() + 0.2,
                    player.getZ() + Math.sin(a) * r,
                    0.0, 0.04 + random.nextDouble() * 0.04, 0.0);
        }
        // Pruning runs once every 64 ticks; an entry unseen for over 200 ticks belongs to a player
        // no longer in the level.
        if ((now & 63L) == 0L) {
            // Drop poses of players who have left, so the map never outgrows the level.
            POSES.entrySet().removeIf(e -> now - (long) e.getValue()[3] > 200L);
        }
    }

    /**
     * Moves the arms of a player who is channelling, easing in and out of the pose.
     */
    static void applyPose(HumanoidModel<?> model, Player player, float partial, float age) {
        float[] pose = POSES.get(player.getId());
        if (pose == null) {
            return;
        }
        // Interpolates between last tick's and this tick's weight so the pose moves smoothly
        // between ticks.
        float k = Mth.lerp(partial, pose[2], pose[0]);
        // At zero weight the model is left exactly as animated, so no arm rotation is overwritten.
        if (k <= 0.001f) {
            return;
        }
        // Smoothstep so the pose begins slowly and settles.
        k = k * k * (3f - 2f * k);

        // Any miracle id other than the ray, including a stale one kept while easing out, gets the
        // blessing pose.
        if ((int) pose[1] == DivineMiracle.GRACE_RAY.id()) {
            rayPose(model, k, age);
        } else {
            blessingPose(model, k, age);
        }
    }

    static void rayPose(HumanoidModel<?> model, float k, float age) {
        float breathe = Mth.sin(age * 0.12f);
        // Referenced against the head so it is right whichever way the player is facing.
        float aim = -1.5707964f + model.head.xRot;
        model.rightArm.xRot = Mth.lerp(k, model.rightArm.xRot, aim + 0.02f * breathe);
        model.leftArm.xRot = Mth.lerp(k, model.leftArm.xRot, aim - 0.02f * breathe);
        model.rightArm.yRot = Mth.lerp(k, model.rightArm.yRot, model.head.yRot - 0.32f);
        model.leftArm.yRot = Mth.lerp(k, model.leftArm.yRot, model.head.yRot + 0.32f);
        model.rightArm.zRot = Mth.lerp(k, model.rightArm.zRot, 0.0f);
        model.leftArm.zRot = Mth.lerp(k, model.leftArm.zRot, 0.0f);
    }

    static void blessingPose(HumanoidModel<?> model, float k, float age) {
        float breathe = Mth.sin(age * 0.12f);
        model.rightArm.xRot = Mth.lerp(k, model.rightArm.xRot, -0.55f + 0.05f * breathe);
        model.leftArm.xRot = Mth.lerp(k, model.leftArm.xRot, -0.55f + 0.05f * breathe);
        model.rightArm.zRot = Mth.lerp(k, model.rightArm.zRot, 0.85f + 0.06f * breathe);
        model.leftArm.zRot = Mth.lerp(k, model.leftArm.zRot, -0.85f - 0.06f * breathe);
        model.rightArm.yRot = Mth.lerp(k, model.rightArm.yRot, -0.35f);
        model.leftArm.yRot = Mth.lerp(k, model.leftArm.yRot, 0.35f);
    }

    /** Draws every channelled miracle and every moment once per frame, after particles. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only after particles keeps beams in front of
        // the particle pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Visible players who are channelling.
        List<Player> pouring = new ArrayList<>();
        for (Player player : level.players()) {
            if (player.getData(ModAttachments.DIVINE_MIRACLE_ACTIVE.get()) != 0
                    && !player.isInvisible()) {
                pouring.add(player);
            }
        }
        // Nothing to draw, so no buffer is fetched and no batch is flushed.
        if (pouring.isEmpty() && MOMENTS.isEmpty()) {
            return;
        }

        Camera camera = mc.gameRenderer.getMainCamera();
        Vector3f leftF = camera.getLeftVector();
        Vector3f upF = camera.getUpVector();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        DivineFxGeo g = new DivineFxGeo(
                buffers.getBuffer(DivinityRenderTypes.rays()),
                camera.getPosition(),
                new Vec3(leftF.x(), leftF.y(), leftF.z()),
                new Vec3(upF.x(), upF.y(), upF.z()));

        double now = level.getGameTime() + partial;
        // Wrapping at 72000 ticks keeps float sine arguments precise; every animation jumps once
        // per wrap.
        float time = (float) (now % 72000.0);
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();

        for (Player player : pouring) {
            // Only the local player in first person is treated as self; in third person their own
            // effects draw in full.
            boolean self = player == mc.player && firstPerson;
            int active = player.getData(ModAttachments.DIVINE_MIRACLE_ACTIVE.get());
            if (active == DivineMiracle.BLESSING.id()) {
                blessing(g, level, player, partial, time, self);
            } else if (active == DivineMiracle.GRACE_RAY.id()) {
                ray(g, level, player, partial, time, self);
            }
        }

        for (Moment m : MOMENTS) {
            Vec3 at = where(level, m, partial);
            // Moment age uses the client tick counter plus the frame fraction; the floor at zero
            // covers a frame before the first tick.
            double since = Math.max(0.0, (ticks + partial) - m.start());
            if (m.kind() == MiracleFxPayload.BLESSED) {
                blessFx(g, at, m.size(), since, time);
            } else if (m.kind() == MiracleFxPayload.REVEALED) {
                // The revealed player's own first-person view is spared the close-up parts.
                boolean self = mc.player != null && m.entity() == mc.player.getId() && firstPerson;
                revealFx(g, at, groundBelow(level, at), m.size(), since, time, self);
            } else {
                momentFx(g, m.kind(), at, m.size(), since);
            }
        }

        // Flushes all beam geometry queued this frame in one batch.
        buffers.endBatch(DivinityRenderTypes.rays());
    }

    // ---------------------------------------------------------------- blessing

    /** Resolves where the blessing is channelled and hands it to the drawing routine. */
    static void blessing(DivineFxGeo g, ClientLevel level, Player player, float partial, float time, boolean self) {
        Vec3 feet = player.getPosition(partial);
        blessingFx(g, feet, groundBelow(level, feet), HolyLight.blessingRadius(player),
                Math.max(1.0, player.getScale()), player.getBbHeight(), time, player.getId(), self);
    }

    /**
     * Chest glow, field sphere, ground ripples and drifting motes of a held blessing.
     *
     * @param self skip the chest glow that would fill the holder's own view.
     */
    static void blessingFx(DivineFxGeo g, Vec3 feet, double groundY, double radius, double scale,
                           double height, float time, int seed, boolean self) {
        Vec3 chest = feet.add(0.0, height * 0.6, 0.0);
        float pulse = 0.80f + 0.20f * Mth.sin(time * 0.2f);

        // A glow with short rays at chest level.
        if (!self) {
            // Two flares, tight pale inside wide gold, form the chest glow; pulse keeps alpha
            // between 0.6 and 1 of its base.
            g.flare(chest, 1.6 * scale, PALE.alpha(0.45f * pulse));
            g.flare(chest, 3.2 * scale, GOLD.alpha(0.16f * pulse));
            for (int i = 0; i < 10; i++) {
                double a = time * 0.015 + i * Math.PI / 5.0;
                Vec3 dir = new Vec3(Math.cos(a), 0.25 * Math.sin(time * 0.05 + i), Math.sin(a)).normalize();
                double length = (i % 2 == 0 ? 2.6 : 1.8) * scale;
                g.streak(chest.add(dir.scale(0.4 * scale)), chest.add(dir.scale(length)),
                        0.16 * scale, 0.0, PALE.alpha(0.40f * pulse), GOLD.alpha(0.0f));
            }
        }

        // The sphere itself, faint; the ground ripples below do the reading.
        g.fieldSphere(feet.add(0.0, 0.1, 0.0), radius, GOLD.alpha(0.0f), GOLD.alpha(0.07f), 10, 28, time * 0.004);

        // Ripples spreading from the feet over the ground.
        Vec3 ground = new Vec3(feet.x, groundY, feet.z);
        for (int w = 0; w < 3; w++) {
            // Three ripples a third of a cycle apart on a 28-tick period, so one is always
            // spreading.
            double u = (time / 28.0 + w / 3.0) % 1.0;
            // Ease-out from 0.6 to the field radius: at u = 0.5, 1 - 0.25 = 0.75, so r = 0.6 +
            // 0.75 × (radius - 0.6).
            double r = 0.6 + (radius - 0.6) * (1.0 - Math.pow(1.0 - u, 2.0));
            // Alpha is zero at both ends of the cycle, hiding the jump from the outer edge back to
            // the centre.
            float k = (float) Math.sin(Math.PI * u);
            g.softRing(ground.add(0.0, 0.06, 0.0), DivineFxGeo.UP, r, 0.5 + 0.6 * u,
                    PALE.mix(GOLD, (float) u).alpha(0.55f * k), 72);
        }

        // Drifting motes, rekeyed every cycle so none of them settles into a rigid ring.
        for (int i = 0; i < 26; i++) {
            // Periods vary so the motes restart at different times.
            float period = 40.0f + (i * 7) % 13;
            float cycle = (time + i * 11.3f) / period;
            long generation = (long) Math.floor(cycle);
            float u = cycle - generation;
            // Seeded from player id, mote index and cycle count, so a mote keeps one position for
            // a whole cycle across frames and takes a new one each cycle.
            RandomSource random = RandomSource.create(seed * 7919L + i * 104729L + generation * 1299709L);
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = radius * Math.sqrt(random.nextDouble());
            Vec3 p = ground.add(Math.cos(a) * r, 0.2 + u * (2.5 + random.nextDouble() * 2.0) * scale, Math.sin(a) * r);
            float k = (float) Math.sin(Math.PI * u);
            g.flare(p, 0.18 * scale, PALE.alpha(0.8f * k));
            if (i % 3 == 0) {
                g.star(p, 0.3 * scale, 0.04 * scale, time * 0.05 + i, WHITE.alpha(0.6f * k));
            }
        }
    }

    // ------------------------------------------------------------------- ray

    /** Resolves the ray's stroke and where it stops. */
    static void ray(DivineFxGeo g, ClientLevel level, Player player, float partial, float time, boolean self) {
        Vec3 start = HolyLight.rayStart(player, partial);
        Vec3 eye = player.getEyePosition(partial);
        // Range and aim come from the eye, while the beam is drawn from the hand start, so the
        // stroke lands where the player looks.
        Vec3 far = eye.add(player.getViewVector(partial).scale(HolyLight.rayRange(player)));
        BlockHitResult hit = SableCompat.clip(
                level, new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        boolean struck = hit.getType() == HitResult.Type.BLOCK;
        Vec3 end = struck ? hit.getLocation() : far;
        // No normal on a miss; the impact rings below are then skipped.
        Vec3 normal = struck ? Vec3.atLowerCornerOf(hit.getDirection().getNormal()) : null;

        rayFx(g, start, end, normal, HolyLight.rayWidth(player), Math.max(1.0, player.getScale()), time, self);
    }

    /**
     * A warm stroke from hand to target, flared where it lands.
     *
     * @param self do not put the near end in the holder's face.
     */
    static void rayFx(DivineFxGeo g, Vec3 start, Vec3 end, Vec3 normal, double width, double scale,
                      float time, boolean self) {
        Vec3 axis = end.subtract(start);
        double length = axis.length();
        // Very short beams are skipped, which also keeps the division by length below away from
        // zero.
        if (length < 0.1) {
            return;
        }
        Vec3 dir = axis.scale(1.0 / length);

        // Two sines at incommensurate rates never settle into one flicker.
        float flicker = 0.88f + 0.12f * Mth.sin(time * 1.7f) * Mth.sin(time * 0.71f);

        // In first person the beam starts a little ahead of the hand so it does not fill the view.
        Vec3 from = self ? start.add(dir.scale(Math.min(length * 0.5, 1.2 * scale))) : start;

        // Three layered streaks: gold body, pale glow and white core.
        g.streak(from, end, width * 2.6, width * 2.2, GOLD.alpha(0.22f * flicker), GOLD.alpha(0.18f * flicker));
        g.streak(from, end, width * 1.1, width, PALE.alpha(0.60f * flicker), PALE.alpha(0.50f * flicker));
        g.streak(from, end, width * 0.35, width * 0.3, WHITE.alpha(0.95f), WHITE.alpha(0.90f));

        // Two strands turning around the line: the spell reads as energy being carried rather than
        // a texture stretched along a distance.
        Vec3[] basis = DivineFxGeo.basis(dir);
        // Two segments per block, never fewer than 8: a 20-block beam gets 40 segments and 41
        // points.
        int steps = Math.max(8, (int) (length * 2.0));
        // Points advance along the shortened run from the offset start, while the twist angle uses
        // the full length.
        double run = from.distanceTo(end);
        for (int strand = 0; strand < 2; strand++) {
            Vec3[] points = new Vec3[steps + 1];
            double[] widths = new double[steps + 1];
            DivineFxGeo.Rgba[] colors = new DivineFxGeo.Rgba[steps + 1];
            for (int i = 0; i <= steps; i++) {
                double t = (double) i / steps;
                // About 2.2 radians of twist per block, slowed for larger players; the two strands
                // sit half a turn apart.
                double a = t * length * 2.2 / scale - time * 0.45 + strand * Math.PI;
                double r = width * (1.5 + 0.3 * Math.sin(t * 9.0 + time * 0.2));
                Vec3 p = from.add(dir.scale(t * run))
                        .add(basis[0].scale(Math.cos(a) * r))
                        .add(basis[1].scale(Math.sin(a) * r));
                points[i] = p;
                widths[i] = 0.06 * scale;
                // Fade the strands out at both ends.
                colors[i] = GOLD.alpha(0.70f * (float) Math.min(1.0, Math.min(t * 6.0, (1.0 - t) * 6.0)));
            }
            g.ribbon(points, widths, colors, steps + 1);
        }

        // Embers travelling along the ray, so direction survives even when the eye loses the line.
        for (int i = 0; i < 14; i++) {
            // Fourteen embers spaced a fourteenth of the run apart, each looping from start to
            // end.
            double t = (time * 0.06 + i / 14.0) % 1.0;
            g.flare(from.add(dir.scale(t * run)), width * 1.3, PALE.alpha(0.50f * (float) Math.sin(Math.PI * t)));
        }

        // The source flare would fill the holder's own view.
        if (!self) {
            g.flare(start, 0.9 * scale, WHITE.alpha(0.75f * flicker));
            g.star(start, 1.4 * scale, 0.06 * scale, time * 0.03, PALE.alpha(0.7f));
        }

        // The strike.
        g.flare(end, 1.6 * scale, WHITE.alpha(0.70f * flicker));
        g.flare(end, 3.0 * scale, GOLD.alpha(0.25f * flicker));
        if (normal != null) {
            for (int w = 0; w < 2; w++) {
                // Two impact rings half a cycle apart on a 14-tick period, fading as they widen.
                double u = (time / 14.0 + w * 0.5) % 1.0;
                // Raised 0.04 along the normal so the ring sits just off the struck face.
                g.softRing(end.add(normal.scale(0.04)), normal, (0.4 + 2.2 * u) * scale, 0.35 * scale,
                        PALE.alpha(0.6f * (float) (1.0 - u)), 40);
            }
        }
    }

    // ------------------------------------------------------------- one shots

    /**
     * Lifetime of a moment, in ticks.
     */
    private static long lifetime(int kind) {
        // Blessing lasts 65 ticks and reveal 97, one past their draw windows, so the last drawn
        // frame is never cut short.
        return kind == MiracleFxPayload.BLESSED ? 65L
                : kind == MiracleFxPayload.REVEALED ? (long) REVEAL_TICKS + 1L : 40L;
    }

    /** Where a moment is now, following its subject when there still is one. */
    private static Vec3 where(ClientLevel level, Moment m, float partial) {
        // A negative id means the moment follows nothing; a dead or missing entity falls back to
        // the cast position.
        Entity e = m.entity() < 0 ? null : level.getEntity(m.entity());
        return e != null && e.isAlive() ? e.getPosition(partial) : m.at();
    }

    /** The bursts that are particles rather than geometry. */
    private static void momentParticles(ClientLevel level, Moment m, long age) {
        RandomSource random = level.getRandom();
        // Full partial gives the position at the current tick, which is what particles spawn
        // against.
        Vec3 at = where(level, m, 1f);
        double h = m.size();
        if (m.kind() == MiracleFxPayload.BLESSED) {
            // One pop of sparks when the shaft touches down.
            if (age == 16L) {
                for (int i = 0; i < 12; i++) {
                    level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                            at.x + (random.nextDouble() - 0.5) * 0.9,
                            at.y + h * (0.3 + random.nextDouble() * 0.8),
                            at.z + (random.nextDouble() - 0.5) * 0.9, 0.0, 0.0, 0.0);
                }
            }
            // A thin falling thread over the recipient after the touch.
            if (age > 16 && age < 48 && (age & 3L) == 0L) {
                double a = random.nextDouble() * Math.PI * 2.0;
                level.addParticle(ParticleTypes.END_ROD, at.x + Math.cos(a) * 0.5, at.y + h + 0.6,
                        at.z + Math.sin(a) * 0.5, 0.0, -0.03, 0.0);
            }
        } else if (m.kind() == MiracleFxPayload.REVEALED) {
            // End rods thrown outward at the burst.
            if (age == 14L) {
                // Scale is size over a 1.8-block standing height and never below 1, so only larger
                // bodies widen the burst.
                double s = Math.max(1.0, h / 1.8);
                for (int i = 0; i < 48; i++) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    // Vertical speed ranges from -0.09 to 0.21, biased upward.
                    double up = (random.nextDouble() - 0.3) * 0.3;
                    double speed = (0.25 + random.nextDouble() * 0.35) * s;
                    level.addParticle(ParticleTypes.END_ROD, at.x, at.y + h * 0.6, at.z,
                            Math.cos(a) * speed, up, Math.sin(a) * speed);
                }
            }
        }
    }

    /** Smoothstep: acceleration and landing both damped, for things that should feel heavy. */
    private static double ease(double x) {
        x = Mth.clamp(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * The one shots drawn as light: a purified undead (kind 0) flashes white and rises away as a
     * thinning column; a reborn villager (kind 1, and any other kind) flashes pale and is crowned
     * by a settling gold halo. Both spread a ring at the feet and are gone within 40 ticks.
     *
     * @param at   the middle of the body
     * @param size the body's height
     */
    static void momentFx(DivineFxGeo g, int kind, Vec3 at, float size, double since) {
        if (since < 0.0 || since >= 40.0) {
            return;
        }
        double h = size;
        Vec3 feet = at.subtract(0.0, h * 0.5, 0.0);
        // Everything fades over the whole 40 ticks.
        float out = (float) (1.0 - ease(since / 40.0));

        // The flash, 10 ticks.
        double flash = since / 10.0;
        if (flash < 1.0) {
            float k = (float) ((1.0 - flash) * (1.0 - flash));
            g.flare(at, (0.5 + 0.8 * flash) * h, (kind == MiracleFxPayload.PURIFIED ? WHITE : PALE).alpha(0.85f * k));
            g.star(at, (0.8 + 1.4 * flash) * h, 0.05 * h, 0.2, PALE.alpha(0.8f * k));
        }

        // One ring spreading from the feet over 24 ticks.
        double e = ease(since / 24.0);
        if (e < 1.0) {
            g.softRing(feet.add(0.0, 0.06, 0.0), DivineFxGeo.UP, 0.3 + 1.6 * h * e, 0.2 + 0.3 * e,
                    (kind == MiracleFxPayload.PURIFIED ? PALE : GOLD).alpha(0.6f * (float) (1.0 - e)), 48);
        }

        if (kind == MiracleFxPayload.PURIFIED) {
            // What is left of the body lifts off as a column of light, narrowing as it climbs.
            double rise = ease(since / 30.0);
            Vec3 top = at.add(0.0, h * (0.5 + 3.0 * rise), 0.0);
            g.streak(feet, top, 0.35 * h * (1.0 - rise) + 0.05, 0.0, PALE.alpha(0.55f * out), WHITE.alpha(0.0f));
            g.streak(feet, top, 0.12 * h * (1.0 - rise) + 0.02, 0.0, WHITE.alpha(0.8f * out), WHITE.alpha(0.0f));
            return;
        }

        // The halo drops from above onto the head over the first 12 ticks.
        double settle = ease(since / 12.0);
        Vec3 crown = at.add(0.0, h * 0.5 + 0.2 + 0.6 * (1.0 - settle), 0.0);
        g.softRing(crown, DivineFxGeo.UP, 0.3, 0.07, GOLD.alpha(0.8f * out * (float) settle), 32);
        g.softRing(crown, DivineFxGeo.UP, 0.3, 0.03, WHITE.alpha(0.9f * out * (float) settle), 32);
        // Eight motes rising around the body, two ticks apart.
        for (int i = 0; i < 8; i++) {
            double t = (since - i * 2.0) / 24.0;
            if (t <= 0.0 || t >= 1.0) {
                continue;
            }
            double a = i * 2.39996 + t * 2.0;
            Vec3 p = feet.add(Math.cos(a) * 0.5, h * (0.1 + 1.1 * t), Math.sin(a) * 0.5);
            g.flare(p, 0.1 * h, GOLD.alpha(0.8f * (float) Math.sin(Math.PI * t)));
        }
    }

    /**
     * Descent, flash and halo settling.
     *
     * <p>A shaft falls straight from the sky onto the recipient, flashes at the head and resolves
     * into a halo floating above it.
     */
    static void blessFx(DivineFxGeo g, Vec3 feet, double h, double since, float time) {
        // Outside the draw window nothing is drawn; moment lifetime keeps the entry a tick longer.
        if (since < 0.0 || since >= BLESS_TICKS) {
            return;
        }
        Vec3 head = feet.add(0.0, h, 0.0);

        // Reaches 1 at tick 16, the touch.
        double fall = ease(since / BLESS_TOUCH);
        double touched = since - BLESS_TOUCH;

        // Everything luminous here fades out over the last ticks.
        float out = (float) (1.0 - ease((since - 38.0) / 26.0));

        // The shaft, falling straight down from a sky point to the feet.
        double sky = 16.0;
        Vec3 top = head.add(0.0, sky, 0.0);
        // Leading end drops from 16 blocks above the head to the feet as fall goes from 0 to 1.
        Vec3 front = top.subtract(0.0, (sky + h) * fall, 0.0);
        // Fades in over the first 6 ticks and out between ticks 22 and 38.
        float shaft = (float) (ease(since / 6.0) * (1.0 - ease((since - 22.0) / 16.0)));
        if (shaft > 0f) {
            g.streak(top, front, 0.35, 0.9, GOLD.alpha(0.0f), GOLD.alpha(0.32f * shaft));
            g.streak(top, front, 0.12, 0.38, PALE.alpha(0.0f), PALE.alpha(0.7f * shaft));
            g.streak(top, front, 0.04, 0.11, WHITE.alpha(0.0f), WHITE.alpha(0.9f * shaft));
            // The leading flare shows only while the shaft is still falling.
            if (fall < 1.0) {
                g.flare(front, 0.55, PALE.alpha(0.8f * shaft));
            }
        }

        if (touched < 0.0) {
            return;
        }

        // A flash at the head when the shaft touches, fading out.
        double flash = touched / 12.0;
        // Flash lasts 12 ticks after the touch with a quadratic fade while it grows.
        if (flash < 1.0) {
            float k = (float) ((1.0 - flash) * (1.0 - flash));
            g.flare(head.add(0.0, 0.2, 0.0), 0.6 + 1.4 * flash, WHITE.alpha(0.85f * k));
            g.star(head.add(0.0, 0.25, 0.0), 0.7 + 1.6 * flash, 0.05, time * 0.04, PALE.alpha(0.9f * k));
        }

        // The halo shrinks and sinks down to frame the head.
        double settle = ease(touched / 10.0);
        // Over the 10 ticks after the touch the halo shrinks from radius 0.75 to 0.33.
        double r = Mth.lerp(settle, 0.75, 0.33);

        // Resting this far above the crown leaves the face clear.
        Vec3 crown = head.add(0.0, Mth.lerp(settle, 0.8, 0.2) + 0.03 * Math.sin(time * 0.15), 0.0);
        float halo = (float) settle * out;

        // The halo tips toward the viewer so it is never seen edge-on as a thin line.
        Vec3 look = g.toCamera(crown);
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        Vec3 tilt;
        // Viewed from straight above or below, the horizontal direction cannot be normalized, so
        // the halo stays flat.
        if (flat.lengthSqr() < 1.0E-6) {
            tilt = DivineFxGeo.UP;
        } else {
            // 0.82 up and 0.57 toward the viewer is close to unit length, tipping the halo about
            // 35 degrees toward the camera.
            tilt = DivineFxGeo.UP.scale(0.82).add(flat.normalize().scale(0.57)).normalize();
        }

        g.softRing(crown, tilt, r, 0.10, GOLD.alpha(0.35f * halo), 40);
        g.ring(crown, tilt, r - 0.035, r + 0.035, 40, PALE.alpha(0.95f * halo), PALE.alpha(0.95f * halo));
        g.softRing(crown, tilt, r, 0.05, WHITE.alpha(0.9f * halo), 40);

        // Three motes circling on the halo.
        Vec3[] plane = DivineFxGeo.basis(tilt);
        for (int i = 0; i < 3; i++) {
            double a = time * 0.09 + i * Math.PI * 2.0 / 3.0;
            g.flare(crown.add(plane[0].scale(Math.cos(a) * r)).add(plane[1].scale(Math.sin(a) * r)), 0.09,
                    WHITE.alpha(0.9f * halo));
        }

        // A glow over the body and ripples spreading from the feet.
        g.flare(feet.add(0.0, h * 0.55, 0.0), h * 0.8, PALE.alpha(0.28f * (float) ease(touched / 6.0) * out));
        for (int w = 0; w < 2; w++) {
            // Two waves start 7 ticks apart and spread for 26 ticks; each is skipped before it
            // starts and after it ends.
            double e = ease((touched - w * 7.0) / 26.0);
            if (e > 0.0 && e < 1.0) {
                g.softRing(feet.add(0.0, 0.06, 0.0), DivineFxGeo.UP, 0.3 + 2.6 * e, 0.25 + 0.3 * e,
                        PALE.mix(GOLD, (float) e).alpha((w == 0 ? 0.65f : 0.35f) * (float) (1.0 - e)), 56);
            }
        }

        // Motes spiralling down from above the head to the feet.
        for (int i = 0; i < 12; i++) {
            // Each mote falls for 30 ticks, starting 2.2 ticks after the one before.
            double t = (touched - i * 2.2) / 30.0;
            if (t <= 0.0 || t >= 1.0) {
                continue;
            }
            // Starting angles step five twelfths of a turn apart, so neighbouring motes are not
            // side by side.
            double a = i * Math.PI * 2.0 / 12.0 * 5.0 + t * Math.PI * 3.0;
            double radius = Mth.lerp(t, 0.7, 0.35);
            Vec3 p = head.add(Math.cos(a) * radius, 1.1 - (h + 1.0) * t, Math.sin(a) * radius);
            float k = (float) Math.sin(Math.PI * t) * out;
            g.flare(p, 0.10, PALE.alpha(0.9f * k));
            if (i % 3 == 0) {
                g.star(p, 0.2, 0.02, time * 0.08 + i, WHITE.alpha(0.7f * k));
            }
        }
    }

    // ------------------------------------------------------------------ reveal

    /**
     * Gathering streaks, the burst, ground waves, a held column and rising motes of a reveal.
     *
     * @param self skip the parts that would fill the revealed player's own first-person view.
     */
    static void revealFx(DivineFxGeo g, Vec3 feet, double groundY, double h, double since, float time,
                         boolean self) {
        if (since < 0.0 || since >= REVEAL_TICKS) {
            return;
        }
        // Same scale rule as the reveal particles: a 1.8-block body gives 1, and smaller bodies
        // never shrink the effect.
        double s = Math.max(1.0, h / 1.8);
        Vec3 chest = feet.add(0.0, h * 0.62, 0.0);
        Vec3 ground = new Vec3(feet.x, groundY, feet.z);
        double after = since - REVEAL_BURST;

        // Streaks of light drawing in to the chest before the burst.
        if (after < 2.0) {
            double gather = ease(since / REVEAL_BURST);
            for (int i = 0; i < 18; i++) {
                // Stepping by the golden angle spreads 18 directions around the body without any
                // two lining up.
                double a = i * 2.39996;
                // Heights run from -0.3 to about 0.61 in elevenths, giving a fixed but irregular
                // spread.
                double y = (i * 7 % 11) / 11.0 - 0.3;
                Vec3 dir = new Vec3(Math.cos(a), y, Math.sin(a)).normalize();
                // Strands arrive at slightly different times.
                double t = Mth.clamp(since / REVEAL_BURST + (i % 4) * 0.08, 0.0, 1.0);
                // Radius closes from 4.5 to 0.3 times the scale as t goes from 0 to 1.
                double radius = (4.5 - 4.2 * t * t) * s;
                Vec3 p = chest.add(dir.scale(radius));
                Vec3 tail = chest.add(dir.scale(radius + 0.9 * s * t));
                float k = (float) (Math.sin(Math.PI * Math.min(1.0, t * 1.05)) * 0.9);
                g.streak(tail, p, 0.0, 0.07 * s, GOLD.alpha(0.0f), PALE.alpha(k));
            }
            if (!self) {
                g.flare(chest, (0.3 + 1.1 * gather) * s, PALE.alpha(0.6f * (float) gather));
            }
        }
        if (after < 0.0) {
            return;
        }

        // The burst.
        double burst = after / 16.0;
        if (burst < 1.0 && !self) {
            float k = (float) ((1.0 - burst) * (1.0 - burst));
            Vec3 heart = feet.add(0.0, h * 0.8, 0.0);
            g.flare(heart, (1.1 + 0.7 * burst) * s, WHITE.alpha(0.95f * k));
            g.flare(heart, (2.5 + 6.0 * burst) * s, GOLD.alpha(0.18f * k));
            g.star(heart, (3.0 + 10.0 * burst) * s, 0.14 * s, 0.3, WHITE.alpha(0.9f * k));
            g.star(heart, (2.0 + 6.0 * burst) * s, 0.09 * s, 0.3 + Math.PI / 4.0, PALE.alpha(0.7f * k));
        }

        // Two ground waves: a fast white one and a slower gold one behind it.
        double e1 = after / 22.0;
        if (e1 < 1.0) {
            double w = ease(e1);
            g.softRing(ground.add(0.0, 0.07, 0.0), DivineFxGeo.UP, (0.8 + 13.0 * w) * s, (0.5 + 0.9 * w) * s,
                    WHITE.alpha(0.75f * (float) (1.0 - e1)), 96);
        }
        double e2 = (after - 4.0) / 40.0;
        if (e2 > 0.0 && e2 < 1.0) {
            double w = ease(e2);
            g.softRing(ground.add(0.0, 0.05, 0.0), DivineFxGeo.UP, (0.6 + 8.0 * w) * s, (0.6 + 1.2 * w) * s,
                    GOLD.alpha(0.55f * (float) (1.0 - e2)), 96);
        }

        // --- What remains: a column and corona, held and then faded. ---------------------------
        float hold = (float) (ease(after / 3.0) * (1.0 - ease((after - 34.0) / 44.0)));
        if (hold <= 0f) {
            return;
        }

        // A column rising from the ground where the player stands.
        if (!self) {
            Vec3 high = ground.add(0.0, 48.0 * s, 0.0);
            g.streak(ground, high, 1.6 * s, 0.8 * s, GOLD.alpha(0.25f * hold), GOLD.alpha(0.0f));
            g.streak(ground, high, 0.7 * s, 0.35 * s, PALE.alpha(0.55f * hold), PALE.alpha(0.0f));
            g.streak(ground, high, 0.22 * s, 0.1 * s, WHITE.alpha(0.85f * hold), WHITE.alpha(0.0f));
        }

        // A radiant corona of rays from the chest.
        if (!self) {
            double grow = ease(after / 10.0);
            for (int i = 0; i < 16; i++) {
                double a = time * 0.01 + i * Math.PI / 8.0;
                // Varied heights, so the corona has volume and does not read as rings stacked over
                // the body.
                double tilt = 0.35 * Math.sin(i * 1.7);
                Vec3 dir = new Vec3(Math.cos(a), tilt, Math.sin(a)).normalize();
                double length = (i % 2 == 0 ? 5.5 : 3.6) * s * grow;
                g.streak(chest.add(dir.scale(0.5 * s)), chest.add(dir.scale(0.5 * s + length)),
                        0.2 * s, 0.0, PALE.alpha(0.5f * hold), GOLD.alpha(0.0f));
            }
            g.flare(feet.add(0.0, h * 0.8, 0.0), 1.4 * s, PALE.alpha(0.3f * hold));
        }

        // Motes rising from the ground.
        for (int i = 0; i < 28; i++) {
            // Seven start groups, 3 ticks apart, each mote rising over 40 ticks.
            double t = (after - (i % 7) * 3.0) / 40.0;
            if (t <= 0.0 || t >= 1.0) {
                continue;
            }
            double a = i * 2.39996;
            double radius = (0.8 + (i * 13 % 9) * 0.35) * s;
            Vec3 p = ground.add(Math.cos(a) * radius, (0.2 + t * (3.0 + (i % 5) * 0.6)) * s,
                    Math.sin(a) * radius);
            float k = (float) Math.sin(Math.PI * t) * hold;
            g.flare(p, 0.16 * s, PALE.alpha(0.85f * k));
            if (i % 4 == 0) {
                g.star(p, 0.3 * s, 0.03 * s, time * 0.05 + i, WHITE.alpha(0.6f * k));
            }
        }
    }

    // ----------------------------------------------------------------- helper

    /** Surface under a point, or the point itself when there is nothing within a fall to meet. */
    static double groundBelow(ClientLevel level, Vec3 at) {
        // Looks from half a block above the point to 4 below; a point more than 4 blocks above a
        // surface keeps its own height.
        BlockHitResult hit = SableCompat.clip(level, new ClipContext(
                at.add(0.0, 0.5, 0.0), at.subtract(0.0, 4.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y : at.y;
    }
}
