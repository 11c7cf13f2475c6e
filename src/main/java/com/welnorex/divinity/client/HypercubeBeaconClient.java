/*
 * Keeps the last beacon position the server sent and, once per frame at the after-particles stage
 * in the Abyss, draws a tesseract there. handle stores the position, the level and the game time
 * of receipt. onRenderLevel asks freshBeacon whether that record still applies, projects the mesh
 * into the shared scratch arrays XYZ and W, and turns them into world points in P. It then queues
 * faces, edge ribbons and vertex stars into one buffer and flushes it with the fog pushed away.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.network.HypercubeBeaconPayload;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/** Draws a slowly turning tesseract at the last beacon position the server sent, while in the Abyss. */
@EventBusSubscriber(modid = "divinity",
        value = Dist.CLIENT)
public final class HypercubeBeaconClient {

    // Two-sided so it reads from every angle.
    private static final RenderType LIGHT = ShaderPackFx.effect(RenderType.create(
            "divinity_hypercube_beacon",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            4096,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false)));

    /**
     * Game ticks after receipt during which a beacon stays drawable; for example, one received at
     * tick 1000 is shown through tick 1300 and dropped at 1301.
     */
    private static final int FORGET_TICKS = 300;
    /** Half-size of the beacon in blocks. */
    private static final double HALF = 60.0;
    /** The mesh half-size, for scaling into world units. */
    private static final double SPAN = 1.71;

    /** How far past its centre the mesh reaches, in units of {@link #HALF}. */
    private static final double REACH = 1.3508771929824561;

    /**
     * Null until the first payload arrives and never cleared afterwards; freshBeacon only ignores
     * it once it is stale or belongs to another level.
     */
    @Nullable
    private static Vec3 beacon;
    private static long receivedAt;
    /**
     * Weak, so a stored level does not keep an old world reachable; freshBeacon compares it by
     * identity with the current level.
     */
    private static WeakReference<ClientLevel> beaconLevel =
            new WeakReference<>(null);

    /**
     * Scratch buffers overwritten each frame: three coordinates for each of the 16 vertices, plus
     * one fourth-axis value per vertex in W.
     */
    private static final float[] XYZ = new float[4 * 4 * 3];
    private static final float[] W = new float[4 * 4];
    /**
     * World positions of the 16 vertices, rebuilt every frame before any geometry is queued.
     */
    private static final Vec3[] P =
            new Vec3[4 * 4];

    private HypercubeBeaconClient() {}

    /**
     * If no level is loaded, the stored reference is empty, so no non-null level will match it
     * later.
     */
    public static void handle(HypercubeBeaconPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        beacon = new Vec3(payload.x(), payload.y(), payload.z());
        beaconLevel = new WeakReference<>(minecraft.level);
        receivedAt = minecraft.level != null ? minecraft.level.getGameTime() : 0L;
    }

    @Nullable
    private static Vec3 freshBeacon(ClientLevel level) {
        // Identity check, so a beacon from an earlier level, or one whose level has been
        // collected, never shows in a new level.
        if (beacon == null || level != beaconLevel.get()) return null;
        long age = level.getGameTime() - receivedAt;
        // A negative age means the level clock is behind the receipt time, so the record is
        // treated as stale as well.
        return age < 0 || age > FORGET_TICKS ? null : beacon;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null
                || !level.dimension().equals(AbyssDimensions.THE_ABYSS)) {
            return;
        }
        // Hidden once the real sky is mostly showing.
        if (PanoptesClient.skyWeight(event.getPartialTick().getGameTimeDeltaPartialTick(false)) > 0.5F) {
            return;
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 cam = camera.getPosition();
        double far = minecraft.gameRenderer.getDepthFar();

        Vec3 at = freshBeacon(level);
        if (at == null) return;

        double half = HALF;
        // Dims with distance past 150 blocks (at most 45% dimmer), and is pulled in toward the
        // camera, shrinking to match, so the whole mesh stays inside the far plane.
        double distance = at.distanceTo(cam);
        // Example: at 150 blocks or closer strength is 1.0, at 425 it is 1 - 0.45 * 0.5 = 0.775,
        // and from 700 on it stays at 0.55.
        float strength = (float) (1.0 - 0.45 * Math.max(0.0, Math.min(1.0, (distance - 150.0) / 550.0)));
        double reach = at.distanceTo(cam) + half * REACH;
        // reach is the distance to the mesh's farthest point. Example: with far 256 and distance
        // 400, reach = 400 + 81.05 = 481.05 and k = 217.6 / 481.05 ≈ 0.452. The max guard keeps
        // the divisor at least 1.
        double k = Math.min(1.0, far * 0.85 / Math.max(1.0, reach));
        // Moving the centre along the camera ray by k and scaling size by the same k keeps the
        // apparent size unchanged. In the example above the centre lands about 181 blocks away and
        // size is about 27.1.
        Vec3 centre = cam.add(at.subtract(cam).scale(k));
        double size = half * k;

        float time = GodbladeVisuals.time();
        // Slow 4D rotation, then a slow turn about the vertical axis.
        TesseractMesh.project(time * 0.0045f, time * 0.0029f + 1.1f, XYZ, W);
        double spin = time * 0.0015;
        double cosSpin = Math.cos(spin);
        double sinSpin = Math.sin(spin);
        double scale = size / SPAN;
        for (int v = 0; v < 16; v++) {
            double vx = XYZ[v * 3] * scale;
            double vy = XYZ[v * 3 + 1] * scale;
            double vz = XYZ[v * 3 + 2] * scale;
            // Rotation about Y in the x-z plane; y is only scaled, so the body turns without
            // tipping.
            P[v] = new Vec3(centre.x + vx * cosSpin - vz * sinSpin,
                    centre.y + vy,
                    centre.z + vx * sinSpin + vz * cosSpin);
        }

        // Line half-width in blocks is 0.45 scaled by k, but never less than 0.16% of the
        // distance, so edges keep their thickness far away; at 500 blocks that floor is 0.8.
        double line = Math.max(0.45 * k * half / 60.0, centre.distanceTo(cam) * 0.0016);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        var consumer = buffers.getBuffer(LIGHT);

        // The faces fill, brightest where the 4th axis leans toward you.
        for (int[] f : TesseractMesh.FACES) {
            // Averages the fourth-axis values of the face's four corners and maps the result to
            // 0..1.
            float near = nearness(W[f[0]] + W[f[1]] + W[f[2]] + W[f[3]], 4);
            // Faces stay faint, at alpha 0.025 to 0.06 before distance dimming, so the edges and
            // stars stand out.
            float alpha = (0.025f + 0.035f * near) * strength;
            quad(consumer, cam, P[f[0]], P[f[1]], P[f[2]], P[f[3]], 0.61f, 0.42f, 1.0f, alpha);
        }
        for (int[] e : TesseractMesh.EDGES) {
            float near = nearness(W[e[0]] + W[e[1]], 2);
            float alpha = (0.55f + 0.45f * near) * strength;
            // A wide, dim amber band four times the line width, with a narrow bright core band
            // drawn over it.
            ribbon(consumer, cam, P[e[0]], P[e[1]], line * 4.0, 0.91f, 0.72f, 0.38f, 0.32f * alpha);
            ribbon(consumer, cam, P[e[0]], P[e[1]], line, 1.0f, 0.96f, 0.84f, 0.95f * alpha);
        }
        for (int v = 0; v < 16; v++) {
            float near = nearness(W[v], 1);
            // Each vertex twinkles between 0.5 and 1.0, with its phase offset by 1.9 radians per
            // index.
            float twinkle = 0.75f + 0.25f * (float) Math.sin(time * 0.13f + v * 1.9f);
            star(consumer, cam, P[v], line * (5.0 + 4.0 * near), 1.0f, 0.93f, 0.78f,
                    0.80f * twinkle * strength);
        }
        star(consumer, cam, centre, line * 14.0, 0.75f, 0.60f, 1.0f, 0.45f * strength);
        star(consumer, cam, centre, line * 5.0, 1.0f, 0.97f, 1.0f, 0.60f * strength);

        // Push the fog out of the way while drawing, then restore it.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // The queued vertices are drawn only inside endBatch, so the fog override must surround
        // that call and be restored straight after it.
        RenderSystem.setShaderFogStart(1e9f);
        RenderSystem.setShaderFogEnd(1e9f);
        buffers.endBatch(LIGHT);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    /** 0 = on the far side of the body (dim), 1 = leaning toward you (bright). */
    private static float nearness(float w, int vertices) {
        // Example: an average w of -1.8 or lower gives 0, an average of 0 gives 0.5, and 1.8 or
        // higher gives 1.
        return Math.max(0.0f, Math.min(1.0f, ((w / vertices) + 1.8f) / 3.6f));
    }

    /**
     * Emits two quads along a-b; each runs from an outer edge at zero alpha to the centre line at
     * full alpha, giving a soft band of half-width width.
     */
    private static void ribbon(VertexConsumer consumer,
                               Vec3 cam, Vec3 a, Vec3 b, double width,
                               float r, float g, float bl, float alpha) {
        Vec3 d = b.subtract(a);
        Vec3 view = a.add(b).scale(0.5).subtract(cam);
        // Perpendicular to both the edge and the line of sight, so the band faces the camera.
        Vec3 side = d.cross(view);
        // Skips edges of near-zero length or edges pointing straight at the camera, where the
        // cross product cannot be normalised.
        if (side.lengthSqr() < 1.0e-8) return;
        side = side.normalize().scale(width);
        vertex(consumer, cam, a.subtract(side), r, g, bl, 0.0f);
        vertex(consumer, cam, a, r, g, bl, alpha);
        vertex(consumer, cam, b, r, g, bl, alpha);
        vertex(consumer, cam, b.subtract(side), r, g, bl, 0.0f);
        vertex(consumer, cam, a, r, g, bl, alpha);
        vertex(consumer, cam, a.add(side), r, g, bl, 0.0f);
        vertex(consumer, cam, b.add(side), r, g, bl, 0.0f);
        vertex(consumer, cam, b, r, g, bl, alpha);
    }

    /**
     * Four quads, each from the bright centre out to two rim points and a pinched point between
     * them, with every outer vertex at zero alpha, form a four-pointed glow facing the camera.
     */
    private static void star(VertexConsumer consumer,
                             Vec3 cam, Vec3 p, double radius,
                             float r, float g, float b, float alpha) {
        Vec3 view = p.subtract(cam);
        if (view.lengthSqr() < 1.0e-6) return;
        view = view.normalize();
        // Uses world X instead of up when the view is nearly vertical, so the cross product does
        // not collapse.
        Vec3 ref = Math.abs(view.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = view.cross(ref).normalize().scale(radius);
        Vec3 v = view.cross(u).normalize().scale(radius);
        Vec3[] rim = {p.add(u), p.add(v), p.subtract(u), p.subtract(v)};
        for (int i = 0; i < 4; i++) {
            Vec3 q0 = rim[i];
            Vec3 q1 = rim[(i + 1) % 4];
            vertex(consumer, cam, p, r, g, b, alpha);
            vertex(consumer, cam, q0, r, g, b, 0.0f);
            // The midpoint of the two rim points, moved 40% of the way toward the centre, makes
            // the edge between the points concave.
            vertex(consumer, cam, q0.add(q1).scale(0.5).add(p.subtract(q0.add(q1).scale(0.5)).scale(0.4)), r, g, b, 0.0f);
            vertex(consumer, cam, q1, r, g, b, 0.0f);
        }
    }

    private static void quad(VertexConsumer consumer,
                             Vec3 cam, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float r, float g, float bl, float alpha) {
        vertex(consumer, cam, a, r, g, bl, alpha);
        vertex(consumer, cam, b, r, g, bl, alpha);
        vertex(consumer, cam, c, r, g, bl, alpha);
        vertex(consumer, cam, d, r, g, bl, alpha);
    }

    private static void vertex(VertexConsumer consumer,
                               Vec3 cam, Vec3 p, float r, float g, float b, float alpha) {
        // Positions are sent relative to the camera so the float coordinates stay small; alpha is
        // clamped here, so callers need not clamp it.
        consumer.addVertex((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, Math.max(0.0f, Math.min(1.0f, alpha)));
    }
}
