/*
 * Builds procedural geometry for a creature's three mirrored wing pairs, head halo, rotating
 * mandala, chest core and eyes, in pixel-unit coordinates scaled by PX before the matrix
 * transform. Each wing is drawn in two passes that rebuild the same Wing from identical inputs
 * through wing(). The void pass writes position-only quads in both windings. The light pass writes
 * coloured triangles whose alpha fades toward the edges. Every coloured shape is assembled from
 * disc, ring, arc and bar, which all go through quad and tri, so each triangle is emitted twice
 * with opposite winding. The mandala's two passes must share mandalaScale, mandalaAngle and the
 * same angle and radius expressions for their parts to line up.
 */
package com.welnorex.divinity.entity.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class VoidGuardianWings {

    /**
     * Feather count for each wing pair, indexed by pair 0 to 2; wing() sizes the Wing arrays from
     * it.
     */
    private static final int[] FEATHERS = {7, 6, 5};

    /**
     * Full-growth bone length in pixels per pair; wing() shrinks it to 35% when grow is zero.
     */
    private static final float[] BONE = {12.0F, 10.0F, 8.5F};

    /**
     * Base feather length per pair before the per-feather ramp, the variation wobble and the
     * growth factor are applied.
     */
    private static final float[] LENGTH = {19.0F, 15.5F, 12.5F};

    private static final float[] WIDTH = {1.6F, 1.4F, 1.25F};

    /**
     * Y component of each pair's fully open bone direction before normalising, so pair 0 tilts
     * furthest along negative y and pair 2 slightly positive.
     */
    private static final float[] ELEVATION = {-0.95F, -0.25F, 0.35F};

    /**
     * Positions along a feather from base (0) to tip (1) at which the outline is sampled, giving
     * three strips per feather.
     */
    private static final float[] U = {0.0F, 0.30F, 0.75F, 1.0F};

    /**
     * Half-width multiplier at each U position, so a feather widens from 0.55 to full width at 30%
     * of its length, narrows again and ends in a point (0 at the tip).
     */
    private static final float[] HALF = {0.55F, 1.0F, 0.55F, 0.0F};

    private VoidGuardianWings() {}

    /**
     * RGB triples in the 0 to 1 range, passed straight to setColor by vertex.
     */
    public static final float[] EDGE = {0.95F, 0.90F, 1.0F};
    public static final float[] VIOLET = {0.55F, 0.28F, 1.0F};
    public static final float[] DEEP = {0.30F, 0.12F, 0.85F};

    /**
     * For each grown pair and each side (-1, +1) it walks every feather's three strips and emits
     * the quad between consecutive U samples at +HALF and -HALF. Pairs with grow at or below 0.01
     * are skipped, matching drawWingLight so both passes cover the same wings.
     */
    public static void drawWingVoid(Matrix4f m, VertexConsumer voidConsumer, VoidGuardianAnim pose, float time, float[] grow) {
        Vector3f p = new Vector3f();
        for (int pair = 0; pair < 3; pair++) {
            if (grow[pair] <= 0.01F) continue;
            for (int side = -1; side <= 1; side += 2) {
                Wing wing = wing(pair, side, pose, time, grow[pair]);
                for (int j = 0; j < wing.count; j++) {
                    for (int i = 0; i < 3; i++) {
                        Vector3f a0 = wing.point(j, U[i], HALF[i], new Vector3f());
                        Vector3f a1 = wing.point(j, U[i], -HALF[i], new Vector3f());
                        Vector3f b0 = wing.point(j, U[i + 1], HALF[i + 1], new Vector3f());
                        Vector3f b1 = wing.point(j, U[i + 1], -HALF[i + 1], new Vector3f());
                        voidQuad(m, voidConsumer, a0, a1, b1, b0, p);
                    }
                }
            }
        }
    }

    /**
     * Glow for the same wings as drawWingVoid: a two-band rim along both edges of every feather, a
     * small disc just beyond each tip and a larger disc at each wing root. k rises from 0.55 to
     * 1.0 of intensity as grow goes from 0 to 1.
     */
    public static void drawWingLight(Matrix4f m, VertexConsumer glow, VoidGuardianAnim pose, float time, float[] grow, float intensity) {
        for (int pair = 0; pair < 3; pair++) {
            if (grow[pair] <= 0.01F) continue;
            float k = intensity * (0.55F + 0.45F * grow[pair]);
            for (int side = -1; side <= 1; side += 2) {
                Wing wing = wing(pair, side, pose, time, grow[pair]);
                for (int j = 0; j < wing.count; j++) {
                    // Brightness ramps from 0.75k on the first feather to k on the last; with 7
                    // feathers, j=3 gives 0.75+0.25*3/6 = 0.875. Math.max guards the division when
                    // a wing has a single feather.
                    float f = k * (0.75F + 0.25F * j / Math.max(1, wing.count - 1));
                    for (int s = -1; s <= 1; s += 2) {
                        for (int i = 0; i < 3; i++) rim(m, glow, wing, j, s, i, f);
                    }
                    // Tip point at u=1, s=0; the glow disc sits 0.4 further along the feather
                    // direction so it clears the pointed end.
                    Vector3f tip = wing.point(j, 1.0F, 0.0F, new Vector3f());
                    Vector3f along = new Vector3f(wing.dir[j]);
                    disc(m, glow, tip.add(along.mul(0.4F)), wing.normal, 1.6F, EDGE, 0.55F * f, VIOLET, 0.0F, 8);
                }

                disc(m, glow, new Vector3f(wing.root), wing.normal, 2.6F * grow[pair], VIOLET, 0.60F * k, DEEP, 0.0F, 12);
            }
        }
    }

    /**
     * Glows the edge segment between U[i] and U[i+1] on side s of feather j. A crisp band 0.40
     * wide fades from EDGE to VIOLET, then a soft band out to 1.9 fades to fully transparent DEEP.
     */
    private static void rim(Matrix4f m, VertexConsumer c, Wing wing, int j, int s, int i, float k) {
        Vector3f side = wing.side[j];

        Vector3f e0 = wing.point(j, U[i], s * HALF[i], new Vector3f());
        Vector3f e1 = wing.point(j, U[i + 1], s * HALF[i + 1], new Vector3f());

        Vector3f out0 = new Vector3f(side).mul(s);
        Vector3f out1 = new Vector3f(side).mul(s);
        // The last segment ends at the tip, so its outer direction is bent toward the feather
        // direction and renormalised, letting the glow wrap round the point instead of ending
        // flat.
        if (i == 2) {
            out1.add(new Vector3f(wing.dir[j]).mul(0.8F)).normalize();
        }
        float crisp = 0.40F;
        float soft = 1.9F;
        Vector3f c0 = new Vector3f(out0).mul(crisp).add(e0);
        Vector3f c1 = new Vector3f(out1).mul(crisp).add(e1);
        Vector3f s0 = new Vector3f(out0).mul(soft).add(e0);
        Vector3f s1 = new Vector3f(out1).mul(soft).add(e1);

        quad(m, c,
                e0, e1, c1, c0,
                EDGE, 0.90F * k, EDGE, 0.90F * k,
                VIOLET, 0.50F * k, VIOLET, 0.50F * k);

        quad(m, c,
                c0, c1, s1, s0,
                VIOLET, 0.50F * k, VIOLET, 0.50F * k,
                DEEP, 0.0F, DEEP, 0.0F);
    }

    /**
     * Halo in the head's space, centred at (0,-5,4.6) in the x/y plane with a main radius of 7.5.
     * pose.halo is clamped to 0..3: up to 1 it raises brightness, and the part above 1 (extra)
     * widens and strengthens the soft violet bands. For example, halo 2 gives bright 1 and extra
     * 1, so the inner band spans 4.1 to 7.5 at peak alpha 0.52.
     */
    public static void drawHalo(Matrix4f headMatrix, VertexConsumer c, VoidGuardianAnim pose, float time, int phase) {
        Matrix4f m = headMatrix;
        float k = Mth.clamp(pose.halo, 0.0F, 3.0F);
        if (k <= 0.01F) return;

        Vector3f center = new Vector3f(0.0F, -5.0F, 4.6F);
        Vector3f u = new Vector3f(1.0F, 0.0F, 0.0F);
        Vector3f w = new Vector3f(0.0F, 1.0F, 0.0F);

        final float r = 7.5F;

        final float bright = Math.min(1.0F, k);
        final float extra = Math.max(0.0F, k - 1.0F);

        // Soft bands on both sides of r, peaking at r and fading to zero alpha outward, followed
        // by two 0.35-wide white bands for the sharp core line.
        ring(m, c, center, u, w, r - 2.4F - extra, r, 48,
                VIOLET, 0.0F, VIOLET, 0.32F * bright + 0.20F * extra);

        ring(m, c, center, u, w, r, r + 2.4F + extra, 48,
                VIOLET, 0.32F * bright + 0.20F * extra, VIOLET, 0.0F);

        ring(m, c, center, u, w, r - 0.35F, r, 48, EDGE, 0.0F, EDGE, 1.00F * bright);
        ring(m, c, center, u, w, r, r + 0.35F, 48, EDGE, 1.00F * bright, EDGE, 0.0F);

        // Spin speed grows with haloSpin, from 0.020 to 0.070 radians per time unit at haloSpin 1.
        float spin = time * (0.020F + 0.050F * pose.haloSpin);
        // Twelve radial ticks starting 0.9 outside the ring; every third is longer (2.6 against
        // 1.5), and each is widened along the circle's tangent.
        for (int i = 0; i < 12; i++) {
            float a = spin + i * (float) (Math.PI * 2.0) / 12.0F;
            float len = (i % 3 == 0) ? 2.6F : 1.5F;
            Vector3f dir = new Vector3f(u).mul(Mth.cos(a)).add(new Vector3f(w).mul(Mth.sin(a)));
            Vector3f tangent = new Vector3f(u).mul(-Mth.sin(a)).add(new Vector3f(w).mul(Mth.cos(a)));
            Vector3f from = new Vector3f(dir).mul(r + 0.9F).add(center);
            Vector3f to = new Vector3f(dir).mul(r + 0.9F + len).add(center);
            bar(m, c, from, to, tangent, 0.32F, EDGE, 0.85F * bright, VIOLET, 0.25F * bright);
        }

        // Phase 1 and above add 16 short arcs at 0.7r that turn the other way 1.6 times as fast;
        // each spans 0.075π, about 13.5 degrees.
        if (phase >= 1) {
            float ri = r * 0.70F;
            for (int i = 0; i < 16; i++) {
                float a0 = -spin * 1.6F + i * (float) (Math.PI * 2.0) / 16.0F;
                arc(m, c, center, u, w, ri, 0.28F, a0, a0 + (float) Math.PI * 0.075F, 4,
                        EDGE, 0.75F * bright);
            }
        }

        // Phase 2 and above add an outer ring at 1.42r (10.65) whose peak line fades inward over
        // 0.25 and outward over 0.6.
        if (phase >= 2) {
            ring(m, c, center, u, w, r * 1.42F - 0.25F, r * 1.42F, 64,
                    VIOLET, 0.0F, EDGE, 0.45F * bright);
            ring(m, c, center, u, w, r * 1.42F, r * 1.42F + 0.6F, 64,
                    EDGE, 0.45F * bright, VIOLET, 0.0F);
        }
    }

    /**
     * Centre of the mandala in model space; polar() places every mandala point in the x/y plane
     * through it.
     */
    private static final Vector3f MANDALA_CENTER = new Vector3f(0.0F, 3.0F, 16.0F);

    /**
     * Grows 10% per phase up to phase 3, and by 0.3 per unit of mandala above 1. For example,
     * phase 2 and mandala 1.5 give 1.05 * 1.05 = 1.1025.
     */
    private static float mandalaScale(VoidGuardianAnim pose, int phase) {
        return (0.85F + 0.10F * Mth.clamp(phase, 0, 3))
                * (0.9F + 0.15F * Math.max(0.0F, pose.mandala - 1.0F) * 2.0F);
    }

    /**
     * Slow constant rotation, plus an oscillation and an extra drift that both scale with
     * mandalaSpin.
     */
    private static float mandalaAngle(VoidGuardianAnim pose, float time) {
        return time * 0.0060F
                + pose.mandalaSpin * 0.040F * Mth.sin(time * 0.050F)
                + pose.mandalaSpin * time * 0.0040F;
    }

    /**
     * Position-only mandala pieces: a broken annulus of 18 segments between radii 18 and 22 times
     * scale, and four small filled discs at radius 14. Scale is multiplied by min(1,k) so the
     * whole figure grows in as mandala rises from 0 to 1.
     */
    public static void drawMandalaVoid(Matrix4f m, VertexConsumer c, VoidGuardianAnim pose,
                                       float time, int phase) {
        float k = Mth.clamp(pose.mandala, 0.0F, 2.0F);
        if (k <= 0.02F) return;
        float scale = mandalaScale(pose, phase) * Math.min(1.0F, k);
        float rIn  = 18.0F * scale;
        float rOut = 22.0F * scale;
        float angle = mandalaAngle(pose, time);
        int segments = 18;
        Vector3f scratch = new Vector3f();
        for (int i = 0; i < segments; i++) {
            float a0 = angle + i * (float) (Math.PI * 2.0) / segments;
            // Each segment fills 82% of its slot; at scale 1 that is 16.4 degrees of arc and a 3.6
            // degree gap.
            float a1 = a0 + (float) (Math.PI * 2.0) / segments * 0.82F;
            voidQuad(m, c, polar(a0, rIn), polar(a0, rOut), polar(a1, rOut), polar(a1, rIn), scratch);
        }
        for (int i = 0; i < 4; i++) {
            // Counter-rotating at 1.5 times the main angle; drawMandalaLight repeats this
            // expression to outline these discs, so the two must change together.
            float a = -angle * 1.5F + i * (float) (Math.PI / 2.0);
            Vector3f p = polar(a, 14.0F * scale);
            float r = 1.6F * scale;
            for (int j = 0; j < 10; j++) {
                float b0 = j * (float) (Math.PI * 2.0) / 10.0F;
                float b1 = (j + 1) * (float) (Math.PI * 2.0) / 10.0F;
                Vector3f q0 = new Vector3f(p).add(Mth.cos(b0) * r, Mth.sin(b0) * r, 0.0F);
                Vector3f q1 = new Vector3f(p).add(Mth.cos(b1) * r, Mth.sin(b1) * r, 0.0F);
                // Repeating q1 makes the four-vertex quad a single wedge from the disc centre,
                // with ten wedges forming each disc.
                voidQuad(m, c, p, q0, q1, q1, scratch);
            }
        }
    }

    /**
     * Coloured mandala layers matching drawMandalaVoid's scale and angle. bright is 0.55 at
     * mandala 1 and reaches 1.0 at mandala 2, while size stops growing at 1.
     */
    public static void drawMandalaLight(Matrix4f m, VertexConsumer c, VoidGuardianAnim pose,
                                        float time, int phase) {
        float k = Mth.clamp(pose.mandala, 0.0F, 2.0F);
        if (k <= 0.02F) return;
        float scale = mandalaScale(pose, phase) * Math.min(1.0F, k);
        float bright = Math.min(1.0F, k) * (0.55F + 0.45F * Math.max(0.0F, k - 1.0F));
        float rIn  = 18.0F * scale;
        float rOut = 22.0F * scale;
        float angle = mandalaAngle(pose, time);
        Vector3f u = new Vector3f(1.0F, 0.0F, 0.0F);
        Vector3f w = new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f center = new Vector3f(MANDALA_CENTER);

        // Sharp and soft glows that fade outward from the outer edge and inward from the inner
        // edge of the void annulus.
        ring(m, c, center, u, w, rOut, rOut + 0.5F, 64, EDGE, 0.90F * bright, EDGE, 0.0F);
        ring(m, c, center, u, w, rOut, rOut + 3.0F, 64, VIOLET, 0.35F * bright, VIOLET, 0.0F);
        ring(m, c, center, u, w, rIn - 0.5F, rIn, 64, EDGE, 0.0F, EDGE, 0.80F * bright);
        ring(m, c, center, u, w, rIn - 2.5F, rIn, 64, VIOLET, 0.0F, VIOLET, 0.30F * bright);

        float rr = 15.5F * scale;
        // 32 radial ticks on radius 15.5 times scale, turning at twice the main rate in reverse;
        // every fourth spans 2 units instead of 1.
        for (int i = 0; i < 32; i++) {
            float a = -angle * 2.0F + i * (float) (Math.PI * 2.0) / 32.0F;
            // polar(a,1) minus the centre is the unit radial direction; rotating it a quarter turn
            // in x/y gives the tick's width direction.
            Vector3f dir = polar(a, 1.0F).sub(center);
            Vector3f tangent = new Vector3f(-dir.y, dir.x, 0.0F);
            Vector3f from = polar(a, rr - (i % 4 == 0 ? 1.0F : 0.5F));
            Vector3f to = polar(a, rr + (i % 4 == 0 ? 1.0F : 0.5F));
            bar(m, c, from, to, tangent, 0.30F, EDGE, 0.70F * bright, VIOLET, 0.40F * bright);
        }

        arc(m, c, center, u, w, rr, 0.12F, 0.0F, (float) (Math.PI * 2.0), 48, PALE_GLOW, 0.40F * bright);

        float rs = 12.0F * scale;
        // Eight points on radius 12 times scale, each joined to the point three steps ahead,
        // forming an eight-pointed star with a small dot disc at every vertex.
        for (int i = 0; i < 8; i++) {
            float a0 = angle * 0.7F + i * (float) (Math.PI * 2.0) / 8.0F;
            float a1 = angle * 0.7F + (i + 3) * (float) (Math.PI * 2.0) / 8.0F;
            Vector3f p0 = polar(a0, rs);
            Vector3f p1 = polar(a1, rs);
            Vector3f d = new Vector3f(p1).sub(p0);
            bar(m, c, p0, p1, new Vector3f(-d.y, d.x, 0.0F), 0.12F, EDGE, 0.35F * bright, EDGE, 0.35F * bright);
            disc(m, c, p0, new Vector3f(0.0F, 0.0F, 1.0F), 0.9F, EDGE, 0.80F * bright, VIOLET, 0.0F, 8);
        }
        // Outlines the four void discs using the same angle and radius formulas as
        // drawMandalaVoid.
        for (int i = 0; i < 4; i++) {
            float a = -angle * 1.5F + i * (float) (Math.PI / 2.0);
            Vector3f p = polar(a, 14.0F * scale);
            ring(m, c, p, u, w, 1.6F * scale, 1.6F * scale + 0.35F, 16, EDGE, 0.9F * bright, EDGE, 0.0F);
        }
    }

    private static final float[] PALE_GLOW = {0.80F, 0.70F, 1.0F};

    /**
     * Point at the given angle and radius around MANDALA_CENTER in the x/y plane.
     */
    private static Vector3f polar(float angle, float radius) {
        return new Vector3f(MANDALA_CENTER).add(Mth.cos(angle) * radius, Mth.sin(angle) * radius, 0.0F);
    }

    /**
     * Two discs facing -z at (0,4.5,-3.2) driven by pose.runes clamped to 0..3. With no early
     * return, runes of 0 still emits both discs, but the inner one has alpha 0. Sizes grow only
     * for runes above 1; the outer alpha stops rising at 0.45 when runes reaches 1.5.
     */
    public static void drawCore(Matrix4f m, VertexConsumer c, VoidGuardianAnim pose) {
        float k = Mth.clamp(pose.runes, 0.0F, 3.0F);
        Vector3f center = new Vector3f(0.0F, 4.5F, -3.2F);
        Vector3f normal = new Vector3f(0.0F, 0.0F, -1.0F);

        disc(m, c, center, normal, 1.6F + 0.8F * Math.max(0.0F, k - 1.0F),
                EDGE, 0.80F * Math.min(1.0F, k), VIOLET, 0.0F, 12);

        disc(m, c, center, normal, 4.0F + 1.5F * Math.max(0.0F, k - 1.0F),
                VIOLET, 0.30F * Math.min(1.5F, k), DEEP, 0.0F, 16);
    }

    /**
     * Two eye glows at x=±2 whose size and alpha rise with pose.eyes (clamped to 0..3.5). Above
     * 1.2 each eye adds a sideways streak. For example, eyes 2 gives a streak 4.1 long with alpha
     * 0.5.
     */
    public static void drawEyes(Matrix4f m, VertexConsumer c, VoidGuardianAnim pose) {
        float k = Mth.clamp(pose.eyes, 0.0F, 3.5F);
        if (k <= 0.01F) return;
        Vector3f normal = new Vector3f(0.0F, 0.0F, -1.0F);
        for (int s = -1; s <= 1; s += 2) {
            Vector3f eye = new Vector3f(s * 2.0F, -3.5F, -4.15F);

            disc(m, c, eye, normal, 0.9F + 0.35F * k,
                    EDGE, Math.min(1.0F, 0.8F * k), VIOLET, 0.0F, 10);

            disc(m, c, eye, normal, 2.2F + 0.9F * k,
                    VIOLET, 0.22F * Math.min(2.0F, k), DEEP, 0.0F, 14);

            if (k > 1.2F) {
                float len = 2.5F + 2.0F * (k - 1.2F);
                Vector3f out = new Vector3f(eye).add(s * len, 0.25F, 0.0F);
                bar(m, c, eye, out, new Vector3f(0.0F, 1.0F, 0.0F), 0.35F,
                        EDGE, 0.50F * Math.min(1.0F, k - 1.0F), VIOLET, 0.0F);
            }
        }
    }

    /**
     * Geometry of one wing as built by wing(): the shared root and plane normal, plus per-feather
     * base point, unit direction, unit sideways vector, length and width. The arrays are sized to
     * count, and each slot is filled by wing().
     */
    public static final class Wing {
        final int count;
        final Vector3f root = new Vector3f();
        final Vector3f normal = new Vector3f();
        final Vector3f[] base;
        final Vector3f[] dir;
        final Vector3f[] side;
        final float[] length;
        final float[] width;

        Wing(int count) {
            this.count = count;
            base = new Vector3f[count];
            dir = new Vector3f[count];
            side = new Vector3f[count];
            length = new float[count];
            width = new float[count];
        }

        /**
         * Writes base + dir*u*length + side*s*width into out and returns it: u runs 0 to 1 along
         * the feather and s is a signed half-width fraction. For example, with length 19 and width
         * 1.6, u=0.3 and s=1 lands 5.7 along and 1.6 to the side.
         */
        Vector3f point(int j, float u, float s, Vector3f out) {
            out.set(base[j]);
            out.add(dir[j].x * u * length[j], dir[j].y * u * length[j], dir[j].z * u * length[j]);
            out.add(side[j].x * s * width[j], side[j].y * s * width[j], side[j].z * s * width[j]);
            return out;
        }
    }

    /**
     * Builds one wing from the pose. The bone direction blends folded, open and wrapped directions
     * and is pushed along y by lift and the wing beat. It is then blended back toward folded by
     * eased growth, so a growing wing unfolds from its folded direction. Feathers fan out in the
     * plane of bone and trail.
     */
    public static Wing wing(int pair, int side, VoidGuardianAnim pose, float time, float grow) {
        int count = FEATHERS[pair];
        Wing wing = new Wing(count);

        float g = smooth(grow);

        float spread = Mth.clamp(pose.spread, 0.0F, 1.8F);
        float wrap = Mth.clamp(pose.wrap, 0.0F, 1.0F);
        // Beat runs 0.7 radians behind for each higher pair, so the three pairs flap in a wave.
        float beat = Mth.sin(time * 0.16F - pair * 0.7F) * pose.flap;

        Vector3f folded = new Vector3f(side * 0.30F, 0.95F, 0.55F).normalize();
        Vector3f open = new Vector3f(side * 1.00F, ELEVATION[pair], 0.40F).normalize();
        // Spread is allowed up to 1.8, so lerp extrapolates past the open direction.
        Vector3f bone = lerp(folded, open, spread);
        Vector3f wrapped = new Vector3f(side * 0.55F, 0.10F + 0.30F * pair, -0.85F).normalize();
        bone = lerp(bone, wrapped, wrap * 0.80F);
        bone.y -= pose.lift * 0.35F + beat * 0.45F;
        bone.normalize();

        bone = lerp(folded, bone, g).normalize();

        // Pairs stack 2.8 apart on y (2.0, 4.8, 7.6) at x=±1.8.
        wing.root.set(side * 1.8F, 2.0F + 2.8F * pair, 3.0F);

        Vector3f down = new Vector3f(0.0F, 1.0F, 0.25F).normalize();
        // Removes the bone component from the vector named down, giving a trail direction
        // perpendicular to the bone. If bone is almost parallel to it, +z with its bone component
        // removed is used instead so normalize never sees a zero vector.
        Vector3f trail = new Vector3f(down).sub(new Vector3f(bone).mul(down.dot(bone)));
        if (trail.lengthSquared() < 1.0e-4F) {
            trail.set(0.0F, 0.0F, 1.0F).sub(new Vector3f(bone).mul(bone.z));
        }
        trail.normalize();
        wing.normal.set(bone).cross(trail).normalize();

        float boneLength = BONE[pair] * (0.35F + 0.65F * g);

        // Fan angle factor is 0.55 folded, 1.0 at spread 1 and 1.12 at spread 1.8.
        float fan = 0.55F + 0.45F * Math.min(1.0F, spread) + 0.15F * Math.max(0.0F, spread - 1.0F);
        for (int j = 0; j < count; j++) {
            // f runs 0 to 1 across feathers. A single feather takes f=1 so there is no division by
            // zero.
            float f = count == 1 ? 1.0F : (float) j / (count - 1);
            float along = 0.25F + 0.75F * f;

            wing.base[j] = new Vector3f(bone).mul(boneLength * along).add(wing.root);

            // Inner feathers point 1.35 radians from the bone toward the trail and outer ones only
            // 0.10, scaled by fan. The beat adds lag mostly to inner feathers.
            float phi = Mth.lerp(f, 1.35F, 0.10F) * fan;
            phi += beat * 0.12F * (1.0F - f);
            Vector3f d = new Vector3f(bone).mul(Mth.cos(phi))
                    .add(new Vector3f(trail).mul(Mth.sin(phi))).normalize();
            wing.dir[j] = d;
            wing.side[j] = new Vector3f(wing.normal).cross(d).normalize();

            // Deterministic per-feather wobble of ±6% in length, fixed by feather index and pair
            // so it does not flicker between frames.
            float variation = 0.94F + 0.06F * Mth.sin(j * 2.3F + pair);
            wing.length[j] = LENGTH[pair] * (0.55F + 0.45F * f) * variation * (0.25F + 0.75F * g);
            wing.width[j] = WIDTH[pair] * (0.6F + 0.4F * g);
        }
        return wing;
    }

    /**
     * Smoothstep 3f²−2f³ after clamping to 0..1; for example 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float f) {
        f = Mth.clamp(f, 0.0F, 1.0F);
        return f * f * (3.0F - 2.0F * f);
    }

    /**
     * Unnormalised blend; callers normalise when they need a direction.
     */
    private static Vector3f lerp(Vector3f a, Vector3f b, float t) {
        return new Vector3f(a).mul(1.0F - t).add(new Vector3f(b).mul(t));
    }

    /**
     * Geometry is built in pixel units, and this converts it to 1/16 scale as each vertex is
     * written.
     */
    private static final float PX = 1.0F / 16.0F;

    /**
     * Writes a position with no colour, as the void pass needs.
     */
    private static void voidPoint(Matrix4f m, VertexConsumer c, Vector3f p) {
        c.addVertex(m, p.x * PX, p.y * PX, p.z * PX);
    }

    /**
     * Emits the quad a,b,d,e and then the same corners in reverse order, so it is written in both
     * windings.
     */
    private static void voidQuad(Matrix4f m, VertexConsumer c,
                                 Vector3f a, Vector3f b, Vector3f d, Vector3f e, Vector3f scratch) {
        voidPoint(m, c, a);
        voidPoint(m, c, b);
        voidPoint(m, c, d);
        voidPoint(m, c, e);
        voidPoint(m, c, e);
        voidPoint(m, c, d);
        voidPoint(m, c, b);
        voidPoint(m, c, a);
    }

    /**
     * Alpha is clamped to 0..1 because callers multiply by pose values that can exceed 1.
     */
    private static void vertex(Matrix4f m, VertexConsumer c, Vector3f p, float[] rgb, float alpha) {
        c.addVertex(m, p.x * PX, p.y * PX, p.z * PX)
                .setColor(rgb[0], rgb[1], rgb[2], Mth.clamp(alpha, 0.0F, 1.0F));
    }

    /**
     * Writes the triangle a,b,d and then a,d,b, the same corners in opposite winding.
     */
    private static void tri(Matrix4f m, VertexConsumer c,
                            Vector3f a, float[] ka, float aa,
                            Vector3f b, float[] kb, float ab,
                            Vector3f d, float[] kd, float ad) {
        vertex(m, c, a, ka, aa);
        vertex(m, c, b, kb, ab);
        vertex(m, c, d, kd, ad);
        vertex(m, c, a, ka, aa);
        vertex(m, c, d, kd, ad);
        vertex(m, c, b, kb, ab);
    }

    /**
     * Splits a,b,d,e into triangles a,b,d and a,d,e, each with its own per-corner colour and
     * alpha.
     */
    private static void quad(Matrix4f m, VertexConsumer c,
                             Vector3f a, Vector3f b, Vector3f d, Vector3f e,
                             float[] ka, float aa, float[] kb, float ab,
                             float[] kd, float ad, float[] ke, float ae) {
        tri(m, c, a, ka, aa, b, kb, ab, d, kd, ad);
        tri(m, c, a, ka, aa, d, kd, ad, e, ke, ae);
    }

    /**
     * Triangle fan around center in the plane normal to normal, shaded from the inner colour at
     * the centre to the outer colour at the rim.
     */
    private static void disc(Matrix4f m, VertexConsumer c, Vector3f center, Vector3f normal,
                             float radius, float[] inner, float innerAlpha,
                             float[] outer, float outerAlpha, int segments) {
        Vector3f[] basis = basis(normal);
        for (int i = 0; i < segments; i++) {
            float a0 = i * (float) (Math.PI * 2.0) / segments;
            float a1 = (i + 1) * (float) (Math.PI * 2.0) / segments;
            Vector3f p0 = new Vector3f(basis[0]).mul(Mth.cos(a0) * radius)
                    .add(new Vector3f(basis[1]).mul(Mth.sin(a0) * radius)).add(center);
            Vector3f p1 = new Vector3f(basis[0]).mul(Mth.cos(a1) * radius)
                    .add(new Vector3f(basis[1]).mul(Mth.sin(a1) * radius)).add(center);
            tri(m, c, center, inner, innerAlpha, p0, outer, outerAlpha, p1, outer, outerAlpha);
        }
    }

    /**
     * Annulus in the u/w plane from rIn to rOut, with inner corners in kIn and outer corners in
     * kOut. A negative rIn is raised to 0, so the band then reaches the centre.
     */
    private static void ring(Matrix4f m, VertexConsumer c, Vector3f center, Vector3f u, Vector3f w,
                             float rIn, float rOut, int segments,
                             float[] kIn, float aIn, float[] kOut, float aOut) {
        for (int i = 0; i < segments; i++) {
            float a0 = i * (float) (Math.PI * 2.0) / segments;
            float a1 = (i + 1) * (float) (Math.PI * 2.0) / segments;
            Vector3f d0 = new Vector3f(u).mul(Mth.cos(a0)).add(new Vector3f(w).mul(Mth.sin(a0)));
            Vector3f d1 = new Vector3f(u).mul(Mth.cos(a1)).add(new Vector3f(w).mul(Mth.sin(a1)));
            Vector3f in0 = new Vector3f(d0).mul(Math.max(0.0F, rIn)).add(center);
            Vector3f out0 = new Vector3f(d0).mul(rOut).add(center);
            Vector3f in1 = new Vector3f(d1).mul(Math.max(0.0F, rIn)).add(center);
            Vector3f out1 = new Vector3f(d1).mul(rOut).add(center);
            quad(m, c, in0, out0, out1, in1, kIn, aIn, kOut, aOut, kOut, aOut, kIn, aIn);
        }
    }

    /**
     * Band of constant colour between r−width and r+width from angle from to angle to, split into
     * segments equal steps.
     */
    private static void arc(Matrix4f m, VertexConsumer c, Vector3f center, Vector3f u, Vector3f w,
                            float r, float width, float from, float to, int segments,
                            float[] k, float alpha) {
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.lerp((float) i / segments, from, to);
            float a1 = Mth.lerp((float) (i + 1) / segments, from, to);
            Vector3f d0 = new Vector3f(u).mul(Mth.cos(a0)).add(new Vector3f(w).mul(Mth.sin(a0)));
            Vector3f d1 = new Vector3f(u).mul(Mth.cos(a1)).add(new Vector3f(w).mul(Mth.sin(a1)));
            quad(m, c,
                    new Vector3f(d0).mul(r - width).add(center),
                    new Vector3f(d0).mul(r + width).add(center),
                    new Vector3f(d1).mul(r + width).add(center),
                    new Vector3f(d1).mul(r - width).add(center),
                    k, alpha, k, alpha, k, alpha, k, alpha);
        }
    }

    /**
     * Rectangle from from to to, with half-width width along normalised across; colour and alpha
     * change from kFrom at one end to kTo at the other.
     */
    private static void bar(Matrix4f m, VertexConsumer c, Vector3f from, Vector3f to,
                            Vector3f across, float width,
                            float[] kFrom, float aFrom, float[] kTo, float aTo) {
        Vector3f h = new Vector3f(across).normalize().mul(width);
        quad(m, c,
                new Vector3f(from).add(h), new Vector3f(from).sub(h),
                new Vector3f(to).sub(h), new Vector3f(to).add(h),
                kFrom, aFrom, kFrom, aFrom, kTo, aTo, kTo, aTo);
    }

    private static Vector3f[] basis(Vector3f normal) {
        Vector3f n = new Vector3f(normal).normalize();
        // Uses the y axis as helper unless the normal is nearly vertical; otherwise the x axis, so
        // the cross product never vanishes.
        Vector3f helper = Math.abs(n.y) < 0.95F ? new Vector3f(0.0F, 1.0F, 0.0F) : new Vector3f(1.0F, 0.0F, 0.0F);
        Vector3f a = new Vector3f(n).cross(helper).normalize();
        Vector3f b = new Vector3f(n).cross(a).normalize();
        return new Vector3f[] {a, b};
    }
}
