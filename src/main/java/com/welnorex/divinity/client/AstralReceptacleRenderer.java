/*
 * Draws the receptacle's effects and hanging blade from the state its block entity reports. render
 * reads the age, blade and bound flags and the release age, then picks the glow layers: pillar and
 * rings for an unbound blade, dimmed rings when empty, and the release burst on top whenever the
 * release age is non-negative. The blade is drawn through GodbladeVisuals inside its own pushed
 * pose, and a bound blade also gets the sculk chains. The glow helpers all reduce to tri on one
 * shared translucent buffer, while the chains sweep Bézier spines into textured tubes; every
 * position is block-local, with the block's centre at x and z of 0.5.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.AstralReceptacleBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the Astral Receptacle: a glowing pillar and ground rings while an
 * unbound Godblade rests in it, faint rings when empty, and the Godblade
 * hanging in sculk chains while bound. A release burst plays while the
 * block entity reports a release age.
 */
public final class AstralReceptacleRenderer implements BlockEntityRenderer<AstralReceptacleBlockEntity> {
    /**
     * Sprite name looked up in the block atlas each time the chains are drawn.
     */
    private static final ResourceLocation SCULK = ResourceLocation.withDefaultNamespace("block/sculk");
    /**
     * Cutout without culling on the block atlas, so the sprite's UVs are valid and the tube walls
     * show from inside as well.
     */
    private static final RenderType SCULK_TYPE = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

    private static final float PIXEL = 1f / 10f;
    // Base height of the hanging blade above the block.
    private static final float TIP_HEIGHT = 1f * 1.3f;
    // Four ground anchors (block offsets) the chains run from.
    private static final double[][] ANCHORS = { {2.6, 2.6}, {-2.6, 2.6}, {2.6, -2.6}, {-2.6, -2.6} };

    /**
     * The context is not kept; everything drawn is derived from the block entity inside render.
     */
    public AstralReceptacleRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(AstralReceptacleBlockEntity be, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Tick age plus the partial tick, so every oscillation below moves smoothly between ticks.
        float time = be.getAge() + partialTick;
        boolean blade = be.hasBlade();
        boolean bound = be.isBound();
        // Bob of ±0.08 blocks with a period of 2π/0.05, about 126 ticks.
        float bob = 0.08f * Mth.sin(time * 0.05f);
        float tipY = TIP_HEIGHT + bob;
        // Only the release orb uses this; with no bob it sits at 1.3 + 2.35 = 3.65.
        float centerY = tipY + 2.3500001f;
        // Block light is raised to at least 12 and sky light kept, so a block light of 3 becomes
        // 12 while 15 stays 15; only the blade gets this boost, and the chains use the raw
        // packedLight.
        int light = LightTexture.pack(Math.max(LightTexture.block(packedLight), 12), LightTexture.sky(packedLight));

        // m is taken before any blade transform, so the pillar, rings, release burst and chains
        // are all placed in plain block space.
        VertexConsumer glow = buffers.getBuffer(DivinityRenderTypes.rays());
        Matrix4f m = poseStack.last().pose();

        // A bound blade gets neither pillar nor rings; its chains and their motes take their
        // place.
        if (blade && !bound) {
            renderPillar(glow, m, time, 1f);
            renderRings(glow, m, time, 1f);
        } else if (!blade) {
            // k of 0.25 scales every ring and mote alpha to a quarter.
            renderRings(glow, m, time, 0.25f); // dimmed while empty
        }
        int release = be.getReleaseAge();
        // The burst does not depend on the blade state, so it can overlap any of the cases above.
        if (release >= 0) {
            renderRelease(glow, m, release + partialTick, centerY);
        }


        if (blade) {
            poseStack.pushPose();
            poseStack.translate(0.5f, tipY, 0.5f);
            // A bound blade sways ±12° over about 314 ticks; an unbound one spins 0.6° per tick, a
            // full turn every 600 ticks.
            poseStack.mulPose(Axis.YP.rotationDegrees(bound
                    ? 12f * Mth.sin(time * 0.02f) : time * 0.6f));
            if (bound) {
                // Slight tremble while held in the chains
                poseStack.mulPose(Axis.XP.rotationDegrees(1.2f * Mth.sin(time * 0.37f)));
            }
            // The flip and the last translate run after this scale, so that translate is in
            // scaled, flipped model units; reordering these calls moves the blade off the column.
            float s = 1.6f;
            poseStack.scale(s, s, s);
            poseStack.mulPose(Axis.ZP.rotationDegrees(180f)); // point down the column
            poseStack.translate(-0.5f, -1.975f, -0.5f);
            // Bound, the Godblade glows dimmer
            GodbladeVisuals.render(be.getBlade(), poseStack, buffers, light,
                    OverlayTexture.NO_OVERLAY, GodbladeVisuals.Mode.WORLD, time,
                    bound ? 0.35f : 1f);
            // Popping restores the pose that was current on entry, so the chains below get the
            // same matrix as m.
            poseStack.popPose();
        }
        if (blade && bound) {
            // The grip point sits 4.24 above the bobbing tip, for example y 5.54 with no bob, so
            // it moves with the blade.
            Vec3 grip = new Vec3(0.5, tipY + 4.2400002f, 0.5);
            renderChains(buffers, poseStack.last().pose(), packedLight, time, grip);
        }
    }

    /**
     * Quadratic Bézier (1−t)²a + 2(1−t)t·b + t²c: t = 0 gives a and t = 1 gives c, while b only
     * pulls the curve; at t = 0.5 the point is 0.25a + 0.5b + 0.25c.
     */
    private static Vec3 bezier(Vec3 a, Vec3 b, Vec3 c, double t) {
        double u = 1 - t;
        return a.scale(u * u).add(b.scale(2 * u * t)).add(c.scale(t * t));
    }

    // The sculk chains holding the Godblade, plus the loops around its grip.
    // All in block-local space.
    private static void renderChains(MultiBufferSource buffers, Matrix4f m, int light,
            float time, Vec3 grip) {
        TextureAtlasSprite sculk = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(SCULK);
        VertexConsumer tube = buffers.getBuffer(SCULK_TYPE);
        // Fourteen segments, so each chain spine has 15 points.
        int n = 14;
        for (int k = 0; k < ANCHORS.length; k++) {
            // Anchors sit one block below the block, 2.6 blocks out on each diagonal from its
            // centre.
            Vec3 anchor = new Vec3(0.5 + ANCHORS[k][0], -1.0, 0.5 + ANCHORS[k][1]);
            // Ends cluster within about 0.1 of the grip and are staggered in height by k: −0.18,
            // −0.06, 0.06 and 0.18.
            Vec3 end = grip.add(ANCHORS[k][0] * 0.04, 0.12 * (k - 1.5), ANCHORS[k][1] * 0.04);
            // The control point sits at 0.9 of the anchor offset and 0.6 above the end, so each
            // chain climbs steeply near its anchor and then curls in over the grip.
            Vec3 ctrl = new Vec3(0.5 + ANCHORS[k][0] * 0.9, end.y + 0.6, 0.5 + ANCHORS[k][1] * 0.9);
            Vec3[] pts = new Vec3[n + 1];
            double[] radii = new double[n + 1];
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                Vec3 p = bezier(anchor, ctrl, end, t);
                // The sin(tπ) factor is zero at t = 0 and t = 1, so both ends stay fixed while the
                // middle sways up to 0.05 along +x and −z.
                double sway = 0.05 * Math.sin(time * 0.31 + k + t * 6) * Math.sin(t * Math.PI);
                pts[i] = p.add(sway, 0, -sway);
                // Tapers from 0.16 at the anchor to 0.06 at the grip.
                radii[i] = 0.16 - 0.10 * t;
            }
            tube(tube, m, pts, radii, 5, sculk, light);
        }
        // Two sculk loops wrapped around the grip.
        for (int c = 0; c < 2; c++) {
            // Thirteen points for twelve steps close the circle in angle, but y climbs 0.008 per
            // step, 0.096 in all, so each loop is a slight spiral; the second loop sits 0.2 higher
            // and one radian further round.
            Vec3[] loop = new Vec3[13];
            double[] r = new double[13];
            for (int i = 0; i <= 12; i++) {
                double a = Math.PI * 2 * i / 12.0 + time * 0.02 + c;
                loop[i] = grip.add(Math.cos(a) * 0.14, -0.12 + c * 0.2 + i * 0.008, Math.sin(a) * 0.14);
                r[i] = 0.045;
            }
            tube(tube, m, loop, r, 4, sculk, light);
        }
        // Glowing motes travel along each chain from anchor to grip, and
        // each anchor pulses.
        VertexConsumer glow = buffers.getBuffer(DivinityRenderTypes.rays());
        // This recomputes the same anchor, end and control points as the chain loop above, so the
        // motes stay on the chains only while both formulas match.
        for (int k = 0; k < ANCHORS.length; k++) {
            Vec3 anchor = new Vec3(0.5 + ANCHORS[k][0], -1.0, 0.5 + ANCHORS[k][1]);
            Vec3 end = grip.add(ANCHORS[k][0] * 0.04, 0.12 * (k - 1.5), ANCHORS[k][1] * 0.04);
            Vec3 ctrl = new Vec3(0.5 + ANCHORS[k][0] * 0.9, end.y + 0.6, 0.5 + ANCHORS[k][1] * 0.9);
            // t wraps from 1 back to 0 every 40 ticks, and k × 0.27 staggers the chains; the
            // sin(tπ) alpha below is zero at both ends, so the wrap is not seen.
            double t = (time * 0.025 + k * 0.27) % 1.0;
            Vec3 p = bezier(anchor, ctrl, end, t);
            orb(glow, m, p, 0.32f, 0.10f, 0.90f, 0.95f, 0.8f * (float) Math.sin(t * Math.PI));
            // Anchor pulse alpha swings between 0.20 and 0.50.
            orb(glow, m, anchor.add(0, 0.05, 0), 0.45f, 0.10f, 0.70f, 0.80f, 0.35f + 0.15f * Mth.sin(time * 0.2f + k));
        }
    }

    // A tapered tube along the spine, each ring framed against a fixed
    // reference axis.
    private static void tube(VertexConsumer c, Matrix4f m, Vec3[] spine, double[] radii, int sides,
            TextureAtlasSprite sprite, int light) {
        // The tangent is a central difference, one-sided at the two ends; a zero-length tangent
        // falls back to straight up.
        int n = spine.length;
        Vec3[] us = new Vec3[n];
        Vec3[] ws = new Vec3[n];
        for (int i = 0; i < n; i++) {
            Vec3 tangent = spine[Math.min(n - 1, i + 1)].subtract(spine[Math.max(0, i - 1)]);
            if (tangent.lengthSqr() < 1e-8) tangent = new Vec3(0, 1, 0);
            tangent = tangent.normalize();
            // Up is used as the reference unless the tangent is within about 18° of vertical,
            // where the cross product would be near zero, so x is used instead; us and ws are then
            // perpendicular to the tangent and to each other.
            Vec3 ref = Math.abs(tangent.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            us[i] = tangent.cross(ref).normalize();
            ws[i] = tangent.cross(us[i]).normalize();
        }
        // Each spine segment gives sides quads of four vertices; u wraps the sprite once around
        // the tube and v stretches it once along the whole spine.
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < sides; j++) {
                double a0 = Math.PI * 2 * j / sides;
                double a1 = Math.PI * 2 * (j + 1) / sides;
                Vec3 p00 = spine[i].add(us[i].scale(Math.cos(a0) * radii[i])).add(ws[i].scale(Math.sin(a0) * radii[i]));
                Vec3 p01 = spine[i].add(us[i].scale(Math.cos(a1) * radii[i])).add(ws[i].scale(Math.sin(a1) * radii[i]));
                Vec3 p10 = spine[i + 1].add(us[i + 1].scale(Math.cos(a0) * radii[i + 1])).add(ws[i + 1].scale(Math.sin(a0) * radii[i + 1]));
                Vec3 p11 = spine[i + 1].add(us[i + 1].scale(Math.cos(a1) * radii[i + 1])).add(ws[i + 1].scale(Math.sin(a1) * radii[i + 1]));
                Vec3 normal = p01.subtract(p00).cross(p10.subtract(p00));
                // A face with zero area, as when a radius is zero, gets an upward normal instead
                // of a NaN from normalising.
                normal = normal.lengthSqr() < 1e-10 ? new Vec3(0, 1, 0) : normal.normalize();
                float u0 = sprite.getU((float) j / sides);
                float u1 = sprite.getU((float) (j + 1) / sides);
                float v0 = sprite.getV((float) i / (n - 1));
                float v1 = sprite.getV((float) (i + 1) / (n - 1));
                vertex(c, m, p00, u0, v0, light, normal);
                vertex(c, m, p01, u1, v0, light, normal);
                vertex(c, m, p11, u1, v1, light, normal);
                vertex(c, m, p10, u0, v1, light, normal);
            }
        }
    }

    /**
     * A fixed 0.9 grey tint slightly darkens the sculk texture.
     */
    private static void vertex(VertexConsumer c, Matrix4f m, Vec3 p, float u, float v, int light, Vec3 n) {
        c.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(0.90f, 0.90f, 0.90f, 1f).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal((float) n.x, (float) n.y, (float) n.z);
    }

    /**
     * k scales the alpha; the outer ribbons reach 11 blocks and the inner ones 8.8.
     */
    private static void renderPillar(VertexConsumer c, Matrix4f m, float time, float k) {
        float height = 11f;
        // Three slowly turning ribbons crossing at the core.
        for (int i = 0; i < 3; i++) {
            // Three ribbons 60° apart give six evenly spaced spokes around the core.
            float a = time * 0.010f + i * Mth.PI / 3f;
            // Half-width breathes between 0.45 and 0.65.
            float w = 0.55f + 0.10f * Mth.sin(time * 0.07f + i);
            float dx = Mth.cos(a) * w;
            float dz = Mth.sin(a) * w;
            float alpha = 0.22f * k;
            quadV(c, m, 0.5f - dx, 0f, 0.5f - dz, 0.5f + dx, 0f, 0.5f + dz, height, 0.55f, 0.60f, 1f, alpha);
            float wi = w * 0.35f; // narrower blue-white inner trace
            quadV(c, m, 0.5f - Mth.cos(a) * wi, 0f, 0.5f - Mth.sin(a) * wi,
                    0.5f + Mth.cos(a) * wi, 0f, 0.5f + Mth.sin(a) * wi, height * 0.8f,
                    0.90f, 0.95f, 1f, alpha * 1.6f);
        }

    }

    private static void renderRings(VertexConsumer c, Matrix4f m, float time, float k) {
        // The rings sit 0.01 apart in height and the motes 0.01 above them, so no two layers share
        // one plane.
        float y = -0.97f; // just above the ground below the block

        // Two dashed rings spinning in opposite directions, with motes
        // riding each ring.
        ring(c, m, 0.5f, y, 0.5f, 3.6f, 0.07f, time * 0.004f, 0.55f, 0.65f, 1f, 0.60f * k, 6);
        // The inner ring spins the other way and faster, with four dashes on a radius of 2.4.
        ring(c, m, 0.5f, y + 0.01f, 0.5f, 2.4f, 0.05f, -time * 0.007f, 0.85f, 0.50f, 1f, 0.50f * k, 4);
        for (int i = 0; i < 8; i++) {
            // Outer-ring motes turn at the same rate as that ring, so they appear fixed to its
            // dashes.
            float a = time * 0.004f + i * Mth.TWO_PI / 8f;
            // Twinkle factor between 0.2 and 1.0 scales both the mote's size and its alpha.
            float tw = 0.6f + 0.4f * Mth.sin(time * 0.2f + i * 1.3f);
            orbFlat(c, m, 0.5f + Mth.cos(a) * 3.6f, y + 0.02f, 0.5f + Mth.sin(a) * 3.6f, 0.35f * tw, 0.80f, 0.90f, 1f, 0.8f * k * tw);
        }
        for (int i = 0; i < 5; i++) {
            float a = -time * 0.007f + i * Mth.TWO_PI / 5f;
            orbFlat(c, m, 0.5f + Mth.cos(a) * 2.4f, y + 0.02f, 0.5f + Mth.sin(a) * 2.4f, 0.25f, 1f, 0.60f, 1f, 0.70f * k);
        }
    }

    private static void renderRelease(VertexConsumer c, Matrix4f m, float age, float centerY) {
        // f runs 0 to 1 over 60 ticks, and k = (1−f)² fades everything to zero by then.
        float f = Mth.clamp(age / 60f, 0f, 1f);
        float k = (1f - f) * (1f - f);

        // The shock ring races out along the ground.
        ring(c, m, 0.5f, -0.95f, 0.5f, 1f + 9f * (1f - (1f - f) * (1f - f)), 0.25f, 0f,
                0.60f, 1f, 1f, 0.9f * k, 0);
        orb(c, m, new Vec3(0.5, centerY, 0.5), 2.5f + 3f * f, 0.70f, 0.90f, 1f, 0.7f * k);
        // Motes drift outward and upward from the anchors, fading.
        for (int i = 0; i < ANCHORS.length; i++) {
            // Motes move out from half the anchor offset (1.3 blocks) to 1.5 times it (3.9) while
            // rising from −0.9 to 1.1.
            Vec3 at = new Vec3(0.5 + ANCHORS[i][0] * (0.5 + f), -0.9 + 2.0 * f, 0.5 + ANCHORS[i][1] * (0.5 + f));
            orb(c, m, at, 0.6f, 0.10f, 0.90f, 0.95f, 0.8f * k);
        }
    }

    // Double-sided triangle with per-vertex alpha.
    private static void tri(VertexConsumer c, Matrix4f m, float x0, float y0, float z0,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float r, float g, float b, float a0, float a1, float a2) {
        // Each triangle is written in both windings, so it shows from either side.
        c.addVertex(m, x0, y0, z0).setColor(r, g, b, a0);
        c.addVertex(m, x1, y1, z1).setColor(r, g, b, a1);
        c.addVertex(m, x2, y2, z2).setColor(r, g, b, a2);
        c.addVertex(m, x0, y0, z0).setColor(r, g, b, a0);
        c.addVertex(m, x2, y2, z2).setColor(r, g, b, a2);
        c.addVertex(m, x1, y1, z1).setColor(r, g, b, a1);
    }

    // Vertical ribbon over (x0,z0) → (x1,z1): bright at the bottom midpoint,
    // faded at the ends and the top.
    private static void quadV(VertexConsumer c, Matrix4f m, float x0, float y, float z0,
            float x1, float y1unused, float z1, float h, float r, float g, float b, float a) {
        // The ribbon spans x0 to x1 through this midpoint, so a half-width w gives a total span of
        // 2w.
        float mx = (x0 + x1) * 0.5f;
        float mz = (z0 + z1) * 0.5f;
        // two triangles meeting at the midpoint column
        tri(c, m, x0, y, z0, mx, y, mz, mx, y + h, mz, r, g, b, 0f, a, 0f);
        tri(c, m, mx, y, mz, x1, y, z1, mx, y + h, mz, r, g, b, a, 0f, 0f);
    }

    // Horizontal ring band (inner/outer radius around a centre) at height y.
    // dashes>0 modulates its brightness into segments around the circle.
    private static void ring(VertexConsumer c, Matrix4f m, float cx, float y, float cz,
            float radius, float width, float spin, float r, float g, float b, float a, int dashes) {
        // Returning here also ends the release ring once its alpha has faded to zero.
        if (a <= 0.004f) return;
        int seg = 64;
        for (int i = 0; i < seg; i++) {
            float a0 = spin + Mth.TWO_PI * i / seg;
            float a1 = spin + Mth.TWO_PI * (i + 1) / seg;
            // Negative sine clamps to zero, so brightness rests at 0.35 and peaks at 1.0 in the
            // middle of each dash; since a0 includes spin, the dashes turn with the ring.
            float k = dashes > 0 ? 0.35f + 0.65f * Math.max(0f, Mth.sin(a0 * dashes)) : 1f;
            // width is a half-width: the band runs from radius − width to radius + width.
            float ri = radius - width, ro = radius + width;
            tri(c, m, cx + Mth.cos(a0) * ri, y, cz + Mth.sin(a0) * ri,
                    cx + Mth.cos(a0) * ro, y, cz + Mth.sin(a0) * ro,
                    cx + Mth.cos(a1) * ro, y, cz + Mth.sin(a1) * ro, r, g, b, a * k, a * k, a * k);
            tri(c, m, cx + Mth.cos(a0) * ri, y, cz + Mth.sin(a0) * ri,
                    cx + Mth.cos(a1) * ro, y, cz + Mth.sin(a1) * ro,
                    cx + Mth.cos(a1) * ri, y, cz + Mth.sin(a1) * ri, r, g, b, a * k, a * k, a * k);
        }
    }

    // Glowing mote: three crossed disc fans, bright at the centre and
    // transparent at the rim.
    private static void orb(VertexConsumer c, Matrix4f m, Vec3 p, float radius,
            float r, float g, float b, float a) {
        if (a <= 0.004f) return;
        float x = (float) p.x;
        float y = (float) p.y;
        float z = (float) p.z;
        // Three fans of 12 segments give 36 triangles per orb.
        int seg = 12;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            float c0 = Mth.cos(a0) * radius, s0 = Mth.sin(a0) * radius;
            float c1 = Mth.cos(a1) * radius, s1 = Mth.sin(a1) * radius;
            // XY plane
            tri(c, m, x, y, z, x + c0, y + s0, z, x + c1, y + s1, z, r, g, b, a, 0f, 0f);
            // YZ plane
            tri(c, m, x, y, z, x, y + s0, z + c0, x, y + s1, z + c1, r, g, b, a, 0f, 0f);
            // XZ plane
            tri(c, m, x, y, z, x + c0, y, z + s0, x + c1, y, z + s1, r, g, b, a, 0f, 0f);
        }
    }

    /**
     * One horizontal fan lying flat on the ground; unlike orb it has no early return when its
     * alpha is near zero.
     */
    private static void orbFlat(VertexConsumer c, Matrix4f m, float x, float y, float z,
            float radius, float r, float g, float b, float a) {
        int seg = 10;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            tri(c, m, x, y, z, x + Mth.cos(a0) * radius, y, z + Mth.sin(a0) * radius,
                    x + Mth.cos(a1) * radius, y, z + Mth.sin(a1) * radius, r, g, b, a, 0f, 0f);
        }
    }

    @Override
    public AABB getRenderBoundingBox(AstralReceptacleBlockEntity be) {
        // The box covers the release shock ring, up to 10.25 blocks out, which also takes in the
        // outer ring, the chain anchors and the release orb, and the 11-block pillar above.
        return new AABB(be.getBlockPos()).inflate(10.5, 2.0, 10.5).expandTowards(0, 11, 0);
    }

    @Override
    public int getViewDistance() {
        // The pillar is tall; keep it visible from far away.
        return 128;
    }
}
