/*
 * Draws a glow around the abyssal heart block entity each frame: two nested translucent cubes that
 * swell with the heartbeat, plus rings whose kind depends on the block's heart state. render reads
 * the state and derives a brightness factor from a per-state base, the beat pulse and, when
 * exposed, a flicker. It then hands colors and alphas to the cube and ring helpers. Those helpers
 * write raw colored triangles into the rays render type, and each skips drawing when its alpha is
 * near zero.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.AbyssalHeartBlock;
import com.welnorex.divinity.block.entity.AbyssalHeartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public final class AbyssalHeartRenderer implements BlockEntityRenderer<AbyssalHeartBlockEntity> {

    public AbyssalHeartRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(final AbyssalHeartBlockEntity heart, final float partialTick,
                       final PoseStack poseStack, final MultiBufferSource buffer,
                       final int packedLight, final int packedOverlay) {
        if (heart.getLevel() == null) {
            return;
        }

        // Falls back to DORMANT when the block at this position lacks the STATE property, so the
        // state-based choices below always have a value.
        AbyssalHeartBlock.HeartState state = heart.getBlockState().hasProperty(AbyssalHeartBlock.STATE)
                ? heart.getBlockState().getValue(AbyssalHeartBlock.STATE)
                : AbyssalHeartBlock.HeartState.DORMANT;

        // time wraps every 600 ticks to keep float precision for beatPulse and the ripple; ticks
        // keeps the full game time as a double for phase, which reduces it to one turn itself.
        float time = heart.getLevel().getGameTime() % 600 + partialTick;
        double ticks = heart.getLevel().getGameTime() + (double) partialTick;
        float beat = AbyssalHeartBlockEntity.beatPulse(time, state);

        poseStack.pushPose();
        // Moves the origin to the block's center, so cube and ring coordinates are symmetric
        // around it.
        poseStack.translate(0.5F, 0.5F, 0.5F);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer glow = buffer.getBuffer(DivinityRenderTypes.rays());

        float base = switch (state) {
            case EXPOSED -> 0.55F;
            case GUARDED -> 0.32F;
            default -> 0.14F;
        };
        // The product of the two sines ranges from -1 to 1, so an exposed heart's flicker stays
        // between 0.5 and 1.0.
        float flicker = state == AbyssalHeartBlock.HeartState.EXPOSED
                ? 0.75F + 0.25F * Mth.sin(phase(ticks, 1.9D)) * Mth.sin(phase(ticks, 0.7D))
                : 1.0F;
        // For GUARDED at beat 0.5: k = (0.32 + 0.225) * 1 = 0.545, giving the inner cube alpha
        // 0.19 and the outer cube alpha 0.098.
        float k = (base + 0.45F * beat) * flicker;

        // swell is the inner cube's half-extent, just past the block's 0.5, and grows 0.07 per
        // unit of beat; the outer cube is 0.12 larger and dimmer, forming a halo.
        float swell = 0.52F + 0.07F * beat;
        cube(glow, matrix, swell, 0.10F, 0.85F, 0.95F, 0.35F * k);
        cube(glow, matrix, swell + 0.12F, 0.05F, 0.5F, 0.6F, 0.18F * k);

        if (state == AbyssalHeartBlock.HeartState.GUARDED) {
            // Three rings, tilted 0.55, 1.05 and 1.55 radians, with radii 1.05, 1.2 and 1.35; each
            // spins faster than the last and starts 2.1 radians further on, so they don't line up.
            for (int i = 0; i < 3; i++) {
                float tilt = 0.55F + i * 0.5F;
                float spin = phase(ticks, 0.025D + 0.012D * i) + i * 2.1F;
                ring(glow, matrix, 1.05F + 0.15F * i, 0.05F, tilt, spin,
                        0.10F, 0.88F, 0.95F, 0.55F + 0.2F * beat);
            }
        } else if (state == AbyssalHeartBlock.HeartState.EXPOSED) {
            // ripple climbs from 0 to 1 every 10 ticks, so the flat ring and the upright spinning
            // ring grow from radius 0.6 to 2.0 as they fade; at ripple 0.5 the radius is 1.3 and
            // the first ring's alpha is 0.4.
            float ripple = (time % 10.0F) / 10.0F;
            ring(glow, matrix, 0.6F + 1.4F * ripple, 0.08F, 0.0F, 0.0F,
                    0.75F, 1.0F, 1.0F, 0.8F * (1.0F - ripple));
            ring(glow, matrix, 0.6F + 1.4F * ripple, 0.08F, Mth.HALF_PI, phase(ticks, 0.05D),
                    0.75F, 1.0F, 1.0F, 0.6F * (1.0F - ripple));
        }

        poseStack.popPose();
    }

    private static void cube(final VertexConsumer c, final Matrix4f m, final float h,
                             final float r, final float g, final float b, final float a) {
        if (a <= 0.003F) {
            return;
        }
        // Eight corners of an axis-aligned cube of half-extent h; each face row lists four corner
        // indices in order around that face.
        float[][] corners = {
                {-h, -h, -h}, {h, -h, -h}, {h, h, -h}, {-h, h, -h},
                {-h, -h, h}, {h, -h, h}, {h, h, h}, {-h, h, h}
        };
        int[][] faces = {
                {0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7},
                {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}
        };
        // Each face becomes a fan of four triangles from its center (the midpoint of diagonal
        // p0–p2) to its edges; the center gets alpha a and the edges 0, so each face fades from
        // middle to rim.
        for (int[] f : faces) {
            float[] p0 = corners[f[0]], p1 = corners[f[1]], p2 = corners[f[2]], p3 = corners[f[3]];
            float cx = (p0[0] + p2[0]) * 0.5F, cy = (p0[1] + p2[1]) * 0.5F, cz = (p0[2] + p2[2]) * 0.5F;
            float[][] ring = {p0, p1, p2, p3};
            for (int i = 0; i < 4; i++) {
                float[] q0 = ring[i], q1 = ring[(i + 1) % 4];
                tri(c, m, cx, cy, cz, a, q0, 0.0F, q1, 0.0F, r, g, b);
            }
        }
    }

    private static void ring(final VertexConsumer c, final Matrix4f m, final float radius,
                             final float width, final float tilt, final float spin,
                             final float r, final float g, final float b, final float a) {
        if (a <= 0.003F) {
            return;
        }
        // Each of the 40 segments is a quad between the inner and outer radius, emitted as two
        // triangles and again with reversed winding (12 vertices), with the inner edge at alpha 0
        // and the outer edge at alpha k.
        int segments = 40;
        float cosT = Mth.cos(tilt), sinT = Mth.sin(tilt);
        for (int i = 0; i < segments; i++) {
            float a0 = spin + Mth.TWO_PI * i / segments;
            float a1 = spin + Mth.TWO_PI * (i + 1) / segments;
            float[] in0 = point(radius - width, a0, cosT, sinT);
            float[] out0 = point(radius + width, a0, cosT, sinT);
            float[] in1 = point(radius - width, a1, cosT, sinT);
            float[] out1 = point(radius + width, a1, cosT, sinT);
            // shimmer runs from 0.1 to 1.0 around the ring, and its peak shifts as spin changes.
            float shimmer = 0.55F + 0.45F * Mth.cos(a0 - spin * 3.0F);
            float k = a * shimmer;
            vertex(c, m, in0, r, g, b, 0.0F);
            vertex(c, m, out0, r, g, b, k);
            vertex(c, m, out1, r, g, b, k);
            vertex(c, m, in0, r, g, b, 0.0F);
            vertex(c, m, out1, r, g, b, k);
            vertex(c, m, in1, r, g, b, 0.0F);
            vertex(c, m, in0, r, g, b, 0.0F);
            vertex(c, m, out1, r, g, b, k);
            vertex(c, m, out0, r, g, b, k);
            vertex(c, m, in0, r, g, b, 0.0F);
            vertex(c, m, in1, r, g, b, 0.0F);
            vertex(c, m, out1, r, g, b, k);
        }
    }

    private static float phase(final double ticks, final double rate) {
        // An angle of ticks * rate reduced to one turn, continuous for any game time.
        return (float) ((ticks * rate) % (Math.PI * 2.0D));
    }

    /**
     * Places the point on a circle in the x–z plane, then tilts it about the x-axis: tilt 0 leaves
     * it flat (y = 0), and HALF_PI stands it upright in the x–y plane.
     */
    private static float[] point(final float radius, final float angle, final float cosT, final float sinT) {
        float x = Mth.cos(angle) * radius;
        float z = Mth.sin(angle) * radius;
        return new float[] {x, -z * sinT, z * cosT};
    }

    /**
     * Emits the triangle twice, the second time with the two edge vertices swapped, so it shows
     * from both sides even if back faces are culled.
     */
    private static void tri(final VertexConsumer c, final Matrix4f m, final float cx, final float cy,
                            final float cz, final float a, final float[] p0, final float a0,
                            final float[] p1, final float a1, final float r, final float g, final float b) {
        c.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
        c.addVertex(m, p0[0], p0[1], p0[2]).setColor(r, g, b, a0);
        c.addVertex(m, p1[0], p1[1], p1[2]).setColor(r, g, b, a1);
        c.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
        c.addVertex(m, p1[0], p1[1], p1[2]).setColor(r, g, b, a1);
        c.addVertex(m, p0[0], p0[1], p0[2]).setColor(r, g, b, a0);
    }

    private static void vertex(final VertexConsumer c, final Matrix4f m, final float[] p,
                               final float r, final float g, final float b, final float a) {
        c.addVertex(m, p[0], p[1], p[2]).setColor(r, g, b, a);
    }

    @Override
    public AABB getRenderBoundingBox(final AbyssalHeartBlockEntity heart) {
        // Grows the bounds 2.5 blocks past the block, covering the widest ripple ring (outer edge
        // 2.08 from center), so the glow isn't culled while the block itself is offscreen.
        return new AABB(heart.getBlockPos()).inflate(2.5D);
    }

    @Override
    public int getViewDistance() {
        return 96;
    }
}
