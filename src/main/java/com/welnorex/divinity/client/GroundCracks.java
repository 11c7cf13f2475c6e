package com.welnorex.divinity.client;

import com.welnorex.divinity.compat.sable.SableCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Fracture lines drawn on a surface around an impact point. Each crack is an
 * open polyline whose vertices are clipped onto the surface, and each segment
 * is drawn as a band fading out towards its edges.
 *
 * Every vertex carries a reach, the distance along the crack from where it
 * starts. A front distance decides how much of the fracture is drawn.
 */
final class GroundCracks {

    private GroundCracks() {}

    /** The largest fracture radius; {@link #around} clamps to it. */
    static final double MAX_RADIUS = 24.0;

    /** Finds where a segment meets a surface. */
    interface Surface {
        /** The spot struck and the normal rising out of it, or null for a miss. */
        Vec3[] clip(Vec3 from, Vec3 to);
    }

    /** The world as terrain: the blocks' collision shapes stand in for the
     *  surface. */
    static Surface levelSurface(ClientLevel level) {
        return (from, to) -> {
            BlockHitResult hit = SableCompat.clip(level, new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.MISS) return null;
            Vec3i n = hit.getDirection().getNormal();
            return new Vec3[]{hit.getLocation(), new Vec3(n.getX(), n.getY(), n.getZ())};
        };
    }

    /** A fracture: polylines lying on the surface, each vertex carrying its
     *  outward normal, the ember's width there, and how far out it lies. */
    static final class Cracks {
        final List<Vec3[]> lines = new ArrayList<>();
        final List<Vec3[]> normals = new ArrayList<>();
        final List<double[]> widths = new ArrayList<>();
        final List<double[]> reach = new ArrayList<>();
        Vec3 center, normal;
        double radius;

        private long checkedAt;
        private boolean checked;

        /** Drops vertices whose supporting block has since become air or lost
         *  its collision shape. Rechecked at most every 5 ticks; unloaded
         *  blocks are left alone. */
        void settle(ClientLevel level) {
            long now = level.getGameTime();
            // Rechecks when the game time has gone backwards, and otherwise at most once every 5
            // ticks.
            if (checked && now >= checkedAt && now - checkedAt < 5) return;
            checked = true;
            checkedAt = now;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int c = 0; c < lines.size(); c++) {
                Vec3[] line = lines.get(c);
                Vec3[] nrm = normals.get(c);
                for (int i = 0; i < line.length; i++) {
                    Vec3 p = line[i];
                    if (p == null) continue;
                    // Vertices sit 0.03 off their face, so stepping 0.12 back along the normal
                    // lands inside the block that holds them up.
                    Vec3 inside = p.subtract(nrm[i].scale(0.12));
                    pos.set(Mth.floor(inside.x), Mth.floor(inside.y), Mth.floor(inside.z));
                    if (!level.isLoaded(pos)) continue;
                    BlockState s = level.getBlockState(pos);
                    // A nulled vertex hides both segments that touch it, since draw skips any
                    // segment with a null end.
                    if (s.isAir() || s.getCollisionShape(level, pos).isEmpty()) line[i] = null;
                }
            }
        }
    }

    /** Grows a fracture around {@code at}, which need not be ground: the
     *  surface is looked for along {@code heading} first, then straight down.
     *  @param heading the direction of approach; a zero vector means straight
     *  down. */
    static Cracks around(Vec3 at, Vec3 heading, double radius, double width,
                         int legs, long seed, Surface surface, double block) {
        Cracks out = new Cracks();
        // Near-zero headings are not normalized; they fall back to straight down.
        Vec3 fall = heading.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : heading.normalize();
        // The probe runs from 1.5 blocks behind the point to 4 blocks past it, so a point slightly
        // above or inside the ground still finds it.
        Vec3[] hit = surface.clip(at.subtract(fall.scale(1.5 * block)),
                at.add(fall.scale(4 * block)));
        if (hit == null) hit = surface.clip(at.add(0, 1, 0), at.add(0, -6 * block, 0));
        // With no surface the fracture is empty and its center and normal stay null.
        if (hit == null) return out;
        Vec3 n = hit[1];
        out.center = hit[0];
        out.normal = n;
        // Only the stored radius is clamped. Legs run 0.9 to 1.8 times it, so reaches can go past
        // it, for example up to 43.2 at radius 24.
        radius = Math.min(MAX_RADIUS, radius);
        out.radius = radius;
        Vec3[] b = DivineFxGeo.basis(n);
        // The seed mixes in the point's 1/7-block cell, so the same seed at the same spot regrows
        // the same fracture.
        RandomSource rng = RandomSource.create(
                seed * 31L + (long) Math.floor(at.x * 7) * 17L + (long) Math.floor(at.z * 7));

        for (int i = 0; i < legs; i++) {
            // Legs are spread evenly around the circle, each jittered by up to ±0.3 rad. With zero
            // or negative legs nothing is drawn.
            double a = (Math.PI * 2 * i) / legs + (rng.nextDouble() - 0.5) * 0.6;
            crack(out, surface, hit[0], n, b, a, radius * (0.9 + rng.nextDouble() * 0.9),
                    width, 0, rng, 0);
        }
        return out;
    }

    private static final int MAX_SPLITS = 3;

    /** Lays one fracture from {@code origin} along {@code angle} as a random
     *  walk over the surface, narrowing towards its tip.
     *  @param origin a point on the surface; @param startReach how far out this
     *  whole fracture begins, which a split picks up from its parent.
     *  @param depth only the top-level fracture branches; secondaries are
     *  shorter and never branch in turn. */
    private static void crack(Cracks out, Surface surface, Vec3 origin, Vec3 n, Vec3[] b,
                              double angle, double length, double width, double startReach,
                              RandomSource rng, int depth) {
        // Each crack takes 6 to 8 steps.
        int steps = 6 + rng.nextInt(3);
        List<Vec3> line = new ArrayList<>();
        List<Vec3> withdraw = new ArrayList<>();
        List<Double> w = new ArrayList<>();
        List<Double> reach = new ArrayList<>();

        double a = angle;
        // Each step starts from the previous vertex's hit on the surface when
        // there is one, not from the flat walk point.
        Vec3 flat = origin;
        Vec3[] hit = lay(surface, flat, n, 0);
        add(line, withdraw, w, reach, hit, n, width, startReach);

        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            // The heading drifts by up to ±0.45 rad per step.
            a += (rng.nextDouble() - 0.5) * 0.9;
            Vec3 step = b[0].scale(Math.cos(a)).add(b[1].scale(Math.sin(a)))
                    .scale(length / steps);
            // Stepping from the last hit makes the walk climb and descend with the terrain.
            Vec3 next = (hit != null ? hit[0] : flat).add(step);
            Vec3[] nextHit = lay(surface, next, n, length / steps);
            // The width narrows linearly to 15% at the tip. With 6 steps, the first leg runs from
            // 1.0 to about 0.86 of the width.
            double w0 = width * (1 - 0.85 * (i - 1) / steps);
            double w1 = width * (1 - 0.85 * t);
            // Reach is measured along the flat walk, not along the draped path, so extra vertices
            // from subdivision get interpolated reaches.
            double r0 = startReach + length * (i - 1) / steps;
            double r1 = startReach + length * t;
            // Subdivides the leg where the surface bends or is missed.
            drape(line, withdraw, w, reach, surface, n, flat, next, hit, nextHit, w0, w1, r0, r1, 0);

            // Splits leave only from interior steps, 2 to steps-2, with a 30% chance each. A split
            // begins at the flat point and carries on from the parent's reach, at 0.7 of its
            // width.
            if (depth == 0 && i > 1 && i < steps - 1 && rng.nextFloat() < 0.3f) {
                crack(out, surface, next, n, b,
                        a + (rng.nextBoolean() ? 1 : -1) * (0.5 + rng.nextDouble() * 0.6),
                        length * (0.3 + rng.nextDouble() * 0.3), w1 * 0.7, r1,
                        rng, depth + 1);
            }
            flat = next;
            hit = nextHit;
        }

        // The four lists stay index-aligned: one array per crack in each, all of equal length.
        Vec3[] l = line.toArray(new Vec3[0]);
        Vec3[] nm = withdraw.toArray(new Vec3[0]);
        double[] ww = new double[w.size()];
        double[] rr = new double[reach.size()];
        for (int i = 0; i < ww.length; i++) {
            ww[i] = w.get(i);
            rr[i] = reach.get(i);
        }
        out.lines.add(l);
        out.normals.add(nm);
        out.widths.add(ww);
        out.reach.add(rr);
    }

    /** Clips a vertex onto the surface along {@code n}. The clip span grows
     *  with {@code reach}, capped at 4 blocks. */
    private static Vec3[] lay(Surface surface, Vec3 flat, Vec3 n, double reach) {
        reach = Math.min(4.0, reach);
        // The span runs from 1.5 above to 2.5 below along the plane normal, widened by up to 4
        // blocks on each side.
        return surface.clip(flat.add(n.scale(1.5 + reach)), flat.subtract(n.scale(2.5 + reach)));
    }

    private static void add(List<Vec3> line, List<Vec3> withdraw, List<Double> w,
                            List<Double> reach, Vec3[] hit, Vec3 planeN, double width, double at) {
        // Floated a hair off the face so the seam does not z-fight what it
        // fractures, offset along *that face's* normal.
        line.add(hit == null ? null : hit[0].add(hit[1].scale(0.03)));
        // A missed vertex still gets a normal, so the normals array never holds null.
        withdraw.add(hit == null ? planeN : hit[1]);
        w.add(width);
        reach.add(at);
    }

    /** Adds the leg's end vertex, first splitting the leg at its midpoint (up
     *  to three levels deep) while an end misses the surface, the ends differ
     *  in height along {@code n}, or their faces point different ways. */
    private static void drape(List<Vec3> line, List<Vec3> withdraw, List<Double> w,
                              List<Double> reach, Surface surface, Vec3 n,
                              Vec3 flatA, Vec3 flatB, Vec3[] hitA, Vec3[] hitB,
                              double wA, double wB, double rA, double rB, int depth) {
        // Subdivision is at most 3 levels deep, which gives at most 8 pieces per leg. It stops
        // when the ends are within 0.2 blocks, or when both ends miss and a split could only add
        // more misses.
        if (depth >= 3 || flatA.distanceToSqr(flatB) <= 0.04
                || (hitA == null && hitB == null)) {
            add(line, withdraw, w, reach, hitB, n, wB, rB);
            return;
        }
        // 0.99 allows about 8° between the two faces' normals.
        boolean bent = hitA == null || hitB == null
                || Math.abs(hitB[0].subtract(hitA[0]).dot(n)) > 0.15
                || hitA[1].dot(hitB[1]) < 0.99;
        if (bent) {
            // For a missing end, the midpoint falls back to that end's flat point.
            Vec3 a = hitA != null ? hitA[0] : flatA;
            Vec3 b = hitB != null ? hitB[0] : flatB;
            Vec3 flat = a.add(b).scale(0.5);
            Vec3[] hit = lay(surface, flat, n, Math.sqrt(a.distanceToSqr(b)) * 0.5);
            double wM = (wA + wB) * 0.5;
            double rM = (rA + rB) * 0.5;
            // The first half goes before the second so vertices stay in order along the line. Each
            // call adds only its end vertex, because the caller has already added the start.
            drape(line, withdraw, w, reach, surface, n, flatA, flat, hitA, hit, wA, wM, rA, rM, depth + 1);
            drape(line, withdraw, w, reach, surface, n, flat, flatB, hit, hitB, wM, wB, rM, rB, depth + 1);
            return;
        }
        add(line, withdraw, w, reach, hitB, n, wB, rB);
    }

    /**
     * Draws the fracture for a front reaching {@code front} blocks: segments
     * not reached yet are skipped, and those just inside the front fade in.
     * Each segment is a band in {@code ember} with a core line in {@code hot}.
     *
     * @param soft how many blocks the fade-in spans
     */
    static void draw(DivineFxGeo g, Cracks cracks, double front, double soft,
                     DivineFxGeo.Rgba ember, DivineFxGeo.Rgba hot, double width, double coreWidth) {
        if (cracks == null || front <= 0) return;
        // The floor keeps the fade from dividing by zero.
        double s = Math.max(0.05, soft);
        for (int c = 0; c < cracks.lines.size(); c++) {
            Vec3[] line = cracks.lines.get(c);
            Vec3[] nm = cracks.normals.get(c);
            double[] w = cracks.widths.get(c);
            double[] reach = cracks.reach.get(c);
            for (int i = 0; i + 1 < line.length; i++) {
                if (line[i] == null || line[i + 1] == null) continue;
                // A segment straddling the front is still drawn and fades to nothing at its far
                // end. For example, with front 5 and soft 2, reaches 4 and 6 give alphas 0.5 and
                // 0.
                if (reach[i] >= front) continue;   // not reached yet
                float ka = (float) Mth.clamp((front - reach[i]) / s, 0, 1);
                float kb = (float) Mth.clamp((front - reach[i + 1]) / s, 0, 1);
                Vec3 a = lift(g, line[i], nm[i]);
                Vec3 b = lift(g, line[i + 1], nm[i + 1]);
                decal(g, a, b, nm[i], w[i] * width, w[i + 1] * width,
                        ember.times(ka), ember.times(kb));
                // The core goes on top of the band, along the same line and narrower.
                decal(g, a, b, nm[i], w[i] * coreWidth, w[i + 1] * coreWidth,
                        hot.times(ka), hot.times(kb));
            }
        }
    }

    /** Lifts vertices farther than 12 blocks from the camera along their
     *  normal, more with distance, so they stay clear of the ground they lie
     *  on. */
    private static Vec3 lift(DivineFxGeo g, Vec3 p, Vec3 n) {
        double d = Math.sqrt(p.distanceToSqr(g.camera));
        if (d < 12) return p;
        // For example, a vertex 52 blocks away is lifted 0.1 blocks.
        return p.add(n.scale((d - 12) * 0.0025));
    }

    /**
     * One decal strip between two verts: a ribbon across the surface, opaque
     * along the line and fading to transparent at both edges.
     */
    static void decal(DivineFxGeo g, Vec3 a, Vec3 b, Vec3 nrm,
                      double wa, double wb, DivineFxGeo.Rgba ka, DivineFxGeo.Rgba kb) {
        Vec3 along = b.subtract(a);
        // Zero-length segments have no direction to build the strip across.
        if (along.lengthSqr() < 1.0e-8) return;
        Vec3 perp = along.cross(nrm);
        if (perp.lengthSqr() < 1.0e-10) return;      // segment parallel to normal
        perp = perp.normalize();

        // Both halves share the center line at full colour, so the strip is most opaque there and
        // clear at its edges.
        DivineFxGeo.Rgba ca = ka.alpha(0), cb = kb.alpha(0);
        g.quad(a.add(perp.scale(wa * 0.5)), a,
                b, b.add(perp.scale(wb * 0.5)), ca, ka, kb, cb);
        g.quad(a, a.subtract(perp.scale(wa * 0.5)),
                b.subtract(perp.scale(wb * 0.5)), b, ka, ca, cb, kb);
    }
}
