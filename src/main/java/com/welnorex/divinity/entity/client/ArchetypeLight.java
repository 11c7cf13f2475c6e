package com.welnorex.divinity.entity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Procedural light meshes for the archetypes. */
public final class ArchetypeLight {
    /**
     * Atlas size in texels; every u is divided by TEX_W and every v by TEX_H to get 0..1 texture
     * coordinates.
     */
    private static final float TEX_W = 128f;
    private static final float TEX_H = 64f;
    // The halo ring strip in the atlas starts at u = 64 and spans 64 texels.
    private static final float HALO_U = 64f;
    private static final float HALO_V = 44f;
    private static final float HALO_LEN = 64f;
    // The single atlas texel every beam vertex samples.
    private static final float LIGHT_U = 0.96875f;
    private static final float LIGHT_V = 0.9375f;

    private ArchetypeLight() {
    }

    /**
     * A flat ring band in the XZ plane, centred on the local origin, spanning radius
     * {@code radius} ± {@code band}/2 and {@code thick} deep, all in model pixels.
     */
    public static void ring(PoseStack poseStack, VertexConsumer out, float radius, float band,
            float thick, int segments, int color, int light, int overlay) {
        PoseStack.Pose pose = poseStack.last();
        // Sizes arrive in model pixels and are divided by 16 to get blocks. For example, radius 8
        // and band 2 give an inner radius of 7/16 and an outer radius of 9/16.
        float rInner = (radius - band * 0.5f) / 16f;
        float rOuter = (radius + band * 0.5f) / 16f;
        float halfH = thick * 0.5f / 16f;
        // A segments count of zero or less draws nothing.
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Each segment takes an equal slice of the 64-texel halo strip, so the strip wraps
            // once around the ring. With 16 segments, segment i spans u (64+4i)/128 to
            // (68+4i)/128.
            float u0 = (HALO_U + HALO_LEN * i / segments) / TEX_W;
            float u1 = (HALO_U + HALO_LEN * (i + 1) / segments) / TEX_W;
            // These are one-texel rows from 44 to 48 of the 64-texel height. The outer wall uses
            // 44–45, the bottom 45–46, the inner wall 46–47 and the top 47–48.
            float vT = 44f / 64f, vMid = 45f / 64f, vB = 46f / 64f, vEdge = 47f / 64f, vO = 48f / 64f;
            // bottom face, then top face
            quad(out, pose, color, light, overlay, 0, -1, 0,
                    rOuter * c0, -halfH, rOuter * s0, u0, vMid,
                    rOuter * c1, -halfH, rOuter * s1, u1, vMid,
                    rInner * c1, -halfH, rInner * s1, u1, vB,
                    rInner * c0, -halfH, rInner * s0, u0, vB);
            quad(out, pose, color, light, overlay, 0, 1, 0,
                    rInner * c0, halfH, rInner * s0, u0, vEdge,
                    rInner * c1, halfH, rInner * s1, u1, vEdge,
                    rOuter * c1, halfH, rOuter * s1, u1, vO,
                    rOuter * c0, halfH, rOuter * s0, u0, vO);
            // outer and inner side walls, normals taken at the segment's mid angle
            float midA = (a0 + a1) * 0.5f, mc = Mth.cos(midA), ms = Mth.sin(midA);
            // Each wall quad is flat and gets one radial normal, so lighting steps slightly from
            // segment to segment.
            quad(out, pose, color, light, overlay, mc, 0, ms,
                    rOuter * c0, halfH, rOuter * s0, u0, vMid,
                    rOuter * c1, halfH, rOuter * s1, u1, vMid,
                    rOuter * c1, -halfH, rOuter * s1, u1, vT,
                    rOuter * c0, -halfH, rOuter * s0, u0, vT);
            quad(out, pose, color, light, overlay, -mc, 0, -ms,
                    rInner * c0, -halfH, rInner * s0, u0, vB,
                    rInner * c1, -halfH, rInner * s1, u1, vB,
                    rInner * c1, halfH, rInner * s1, u1, vEdge,
                    rInner * c0, halfH, rInner * s0, u0, vEdge);
        }
    }

    /**
     * A square-section beam of light from {@code from} to {@code to} (mesh-local coords),
     * {@code width} across, textured with the atlas's light texel.
     */
    public static void beam(PoseStack poseStack, VertexConsumer out, Vector3f from, Vector3f to,
            float width, int color, int light, int overlay) {
        Vector3f dir = new Vector3f(to).sub(from);
        float length = dir.length();
        // When from and to coincide there is no direction to normalise, so no mesh is emitted.
        if (length < 1.0e-4f) {
            return;
        }
        dir.div(length);
        // pick a reference axis that is not nearly parallel to the beam
        Vector3f side = Math.abs(dir.y) < 0.95f
                ? new Vector3f(0f, 1f, 0f).cross(dir)
                : new Vector3f(1f, 0f, 0f).cross(dir);
        side.normalize().mul(width * 0.5f);
        // up is perpendicular to both dir and side, so the two span the cross-section. Each is
        // half the width, putting corners at ±width/2 on both axes.
        Vector3f up = new Vector3f(dir).cross(side).normalize().mul(width * 0.5f);
        PoseStack.Pose pose = poseStack.last();
        // the four faces of a square tube around the centre line
        Vector3f[] corner = {new Vector3f(side).add(up), new Vector3f(side).sub(up),
                new Vector3f(side).negate().sub(up), new Vector3f(side).negate().add(up)};
        for (int i = 0; i < 4; i++) {
            Vector3f a = corner[i], b = corner[(i + 1) % 4];
            // Two adjacent corners sum to the face centre. For example, (side+up) + (side-up) =
            // 2·side, so the normal points along side.
            Vector3f n = new Vector3f(a).add(b).normalize(); // outward face normal
            // All four vertices sample one texel, so the beam is a single flat colour tinted by
            // color.
            quad(out, pose, color, light, overlay, n.x, n.y, n.z,
                    from.x + a.x, from.y + a.y, from.z + a.z, LIGHT_U, LIGHT_V,
                    to.x + a.x, to.y + a.y, to.z + a.z, LIGHT_U, LIGHT_V,
                    to.x + b.x, to.y + b.y, to.z + b.z, LIGHT_U, LIGHT_V,
                    from.x + b.x, from.y + b.y, from.z + b.z, LIGHT_U, LIGHT_V);
        }
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose, int color, int light,
            int overlay, float nx, float ny, float nz,
            float x0, float y0, float z0, float u0, float v0,
            float x1, float y1, float z1, float u1, float v1,
            float x2, float y2, float z2, float u2, float v2,
            float x3, float y3, float z3, float u3, float v3) {
        vertex(out, pose, color, light, overlay, nx, ny, nz, x0, y0, z0, u0, v0);
        vertex(out, pose, color, light, overlay, nx, ny, nz, x1, y1, z1, u1, v1);
        vertex(out, pose, color, light, overlay, nx, ny, nz, x2, y2, z2, u2, v2);
        vertex(out, pose, color, light, overlay, nx, ny, nz, x3, y3, z3, u3, v3);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, int color, int light,
            int overlay, float nx, float ny, float nz, float x, float y, float z, float u, float v) {
        out.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(overlay)
                .setLight(light).setNormal(pose, nx, ny, nz);
    }
}
