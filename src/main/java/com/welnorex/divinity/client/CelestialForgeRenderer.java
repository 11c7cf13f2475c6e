/*
 * Draws the client-side visuals of the forge ritual from the block entity's state each frame.
 * `render` reads the four pylon slots, the active flag, progress and the completion and failure
 * timestamps. It turns progress into four phase weights (awakening, channel, convergence, release)
 * that are zero while idle. All geometry effects go through one `DivineFxGeo` builder in
 * block-local coordinates and are drawn first; the offering and core items are drawn afterwards
 * through the vanilla item renderer on the same pose stack. Finally it reports a shake intensity
 * for the visible altar.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.CelestialForgeBlockEntity;
import com.welnorex.divinity.block.entity.CelestialPylonBlockEntity;
import com.welnorex.divinity.ritual.altar.RitualVisualSettings;
import com.welnorex.divinity.ritual.forge.ForgePhases;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Celestial Forge's ritual effects: the ground seal or missing-pylon
 * markers, the crucible glow, the pylon beams and energy cage, the central
 * sphere with its sky column, the completion burst, the failure collapse, and
 * the offering and core items.
 */
public final class CelestialForgeRenderer implements BlockEntityRenderer<CelestialForgeBlockEntity> {
    /**
     * Opaque white, used as the highlight colour and as the mix target for brighter theme shades.
     */
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    /**
     * Tint mixed into the failure colour so every failure effect leans toward this hue.
     */
    private static final DivineFxGeo.Rgba FAIL = DivineFxGeo.Rgba.rgb(0xFF3355, 1f);
    private static final Vec3 UP = new Vec3(0, 1, 0);
    // Centre of the light sphere above the forge.
    private static final Vec3 SPHERE = new Vec3(0.5, ForgePhases.SPHERE_HEIGHT, 0.5);
    // Where the core item floats while the forge is idle.
    private static final Vec3 CORE_REST = new Vec3(0.5, ForgePhases.CORE_HEIGHT, 0.5);
    /**
     * Shake settings handed on with each shake report in `render`.
     */
    private static final RitualVisualSettings SHAKE = new RitualVisualSettings(18.0f, 0.13f);

    /**
     * Fetched once from the client singleton and reused for the ghost and core items.
     */
    private final ItemRenderer itemRenderer;

    public CelestialForgeRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    @Override
    public void render(CelestialForgeBlockEntity forge, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // A block entity without a level has no game time to animate from, so nothing is drawn.
        Level level = forge.getLevel();
        if (level == null) return;

        long gameTime = level.getGameTime();
        // `age` wraps every 72000 ticks, which keeps the float small enough for smooth trig
        // phases. For example, game time 144005 with partial tick 0.5 gives 5.5. `t` keeps the
        // full time as a double so it can be compared with the stored completion and failure
        // timestamps.
        float age = (gameTime % 72000L) + partialTick;
        double t = gameTime + partialTick;

        // Collects up to four pylons and counts the present ones. The count picks the full seal
        // (all four), the missing-pylon markers (one to three) or no floor effect (none).
        CelestialPylonBlockEntity[] pylons = new CelestialPylonBlockEntity[4];
        int filled = 0;
        for (int i = 0; i < 4; i++) {
            pylons[i] = forge.pylon(i);
            if (pylons[i] != null) filled++;
        }

        boolean active = forge.isActive();
        float progress = forge.progress(partialTick);
        // While idle the theme is a fixed colour rather than the forge's own colour; a running
        // completion burst replaces it again below.
        DivineFxGeo.Rgba theme = DivineFxGeo.Rgba.rgb(active ? forge.getColor() : 0xFF5FD9, 1f);

        // A negative difference means the timestamp lies after the current frame, and the range
        // checks then treat it as no burst or failure.
        double sinceComplete = t - forge.getCompletedAt();
        double sinceFailed = t - forge.getFailedAt();
        boolean bursting = sinceComplete >= 0.0 && sinceComplete < ForgePhases.BURST_TICKS;
        boolean failing = sinceFailed >= 0.0 && sinceFailed < ForgePhases.FAIL_TICKS;
        if (bursting) theme = DivineFxGeo.Rgba.rgb(forge.getCompletedColor(), 1f);

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Every effect below is added through this one builder. It writes into the rays buffer
        // with the current pose matrix and the camera's left and up vectors.
        DivineFxGeo g = DivineFxGeo.inPose(buffers.getBuffer(DivinityRenderTypes.rays()),
                pose.last().pose(), camera.getLeftVector(), camera.getUpVector());

        // All four phase weights are forced to zero while inactive, so every active-only effect
        // that scales by them disappears.
        float awake = active ? ForgePhases.awakening(progress) : 0f;
        float channel = active ? ForgePhases.channel(progress) : 0f;
        float converge = active ? ForgePhases.convergence(progress) : 0f;
        float releaseStart = active ? ForgePhases.release(progress) : 0f;

        if (filled == 4) {
            // Full seal: a faint idle glow, brightened and revealed while the
            // ritual awakens and fading out after a completion.
            float circle = 0.16f + 0.04f * Mth.sin(age * 0.05f);
            // The base glow pulses between 0.12 and 0.20. While active it is raised to at least
            // 0.35 + 0.65 × awake, so awake 0.5 gives 0.675.
            if (active) circle = Math.max(circle, 0.35f + 0.65f * awake);
            // After a completion the seal starts fully lit and falls linearly to the idle glow;
            // halfway through the burst it is at least 0.5.
            if (bursting) circle = Math.max(circle, (float) (1.0 - sinceComplete / ForgePhases.BURST_TICKS));
            // The reveal fraction is the awakening weight while active and 1 otherwise, so an idle
            // or finished seal is drawn whole.
            renderGlyphCircle(g, age, active ? awake : 1f, circle, channel, theme);
        } else if (filled > 0) {
            renderMissingMarkers(g, pylons, age, theme);
        }

        renderCrucibleGlow(g, forge, age, theme, active, converge);

        // Emitter points on top of each pylon, shared by the ignitions, beams,
        // cage, failure cracks and offering items.
        Vec3[] emitters = new Vec3[4];
        // Emitters sit `PYLON_HEAD_HEIGHT` above each pylon's base position, whether or not a
        // pylon is present in that slot.
        for (int i = 0; i < 4; i++) emitters[i] = pylonLocal(i).add(0, ForgePhases.PYLON_HEAD_HEIGHT, 0);

        if (active) {
            // Glow and short upward beam on each ignited pylon.
            for (int i = 0; i < 4; i++) {
                // Each ignition term is scaled by (1 − releaseStart), so the pylon glows and beams
                // reach zero when the release finishes.
                float lit = ForgePhases.pylonIgnition(i, progress);
                if (lit > 0f) {
                    g.flare(emitters[i], 0.55 + 0.25 * channel,
                            theme.alpha(0.45f * lit * (1f - releaseStart)));
                    g.flare(emitters[i], 0.22, WHITE.alpha(0.7f * lit * (1f - releaseStart)));
                    g.beam(emitters[i].add(0, 0.1, 0), 1.2 + 0.6 * channel, 0.16 * lit,
                            theme.alpha(0.5f * lit * (1f - releaseStart)), theme.alpha(0f));
                }
            }

            if (channel > 0f) {
                // Beams from each pylon holding an offering into the sphere,
                // plus the lightning cage between neighbouring pylons.
                for (int i = 0; i < 4; i++) {
                    // Only pylons that are present and hold an offering get a beam; the cage is
                    // drawn regardless of offerings.
                    if (pylons[i] == null || forge.pylonOffering(i).isEmpty()) continue;
                    renderBeam(g, emitters[i], i, age, channel, releaseStart, theme);
                }
                renderCage(g, emitters, age, channel, theme);
            }

            renderSphere(g, age, progress, channel, converge, releaseStart, theme);

            // During convergence: a streak down into the crucible and two
            // columns rising from the sphere into the sky.
            if (converge > 0f) {
                // The sky columns shrink with the release but keep 40% of their size at release 1:
                // 1 − 0.6 × 1 = 0.4.
                float up = converge * (1f - 0.6f * releaseStart);
                // The top of the first sky column, 48 blocks above the sphere centre.
                Vec3 zenith = SPHERE.add(0, 48, 0);
                g.streak(SPHERE, new Vec3(0.5, 1.0, 0.5), 0.14 * up, 0.22 * up,
                        WHITE.alpha(0.75f * up), theme.alpha(0.6f * up));
                g.streak(SPHERE, zenith, 0.55 * up, 0.9 * up,
                        theme.alpha(0.42f * up), theme.alpha(0f));
                g.streak(SPHERE, SPHERE.add(0, 40, 0), 0.12 * up, 0.2 * up,
                        WHITE.alpha(0.6f * up), WHITE.alpha(0f));
            }
        }

        // The burst and failure checks do not depend on `active`, so each can play while the forge
        // is idle.
        if (bursting) renderBurst(g, (float) sinceComplete, age, theme);
        if (failing) renderFailure(g, (float) sinceFailed, age,
                DivineFxGeo.Rgba.rgb(forge.getFailedColor(), 1f), emitters);
        ItemStack core = forge.getCore();

        // The ghost items use the same present-and-has-offering test as the beams, so each ghost
        // travels along a drawn beam.
        if (active && channel > 0f) {
            for (int i = 0; i < 4; i++) {
                ItemStack offering = forge.pylonOffering(i);
                if (pylons[i] == null || offering.isEmpty()) continue;
                renderGhosts(pose, buffers, level, offering, emitters[i], i, age, channel, releaseStart);
            }
        }

        if (!core.isEmpty()) {
            renderCore(pose, buffers, level, forge, core, age, active, converge,
                    releaseStart, sinceComplete, packedLight);
        }

        // Shake is reported while active, or for the first 14 ticks after a completion. After a
        // completion it falls from 2.4; at tick 7 it is 2.4 × 0.5 = 1.2. While active it sums the
        // phases; channel 1 with no convergence or release gives 0.5.
        if (active || (bursting && sinceComplete < 14.0)) {
            float shake = bursting && !active
                    ? (float) (2.4 * (1.0 - sinceComplete / 14.0))
                    : (0.15f + 0.35f * channel + 1.3f * converge + 1.2f * releaseStart);
            DivineAltarClientEffects.noteVisibleActiveAltar(forge.getBlockPos(), SHAKE, gameTime, shake);
        }
    }

    // ---- Geometry helpers (block-local coordinates, centred on 0.5,0.5) ---

    private static Vec3 pylonLocal(int index) {
        // The slot's side direction is scaled by `PYLON_DISTANCE` from the block centre at floor
        // height. The index is used directly to read `PYLON_SIDES`.
        Direction side = CelestialForgeBlockEntity.PYLON_SIDES[index];
        return new Vec3(0.5 + side.getStepX() * ForgePhases.PYLON_DISTANCE, 0.0, 0.5 + side.getStepZ() * ForgePhases.PYLON_DISTANCE);
    }

    /**
     * Angle 0 points along +X and angles increase toward +Z, around the block centre (0.5, 0.5).
     */
    private static Vec3 onCircle(double radius, double radians, double y) {
        return new Vec3(0.5 + Math.cos(radians) * radius, y, 0.5 + Math.sin(radians) * radius);
    }

    /** A flat ribbon of the given width lying on the floor, fading to its edges. */
    private static void groundLine(DivineFxGeo g, Vec3 from, Vec3 to, double width,
                                   DivineFxGeo.Rgba k) {
        // Very short segments, squared length below 1e-8, are skipped because their cross product
        // could not be normalised.
        Vec3 along = to.subtract(from);
        if (along.lengthSqr() < 1.0e-8) return;
        // The horizontal perpendicular comes from crossing the direction with straight up, and its
        // length is the half-width. The two quads put full colour on the centre line and zero
        // alpha on the outer edges.
        Vec3 side = along.cross(UP).normalize().scale(width);
        DivineFxGeo.Rgba clear = k.alpha(0f);
        g.quad(from.add(side), from, to, to.add(side), clear, k, k, clear);
        g.quad(from, from.subtract(side), to.subtract(side), to, k, clear, clear, k);
    }

    private static void groundArc(DivineFxGeo g, double radius, double width,
                                  double fromRadians, double toRadians, int segments,
                                  DivineFxGeo.Rgba k) {
        DivineFxGeo.Rgba clear = k.alpha(0f);
        for (int i = 0; i < segments; i++) {
            // Splits the angle range evenly. A full 2π over 72 segments makes each step 5°; at
            // half reveal each step is 2.5°, so the arc keeps the same number of quads as it
            // grows.
            double a0 = fromRadians + (toRadians - fromRadians) * i / segments;
            double a1 = fromRadians + (toRadians - fromRadians) * (i + 1) / segments;
            // Each slice is two quads lifted 0.03 above the floor, from the inner edge to the
            // middle radius and from there to the outer edge, with alpha fading to zero at both
            // edges.
            Vec3 in0 = onCircle(radius - width, a0, 0.03), mid0 = onCircle(radius, a0, 0.03);
            Vec3 out0 = onCircle(radius + width, a0, 0.03);
            Vec3 in1 = onCircle(radius - width, a1, 0.03), mid1 = onCircle(radius, a1, 0.03);
            Vec3 out1 = onCircle(radius + width, a1, 0.03);
            g.quad(in0, mid0, mid1, in1, clear, k, k, clear);
            g.quad(mid0, out0, out1, mid1, k, clear, clear, k);
        }
    }

    /**
     * Quadratic Bézier point with weights (1−t)², 2(1−t)t and t²; t = 0 is `p0` and t = 1 is `p2`.
     */
    private static Vec3 bezier(Vec3 p0, Vec3 p1, Vec3 p2, double t) {
        double u = 1.0 - t;
        return p0.scale(u * u).add(p1.scale(2 * u * t)).add(p2.scale(t * t));
    }

    /** Control point halfway between emitter and sphere, raised so the beam arcs upward. */
    private static Vec3 beamControl(Vec3 emitter) {
        // Both the beams and the ghost items use this control point, so the ghosts follow the
        // drawn beam path exactly.
        return emitter.add(SPHERE).scale(0.5).add(0, 1.7, 0);
    }

    /**
     * Cubic ease-out on an input clamped to 0..1, so ease(0.5) = 1 − 0.125 = 0.875. Inputs above
     * 1, as in the burst shell, hold at 1.
     */
    private static double ease(double t) {
        double clamped = Mth.clamp(t, 0.0, 1.0);
        return 1.0 - (1.0 - clamped) * (1.0 - clamped) * (1.0 - clamped);
    }

    // ---- Phase renderers --------------------------------------------------

    /** The ground seal: three arcs, the square between the pylons, two
     *  rotating triangles, a ring of runes and, while channelling, flowing
     *  marks from each pylon toward the centre. */
    private static void renderGlyphCircle(DivineFxGeo g, float age, float reveal, float circle,
                                          float channel, DivineFxGeo.Rgba theme) {
        // Returns when the seal would be invisible or not yet revealed at all.
        if (circle <= 0.004f || reveal <= 0f) return;
        // Sweeps start at −π/2, which is the −Z side under the angle convention of `onCircle`.
        double fromAngle = -Math.PI / 2.0;
        double sweep = Math.PI * 2.0 * reveal;

        // Arcs sweep around as the seal is revealed.
        DivineFxGeo.Rgba bright = theme.mix(WHITE, 0.35f);
        groundArc(g, 3.55, 0.070, fromAngle, fromAngle + sweep, 72, bright.alpha(0.9f * circle));
        groundArc(g, 3.32, 0.035, fromAngle, fromAngle + sweep, 72, theme.alpha(0.75f * circle));
        groundArc(g, 2.10, 0.050, fromAngle, fromAngle + sweep, 48, theme.alpha(0.8f * circle));

        // Lines joining neighbouring pylons, drawn out as the reveal advances.
        float edges = ForgePhases.smooth(0.35f, 0.85f, reveal);
        // The pylon square and the triangles only start at reveal 0.35 and are complete by 0.85;
        // each square edge grows from pylon i toward pylon i+1.
        if (edges > 0f) {
            for (int i = 0; i < 4; i++) {
                Vec3 from = pylonLocal(i).add(0, 0.03, 0);
                Vec3 to = pylonLocal((i + 1) % 4).add(0, 0.03, 0);
                groundLine(g, from, from.add(to.subtract(from).scale(edges)), 0.05,
                        theme.alpha(0.7f * circle));
            }
            // Two interlocking triangles, turning slowly.
            double spin = age * 0.004;
            for (int tri = 0; tri < 2; tri++) {
                for (int k = 0; k < 3; k++) {
                    // The second triangle is turned π/3 from the first, and together they make a
                    // six-pointed star at radius 2.05.
                    double a0 = spin + tri * Math.PI / 3.0 + k * Math.PI * 2.0 / 3.0;
                    double a1 = a0 + Math.PI * 2.0 / 3.0;
                    groundLine(g, onCircle(2.05, a0, 0.03), onCircle(2.05, a1, 0.03), 0.035,
                            bright.alpha(0.55f * circle * edges));
                }
            }
        }

        // A ring of diamond-shaped runes drifting around the seal.
        float star = ForgePhases.smooth(0.55f, 1.0f, reveal);
        if (star > 0f) {
            // Twenty runes at radius 2.82 drift the opposite way to the triangles. Every third
            // rune is 0.14 in size instead of 0.11, and every fifth is white.
            final int COMPOSITE_POINTS = 20;
            for (int p = 0; p < COMPOSITE_POINTS; p++) {
                double a = -age * 0.006 + p * Math.PI * 2.0 / COMPOSITE_POINTS;
                Vec3 mid = onCircle(2.82, a, 0.03);
                Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
                double size = 0.11 + 0.03 * ((p % 3 == 0) ? 1.0 : 0.0);
                // The twinkle amplitude scales with channel, so outside channelling each rune
                // holds a steady factor of 0.6.
                float twinkle = 0.6f + 0.4f * Mth.sin(age * 0.15f + p * 0.9f) * channel;
                DivineFxGeo.Rgba c = (p % 5 == 0 ? WHITE : theme).alpha(0.75f * circle * star * twinkle);
                g.quad(mid.add(radial.scale(size * 1.6)), mid.add(tangent.scale(size)),
                        mid.subtract(radial.scale(size * 1.6)), mid.subtract(tangent.scale(size)),
                        c, c.alpha(c.a() * 0.4f), c, c.alpha(c.a() * 0.4f));
            }
        }

        // Channel marks: a moving streak over a faint track from each pylon
        // toward the centre.
        if (channel > 0f) {
            for (int i = 0; i < 4; i++) {
                Vec3 from = pylonLocal(i).add(0, 0.03, 0);
                Vec3 toward = CENTER.add(0, 0.03, 0);
                // The flow fraction completes a cycle about every 33 ticks, and pylons are offset
                // by a quarter cycle. The tip moves from 25% to 75% of the way to the centre. The
                // tail lags 0.18 of the cycle and is clamped at the start.
                double flow = (age * 0.03 + i * 0.25) % 1.0;
                Vec3 tip = from.add(toward.subtract(from).scale(0.25 + 0.5 * flow));
                Vec3 tail = from.add(toward.subtract(from).scale(0.25 + 0.5 * Math.max(0, flow - 0.18)));
                groundLine(g, tail, tip, 0.08, WHITE.alpha(0.55f * channel));
                groundLine(g, from.add(toward.subtract(from).scale(0.25)),
                        from.add(toward.subtract(from).scale(0.75)), 0.03, theme.alpha(0.5f * channel));
            }
        }
    }

    /**
     * Floor centre of the block, used as the target of the channel marks.
     */
    private static final Vec3 CENTER = new Vec3(0.5, 0, 0.5);

    /** Pulsing square and faint beam where a pylon is missing. */
    private static void renderMissingMarkers(DivineFxGeo g, CelestialPylonBlockEntity[] pylons,
                                             float age, DivineFxGeo.Rgba theme) {
        // Pulses between 0.05 and 0.45 alpha.
        float pulse = 0.25f + 0.2f * Mth.sin(age * 0.12f);
        for (int i = 0; i < 4; i++) {
            if (pylons[i] != null) continue;
            Vec3 c = pylonLocal(i);
            // Draws a 0.84-wide square outline around each empty pylon position plus a faint
            // upward beam.
            double r = 0.42;
            Vec3 a = c.add(-r, 0.03, -r), b = c.add(r, 0.03, -r),
                    d = c.add(r, 0.03, r), e = c.add(-r, 0.03, r);
            DivineFxGeo.Rgba k = theme.alpha(pulse);
            groundLine(g, a, b, 0.04, k);
            groundLine(g, b, d, 0.04, k);
            groundLine(g, d, e, 0.04, k);
            groundLine(g, e, a, 0.04, k);
            g.beam(c.add(0, 0.0, 0), 1.2, 0.08, theme.alpha(pulse * 0.6f), theme.alpha(0f));
        }
    }

    private static void renderCrucibleGlow(DivineFxGeo g, CelestialForgeBlockEntity forge,
                                           float age, DivineFxGeo.Rgba theme, boolean active,
                                           float converge) {
        float breathe = 0.5f + 0.5f * Mth.sin(age * 0.08f);
        // Top of the crucible inside the forge block. The flare grows while active and brightens
        // with convergence.
        Vec3 vessel = new Vec3(0.5, 0.86, 0.5);
        g.ring(vessel, UP, 0, 0.42, 24, WHITE.alpha(0.18f + 0.10f * breathe), theme.alpha(0f));
        g.flare(vessel.add(0, 0.1, 0), 0.55 + (active ? 0.3 : 0.0),
                theme.alpha(0.16f + 0.08f * breathe + 0.3f * converge));
        // Loaded but idle: a faint beam above the waiting core.
        if (!forge.getCore().isEmpty() && !active) {
            g.beam(vessel, 0.9, 0.07, theme.alpha(0.3f), theme.alpha(0f));
        }
    }

    /** One pylon beam: three layered ribbons along a curve into the sphere,
     *  with bright knots travelling up it. */
    private static void renderBeam(DivineFxGeo g, Vec3 emitter, int index, float age,
                                   float channel, float releaseStart, DivineFxGeo.Rgba theme) {
        final int SEGMENTS = 18;
        Vec3 control = beamControl(emitter);
        // The curve parameter starts at releaseStart, so as the release rises the beam's pylon end
        // slides toward the sphere. At 0.5 only the second half of the curve is drawn, in 18 steps
        // of 0.5/18.
        double startT = releaseStart; // the beam is drawn in toward the sphere during the release
        Vec3[] path = new Vec3[SEGMENTS + 1];
        double[] wGlow = new double[SEGMENTS + 1];
        double[] wMid = new double[SEGMENTS + 1];
        double[] wCore = new double[SEGMENTS + 1];
        DivineFxGeo.Rgba[] cGlow = new DivineFxGeo.Rgba[SEGMENTS + 1];
        DivineFxGeo.Rgba[] cMid = new DivineFxGeo.Rgba[SEGMENTS + 1];
        DivineFxGeo.Rgba[] cCore = new DivineFxGeo.Rgba[SEGMENTS + 1];
        // Per-pylon flicker between roughly 0.8 and 1.2 widens the glow and middle layers but not
        // the core.
        double flicker = 1.0 + 0.14 * Math.sin(age * 0.9 + index * 1.7) + 0.06 * Math.sin(age * 2.3 + index);
        for (int i = 0; i <= SEGMENTS; i++) {
            double t = startT + (1.0 - startT) * i / SEGMENTS;
            path[i] = bezier(emitter, control, SPHERE, t);
            // Outer glow, middle and core widths, slightly fuller mid-path.
            wGlow[i] = 0.36 * channel * flicker * (0.75 + 0.25 * Math.sin(Math.PI * t));
            wMid[i] = 0.12 * channel * flicker * (0.75 + 0.25 * Math.sin(Math.PI * t));
            wCore[i] = 0.04 * channel * (0.75 + 0.25 * Math.sin(Math.PI * t));
            // Fade in over the first part of the path.
            float fade = (float) Mth.clamp(t * 8.0, 0.0, 1.0);
            cGlow[i] = theme.alpha(0.28f * channel * fade);
            cMid[i] = theme.mix(WHITE, 0.25f).alpha(0.7f * channel * fade);
            cCore[i] = WHITE.alpha(0.9f * channel * fade);
        }
        g.ribbon(path, wGlow, cGlow, SEGMENTS + 1);
        g.ribbon(path, wMid, cMid, SEGMENTS + 1);
        g.ribbon(path, wCore, cCore, SEGMENTS + 1);
        // Knots travelling along the beam.
        for (int k = 0; k < 3; k++) {
            // Three knots sit a third of a cycle apart and take about 29 ticks to travel the
            // curve. Knots on the part already drawn in by the release are skipped.
            double t = (age * 0.035 + k / 3.0 + index * 0.11) % 1.0;
            if (t < startT) continue;
            Vec3 at = bezier(emitter, control, SPHERE, t);
            g.flare(at, 0.20 + 0.08 * Math.sin(Math.PI * t), WHITE.alpha(0.65f * channel));
        }
    }

    /** Lightning between neighbouring pylons, re-rolled every few ticks. */
    private static void renderCage(DivineFxGeo g, Vec3[] emitters, float age, float channel,
                                   DivineFxGeo.Rgba theme) {
        // The seed is constant for 3 ticks at a time, so each bolt holds its shape for that window
        // and then re-rolls. About 45% of pylon pairs are skipped in each window.
        long window = (long) Math.floor(age / 3.0f);
        for (int i = 0; i < 4; i++) {
            RandomSource rng = RandomSource.create(window * 31L + i * 977L);
            if (rng.nextFloat() > 0.55f) continue;
            Vec3 from = emitters[i];
            Vec3 to = emitters[(i + 1) % 4];
            g.bolt(from, to, 0.025, 9, 0.45, rng, WHITE.alpha(0.7f * channel), theme.alpha(0.35f * channel), 1);
        }
    }

    /** The central sphere: glow, field shell, bright core, star, spinning
     *  rings and, during convergence, bolts leaping off its surface. */
    private static void renderSphere(DivineFxGeo g, float age, float progress, float channel,
                                     float converge, float releaseStart, DivineFxGeo.Rgba theme) {
        // The sphere appears once progress passes the lower bound and has fully grown by 0.90.
        float grow = ForgePhases.smooth(0.16000001f, 0.90f, progress);
        if (grow <= 0f) return;
        // At full growth without release the radius is 0.84; release 1 shrinks it to 0.084. The
        // sine wobble of ±0.05 applies only while channelling.
        double radius = (0.12 + 0.72 * grow) * (1.0 - 0.9 * releaseStart)
                + 0.05 * Math.sin(age * 0.5) * channel;
        // Presence reaches full strength a third of the way through growth.
        float presence = Math.min(1f, grow * 3f);

        g.flare(SPHERE, radius * 3.2, theme.alpha(0.22f * presence + 0.20f * converge));
        g.fieldSphere(SPHERE, radius, theme.alpha(0.12f * presence),
                theme.mix(WHITE, 0.4f).alpha(0.85f * presence), 10, 20, age * 0.05);
        g.flare(SPHERE, radius * 1.05, WHITE.alpha(0.85f * presence));
        g.flare(SPHERE, radius * 0.5, WHITE.alpha(1f * presence));
        g.star(SPHERE, radius * (3.0 + 2.0 * converge), radius * 0.09,
                age * 0.03, WHITE.alpha(0.55f * presence));

        // Three tilted rings spinning around the sphere.
        for (int i = 0; i < 3; i++) {
            double tilt = 0.55 + i * 0.85;
            double spin = age * (0.05 + 0.03 * i + 0.08 * converge) + i * 2.1;
            // This is a unit vector for any tilt and spin. The three tilts of 0.55, 1.40 and 2.25
            // radians give differently leaning rings that precess as `spin` advances.
            Vec3 axis = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt),
                    Math.sin(tilt) * Math.sin(spin));
            g.softRing(SPHERE, axis, radius * (1.45 + 0.2 * i), radius * 0.07,
                    theme.mix(WHITE, 0.3f).alpha((0.35f + 0.45f * converge) * presence), 40);
        }

        // Short bolts from the surface outward during convergence.
        if (converge > 0f) {
            // Re-seeded every 2 ticks. The start point, end point and bolt jitter all draw from
            // this one generator, so reordering these calls changes every bolt's shape.
            RandomSource rng = RandomSource.create((long) Math.floor(age / 2.0f) * 7919L);
            for (int i = 0; i < 4; i++) {
                Vec3 start = SPHERE.add(onSphere(rng).scale(radius));
                Vec3 end = SPHERE.add(onSphere(rng).scale(radius * 1.8));
                g.bolt(start, end, radius * 0.035, 4, radius * 0.3, rng,
                        WHITE.alpha(0.85f * converge), theme.alpha(0.4f * converge), 0);
            }
        }
    }

    private static Vec3 onSphere(RandomSource rng) {
        // Picking the cosine uniformly in [−1, 1) along with a uniform azimuth spreads the points
        // evenly over the unit sphere.
        double cosTheta = rng.nextDouble() * 2.0 - 1.0;
        double phi = rng.nextDouble() * Math.PI * 2.0;
        double sinTheta = Math.sqrt(1.0 - cosTheta * cosTheta);
        return new Vec3(sinTheta * Math.cos(phi), cosTheta, sinTheta * Math.sin(phi));
    }

    /** Completion burst: flares, star and expanding shell at the sphere, two
     *  shockwave rings across the floor and a vertical flash. */
    private static void renderBurst(DivineFxGeo g, float frame, float age, DivineFxGeo.Rgba theme) {
        // Progress here counts frames out of 60. The white core flare fades with the cube of the
        // remaining fraction, and the outer flare and shell grow with the eased progress.
        double p = frame / 60.0;
        float fade = (float) (1.0 - p);
        DivineFxGeo.Rgba gold = theme.mix(WHITE, 0.5f);
        g.flare(SPHERE, 0.6 + 4.8 * fade * fade, WHITE.alpha(fade * fade * fade));
        g.flare(SPHERE, 1.0 + 6.0 * ease(p), theme.alpha(0.45f * fade * fade));
        g.star(SPHERE, 1.0 + 7.0 * fade, 0.12, age * 0.05, WHITE.alpha(fade * fade));
        // The shell reaches full size once p × 1.4 reaches 1, about 71% of the way through,
        // because `ease` clamps its input.
        g.fieldSphere(SPHERE, 0.4 + 3.4 * ease(p * 1.4), theme.alpha(0f),
                gold.alpha(0.8f * fade * fade), 10, 20, age * 0.1);
        // Two shockwave rings, the second delayed, smaller and fainter.
        for (int ring = 0; ring < 2; ring++) {
            double delay = ring * 7.0;
            // Each ring lasts 53 frames: ring 0 runs from frame 0 to 53 and ring 1 from frame 7 to
            // 60. At local 0.5, ring 0 has radius 0.6 + 10 × 0.875 = 9.35.
            double local = (frame - delay) / (53.0);
            if (local <= 0.0 || local >= 1.0) continue;
            double radius = 0.6 + (ring == 0 ? 10.0 : 7.0) * ease(local);
            float intensity = (float) Math.pow(1.0 - local, 1.4) * (ring == 0 ? 1f : 0.6f);
            // The second ring is lifted slightly above the first so the two floor layers do not
            // overlap in depth.
            Vec3 at = new Vec3(0.5, 0.03 + ring * 0.02, 0.5);
            g.softRing(at, UP, radius, 0.45 * (1.0 - local) + 0.06,
                    (ring == 0 ? gold : theme.mix(WHITE, 0.5f)).alpha(intensity), 72);
        }
        // Vertical source flash.
        g.streak(new Vec3(0.5, 0, 0.5), new Vec3(0.5, 26.0, 0.5),
                1.3 * fade * fade, 0.20 * fade, gold.alpha(0.55f * fade), theme.alpha(0f));
    }

    /** Failure: a discoloured flare and shell at the sphere with cracks
     *  reaching toward the pylons and retracting as it fades. */
    private static void renderFailure(DivineFxGeo g, float frame, float age,
                                      DivineFxGeo.Rgba broken, Vec3[] emitters) {
        // The failure fraction runs from 0 to 1 over `FAIL_TICKS`.
        float p = frame / ForgePhases.FAIL_TICKS;
        float fade = 1f - p;
        DivineFxGeo.Rgba theme = broken.mix(FAIL, 0.65f);
        g.flare(SPHERE, 0.40 + 1.6 * p, theme.alpha(0.6f * fade * fade));
        g.fieldSphere(SPHERE, 0.3 + 2.2 * ease(p), theme.alpha(0f),
                theme.alpha(0.7f * fade * fade), 8, 16, age * 0.2);
        // Cracks: jagged bolts from the sphere toward each pylon.
        RandomSource rng = RandomSource.create((long) Math.floor(age / 2.0f) * 131L);
        for (int i = 0; i < 4; i++) {
            Vec3 toward = emitters[i].subtract(SPHERE);
            // Cracks start 85% of the way toward each emitter and retract to 25% as the fade
            // reaches zero.
            Vec3 crack = SPHERE.add(toward.scale(0.25 + 0.6 * fade));
            g.bolt(SPHERE, crack, 0.03, 6, 0.5, rng, WHITE.alpha(0.7f * fade * fade), theme.alpha(0.5f * fade), 1);
        }
    }

    // ---- Vanilla item layer -----------------------------------------------

    /** Copies of each pylon's offering travelling along its beam into the
     *  sphere, shrinking and spinning as they go. */
    private void renderGhosts(PoseStack pose, MultiBufferSource buffers, Level level,
                              ItemStack stack, Vec3 emitter, int index, float age,
                              float channel, float releaseStart) {
        Vec3 control = beamControl(emitter);
        for (int j = 0; j < 2; j++) {
            // Two copies per pylon half a cycle apart take about 56 ticks to reach the sphere.
            // Copies on the part of the curve the release has withdrawn are skipped.
            double t = (age * 0.018 + j * 0.5 + index * 0.13) % 1.0;
            if (t < releaseStart) continue;
            Vec3 at = bezier(emitter, control, SPHERE, t);
            // Grows in over the first sixth of the path and shrinks toward 0.08 at the sphere. At
            // t = 0.5 with full channel the size is 0.29. Tiny copies are not drawn.
            float size = (float) ((0.42 * (1.0 - t) + 0.08) * channel * Math.min(1.0, t * 6.0));
            if (size <= 0.01f) continue;
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            pose.mulPose(Axis.YP.rotationDegrees(age * 9.0f + j * 90.0f + index * 37.0f));
            pose.scale(size, size, size);
            this.itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffers,
                    level, index * 7 + j);
            pose.popPose();
        }
    }

    /** The core item: bobbing at rest, drawn up into the sphere and shrinking
     *  while active, then settling back down after a completion. */
    private void renderCore(PoseStack pose, MultiBufferSource buffers, Level level,
                            CelestialForgeBlockEntity forge, ItemStack core,
                            float age, boolean active, float converge, float releaseStart,
                            double sinceComplete, int packedLight) {
        Vec3 at = CORE_REST.add(0, 0.07 * Mth.sin(age * 0.07f), 0);
        float size = 0.62f;
        float spin = age * 1.6f;
        // While resting, block light is raised to at least 13 while keeping the sky light, so the
        // core stays visible in dark rooms.
        int light = LightTexture.pack(Math.max(LightTexture.block(packedLight), 13),
                LightTexture.sky(packedLight));
        if (active) {
            double pull = ease(converge);
            // Converging pulls the core along the straight line to the sphere and shrinks it. Full
            // pull with release 0.5 gives 0.62 × 0.55 × 0.5 ≈ 0.17; release 1 gives size 0 and the
            // core is skipped.
            at = at.add(SPHERE.subtract(at).scale(pull));
            size = (float) (0.62f * (1.0 - 0.45 * pull) * (1.0 - releaseStart));
            spin = age * (1.6f + 14.0f * converge);
            light = LightTexture.FULL_BRIGHT;
        } else if (forge.completedWithItem() && sinceComplete >= 0.0 && sinceComplete < ForgePhases.DESCENT_TICKS) {
            double grow = ease(sinceComplete / ForgePhases.DESCENT_TICKS);
            at = SPHERE.add(at.subtract(SPHERE).scale(grow));
            size = (float) (0.62f * (0.3 + 0.7 * grow));
            spin = age * (1.6f + 10.0f * (float) (1.0 - grow));
            light = LightTexture.FULL_BRIGHT;
        }
        // The pose push and pop must stay paired so the item transforms do not leak into other
        // rendering.
        if (size <= 0.01f) return;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        pose.scale(size, size, size);
        this.itemRenderer.renderStatic(core, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, level, (int) forge.getBlockPos().asLong());
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(CelestialForgeBlockEntity forge) {
        BlockPos pos = forge.getBlockPos();
        // Wide enough for the burst rings and tall enough for the sky column.
        return new AABB(pos).inflate(11.0, 1.0, 11.0).expandTowards(0.0, 50.0, 0.0);
    }

    @Override
    public boolean shouldRenderOffScreen(CelestialForgeBlockEntity forge) {
        // Returning true keeps the effects drawn when the forge block itself is outside the view,
        // as long as the larger box is visible.
        return true;
    }

    public int getViewDistance() {
        // Distance in blocks within which this renderer's effects are still drawn.
        return 128;
    }
}
