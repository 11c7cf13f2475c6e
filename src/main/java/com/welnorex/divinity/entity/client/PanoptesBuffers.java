/*
 * Routes mesh vertices into a MultiBufferSource, caching one VertexConsumer per layer so each
 * layer's buffer is requested at most once per begin/end span. begin stores the pose and buffer
 * source and clears the cache, the vertex methods read both, so they must only run after begin;
 * end drops every reference.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.DivinityRenderTypes;
import com.welnorex.divinity.client.PanoptesFx;
import com.welnorex.divinity.client.PanoptesMesh;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Mesh sink that writes into real render buffers: void vertices into the end portal layer,
 * textured vertices into the iris, sun or moon layer, and tinted vertices into the light layer.
 * Buffers are fetched lazily between {@link #begin} and {@link #end}.
 */
public final class PanoptesBuffers implements PanoptesMesh.Sink {

    public static final ResourceLocation IRIS = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/entity/panoptes/iris.png");
    public static final ResourceLocation SUN = ResourceLocation.withDefaultNamespace("textures/environment/sun.png");
    static final ResourceLocation MOON = ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");

    private Matrix4f pose;
    private MultiBufferSource buffers;
    private VertexConsumer voids, light;
    /**
     * Consumers for texVertex, indexed by its t argument, so t must lie in 0..2.
     */
    private final VertexConsumer[] tex = new VertexConsumer[3];

    public PanoptesBuffers begin(Matrix4f pose, MultiBufferSource buffers) {
        this.pose = pose;
        this.buffers = buffers;
        this.voids = this.light = null;
        // Clearing cached consumers keeps one from an earlier buffer source being reused with a
        // new one.
        for (int i = 0; i < tex.length; i++) tex[i] = null;
        return this;
    }

    public void end() {
        pose = null;
        buffers = null;
        voids = light = null;
        for (int i = 0; i < tex.length; i++) tex[i] = null;
    }

    @Override
    public void voidVertex(float x, float y, float z) {
        // Void vertices carry position only; the pose matrix transforms them.
        if (voids == null) voids = buffers.getBuffer(DivinityRenderTypes.endPortal());
        voids.addVertex(pose, x, y, z);
    }

    @Override
    public void texVertex(int t, float x, float y, float z, float u, float v, float r, float g, float b, float a) {
        // A null slot means this layer has not been fetched since begin.
        VertexConsumer c = tex[t];
        if (c == null) {
            // 1 = sun, 2 = moon, anything else = iris
            RenderType type = switch (t) {
                case 1 -> DivinityRenderTypes.eyes(SUN);
                case 2 -> DivinityRenderTypes.eyes(MOON);
                default -> DivinityRenderTypes.emissive(IRIS);
            };
            c = tex[t] = buffers.getBuffer(type);
        }
        // Texture vertices take colour and alpha from the caller but always use full-bright light,
        // no overlay and a fixed upward normal.
        c.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(0f, 1f, 0f);
    }

    @Override
    public void lightVertex(float x, float y, float z, float r, float g, float b, float a) {
        // Light vertices write only position and colour.
        if (light == null) light = buffers.getBuffer(PanoptesFx.LIGHT);
        light.addVertex(pose, x, y, z).setColor(r, g, b, a);
    }
}
