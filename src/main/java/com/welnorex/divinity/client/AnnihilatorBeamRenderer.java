package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.annihilator.AnnihilatorStats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Draws the Annihilator's laser as a code-built beam — layered glowing streaks, a travelling
 * spiral, travelling rings and an impact glow — plus the fission lightning and the vortex at the
 * impact, all from {@link DivineFxGeo} primitives. The same buffer also carries the
 * {@link ClientAnnihilatorFx} and {@link DivineMachineFx} effects.
 *
 * <p>The beam starts at the muzzle captured from the held item's render ({@link #captureMuzzle});
 * without a fresh capture it falls back to a rough hand point in front of the eye.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AnnihilatorBeamRenderer {

    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    private static final Vec3 WORLD_UP = new Vec3(0, 1, 0);
    /** A third-person capture farther than this (squared) from the player's eye is ignored. */
    private static final double MAX_THIRD_PERSON_OFFSET_SQR = 36d;

    /**
     * Advanced once per rendered frame at AFTER_SKY. Captures are stamped with it and aged against
     * it.
     */
    private static long frame;
    /**
     * FOVs seen at the {@link ViewportEvent.ComputeFov} hook: the world projection's and the held
     * item's.
     */
    private static double worldFov = 70;
    /**
     * Both start at 70, so the muzzle rescale is 1 until the ComputeFov hook has fired for each.
     */
    private static double handFov = 70;

    private record Capture(Vec3 pos, boolean firstPerson, long frame) {
    }

    private AnnihilatorBeamRenderer() {
    }

    /**
     * Pruned only once it holds more than 32 entries, so stale captures can linger until then.
     */
    private static final Map<Long, Capture> MUZZLES = new HashMap<>();

    /**
     * Records where the held item's muzzle was drawn this frame, given relative to the camera.
     */
    static void captureMuzzle(Player player, InteractionHand hand, ItemDisplayContext context, Vec3 inPoseSpace) {
        // nothing to capture during a shader pack's shadow pass
        if (ShaderPackOverlay.shadowPass()) {
            return;
        }

        if (context.firstPerson()) {
            // store as right/up/forward components along the camera's axes
            var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            var left = camera.getLeftVector();
            var up = camera.getUpVector();
            var look = camera.getLookVector();
            // Components along right (the negated left), up and look. Storing them in camera terms
            // lets muzzle() rebuild the point on the live axes and rescale the sideways parts.
            var view = new Vec3(
                    -inPoseSpace.x * left.x() - inPoseSpace.y * left.y() - inPoseSpace.z * left.z(),
                    inPoseSpace.x * up.x() + inPoseSpace.y * up.y() + inPoseSpace.z * up.z(),
                    inPoseSpace.x * look.x() + inPoseSpace.y * look.y() + inPoseSpace.z * look.z());

            MUZZLES.put(key(player, hand), new Capture(view, true, frame));
        } else if (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            // only trust a capture that lands near the player's eye
            var world = inPoseSpace.add(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
            // 36 squared means within 6 blocks of the eye.
            if (world.distanceToSqr(player.getEyePosition()) < MAX_THIRD_PERSON_OFFSET_SQR) {
                MUZZLES.put(key(player, hand), new Capture(world, false, frame));
            }
        }

        if (MUZZLES.size() > 32) {
            // Drops captures more than 40 frames old.
            MUZZLES.values().removeIf(capture -> frame - capture.frame() > 40);
        }
    }

    private static long key(Player player, InteractionHand hand) {
        // Unique per player and hand. For example, id 7 gives 14 for the main hand and 15 for the
        // off hand.
        return player.getId() * 2L + (hand == InteractionHand.OFF_HAND ? 1 : 0);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // The event that used the configured FOV is the world projection; the other one is the
        // held item's.
        if (event.usedConfiguredFov()) {
            worldFov = event.getFOV();
        } else {
            handFov = event.getFOV();
        }
    }

    /**
     * The muzzle in world space. A recent first-person capture is reprojected from the hand FOV to
     * the world FOV along the live camera axes; a recent third-person capture is used as is.
     * Otherwise the rough fallback point is used.
     */
    public static Vec3 muzzle(Player player, InteractionHand hand, float partialTick) {
        var minecraft = Minecraft.getInstance();
        var camera = minecraft.gameRenderer.getMainCamera();
        // First person only when this player is the camera entity and the view is first-person.
        var firstPerson = player == minecraft.getCameraEntity()
                && minecraft.options.getCameraType().isFirstPerson();
        var captured = MUZZLES.get(key(player, hand));

        // A capture is used only if it matches the current view mode and is at most 2 frames old.
        if (captured == null || captured.firstPerson() != firstPerson || frame - captured.frame() > 2) {
            return fallbackMuzzle(player, hand, partialTick);
        }
        if (!captured.firstPerson()) {
            return captured.pos();
        }

        // rescale the sideways and vertical offsets from the hand FOV to the world FOV; depth stays
        var scale = Math.tan(Math.toRadians(worldFov) * 0.5) / Math.tan(Math.toRadians(handFov) * 0.5);
        // For example, a world FOV of 90 and a hand FOV of 70 give scale tan 45° / tan 35° ≈ 1.43.
        // Equal FOVs give 1.
        var v = captured.pos();
        var left = camera.getLeftVector();
        var up = camera.getUpVector();
        var look = camera.getLookVector();
        // Negated left is right, matching the sign used when the capture was stored.
        var leftDir = new Vec3(-left.x(), -left.y(), -left.z());
        var upDir = new Vec3(up.x(), up.y(), up.z());
        var lookDir = new Vec3(look.x(), look.y(), look.z());

        return camera.getPosition()
                .add(leftDir.scale(v.x * scale))
                .add(upDir.scale(v.y * scale))
                .add(lookDir.scale(v.z));
    }

    /**
     * Without a fresh capture: a rough hand point in front of the eye, offset towards the side of
     * the arm holding the item.
     */
    private static Vec3 fallbackMuzzle(Player player, InteractionHand hand, float partialTick) {
        var eye = player.getEyePosition(partialTick);
        var look = player.getViewVector(partialTick).normalize();
        var right = WORLD_UP.cross(look);
        // looking straight up or down the cross product vanishes; fall back on the yaw
        right = right.lengthSqr() < 1.0e-6
                ? new Vec3(Math.cos(Math.toRadians(player.getYRot())), 0, Math.sin(Math.toRadians(player.getYRot())))
                : right.normalize();
        var localUp = look.cross(right).normalize();

        var arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        var side = arm == HumanoidArm.RIGHT ? 1 : -1;

        // In Minecraft's axes, up × look points to the player's left, so the negative factor
        // shifts 0.36 blocks towards the holding arm. The point also sits 1.5 blocks ahead and 0.2
        // blocks down.
        return eye.add(look.scale(1.5)).add(right.scale(-0.36 * side)).add(localUp.scale(-0.2));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // step the capture frame counter
            frame++;

            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        if (level == null || minecraft.player == null) {
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        var cam = minecraft.gameRenderer.getMainCamera();
        Vec3 camera = cam.getPosition();
        // the camera's own left and up axes, used to face billboards towards the viewer
        Vector3f leftF = cam.getLeftVector();
        Vector3f upF = cam.getUpVector();
        Vec3 left = new Vec3(leftF.x(), leftF.y(), leftF.z());
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());
        var buffers = minecraft.renderBuffers().bufferSource();
        // game time wrapped so the float keeps its precision
        float time = level.getGameTime() % 72000L + partialTick;

        // one geometry sink for all effects, flushed once at the end if anything was drawn
        DivineFxGeo g = null;
        if (ClientAnnihilatorFx.hasActive()) {
            // The buffer is fetched lazily so that endBatch runs only when something was drawn.
            g = new DivineFxGeo(buffers.getBuffer(DivinityRenderTypes.rays()), camera, left, up);
            ClientAnnihilatorFx.render(g, level, time);
        }
        for (Player player : level.players()) {
            // Skips players who are not using an Annihilator. Each hand is then checked separately
            // for laser mode.
            if (!player.isUsingItem() || !AnnihilatorFiring.isAnnihilator(player.getUseItem())) {
                continue;
            }
            for (InteractionHand hand : InteractionHand.values()) {
                var stack = player.getItemInHand(hand);
                if (!AnnihilatorFiring.isAnnihilator(stack) || AnnihilatorMode.of(stack) != AnnihilatorMode.LASER) {
                    continue;
                }

                var use = AnnihilatorVisuals.UseState.of(player, hand, stack, partialTick);
                if (!use.firing()) {
                    continue;
                }

                if (g == null) {
                    g = new DivineFxGeo(buffers.getBuffer(DivinityRenderTypes.rays()), camera, left, up);
                }
                renderBeam(g, level, player, hand, use, partialTick, time);
            }
        }

        if (DivineMachineFx.hasActive(level)) {
            if (g == null) {
                g = new DivineFxGeo(buffers.getBuffer(DivinityRenderTypes.rays()), camera, left, up);
            }
            DivineMachineFx.render(g, level, partialTick, time);
        }
        if (g != null) {
            buffers.endBatch(DivinityRenderTypes.rays());
        }
    }

    private static void renderBeam(DivineFxGeo g, ClientLevel level, Player player, InteractionHand hand,
            AnnihilatorVisuals.UseState use, float partialTick, float time) {
        int lvl = use.level();
        boolean overdrive = use.overdrive();
        var color = AnnihilatorVisuals.modeColor(AnnihilatorMode.LASER, overdrive);
        var bright = color.mix(WHITE, 0.4f);

        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick).normalize();
        double range = AnnihilatorStats.laserRange(lvl);
        BlockHitResult hit = AnnihilatorFiring.raycast(level, player, eye, eye.add(look.scale(range)));
        boolean struck = hit.getType() == HitResult.Type.BLOCK;
        Vec3 end = struck ? hit.getLocation() : eye.add(look.scale(range));

        Vec3 start = muzzle(player, hand, partialTick);
        // The start is the muzzle, not the eye, so a very near hit can leave almost no beam.
        if (end.distanceTo(start) < 0.2) {
            return; // too short to draw
        }

        // For example, level 1 gives 1.0 and level 5 gives 1.32; with overdrive, level 5 gives
        // 1.848.
        double widthK = (1.0 + 0.08 * (lvl - 1)) * (overdrive ? 1.4 : 1.0);
        // the beam widens over the first ticks of firing, with a slight flicker
        float ignite = Mth.clamp((use.firingTicks() + partialTick) / 4f, 0f, 1f);
        double flicker = 1.0 + 0.08 * Math.sin(time * 3.1) + 0.05 * Math.sin(time * 7.3);
        // w grows from 0.4 to 1.0 of widthK over the first 4 firing ticks. The flicker stays
        // between 0.87 and 1.13.
        double w = widthK * flicker * (0.4 + 0.6 * ignite);

        beamBody(g, start, end, w, color, bright, time);
        if (struck) {
            renderImpact(g, level, player, hit, end, color, bright, w, time, use);
        }
    }

    /**
     * The beam from start to end: tapered layered streaks, a two-strand spiral helix, rings
     * travelling along the axis and a flare with a rotating star at the start. {@code time} drives
     * the helix phase, the rings and the star's rotation.
     */
    static void beamBody(DivineFxGeo g, Vec3 start, Vec3 end, double w,
            DivineFxGeo.Rgba color, DivineFxGeo.Rgba bright, float time) {
        Vec3 axis = end.subtract(start);
        double length = axis.length();
        if (length < 0.2) {
            return;
        }
        Vec3 dir = axis.scale(1.0 / length);
        Vec3[] basis = DivineFxGeo.basis(dir);

        // layered streaks, tapered near the start: wide faint glow, bright core, white filament
        double taperLen = Math.min(2.5, length * 0.5);
        Vec3 taperEnd = start.add(dir.scale(taperLen));
        g.streak(start, taperEnd, 0.10 * w, 0.55 * w,
                color.alpha(0.30f), color.alpha(0.35f));
        g.streak(start, taperEnd, 0.05 * w, 0.22 * w,
                bright.alpha(0.80f), bright.alpha(0.85f));
        g.streak(start, taperEnd, 0.02 * w, 0.08 * w,
                WHITE.alpha(0.95f), WHITE.alpha(0.95f));
        // past the taper: a nearly uniform tube
        g.streak(taperEnd, end, 0.55 * w, 0.60 * w,
                color.alpha(0.35f), color.alpha(0.30f));
        g.streak(taperEnd, end, 0.22 * w, 0.24 * w,
                bright.alpha(0.85f), bright.alpha(0.80f));
        g.streak(taperEnd, end, 0.08 * w, 0.09 * w,
                WHITE.alpha(0.95f), WHITE.alpha(0.95f));

        // travelling spiral helix: two opposed strands around the axis
        int points = Mth.clamp((int) (length * 3), 8, 220);
        Vec3[] h1 = new Vec3[points + 1];
        Vec3[] h2 = new Vec3[points + 1];
        double[] widths = new double[points + 1];
        DivineFxGeo.Rgba[] colors = new DivineFxGeo.Rgba[points + 1];
        double radius = 0.34 * w;
        for (int i = 0; i <= points; i++) {
            double s = length * i / points;
            double ramp = Math.min(1.0, s / 1.5); // strands grow in over the first 1.5 blocks
            double phi = s * 1.35 - time * 0.9;   // winding along the beam, scrolling with time
            Vec3 c = start.add(dir.scale(s));
            double r = radius * ramp;
            h1[i] = c.add(basis[0].scale(Math.cos(phi) * r)).add(basis[1].scale(Math.sin(phi) * r));
            // The second strand is offset by π, so it sits directly opposite the first.
            h2[i] = c.add(basis[0].scale(Math.cos(phi + Math.PI) * r)).add(basis[1].scale(Math.sin(phi + Math.PI) * r));
            widths[i] = 0.035 * w * ramp;
            colors[i] = bright.alpha((float) (0.75 * ramp));
        }
        g.ribbon(h1, widths, colors, points + 1);
        g.ribbon(h2, widths, colors, points + 1);

        // rings travelling along the beam, faded near both ends
        double spacing = 5.0;
        // Rings scroll 1.8 blocks per tick and wrap every 5 blocks. They start at least 1 block in
        // and stop 0.5 blocks before the end.
        double offset = (time * 1.8) % spacing;
        for (double s = offset + 1.0; s < length - 0.5; s += spacing) {
            // Rings reach full alpha 3 blocks from either end.
            float fade = (float) Math.min(1.0, Math.min(s / 3.0, (length - s) / 3.0));
            g.softRing(start.add(dir.scale(s)), dir,
                    0.5 * w, 0.12 * w, bright.alpha(0.55f * fade), 20);
        }

        // start flare and rotating star
        g.flare(start, 0.45 * w, WHITE.alpha(0.9f));
        g.star(start, 1.1 * w, 0.05 * w, time * 0.25, WHITE.alpha(0.55f));
    }

    /**
     * Living entities, other than the player, near the last 14 blocks of the line from the eye to
     * the impact point.
     */
    private static Set<LivingEntity> struckNearImpact(ClientLevel level, Player player, int lvl, Vec3 end, boolean overdrive) {
        Vec3 eye = player.getEyePosition();
        Vec3 dir = end.subtract(eye);
        double length = dir.length();
        if (length < 0.001) {
            return Set.of();
        }
        // For a 20-block line, the factor 1 − 14/20 = 0.3 starts the segment 6 blocks out. Lines
        // under 14 blocks start at the eye.
        Vec3 from = eye.add(dir.scale(Math.max(0, 1.0 - 14.0 / length)));
        double radius = AnnihilatorStats.laserRadius(lvl) * (overdrive ? AnnihilatorStats.OVERDRIVE_WIDTH : 1);
        Set<LivingEntity> struck = new HashSet<>();
        // The box is only a coarse filter; the clip test below decides whether an entity is
        // struck.
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(radius), living -> living != player && living.isAlive())) {
            AABB box = living.getBoundingBox().inflate(radius);
            if (box.contains(from) || box.clip(from, end).isPresent()) {
                struck.add(living);
            }
        }
        return struck;
    }

    /**
     * Where the beam lands: the impact glow, from level 4 the vortex, and from level 3 the fission
     * lightning.
     */
    private static void renderImpact(DivineFxGeo g, ClientLevel level, Player player,
            BlockHitResult hit, Vec3 end, DivineFxGeo.Rgba color, DivineFxGeo.Rgba bright,
            double w, float time, AnnihilatorVisuals.UseState use) {
        int lvl = use.level();
        var face = hit.getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // Moved 0.05 along the face normal so the effects draw just in front of the struck face.
        Vec3 at = end.add(normal.scale(0.05));

        int interval = AnnihilatorStats.laserInterval(lvl);
        double impactRadius = AnnihilatorStats.laserAoeRadius(lvl);
        // ring phase follows the laser's firing interval
        float phase = ((use.firingTicks() % interval) + (time - (float) Math.floor(time))) / interval;

        impactGlow(g, at, normal, color, bright, w, time, phase, impactRadius);
        if (lvl >= AnnihilatorStats.SINGULARITY_LEVEL) {
            vortex(g, at, normal, color, impactRadius, time);
        }
        if (lvl >= AnnihilatorStats.FISSION_LEVEL) {
            var targets = AnnihilatorFiring.fissionTargets(
                    level, player, end, struckNearImpact(level, player, lvl, end, use.overdrive()));
            fission(g, at, targets, bright, time, player.getId());
        }
    }

    /**
     * The pulsing glow at the impact point: flares, a field sphere, a star and two rings expanding
     * across the struck face.
     */
    static void impactGlow(DivineFxGeo g, Vec3 at, Vec3 normal, DivineFxGeo.Rgba color, DivineFxGeo.Rgba bright,
            double w, float time, float phase, double impactRadius) {
        // The pulse swings between 0.7 and 1.0.
        double pulse = 0.85 + 0.15 * Math.sin(time * 1.9);
        g.flare(at, 2.2 * w * pulse, color.alpha(0.45f));
        g.fieldSphere(at, 0.8 * w * pulse, color.alpha(0.12f), bright.alpha(0.85f), 8, 16, time * 0.2);
        g.flare(at, 0.7 * w, WHITE.alpha(0.95f));
        g.star(at, 2.4 * w, 0.08 * w, time * 0.1, WHITE.alpha(0.6f));
        // two rings half a cycle apart, fading as they grow
        for (int k = 0; k < 2; k++) {
            // p runs from 0 to just under 1. The ring grows from 0.3 to 0.3 + 0.9 × impactRadius
            // while its alpha falls from 0.7 to 0.
            float p = (phase + k * 0.5f) % 1.0f;
            g.softRing(at, normal, 0.3 + impactRadius * 0.9 * p, 0.25 + 0.35 * (1.0f - p),
                    bright.alpha(0.7f * (1.0f - p)), 40);
        }
    }

    /**
     * Three spiral arms curling inwards and upwards from the impact.
     */
    static void vortex(DivineFxGeo g, Vec3 at, Vec3 normal, DivineFxGeo.Rgba color,
            double impactRadius, float time) {
        Vec3[] b = DivineFxGeo.basis(normal);
        for (int arm = 0; arm < 3; arm++) {
            int n = 18;
            Vec3[] pts = new Vec3[n + 1];
            double[] widths = new double[n + 1];
            DivineFxGeo.Rgba[] cols = new DivineFxGeo.Rgba[n + 1];
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                // For example, with impactRadius 2 the arm goes from radius 3.1 at the base to 0.3
                // at the tip.
                double r = impactRadius * 1.4 * (1 - t) + 0.3; // radius shrinks toward the tip
                // The arms are 120° apart; each sweeps 4.2 rad and the whole vortex turns with
                // time.
                double a = arm * Math.PI * 2 / 3 + t * 4.2 + time * 0.35;
                pts[i] = at.add(b[0].scale(Math.cos(a) * r)).add(b[1].scale(Math.sin(a) * r))
                        .add(normal.scale(0.1 + 0.6 * t));
                // sin(πt) brings width and alpha to their lowest at both ends; alpha reaches 0
                // there.
                widths[i] = 0.12 + 0.22 * Math.sin(Math.PI * t);
                cols[i] = color.mix(WHITE, (float) t).alpha((float) (0.6 * Math.sin(Math.PI * t)));
            }
            g.ribbon(pts, widths, cols, n + 1);
        }
    }

    /**
     * Lightning arcs from the impact to each target, seeded per player and reshaped every two ticks.
     */
    static void fission(DivineFxGeo g, Vec3 at, List<LivingEntity> targets,
            DivineFxGeo.Rgba bright, float time, long seed) {
        // The seed is constant within each 2-tick window, so bolts hold their shape between
        // reshapes and differ per player.
        var random = RandomSource.create((long) Math.floor(time / 2) * 977 + seed);
        for (LivingEntity target : targets) {
            Vec3 to = target.getBoundingBox().getCenter();
            // About 1.2 segments per block, clamped to 4..14.
            g.bolt(at, to, 0.06, Mth.clamp((int) (to.distanceTo(at) * 1.2), 4, 14),
                    0.9, random, WHITE.alpha(0.9f), bright.alpha(0.5f), 1);
            g.flare(to, 0.8, bright.alpha(0.6f));
        }
    }
}
