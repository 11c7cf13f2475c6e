package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.colossus.EnergyBolt;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side drawing of {@link EnergyBolt} bolts into render buffers.
 */
final class EnergyBolts {

    /** Reused vertex scratch for one triangle. */
    private static final float[] buf = new float[9];
    /**
     * These scratch arrays are shared by every call, so draw must not be re-entered or run on more
     * than one thread.
     */
    private static final int[] col = new int[3];

    private EnergyBolts() {}

    /**
     * Draws one bolt from the tail ({@code tx, ty, tz}) to the head
     * ({@code hx, hy, hz}), both given in the pose's local frame and scaled by
     * {@code unit}; they are transformed by the pose so the camera sits at the
     * origin.
     *
     * @param time   ticks plus partial tick, for the animation
     * @param unit   scale applied to the tail and head offsets
     */
    static void draw(PoseStack pose, MultiBufferSource buffer,
                     float tx, float ty, float tz,
                     float hx, float hy, float hz,
                     float unit, EnergyBolt.Style style, float distance, float time) {
        Matrix4f m = pose.last().pose();
        // Through the pose, both ends become camera-relative, which is why eye is the origin.
        Vector3f t = m.transformPosition(new Vector3f(tx * unit, ty * unit, tz * unit));
        Vector3f h = m.transformPosition(new Vector3f(hx * unit, hy * unit, hz * unit));
        double[] tail = {t.x, t.y, t.z};
        double[] head = {h.x, h.y, h.z};
        double[] eye = {0d, 0d, 0d};          // the camera sits at the origin

        // The textured body, at full brightness.
        VertexConsumer solid = buffer.getBuffer(DivinityRenderTypes.emissive(ColossusSkins.bolt()));
        // This pass only collects body vertices; the ray callback is null. They are lit at full
        // brightness with an upward normal.
        EnergyBolt.draw(tail, head, eye, style, distance, time,
                (x, y, z, u, v, argb) -> solid.addVertex((float) x, (float) y, (float) z, argb,
                        u, v, OverlayTexture.NO_OVERLAY, 0xF000F0, 0f, 1f, 0f), null);

        // The glow rays.
        VertexConsumer hot = buffer.getBuffer(DivinityRenderTypes.rays());
        // The counter is kept in an array so the lambdas can change it. It groups incoming
        // vertices into triangles of three.
        int[] n = {0};
        EnergyBolt.draw(tail, head, eye, style, distance, time, null,
                (x, y, z, u, v, argb) -> {
                    int k = n[0]++;
                    buf[k * 3] = (float) x; buf[k * 3 + 1] = (float) y; buf[k * 3 + 2] = (float) z;
                    col[k] = argb;
                    // A vertex is only written once the third vertex of a triangle arrives.
                    if (n[0] == 3) {
                        n[0] = 0;
                        // Both windings, so the triangle shows from either side.
                        for (int i = 0; i < 3; i++) {
                            hot.addVertex(buf[i * 3], buf[i * 3 + 1], buf[i * 3 + 2]).setColor(col[i]);
                        }
                        for (int i = 2; i >= 0; i--) {
                            hot.addVertex(buf[i * 3], buf[i * 3 + 1], buf[i * 3 + 2]).setColor(col[i]);
                        }
                    }
                });

        // The heart, drawn into the depth-writing ray buffer.
        VertexConsumer core = buffer.getBuffer(DivinityRenderTypes.raysDepth());
        // The counter is reset so the heart starts on a fresh triangle even if the ray pass ended
        // partway through one.
        n[0] = 0;
        // Heart vertices are written as positions only, doubled like the rays.
        EnergyBolt.heart(tail, head, eye, style, distance,
                (x, y, z, u, v, argb) -> {
                    int k = n[0]++;
                    buf[k * 3] = (float) x; buf[k * 3 + 1] = (float) y; buf[k * 3 + 2] = (float) z;
                    if (n[0] == 3) {
                        n[0] = 0;
                        for (int i = 0; i < 3; i++) {
                            core.addVertex(buf[i * 3], buf[i * 3 + 1], buf[i * 3 + 2]);
                        }
                        for (int i = 2; i >= 0; i--) {
                            core.addVertex(buf[i * 3], buf[i * 3 + 1], buf[i * 3 + 2]);
                        }
                    }
                });
    }
}
