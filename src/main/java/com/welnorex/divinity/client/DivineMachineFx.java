package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.annihilator.AnnihilatorStats;
import com.welnorex.divinity.block.entity.AnnihilatorCannonBlockEntity;
import com.welnorex.divinity.block.entity.DivineReactorBlockEntity;
import com.welnorex.divinity.compat.sable.SableCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * World effects of placed machines. The cannon lances from its muzzle to the block it hits, using the
 * same {@link AnnihilatorBeamRenderer} body as the held laser; lit reactors throw a flame out of their
 * nozzle, and reactors side by side facing the same way throw one joined flame. All shapes here are
 * derived per render, so there is nothing to leak when a machine unloads.
 */
final class DivineMachineFx {
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1, 1, 1, 1);
    private static final DivineFxGeo.Rgba FLAME = DivineFxGeo.Rgba.rgb(0xA868FF, 1);
    private static final DivineFxGeo.Rgba LILAC = DivineFxGeo.Rgba.rgb(0xDCC8FF, 1);
    private static final double FLAME_RADIUS = 0.34;
    /**
     * Caps how many reactors one flood fill collects into a single flame.
     */
    private static final int MOST_IN_A_GROUP = 64;

    private DivineMachineFx() {}

    /** Whether any machine in this level has something to draw this frame. */
    static boolean hasActive(ClientLevel level) {
        // A cannon is drawn only while it is firing.
        for (AnnihilatorCannonBlockEntity cannon : AnnihilatorCannonBlockEntity.CLIENT_LOADED) {
            // A negative laserFiring() means idle; render() uses the same test, so this agrees
            // with what gets drawn.
            if (cannon.getLevel() == level && !cannon.isRemoved() && cannon.laserFiring() >= 0) return true;
        }
        for (DivineReactorBlockEntity reactor : DivineReactorBlockEntity.CLIENT_LOADED) {
            // The larger of the two glows bounds every value lerped between them, so a reactor
            // still fading out counts whenever render() could find it above the same 0.02
            // threshold.
            if (reactor.getLevel() == level && !reactor.isRemoved()
                    && Math.max(reactor.glow, reactor.prevGlow) > 0.02f) return true;
        }
        return false;
    }

    /**
     * Looping over copies means changes to the loaded lists while drawing cannot disturb
     * iteration.
     */
    static void render(DivineFxGeo g, ClientLevel level, float partialTick, float time) {
        // Iterate a copy of the loaded list.
        for (AnnihilatorCannonBlockEntity cannon
                : new ArrayList<>(AnnihilatorCannonBlockEntity.CLIENT_LOADED)) {
            if (cannon.getLevel() != level || cannon.isRemoved()) continue;
            if (cannon.laserFiring() >= 0) laser(g, level, cannon, partialTick, time);
        }
        reactors(g, level, partialTick, time);
    }

    /** The held laser's body, the impact effects, and the fission arms — cosmetic, so clientside. */
    private static void laser(DivineFxGeo g, ClientLevel level, AnnihilatorCannonBlockEntity cannon,
                              float partialTick, float time) {
        // Width grows 8% per form above 1. At full ignite and flicker 1, form 1 gives 1.32 and
        // form 4 gives 1.32 * 1.24 = 1.6368.
        int lvl = cannon.form();
        AnnihilatorCannonBlockEntity.Aim aim = cannon.drawnAim(partialTick);
        Vec3 start = aim.muzzle();
        double range = AnnihilatorStats.laserRange(lvl);
        BlockHitResult hit = AnnihilatorFiring.raycast(level, null, start, start.add(aim.dir().scale(range)));
        boolean struck = hit.getType() == HitResult.Type.BLOCK;
        Vec3 end = struck ? hit.getLocation() : start.add(aim.dir().scale(range));

        DivineFxGeo.Rgba color = AnnihilatorVisuals.modeColor(AnnihilatorMode.LASER, false);
        DivineFxGeo.Rgba bright = color.mix(WHITE, 0.4f);
        // The beam ramps over the first 4 ticks of firing. At tick 0 it is 40% wide, and from tick
        // 4 it is full width.
        float ignite = Mth.clamp((cannon.laserFiring() + partialTick) / 4f, 0f, 1f);
        // Stays between 0.87 and 1.13.
        double flicker = 1.0 + 0.08 * Math.sin(time * 3.1) + 0.05 * Math.sin(time * 7.3);
        double w = 1.32 * (1.0 + 0.08 * (lvl - 1)) * flicker * (0.4 + 0.6 * ignite);
        AnnihilatorBeamRenderer.beamBody(g, start, end, w, color, bright, time);
        if (!struck) return;

        Direction face = hit.getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // Lifted 0.05 off the struck face so the impact effects sit in front of the surface.
        Vec3 at = end.add(normal.scale(0.05));
        int interval = AnnihilatorStats.laserInterval(lvl);
        double impactRadius = AnnihilatorStats.laserAoeRadius(lvl);
        // Fraction of the current firing interval, from 0 to 1. With interval 10, firing 23 and
        // partial 0.5 it is (3 + 0.5) / 10 = 0.35. The interval must be non-zero, or the int
        // modulo throws.
        float phase = (cannon.laserFiring() % interval + partialTick) / interval;
        AnnihilatorBeamRenderer.impactGlow(g, at, normal, color, bright, w, time, phase, impactRadius);
        // Vortex from form 4 up, fission arms from form 3 up.
        if (lvl >= AnnihilatorStats.SINGULARITY_LEVEL) AnnihilatorBeamRenderer.vortex(g, at, normal, color, impactRadius, time);
        if (lvl >= AnnihilatorStats.FISSION_LEVEL) {
            List<LivingEntity> targets = AnnihilatorFiring.fissionTargets(level, null, end, Set.of());
            // Seeded by the cannon's position, so each cannon's arms keep their own pattern.
            AnnihilatorBeamRenderer.fission(g, at, targets, bright, time, cannon.getBlockPos().asLong());
        }
    }

    /** One reactor that is actually throwing flame, with its interpolated throttle. */
    private record Lit(DivineReactorBlockEntity reactor, float throttle) {}

    /**
     * Reactors that stand side by side throw ONE flame. Lit reactors facing the same way are joined
     * across their nozzle's plane: each mouth throws a short jet toward a shared knot, and one flame
     * runs from there at the group's mean throttle, longer the more cells it holds. A lone reactor is
     * the group of one and draws a plain flame.
     */
    private static void reactors(DivineFxGeo g, ClientLevel level, float partialTick, float time) {
        // Bucket the lit reactors by facing: only reactors facing the same way can share a flame.
        Map<Direction, Map<BlockPos, Lit>> burning = new HashMap<>();
        for (DivineReactorBlockEntity reactor : new ArrayList<>(DivineReactorBlockEntity.CLIENT_LOADED)) {
            if (reactor.getLevel() != level || reactor.isRemoved()) continue;
            // Lit off the interpolated glow, not a 0/1 flag.
            float throttle = Mth.lerp(partialTick, reactor.prevGlow, reactor.glow);
            if (throttle > 0.02f) {
                // Keyed by position, so each cell holds one Lit.
                burning.computeIfAbsent(reactor.nozzle(), facing -> new HashMap<>())
                        .put(reactor.getBlockPos(), new Lit(reactor, throttle));
            }
        }
        for (Map.Entry<Direction, Map<BlockPos, Lit>> entry : burning.entrySet()) {
            Direction nozzle = entry.getKey();
            Map<BlockPos, Lit> lit = entry.getValue();
            Direction[] across = across(nozzle);

            // Joined means adjacent in the block lattice, flooded flat across the nozzle's own plane,
            // with at most MOST_IN_A_GROUP cells per group.
            Set<BlockPos> seen = new HashSet<>();
            // A group's start cell is group.get(0), which supplies the anchor and seed in
            // flames().
            for (BlockPos start : lit.keySet()) {
                if (!seen.add(start)) continue;
                List<Lit> group = new ArrayList<>();
                ArrayDeque<BlockPos> open = new ArrayDeque<>();
                open.add(start);
                while (!open.isEmpty() && group.size() < MOST_IN_A_GROUP) {
                    BlockPos at = open.poll();
                    group.add(lit.get(at));
                    for (Direction d : across) {
                        BlockPos next = at.relative(d);
                        // Marking a cell seen when it is queued means no cell is queued or grouped
                        // twice.
                        if (lit.containsKey(next) && seen.add(next)) open.add(next);
                    }
                }
                // Cells queued but cut off by the cap are freed to start groups of their own.
                seen.removeAll(open);
                // Never empty: the start cell is always added first.
                flames(g, level, nozzle, across, group, partialTick, time);
            }
        }
    }

    /** The four directions perpendicular to the nozzle — where a row of reactors is allowed to be wide. */
    private static Direction[] across(Direction nozzle) {
        List<Direction> out = new ArrayList<>(4);
        // For an UP nozzle this yields the four horizontal directions, in Direction.values()
        // order.
        for (Direction d : Direction.values()) if (d.getAxis() != nozzle.getAxis()) out.add(d);
        return out.toArray(new Direction[0]);
    }

    /**
     * Draws one group: a glow on every mouth, then either a single flame (one reactor) or a jet from
     * each mouth into a shared knot and one wider, longer flame from the group's mean exit.
     */
    private static void flames(DivineFxGeo g, ClientLevel level, Direction nozzle, Direction[] across,
                               List<Lit> group, float partialTick, float time) {
        Vec3 n = new Vec3(nozzle.getStepX(), nozzle.getStepY(), nozzle.getStepZ());
        // Every point of the group is mapped relative to this one anchor.
        Vec3 anchor = Vec3.atCenterOf(group.get(0).reactor().getBlockPos());

        // Each machine gets its own nozzle glow; the flame exit is the mean of the group's mouths.
        Vec3 sum = Vec3.ZERO;
        float throttle = 0f;
        for (Lit l : group) {
            BlockPos p = l.reactor().getBlockPos();
            // Mouth is the centre of the nozzle face, half a block out from the block centre.
            Vec3 exit = Vec3.atCenterOf(p).add(n.scale(0.5));
            sum = sum.add(exit);
            throttle += l.throttle();
            // Map the mouth and a point one block out into drawn world space to get the glow's facing.
            Vec3 at = SableCompat.toWorldDrawn(level, anchor, exit, partialTick);
            Vec3 out = SableCompat.toWorldDrawn(level, anchor, exit.add(n), partialTick).subtract(at);
            // Falls back to the raw nozzle direction when the mapped vector collapses, rather than
            // normalizing a zero vector.
            nozzleGlow(g, at, out.lengthSqr() < 1.0e-8 ? n : out.normalize(), l.throttle(), time,
                    p.asLong());
        }
        int count = group.size();
        // count is at least 1, so this mean is defined.
        throttle /= count;

        // Two reactors side by side with exits at x 0.5 and 1.5 give a mean exit at x 1.0.
        Vec3 exitPlot = sum.scale(1.0 / count);
        // If this mapping collapses the axis, the group keeps its mouth glows but draws no flame,
        // jets or knot.
        Vec3 exit = SableCompat.toWorldDrawn(level, anchor, exitPlot, partialTick);
        Vec3 axis = SableCompat.toWorldDrawn(level, anchor, exitPlot.add(n), partialTick).subtract(exit);
        // Reject only a collapsed axis.
        if (axis.lengthSqr() < 1.0e-8) return;
        axis = axis.normalize();

        // Longer with throttle, and longer for bigger groups, capped at 2.4 times.
        double length = 2.2 + 3.8 * throttle;
        double radius = FLAME_RADIUS;
        // Count 1 gives x1, 4 gives x1.55, 9 gives x2.1, and 16 would give 2.65 but is capped at
        // 2.4. At throttle 1 with 4 cells: 6.0 * 1.55 = 9.3.
        length *= Math.min(2.4, 1.0 + 0.55 * (Math.sqrt(count) - 1.0));
        long seed = group.get(0).reactor().getBlockPos().asLong();

        if (count == 1) {
            flame(g, exit, axis, radius, length, throttle, time, seed);
            return;
        }

        // How far the farthest mouth sits from the mean exit decides where the jets meet.
        double reach = 0;
        for (Lit l : group) {
            reach = Math.max(reach, Vec3.atCenterOf(l.reactor().getBlockPos()).add(n.scale(0.5))
                    .distanceTo(exitPlot));
        }
        double meet = 1.0 + 0.6 * reach;
        for (Lit l : group) {
            Vec3 mouth = Vec3.atCenterOf(l.reactor().getBlockPos()).add(n.scale(0.5));
            // The join sits meet blocks out and keeps 60% of the mouth's sideways offset. A mouth
            // 0.5 to the side joins at 0.3 to the side, 1.3 out. Its jet ends 1.2 of the way
            // there: 0.26 to the side, 1.56 out.
            Vec3 joined = exitPlot.add(n.scale(meet)).add(mouth.subtract(exitPlot).scale(0.6));
            // Each jet runs from its own mouth a little past its point on the join.
            Vec3 end = mouth.add(joined.subtract(mouth).scale(1.2));
            jet(g, SableCompat.toWorldDrawn(level, anchor, mouth, partialTick),
                    SableCompat.toWorldDrawn(level, anchor, end, partialTick),
                    FLAME_RADIUS, l.throttle(), time, l.reactor().getBlockPos().asLong());
        }
        // The joined flame is wider with reach and fades in up to the meeting point.
        double knotRadius = FLAME_RADIUS + 0.55 * reach;
        // Lengthened by 0.6 * meet and faded in over meet, so the joined flame is faint until the
        // jets converge.
        flame(g, exit, axis, knotRadius, length + meet * 0.6, throttle, time, seed, meet);
        // Where the jets meet burns as one pulsing knot, scaled by the throttle.
        Vec3 knot = SableCompat.toWorldDrawn(level, anchor, exitPlot.add(n.scale(meet)), partialTick);
        // Pulse runs from 0.76 to 1.0, phase-shifted by the low 4 bits of the seed.
        float pulse = 0.88f + 0.12f * Mth.sin(time * 3.1f + (seed & 0xF));
        g.flare(knot, knotRadius * 1.7 * pulse, FLAME.alpha(0.45f * throttle));
        g.flare(knot, knotRadius * 1.05 * pulse, LILAC.alpha(0.8f * throttle));
        g.flare(knot, knotRadius * 0.55 * pulse, WHITE.alpha(1.0f * throttle));
        g.star(knot, knotRadius * 2.3 * pulse, knotRadius * 0.06, time * 0.25 + (seed & 7),
                WHITE.alpha(0.6f * throttle));
        g.softRing(knot, axis, knotRadius * 0.9 * pulse, knotRadius * 0.18,
                LILAC.alpha(0.7f * throttle), 32);
    }

    /** One jet between two points, flickering on its own seed. */
    private static void jet(DivineFxGeo g, Vec3 from, Vec3 to, double radius, float k, float time, long seed) {
        // Flickers between 0.86 and 1.0.
        float flick = 0.93f + 0.07f * Mth.sin(time * 2.7f + (seed & 0xF));
        // Four layers from outer to inner, each fading to zero alpha at the far end.
        g.streak(from, to, radius * 1.7, radius * 2.2, FLAME.alpha(0.18f * k), FLAME.alpha(0));
        g.streak(from, to, radius * 1.0, radius * 1.35, FLAME.alpha(0.45f * k * flick), FLAME.alpha(0));
        g.streak(from, to, radius * 0.60, radius * 0.80, LILAC.alpha(0.6f * k), LILAC.alpha(0));
        g.streak(from, to, radius * 0.30, radius * 0.35, WHITE.alpha(0.85f * k), WHITE.alpha(0));
    }

    /**
     * A tapering streak from {@code exit} along {@code axis}. With {@code fadeIn > 0} it starts from
     * nothing, grows over the first stretch (at most 60% of the length), then tapers out to the end.
     */
    private static void beamStreak(DivineFxGeo g, Vec3 exit, Vec3 axis, double len, double fadeIn,
                                   double r0, double r1, DivineFxGeo.Rgba c, float a) {
        Vec3 end = exit.add(axis.scale(len));
        if (fadeIn <= 0) {
            g.streak(exit, end, r0, r1, c.alpha(a), c.alpha(0));
            return;
        }
        // Fraction of the length spent fading in, at most 0.6. len 6 with fadeIn 1.3 gives about
        // 0.217, and fadeIn 5 gives 3.6 / 6 = 0.6. len is always positive when called from
        // flame().
        double f = Math.min(fadeIn, len * 0.6) / len;
        Vec3 mid = exit.add(axis.scale(len * f));
        // Radius where the straight taper would be at the join, so the second piece carries on the
        // same taper.
        double rm = Mth.lerp(f, r0, r1);
        float am = (float) (a * (1.0 - f));
        // Rises from zero alpha and 55% of that radius up to the join.
        g.streak(exit, mid, rm * 0.55, rm, c.alpha(0), c.alpha(am));
        g.streak(mid, end, rm, r1, c.alpha(am), c.alpha(0));
    }

    /** Smoothstep fade-in; 1 when the fade is off. Multiplies an existing alpha rather than replacing it. */
    private static float fade(double distance, double fadeIn) {
        if (fadeIn <= 0) return 1f;
        // Smoothstep: half the fade distance gives 0.5, a quarter gives 0.15625.
        double t = Mth.clamp(distance / fadeIn, 0, 1);
        return (float) (t * t * (3 - 2 * t));
    }

    /** The mouth brightens with the throttle and breathes a touch. */
    private static void nozzleGlow(DivineFxGeo g, Vec3 at, Vec3 axis, float k, float time, long seed) {
        // Breathes faster with throttle, from rate 1.3 at k 0 to 3.3 at k 1. The pulse swings from
        // 0.8 to 1.0.
        float pulse = 0.9f + 0.1f * Mth.sin(time * (1.3f + 2.0f * k) + (seed & 0xF));
        g.disc(at, axis, FLAME_RADIUS * 1.05, WHITE.alpha(0.8f * k), FLAME.alpha(0.25f * k), 20);
        g.softRing(at, axis, FLAME_RADIUS * 1.1, FLAME_RADIUS * 0.25,
                LILAC.alpha(0.7f * k * pulse), 24);
        g.flare(at, FLAME_RADIUS * 2.4 * pulse, FLAME.alpha(0.35f * k));
    }

    /** A flame from {@code exit} along {@code axis}, with no fade-in. */
    private static void flame(DivineFxGeo g, Vec3 exit, Vec3 axis, double radius, double length,
                              float k, float time, long seed) {
        flame(g, exit, axis, radius, length, k, time, seed, 0);
    }

    /**
     * The flame: layered tapering streaks, bright diamonds along the core, two spiralling ribbons,
     * rising sparks and rings travelling out along the axis, all scaled by the throttle {@code k}.
     */
    private static void flame(DivineFxGeo g, Vec3 exit, Vec3 axis, double radius, double length,
                              float k, float time, long seed, double fadeIn) {
        // Ranges from 0 to 255 / 41, about 6.22.
        float phase = (seed & 0xFF) / 41f;
        // Stays between 0.85 and 1.03.
        double flick = 0.94 + 0.06 * Math.sin(time * 2.3 + phase) + 0.03 * Math.sin(time * 5.9 + phase);
        double l = length * flick;
        // b[0] and b[1] span the cross-section that ribbons and sparks circle in.
        Vec3[] b = DivineFxGeo.basis(axis);

        // The body: four layers, each shorter, narrower and whiter than the one outside it.
        beamStreak(g, exit, axis, l * 1.1, fadeIn, radius * 1.9, radius * 0.60, FLAME, 0.18f * k);
        beamStreak(g, exit, axis, l, fadeIn, radius * 1.15, radius * 0.30, FLAME, 0.50f * k);
        beamStreak(g, exit, axis, l * 0.75, fadeIn, radius * 0.75, radius * 0.16, LILAC, 0.65f * k);
        beamStreak(g, exit, axis, l * 0.5, fadeIn, radius * 0.36, radius * 0.08, WHITE, 0.85f * k);

        // Diamonds drifting along the core, shrinking and paling toward the tip.
        int diamonds = 3 + (int) (2f * k);
        float drift = (time * (0.05f + 0.10f * k) + phase) % 1f;
        for (int i = 0; i < diamonds; i++) {
            // s stays strictly between 0 and 1, so radius stays at least 0.2 * radius and alpha
            // stays positive.
            double s = (i + 0.3 + 0.4 * drift) / (diamonds + 0.5);
            Vec3 c = exit.add(axis.scale(l * 0.7 * s));
            double r = radius * (0.5 - 0.3 * s);
            float a = (float) (k * (1.0 - s) * (0.75 + 0.25 * Math.sin(time * 1.9 + i * 2.1)))
                    * fade(l * 0.7 * s, fadeIn);
            g.streak(c.subtract(axis.scale(r * 1.4)), c, r * 0.05, r * 0.6, WHITE.alpha(0), WHITE.alpha(0.8f * a));
            g.streak(c, c.add(axis.scale(r * 1.4)), r * 0.6, r * 0.05, WHITE.alpha(0.8f * a), WHITE.alpha(0));
            g.flare(c, r * 1.3, WHITE.alpha(0.6f * a));
            g.softRing(c, axis, r * 0.9, r * 0.35, LILAC.alpha(0.5f * a), 18);
        }

        // Two ribbons, half a turn apart, spiralling up the flame and turning faster with the throttle.
        int points = 26;
        double turn = time * (0.12 + 0.45 * k);
        for (int h = 0; h < 2; h++) {
            Vec3[] pts = new Vec3[points + 1];
            double[] widths = new double[points + 1];
            DivineFxGeo.Rgba[] cols = new DivineFxGeo.Rgba[points + 1];
            for (int i = 0; i <= points; i++) {
                double s = (double) i / points;
                double r = radius * (0.95 - 0.75 * s);
                // Nine radians of twist along the flame. h * PI puts the second ribbon half a turn
                // behind.
                double q = h * Math.PI + s * 9.0 - turn;
                pts[i] = exit.add(axis.scale(l * 0.85 * s))
                        .add(b[0].scale(Math.cos(q) * r))
                        .add(b[1].scale(Math.sin(q) * r));
                // Thick at the exit, tapering to a thread at the tip.
                widths[i] = radius * 0.09 * (1.0 - s);
                // Alpha peaks near s 0.32 and reaches zero from s 0.68, so the last third of each
                // ribbon is invisible.
                cols[i] = LILAC.mix(FLAME, (float) s)
                        .alpha((float) (0.7 * k * Math.sin(Math.PI * Math.min(1.0, s * 1.4 + 0.05)))
                                * fade(l * 0.85 * s, fadeIn));
            }
            g.ribbon(pts, widths, cols, points + 1);
        }

        // Sparks rising out along the flame, spreading and thinning as they go.
        int sparks = 6 + (int) (18f * k);
        for (int i = 0; i < sparks; i++) {
            double seed2 = i * 0.61803398875 + (seed & 0x3F) * 0.013;
            // p is the spark's progress along the flame, wrapping from 1 back to 0.
            double p = frac(time * (0.03 + 0.07 * k) * (0.7 + 0.6 * frac(seed2 * 5)) + seed2);
            double q = frac(seed2 * 11) * Math.PI * 2 + p * 3;
            double r = radius * (0.20 + 1.10 * p) * (0.4 + 0.6 * frac(seed2 * 3));
            Vec3 at = exit.add(axis.scale(l * 1.15 * p))
                    .add(b[0].scale(Math.cos(q) * r))
                    .add(b[1].scale(Math.sin(q) * r));
            // Ramps in over the first eighth of the run, then fades linearly. p 0.0625 gives
            // 0.9375 * 0.5, about 0.47.
            float out = (float) ((1.0 - p) * Math.min(1.0, p * 8.0)) * fade(l * 1.15 * p, fadeIn);
            // Every third spark is white, the rest lilac.
            g.flare(at, 0.05 + 0.05 * k, (i % 3 == 0 ? WHITE : LILAC).alpha(0.9f * k * out));
        }

        // Rings that start at the exit and travel out along the flame, shrinking and dying as they go.
        int rings = 4;
        // Rings are evenly spaced, so s stays within 0 to 1 as run wraps.
        float run = (time * (0.06f + 0.08f * k) + phase) % 1f;
        for (int j = 0; j < rings; j++) {
            float s = (j + run) / rings;
            g.softRing(exit.add(axis.scale(l * 0.75 * s)), axis,
                    radius * (1.0 - 0.5 * s), radius * 0.20,
                    LILAC.alpha(0.5f * k * (1f - s) * fade(l * 0.75 * s, fadeIn)), 28);
        }
    }

    /**
     * Result is always in [0, 1) for finite input. -0.25 gives 0.75.
     */
    private static double frac(double v) { return v - Math.floor(v); }
}
