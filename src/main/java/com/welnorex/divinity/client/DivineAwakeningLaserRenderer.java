/*
 * Draws a golden laser for every player whose awakening laser is firing, and spawns matching
 * particles each client tick. The render handler builds all beams into one shared ray buffer
 * through DivineFxGeo and flushes it once per frame. The tick handler scatters motes along the
 * beam and sparks at its end. Both handlers use the same firing test, clamped level, impact trace
 * and width curve, so the particles hug the drawn beam. All members are static and no mutable
 * state is kept between calls.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.amplification.DivineAwakeningAbilities;
import com.welnorex.divinity.amplification.DivineAwakeningMath;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Registered on the client side only, so both static handlers below are called by NeoForge for the
 * "divinity" mod.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class DivineAwakeningLaserRenderer {
    /**
     * Palette at full opacity; every draw call sets its own opacity with alpha(), and layer()
     * blends pairs with mix().
     */
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1.0F, 1.0F, 1.0F, 1.0F);
    private static final DivineFxGeo.Rgba CORE = new DivineFxGeo.Rgba(1.0F, 0.96F, 0.78F, 1.0F);
    private static final DivineFxGeo.Rgba GOLD = new DivineFxGeo.Rgba(1.0F, 0.78F, 0.24F, 1.0F);
    private static final DivineFxGeo.Rgba AMBER = new DivineFxGeo.Rgba(1.0F, 0.52F, 0.10F, 1.0F);
    private static final DivineFxGeo.Rgba DEEP = new DivineFxGeo.Rgba(0.95F, 0.32F, 0.05F, 1.0F);
    /**
     * GOLD_DUST is a fixed gold mote, while SPARK fades from pale cream to orange over its life.
     */
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(1.0F, 0.84F, 0.35F), 1.4F);
    private static final DustColorTransitionOptions SPARK = new DustColorTransitionOptions(
            new Vector3f(1.0F, 0.97F, 0.80F), new Vector3f(1.0F, 0.62F, 0.15F), 1.0F);
    /**
     * Caps the segments per helix strand and sets the strand step, which is length/180 before
     * clamping.
     */
    private static final int MAX_STEPS = 180;

    private DivineAwakeningLaserRenderer() {
    }

    private static boolean firing(Player player) {
        // The attachment flag is checked first, so the visual state is only unpacked for players
        // who have the flag set.
        if (!player.getData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get())) {
            return false;
        }
        int visual = AmplificationVisualState.get(player);
        return AmplificationVisualState.phase(visual) == 1
                && AscensionState.getStage(player) != AscensionStage.MORTAL;
    }

    /**
     * The rendered strength: the player's awakening level, clamped to the 5..20 range.
     */
    private static int level(Player player) {
        // Example: an awakening level of 3 renders as 5, and 25 renders as 20.
        return Mth.clamp(AmplificationVisualState.awakeningLevel(AmplificationVisualState.get(player)), 5, 20);
    }

    /**
     * Where the laser stops: traced from the eyes along the view direction up to 600 blocks out.
     */
    private static Vec3 impact(ClientLevel level, Player player, float partialTick) {
        // The view vector is normalized so the trace always reaches exactly 600 blocks; findImpact
        // picks the stopping point on that segment.
        Vec3 look = player.getViewVector(partialTick).normalize();
        Vec3 eyes = player.getEyePosition(partialTick);
        return DivineAwakeningAbilities.findImpact(level, player, eyes, eyes.add(look.scale(600.0)));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Beams are drawn only once per frame, at the stage after particles; every other stage
        // returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera cam = minecraft.gameRenderer.getMainCamera();
        Vec3 camera = cam.getPosition();
        // Built lazily for the first firing player, so no ray buffer is requested when nobody
        // fires; it also decides whether a flush is needed.
        DivineFxGeo g = null;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Game time plus the partial tick gives a smooth clock for flicker, spin and pulses
        // between ticks.
        double time = level.getGameTime() + partialTick;

        for (Player player : level.players()) {
            // An invisible player is skipped unless it is the local player, who still sees their
            // own beam.
            if (!firing(player) || player.isInvisible() && player != minecraft.player) {
                continue;
            }
            if (g == null) {
                Vector3f leftF = cam.getLeftVector();
                Vector3f upF = cam.getUpVector();
                // The geometry helper gets the camera position and its left and up axes as Vec3.
                g = new DivineFxGeo(buffers.getBuffer(DivinityRenderTypes.rays()), camera,
                        new Vec3(leftF.x(), leftF.y(), leftF.z()), new Vec3(upF.x(), upF.y(), upF.z()));
            }
            AscensionStage stage = AscensionState.getStage(player);
            double radius = DivineAwakeningMath.laserRadius(stage, level(player));
            Vec3 look = player.getViewVector(partialTick).normalize();
            Vec3 end = impact(level, player, partialTick);
            boolean firstPerson = ClientAmplificationFx.isLocalFirstPerson(player);
            Vec3 origin;
            if (firstPerson) {
                Vector3f upF = cam.getUpVector();
                // First person: the beam starts 0.9 ahead of the camera and 0.32 down along the
                // camera's up axis, below the crosshair.
                origin = camera.add(look.scale(0.90)).add(upF.x() * -0.32, upF.y() * -0.32, upF.z() * -0.32);
            } else {
                // Scale never drops below 1; a 3.6-tall player gets scale 2, so the origin sits
                // 0.8 below eye height and 1.5 ahead.
                double scale = Math.max(1.0, player.getBbHeight() / 1.8);
                Vec3 feet = PlayerRenderAnchors.feet(player, partialTick);
                origin = feet.add(0.0, player.getEyeHeight() - 0.40 * scale, 0.0).add(look.scale(0.75 * scale));
            }
            // The entity id seeds the lightning, so two players firing at once get different
            // forks.
            drawLaser(g, origin, end, radius, time, firstPerson, stage.id(), player.getId());
        }
        if (g != null) {
            // Flushes the rays buffer only when at least one beam was added to it.
            buffers.endBatch(DivinityRenderTypes.rays());
        }
    }

    private static void drawLaser(DivineFxGeo g, Vec3 origin, Vec3 end, double radius, double time,
                                  boolean firstPerson, int stage, int seed) {
        Vec3 axis = end.subtract(origin);
        double length = axis.length();
        // Beams shorter than half a block are not drawn, which also keeps the division below away
        // from near-zero lengths.
        if (length < 0.5) {
            return;
        }
        Vec3 dir = axis.scale(1.0 / length);
        Vec3[] basis = DivineFxGeo.basis(dir);
        Vec3 bu = basis[0];
        Vec3 bw = basis[1];
        // Distance to full radius: at least 3 but never past the beam end. Radius 2 gives 4.4,
        // radius 1 gives 3, and a 2-block beam gives 2.
        double grow = Math.min(length, Math.max(3.0, radius * 2.2));
        // Flicker stays within 0.75 to 1.05.
        float flicker = 0.90F + 0.10F * (float) Math.sin(time * 1.7) + 0.05F * (float) Math.sin(time * 4.3);
        // In first person the outer layers, strands and muzzle glow are dimmed; the core layers
        // keep full strength.
        float soft = firstPerson ? 0.55F : 1.0F;

        // ---- The beam as camera-facing ribbon layers laid along the whole measured path. -------
        // Station widths are sampled once so every layer shares a silhouette: a bloom from
        // the muzzle out to the full radius.
        double[] stations = beamStations(length, grow);
        int n = stations.length;
        Vec3[] points = new Vec3[n];
        double[] widths = new double[n];
        for (int i = 0; i < n; i++) {
            points[i] = origin.add(dir.scale(stations[i]));
            widths[i] = width(stations[i], grow, radius);
        }
        // Drawn from widest and faintest to the narrowest white core, each layer a fixed fraction
        // of the shared station widths.
        layer(g, points, widths, n, 1.30, AMBER.alpha(0.14F * soft * flicker), DEEP.alpha(0.08F * soft));
        layer(g, points, widths, n, 0.72, GOLD.alpha(0.36F * soft * flicker), AMBER.alpha(0.25F * soft));
        layer(g, points, widths, n, 0.30, CORE.alpha(0.85F * flicker), GOLD.alpha(0.70F));
        layer(g, points, widths, n, 0.10, WHITE.alpha(1.0F), CORE.alpha(0.90F));

        // ---- Three gold strands spiralling around the white core -------------------------------
        // Sampled quite finely so the helix stays round near the muzzle, and faded toward the tip
        // so the strands dissolve into the beam instead of ending in a hard visible line.
        double step = Mth.clamp(length / MAX_STEPS, 0.5, 4.0);
        int strandSteps = (int) Math.min(MAX_STEPS, Math.ceil(length / step));
        for (int k = 0; k < 3; k++) {
            Vec3 previous = null;
            double previousWidth = 0.0;
            for (int i = 0; i <= strandSteps; i++) {
                // The last sample is clamped to the length, so every strand ends exactly at the
                // impact point.
                double s = Math.min(length, i * step);
                double w = width(s, grow, radius);
                // The twist per block is inversely tied to width, so the helix winds tighter near
                // the thin muzzle. Time turns it, and k spaces the three strands 120 degrees
                // apart.
                double phase = s * 1.1 / Math.max(1.0, w) - time * 0.45 + k * (Math.PI * 2.0 / 3.0);
                double r = w * 0.82;
                Vec3 p = origin.add(dir.scale(s)).add(bu.scale(Math.cos(phase) * r)).add(bw.scale(Math.sin(phase) * r));
                if (previous != null) {
                    // The fade falls linearly over at least 60 blocks to a floor of 0.25; on a
                    // 200-block beam it reaches 0.25 at 150 blocks.
                    float fade = (float) Mth.clamp(1.0 - s / Math.max(60.0, length), 0.25, 1.0);
                    g.streak(previous, p, previousWidth * 0.10, w * 0.10,
                            GOLD.alpha(0.55F * fade * soft), CORE.alpha(0.55F * fade * soft));
                }
                previous = p;
                previousWidth = w;
            }
        }

        // ---- Slow bright pulses travelling out along the beam -----------------------------------
        double spacing = Math.max(4.0, radius * 1.4);
        double speed = 3.0; // blocks per tick travel
        // The phase moves out 3 blocks per tick and wraps every spacing, so rings appear to slide
        // forward endlessly. The 40-ring cap also counts rings skipped near the muzzle.
        double offset = (time * speed) % spacing;
        int rings = 0;
        for (double s = offset; s < length && rings < 40; s += spacing, rings++) {
            if (s < grow * 0.25) {
                continue; // the muzzle already has the flare
            }
            double w = width(s, grow, radius);
            // The fade ramps in over one grow length past the muzzle zone and ramps out over the
            // last spacing before the end.
            float fade = (float) (Mth.clamp((s - grow * 0.25) / grow, 0.0, 1.0)
                    * Mth.clamp((length - s) / spacing, 0.0, 1.0));
            g.softRing(origin.add(dir.scale(s)), dir, w * 1.02, w * 0.12, CORE.alpha(0.50F * fade), 32);
        }

        // ---- Forking lightning along the beam ---------------------------------------------------
        // Seeded per two-tick bucket so forks flick rather than crawl; bolt ends sit just inside
        // the beam wall.
        long bucket = (long) Math.floor(time / 2.0);
        // The same seed within a bucket replays identical forks. There are 4 plus 2 per stage id,
        // all starting in the first 140 blocks, each spanning 3 to 12 blocks and turning up to one
        // radian.
        RandomSource random = RandomSource.create(seed * 9176L + bucket * 2654435761L);
        double reach = Math.min(length, 140.0);
        for (int i = 0; i < 4 + 2 * stage; i++) {
            double s0 = random.nextDouble() * reach;
            double s1 = Math.min(length, s0 + 3.0 + random.nextDouble() * 9.0);
            double a0 = random.nextDouble() * Math.PI * 2.0;
            double a1 = a0 + (random.nextDouble() - 0.5) * 2.0;
            double w0 = width(s0, grow, radius) * 0.95;
            double w1 = width(s1, grow, radius) * 0.95;
            Vec3 p0 = origin.add(dir.scale(s0)).add(bu.scale(Math.cos(a0) * w0)).add(bw.scale(Math.sin(a0) * w0));
            Vec3 p1 = origin.add(dir.scale(s1)).add(bu.scale(Math.cos(a1) * w1)).add(bw.scale(Math.sin(a1) * w1));
            g.bolt(p0, p1, 0.05 + 0.02 * radius * 0.1, 7, 0.8, random, WHITE.alpha(0.90F), GOLD.alpha(0.40F), 1);
        }

        // ---- Muzzle: the origin blooms out from a tight bright node ----------------------------
        double muzzle = firstPerson ? 0.30 : (0.55 + radius * 0.06);
        g.flare(origin, muzzle * 2.6, AMBER.alpha(0.30F * soft));
        g.flare(origin, muzzle * 1.3, CORE.alpha(0.85F * flicker));
        g.flare(origin, muzzle * 0.6, WHITE.alpha(1.0F));
        // The star bursts and ring are third-person only, so they do not cover the local view.
        if (!firstPerson) {
            g.star(origin, muzzle * 4.0, muzzle * 0.12, time * 0.05, WHITE.alpha(0.80F));
            g.star(origin, muzzle * 2.6, muzzle * 0.10, -time * 0.08 + 0.4, GOLD.alpha(0.60F));
            // Pulsing ring just ahead of the muzzle.
            g.softRing(origin.add(dir.scale(muzzle * 0.8)), dir, muzzle * 1.6 + 0.15 * Math.sin(time * 0.6),
                    muzzle * 0.25, CORE.alpha(0.60F), 32);
        }

        // ---- Impact: a hazy glow anchored at the surface it struck -----------------------------
        double splash = Math.max(1.5, radius);
        float pulse = 0.85F + 0.15F * (float) Math.sin(time * 1.3);
        g.flare(end, splash * 2.6 * pulse, AMBER.alpha(0.30F));
        g.flare(end, splash * 1.5, CORE.alpha(0.80F * flicker));
        g.flare(end, splash * 0.7, WHITE.alpha(0.95F));
        g.star(end, splash * 3.2, splash * 0.06, time * 0.05, WHITE.alpha(0.85F));
        g.star(end, splash * 2.2, splash * 0.05, -time * 0.07 + 0.4, GOLD.alpha(0.60F));
        // Shock is a sawtooth from 0 to 1 every 1/0.12 ticks. The ring grows from 0.8 to 2.4 times
        // the splash size as it fades, and sits 0.3 back from the surface along the beam.
        double shock = (time * 0.12) % 1.0;
        g.softRing(end.subtract(dir.scale(0.3)), dir, splash * (0.8 + 1.6 * shock), splash * 0.2,
                CORE.alpha(0.60F * (float) (1.0 - shock)), 40);
        // Lightning radiating across the surface just struck.
        ClientAmplificationFx.radialBolts(g, end, seed * 31L + 7L, time, 5 + 2 * stage, splash * 0.8,
                splash * 2.2, 0.06 + splash * 0.01, 1.0, WHITE.alpha(0.90F), GOLD.alpha(0.40F), 1);
    }

    /**
     * Beam radius at distance {@code s}: a bloom from a tight node at the muzzle out to the
     * full radius, reached at {@code grow}.
     */
    private static double width(double s, double grow, double radius) {
        // u runs from 1 at the muzzle to 0 at grow, so the width is 0.18 at s=0 and the full
        // radius from grow on. At half of grow with radius 2: 0.18 + 1.82 × 0.875 ≈ 1.77.
        double u = 1.0 - Mth.clamp(s / grow, 0.0, 1.0);
        return 0.18 + (radius - 0.18) * (1.0 - u * u * u);
    }

    /**
     * Distances along the beam to sample its layers at: dense near the muzzle (where the
     * bloom-to-full-radius swell happens) and a single station for the long straight run,
     * so a long beam costs only a few quads per layer.
     */
    private static double[] beamStations(double length, double grow) {
        // Example: length 100 and grow 4.4 give eight stations up to 4.4 plus one at 100, so each
        // layer is eight quads.
        double[] near = {0.0, 0.05, 0.12, 0.22, 0.36, 0.55, 0.78, 1.0};
        int extra = length > grow ? 1 : 0;
        double[] stations = new double[near.length + extra];
        for (int i = 0; i < near.length; i++) {
            stations[i] = Math.min(length, near[i] * grow);
        }
        if (extra > 0) {
            stations[near.length] = length;
        }
        return stations;
    }

    /**
     * Lays one beam layer as segment ribbons between precomputed stations, colour running from
     * {@code start} at the muzzle toward {@code far} down the length.
     */
    private static void layer(DivineFxGeo g, Vec3[] points, double[] widths, int count,
                              double widthScale, DivineFxGeo.Rgba start, DivineFxGeo.Rgba far) {
        for (int i = 0; i + 1 < count; i++) {
            // Colour advances by station index rather than distance, so most of the gradient
            // happens inside the bloom. The blend stops at 60 percent, so the far colour is never
            // fully reached.
            float u0 = (float) i / Math.max(1, count - 1);
            float u1 = (float) (i + 1) / Math.max(1, count - 1);
            g.streak(points[i], points[i + 1], widths[i] * widthScale, widths[i + 1] * widthScale,
                    start.mix(far, u0 * 0.6F), start.mix(far, u1 * 0.6F));
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Nothing spawns while paused, so particles do not pile up across a pause.
        if (level == null || minecraft.isPaused()) {
            return;
        }
        RandomSource random = level.random;
        for (Player player : level.players()) {
            // The squared threshold is 16384, so players more than 128 blocks from the camera emit
            // nothing.
            if (!firing(player) || player.distanceToSqr(minecraft.gameRenderer.getMainCamera().getPosition()) > 256.0 * 64.0) {
                continue;
            }
            double radius = DivineAwakeningMath.laserRadius(AscensionState.getStage(player), level(player));
            Vec3 look = player.getLookAngle().normalize();
            // Ticks have no interpolation, so the unsmoothed look angle and a partial tick of 1
            // are used. The start point is the eye lowered by 0.4, not the rendered origin.
            Vec3 end = impact(level, player, 1.0F);
            boolean local = player == minecraft.player;
            boolean firstPerson = ClientAmplificationFx.isLocalFirstPerson(player);
            if (local) {
                // The local player gets a small screen shake on every tick the beam fires.
                ClientAmplificationFx.addShake(player.position(), 8.0, 0.12F);
            }
            Vec3 start = player.getEyePosition().add(0.0, -0.4, 0.0);
            double length = start.distanceTo(end);
            double grow = Math.min(length, Math.max(3.0, radius * 2.2));
            // Gold motes and sparks peeling off the beam's skin.
            for (int i = 0; i < 4; i++) {
                // In first person, motes start 3 blocks out to keep the view clear. Draws past the
                // beam end are dropped, so fewer than four may spawn. The first is gold dust and
                // the rest are sparks.
                double s = (firstPerson ? 3.0 : 0.5) + random.nextDouble() * Math.min(40.0, length);
                if (s >= length) {
                    continue;
                }
                double w = width(s, grow, radius);
                // A random basis axis with a random sign sends each mote off one of four sides,
                // 0.6 to 1.1 widths out, drifting forward and slightly up.
                Vec3 side = DivineFxGeo.basis(look)[random.nextInt(2)].scale(random.nextBoolean() ? 1.0 : -1.0);
                Vec3 at = start.add(look.scale(s)).add(side.scale(w * (0.6 + random.nextDouble() * 0.5)));
                level.addParticle(i == 0 ? GOLD_DUST : SPARK, at.x, at.y, at.z,
                        side.x * 0.15 + look.x * 0.2, side.y * 0.15 + look.y * 0.2 + 0.05, side.z * 0.15 + look.z * 0.2);
            }
            // Spark burst at the impact point, skipped when the beam hits right in front of the player.
            if (end.distanceToSqr(start) > 9.0) {
                for (int i = 0; i < 6; i++) {
                    Vec3 d = ClientAmplificationFx.randomDir(random, 1.0);
                    double speed = 0.3 + random.nextDouble() * 0.6;
                    level.addParticle(i % 3 == 0 ? ParticleTypes.END_ROD : SPARK, end.x, end.y, end.z,
                            d.x * speed, Math.abs(d.y) * speed + 0.1, d.z * speed);
                }
                level.addParticle(GOLD_DUST, end.x + (random.nextDouble() - 0.5) * radius,
                        end.y + random.nextDouble() * radius * 0.5, end.z + (random.nextDouble() - 0.5) * radius,
                        0.0, 0.08, 0.0);
            }
        }
    }
}
