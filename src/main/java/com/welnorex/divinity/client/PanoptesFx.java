package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * World FX geometry shared by the boss renderers: cones, flat ground discs/rings, sigils and
 * beams, drawn with a lightning-style render type on the weather target.
 */
public final class PanoptesFx {

    /**
     * The arguments are a 1536-byte buffer, no crumbling and sorting on upload, which keeps the
     * translucent quads ordered. Because depth is never written, these effects cannot hide each
     * other or later geometry.
     */
    public static final RenderType LIGHT = ShaderPackFx.effect(RenderType.create("divinity_panoptes_light",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    // Same recipe as vanilla's lightning: write color only, never depth.
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setOutputState(RenderStateShard.WEATHER_TARGET)
                    .createCompositeState(false)));

    /**
     * Facet count for cones: each cone is drawn as 10 quads.
     */
    private static final int SIDES = 10;

    private PanoptesFx() {
    }

    /** A faceted cone from a (radius a) to b (radius b); with rb=0 it terminates in points. */
    public static void cone(VertexConsumer c, Matrix4f pose, Vec3 a, Vec3 b, float ra, float rb,
                            float r, float g, float bl, float aa, float ab) {
        Vec3 dir = b.subtract(a);
        // A zero-length axis cannot be normalized, so degenerate cones draw nothing.
        if (dir.lengthSqr() < 1.0e-6) return;
        Vec3 forward = dir.normalize();
        Vec3 side = forward.cross(new Vec3(0, 1, 0));
        // For a vertical axis the cross product with world up is near zero, so the x axis is used
        // as the side vector instead.
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(forward).normalize();
        // The edge at a uses alpha aa and the edge at b uses alpha ab, which gives every cone a
        // fade along its axis.
        for (int i = 0; i < SIDES; i++) {
            double t0 = Math.PI * 2.0 * i / SIDES;
            double t1 = Math.PI * 2.0 * (i + 1) / SIDES;
            Vec3 s0 = side.scale(Math.cos(t0)).add(up.scale(Math.sin(t0)));
            Vec3 s1 = side.scale(Math.cos(t1)).add(up.scale(Math.sin(t1)));
            quad(c, pose, a.add(s0.scale(ra)), a.add(s1.scale(ra)),
                    b.add(s1.scale(rb)), b.add(s0.scale(rb)), r, g, bl, aa, ab);
        }
    }

    /** A fan disc flat on the ground, slowly turning. */
    public static void disc(VertexConsumer c, Matrix4f pose, Vec3 center, float radius,
                            float r, float g, float b, float a, float time) {
        // Each layer sits at its own small height above the centre: disc 0.06, ring 0.07 and sigil
        // star 0.08.
        Vec3 up = center.add(0, 0.06, 0);
        int n = 20;
        double turn = time * 0.02;
        for (int i = 0; i < n; i++) {
            double t0 = turn + Math.PI * 2.0 * i / n;
            double t1 = turn + Math.PI * 2.0 * (i + 1) / n;
            Vec3 p0 = up.add(Math.cos(t0) * radius, 0, Math.sin(t0) * radius);
            Vec3 p1 = up.add(Math.cos(t1) * radius, 0, Math.sin(t1) * radius);
            // Two vertices share the centre, so each quad is a triangle: alpha a at the centre
            // fading to 0 at the rim.
            quad(c, pose, up, up, p1, p0, r, g, b, a, 0f); // fan from the center, fading out
        }
    }

    /** A flat ring strip between radii r0 and r1. */
    public static void ring(VertexConsumer c, Matrix4f pose, Vec3 center, float r0, float r1,
                            float r, float g, float b, float a, float turn) {
        Vec3 up = center.add(0, 0.07, 0);
        int n = 32;
        for (int i = 0; i < n; i++) {
            double t0 = turn + Math.PI * 2.0 * i / n;
            double t1 = turn + Math.PI * 2.0 * (i + 1) / n;
            // Either radius may be the larger one. The sigil passes r0 smaller than r1, and the
            // strip is drawn between them either way.
            Vec3 outer0 = up.add(Math.cos(t0) * r0, 0, Math.sin(t0) * r0);
            Vec3 outer1 = up.add(Math.cos(t1) * r0, 0, Math.sin(t1) * r0);
            Vec3 inner0 = up.add(Math.cos(t0) * r1, 0, Math.sin(t0) * r1);
            Vec3 inner1 = up.add(Math.cos(t1) * r1, 0, Math.sin(t1) * r1);
            quad(c, pose, outer0, outer1, inner1, inner0, r, g, b, a, a);
        }
    }

    /**
     * The ground sigil: two counter-rotating rings, an eight-spoke star and a slow ground
     * disc; charging makes it brighter and whiter, locked makes it pulse.
     */
    public static void sigil(VertexConsumer c, Matrix4f pose, Vec3 center, float radius,
                             float charge, boolean locked, float time) {
        // When locked, the pulse swings between 0.55 and 1.0 through |sin|.
        float pulse = locked ? (0.55f + 0.45f * (float) Math.abs(Math.sin(time * 0.9f))) : 1f;
        // Charge is expected in 0..1. At charge 1 the colour is r 1, g 0.85 with alpha 0.85 before
        // the pulse.
        float r = 0.65f + 0.35f * charge;
        float g = 0.35f + 0.5f * charge;
        float b = 1f;
        float a = (0.35f + 0.5f * charge) * pulse;
        ring(c, pose, center, radius - 0.18f, radius, r, g, b, a, time * 0.02f);
        ring(c, pose, center, radius * 0.7f - 0.1f, radius * 0.7f, r, g, b, a * 0.8f, -time * 0.03f);
        disc(c, pose, center, radius, r * 0.6f, g * 0.4f, b * 0.8f, a * 0.35f, time);
        // star: eight crossing spokes slowly turning
        Vec3 up = center.add(0, 0.08, 0);
        double turn = time * 0.04;
        for (int i = 0; i < 8; i++) {
            // Each spoke joins points 135 degrees apart (i and i+3 steps of 45 degrees), and the
            // eight chords form the star. The 0.97 factor keeps the tips inside the outer ring.
            double t0 = turn + Math.PI * i / 4.0;
            double t1 = turn + Math.PI * (i + 3) / 4.0;
            Vec3 p0 = up.add(Math.cos(t0) * radius * 0.97, 0, Math.sin(t0) * radius * 0.97);
            Vec3 p1 = up.add(Math.cos(t1) * radius * 0.97, 0, Math.sin(t1) * radius * 0.97);
            double w = 0.06;
            // Perpendicular in the ground plane, so each spoke is 0.12 wide.
            Vec3 perp = new Vec3(p1.z - p0.z, 0, p0.x - p1.x).normalize().scale(w);
            quad(c, pose, p0.add(perp), p0.subtract(perp), p1.subtract(perp), p1.add(perp), r, g, b, a * 0.9f, a * 0.9f);
        }
    }

    /** A light column: two cones from the sky down to the ground and a disc at the base. */
    public static void pillar(VertexConsumer c, Matrix4f pose, Vec3 base, float radius,
                              float height, float strength) {
        Vec3 top = base.add(0, height, 0);
        // cold outer cone: wide at the ground, narrower and fading out toward the sky
        cone(c, pose, top, base, radius * 0.5f, radius, 0.85f, 0.75f, 1f, 0f, 0.75f * strength);
        // hot core: thin cone brighter at the ground
        cone(c, pose, top, base, radius * 0.18f, radius * 0.35f, 1f, 0.98f, 0.92f, 0.2f * strength, 1f * strength);
        // the glow disc at the base
        disc(c, pose, base, radius * 1.3f, 1f, 0.9f, 1f, 0.9f * strength, 0f);
    }

    /** A flickering beam from origin to target: a hot core inside a violet sheath. */
    public static void beam(VertexConsumer c, Matrix4f pose, Vec3 from, Vec3 to, float width,
                            float intensity, float time) {
        float flicker = 0.85f + 0.15f * (float) Math.sin(time * 1.7f);
        // Equal radii at both ends make a cylinder. The flicker scales the width between 0.7 and
        // 1.0.
        cone(c, pose, from, to, width * 0.35f * flicker, width * 0.35f * flicker,
                1f, 0.98f, 0.92f, 0.95f * intensity, 0.85f * intensity);
        cone(c, pose, from, to, width * flicker, width * flicker,
                0.62f, 0.36f, 1f, 0.4f * intensity, 0.3f * intensity);
    }

    /** A thin aim laser for focus targeting; wider and pulsing once locked. */
    public static void aim(VertexConsumer c, Matrix4f pose, Vec3 from, Vec3 to, float width,
                           boolean locked, float time) {
        float pulse = locked ? (0.6f + 0.4f * (float) Math.abs(Math.sin(time * 1.1f))) : 0.55f;
        float w = locked ? width * 2.2f : width;
        cone(c, pose, from, to, w, w, locked ? 1f : 0.75f, locked ? 0.95f : 0.45f, 1f, pulse, pulse * 0.7f);
    }

    public static void quad(VertexConsumer c, Matrix4f pose, Vec3 a0, Vec3 a1, Vec3 b1, Vec3 b0,
                            float r, float g, float b, float aA, float aB) {
        vertex(c, pose, a0, r, g, b, aA);
        vertex(c, pose, a1, r, g, b, aA);
        vertex(c, pose, b1, r, g, b, aB);
        vertex(c, pose, b0, r, g, b, aB);
    }

    private static void vertex(VertexConsumer c, Matrix4f pose, Vec3 v, float r, float g, float b, float a) {
        // Negative alpha is clamped to 0, but values above 1 are passed through unchanged.
        c.addVertex(pose, (float) v.x, (float) v.y, (float) v.z).setColor(r, g, b, Math.max(0f, a));
    }
}
