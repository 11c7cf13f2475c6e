package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.behemoth.BehemothDomain;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * The behemoth domain's mist on the client. The fog colour and fog planes are pulled toward the
 * mist as the camera goes into the domain, and a veil and a distant cloud bank are drawn over the
 * sky. Everything follows the camera's distance to the core ({@link BehemothDomain#through}),
 * measured once per frame.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class BehemothMist {

    /** Mist colour at the domain's edge and at its heart, scaled by the sky's brightness. */
    private static final float[] EDGE = {0.31f, 0.34f, 0.29f};
    private static final float[] HEART = {0.12f, 0.14f, 0.115f};

    /** This frame's measure ({@link #measure}); every hook reads it. */
    private static double distance = Double.MAX_VALUE;
    private static float depth;      // 0 outside the domain
    private static float entry;      // 0 outside the domain
    private static double visibility = Double.MAX_VALUE;
    /** How much of the distant cloud bank shows; zero close to the core. */
    private static float bankSeen;
    /** Brightness of the incoming fog colour, floored; scales the mist colour. */
    private static float light = 1f;
    /** This frame's mist colour. */
    private static final float[] COLOUR = new float[3];

    private BehemothMist() {
    }

    /** Light factor at the camera's current distance to the domain, 1 outside it. */
    public static float darkness() {
        return darkness;
    }

    /** How far the camera is into the domain, 0 outside it. */
    static float entry() {
        return entry;
    }

    private static volatile float darkness = 1f;

    /**
     * Measures the camera's distance to the domain once per frame, so every hook reads the same
     * values.
     */
    private static void measure(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Vec3 eye = camera.getPosition();
        // Fog hooks fire for every dimension; measure the domain only where it can stand.
        if (level == null || !BehemothClient.known(level) || !AbyssDimensions.sameLayer(level, eye.y, BehemothClient.y())) {
            // These are the outside values, so every hook sees no mist.
            distance = Double.MAX_VALUE;
            bankSeen = 0f;
            depth = 0f;
            entry = 0f;
            visibility = Double.MAX_VALUE;
            darkness = 1f;
            return;
        }
        double dx = eye.x - BehemothClient.x();
        double dz = eye.z - BehemothClient.z();
        // True Euclidean horizontally.
        double real = Math.sqrt(dx * dx + dz * dz);
        distance = BehemothDomain.through(real, BehemothHeartClient.mist(level));
        // No bank close to the core.
        bankSeen = real < 9550.0 ? 0f : BehemothDomain.wall(distance);
        depth = BehemothDomain.depth(distance);
        entry = BehemothDomain.entry(distance);
        visibility = BehemothDomain.visibility(distance);
        darkness = BehemothDomain.light(distance);
    }

    /** True when something else owns the fog: a fluid at the camera, or blindness or darkness on
     * the camera's entity. */
    private static boolean ownFog(Camera camera) {
        // && binds tighter than ||, so the effect checks apply only when the entity is a
        // LivingEntity.
        return camera.getFluidInCamera() != FogType.NONE
                || camera.getEntity() instanceof LivingEntity seer
                && (seer.hasEffect(MobEffects.BLINDNESS) || seer.hasEffect(MobEffects.DARKNESS));
    }

    private static void colour(float k, float[] out) {
        for (int i = 0; i < 3; i++) {
            // The brightness factor runs from 0.2875, when light is at its 0.05 floor, up to 1 at
            // full light.
            out[i] = Mth.lerp(k, EDGE[i], HEART[i]) * (0.25f + 0.75f * light);
        }
    }

    /** Measures this frame and blends the fog colour toward the mist by how far in the camera is. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // The other hooks only read the fields this call stores and never measure for themselves,
        // so this must stay the first thing done in the frame's fog work.
        measure(event.getCamera());
        float r = event.getRed();
        float g = event.getGreen();
        float b = event.getBlue();
        // Luminance of the incoming fog colour, floored.
        light = Mth.clamp((0.2126f * r + 0.7152f * g + 0.0722f * b) / 0.75f, 0.05f, 1f);
        // The mist colour is stored before the early return below, because the veil reads it
        // whenever it is drawn. The 0.6 power lifts shallow depths: a depth of 0.5 gives about
        // 0.66.
        colour((float) Math.pow(depth, 0.6), COLOUR);
        if (entry <= 0f || ownFog(event.getCamera())) {
            return;
        }
        event.setRed(Mth.lerp(entry, r, COLOUR[0]));
        event.setGreen(Mth.lerp(entry, g, COLOUR[1]));
        event.setBlue(Mth.lerp(entry, b, COLOUR[2]));
    }

    /**
     * Low priority and receiveCanceled let this run after other handlers, even ones that
     * cancelled, so its values are the ones that stand.
     */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Fog inside lava, water or powder snow is left to the game.
        if (entry <= 0f || ownFog(event.getCamera()) || event.getType() != FogType.NONE) {
            return;
        }
        float near = event.getNearPlaneDistance();
        float far = event.getFarPlaneDistance();
        if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            // The sky's fog closes in as the camera goes deeper.
            event.setNearPlaneDistance(0f);
            // At full entry the far plane shrinks to 2% of its value, and it never goes below 1.
            event.setFarPlaneDistance(Math.max(1f, far * (1f - 0.98f * entry)));
        } else {
            // Terrain fog ends at the domain's visibility.
            float capped = (float) Math.min(far, visibility);
            event.setFarPlaneDistance(capped);
            // Near never moves out past the incoming near. At full entry it sits at 6% of the
            // capped far plane.
            event.setNearPlaneDistance(Math.min(near, capped * (1f - 0.94f * entry)));
            if (entry > 0.3f) {
                event.setFogShape(FogShape.SPHERE);
            }
        }
        // Cancelled so the values set here are the ones applied.
        event.setCanceled(true);
    }

    /** Upper bound on the radius the sky veil and bank are drawn at. */
    private static final float DRAWN_AT = 256f;

    /**
     * Fog values for a shader pack: slots 0 and 1 are fog start and end, 2 and 3 scale factors,
     * 4 to 6 the bank colour and 7 the bank's strength (0 inside the domain).
     */
    static void bodyFog(double start, double end, float[] out) {
        // Cleared on every call, so slot 7 is never left over from an earlier frame.
        out[7] = 0f;
        if (entry > 0f) {
            // The end is at least 160 and never beyond the incoming end. For example, a visibility
            // of 40 gives 240.
            double e = Math.min(end, Math.max(160.0, visibility * 6.0));
            out[0] = (float) Math.min(start, e * (1.0 - 0.95 * entry));
            out[1] = (float) e;
            float veil = BehemothDomain.veil(distance);
            out[2] = Mth.lerp(entry, 1f, veil);
            // Darker toward the heart.
            out[3] = Mth.lerp(entry, 1f, veil - 0.4f * (float) Math.pow(depth, 1.5));
        } else {
            out[0] = (float) start;
            out[1] = (float) end;
            // The bank fades in over 450 blocks past the distance of 10000.
            float through = bankSeen * smooth((float) ((distance - 10000.0) / 450.0));
            // This writes to its own array, so the veil colour held in COLOUR for the frame is
            // left alone. A factor of 0 gives the edge colour.
            colour(0f, COLOUR_OUT);
            System.arraycopy(COLOUR_OUT, 0, out, 4, 3);
            out[7] = through;
            out[2] = 1f - 0.03f * through;
            out[3] = 1f - 0.08f * through;
        }
    }

    private static final float[] COLOUR_OUT = new float[3];

    private static final float[][] PUFFS = BehemothDomain.bank();

    /** Sides of each puff's ring. */
    private static final int AROUND = 18;

    /** Smoothstep over [0, 1]. */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** Draws the veil and bank right after the sky, unless a shader pack is active. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // While a shader pack is active, the drawing goes through drawOverPack instead.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || ShaderPackOverlay.active()) {
            return;
        }
        drawSky(event.getModelViewMatrix(), event.getCamera(), false);
    }

    /** Whether {@link #drawOverPack} has anything to draw. */
    static boolean drawsOverSky(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        return level != null && BehemothClient.known(level) && !ownFog(camera)
                && (entry > 0f || bankSeen > 0.004f);
    }

    /** Draws the veil and bank under a shader pack, depth-tested against what the pack drew. */
    static void drawOverPack(Matrix4f view, Camera camera) {
        drawSky(view, camera, true);
    }

    /**
     * The draw behind both placements. The radius is half the renderer's far plane, capped at
     * {@link #DRAWN_AT}.
     */
    private static void drawSky(Matrix4f view, Camera camera, boolean overPack) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || !BehemothClient.known(level) || ownFog(camera)) {
            return;
        }
        float seen = bankSeen;
        // This 0.004 threshold must match the one in drawsOverSky.
        if (entry <= 0f && seen <= 0.004f) {
            return;
        }
        Matrix4f pose = new Matrix4f(view);
        // At half the far plane, even the cube's corners (r times the square root of 3, about 0.87
        // of the far plane) stay inside it. For example, a far plane of 384 gives a radius of 192.
        float r = Math.min(DRAWN_AT, minecraft.gameRenderer.getDepthFar() * 0.5f);
        RenderSystem.disableCull();
        // Nothing drawn here writes depth, so it never hides what is drawn later.
        RenderSystem.depthMask(false);
        if (overPack) {
            // Over a shader pack, the veil is tested against the pack's depth so nearer geometry
            // stays in front. Right after the sky there is nothing to test against.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Resets the shader colour to white so a tint left behind by earlier draws doesn't scale
        // the vertex colours.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        if (entry > 0f) {
            // The veil is never fully opaque, even at full entry.
            veil(builder, pose, r, entry * 0.985f);
        }
        if (seen > 0.004f) {
            bank(builder, pose, r, camera.getPosition(), seen);
        }
        MeshData mesh = builder.build();
        // Building yields null when no vertex was added, for example when every puff was skipped.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /** A cube of half-size {@code r} around the camera in the mist colour, two triangles a face. */
    private static void veil(BufferBuilder builder, Matrix4f pose, float r, float alpha) {
        float red = COLOUR[0];
        float green = COLOUR[1];
        float blue = COLOUR[2];
        // Corner i takes +r on x, y and z where bits 0, 1 and 2 of i are set.
        float[][] corners = new float[8][];
        for (int i = 0; i < 8; i++) {
            corners[i] = new float[] {(i & 1) != 0 ? r : -r, (i & 2) != 0 ? r : -r, (i & 4) != 0 ? r : -r};
        }
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        for (int[] face : faces) {
            float[] a = corners[face[0]];
            float[] b = corners[face[1]];
            float[] c = corners[face[2]];
            float[] d = corners[face[3]];
            builder.addVertex(pose, a[0], a[1], a[2]).setColor(red, green, blue, alpha);
            builder.addVertex(pose, b[0], b[1], b[2]).setColor(red, green, blue, alpha);
            builder.addVertex(pose, c[0], c[1], c[2]).setColor(red, green, blue, alpha);
            // Each face is split into the triangles a, b, c and a, c, d. Culling is off, so the
            // winding order doesn't matter.
            builder.addVertex(pose, a[0], a[1], a[2]).setColor(red, green, blue, alpha);
            builder.addVertex(pose, c[0], c[1], c[2]).setColor(red, green, blue, alpha);
            builder.addVertex(pose, d[0], d[1], d[2]).setColor(red, green, blue, alpha);
        }
    }

    /**
     * The cloud bank: each puff is a soft ellipse turned sideways to the camera, opaque at the
     * centre and fading to nothing at the rim, pushed out to {@code drawnAt}.
     */
    private static void bank(BufferBuilder builder, Matrix4f pose, float drawnAt, Vec3 eye, float seen) {
        float[] c = new float[3];
        colour(0f, c);
        double cx = BehemothClient.x();
        double cy = BehemothClient.y();
        double cz = BehemothClient.z();
        // Shared across the puffs: the circle is the same circle at every one of them, only the
        // offsets and radii change.
        float[] rimX = new float[AROUND];
        float[] rimY = new float[AROUND];
        for (int i = 0; i < AROUND; i++) {
            double a = i * Math.PI * 2 / AROUND;
            rimX[i] = (float) Math.cos(a);
            rimY[i] = (float) Math.sin(a);
        }
        for (float[] p : PUFFS) {
            // Puff layout: slot 0 is the x offset, slot 1 the z offset, slot 2 the y offset, 3 the
            // width, 4 the height and 5 the strength. Note that z comes before y.
            double px = cx + p[0] - eye.x;
            double py = cy + p[2] - eye.y;
            double pz = cz + p[1] - eye.z;
            double length = Math.sqrt(px * px + py * py + pz * pz);
            // A puff centred within one block of the eye has no usable direction.
            if (length < 1) {
                continue;
            }
            double fx = px / length;
            double fz = pz / length;
            // Horizontal axis at right angles to the view direction.
            double ax = -fz;
            double az = fx;
            double al = Math.sqrt(ax * ax + az * az);
            // The horizontal part of the view direction vanishes when a puff lies straight above
            // or below.
            if (al < 1e-4) {
                continue;
            }
            ax /= al;
            az /= al;
            double half = p[3] * 0.5;
            double tall = p[4] * 0.5;
            double flat = Math.sqrt(px * px + pz * pz);
            // Fades out as the camera comes within the puff's own width.
            float alpha = p[5] * seen * smooth((float) ((flat - 0.5 * half) / (0.5 * half)));
            if (alpha <= 0.002f) {
                continue;
            }
            double[][] mid = new double[AROUND][];
            double[][] rim = new double[AROUND][];
            for (int i = 0; i < AROUND; i++) {
                double ox = rimX[i] * half;
                double oy = rimY[i] * tall;
                rim[i] = new double[] {px + ax * ox, py + oy, pz + az * ox};
                // The middle ring sits at half the offsets and carries 0.62 of the centre's alpha.
                // The outer rim is fully transparent.
                mid[i] = new double[] {px + ax * ox * 0.5, py + oy * 0.5, pz + az * ox * 0.5};
            }
            double[] centre = new double[] {px, py, pz};
            // Each of the 18 segments takes a centre-to-middle triangle plus two triangles
            // bridging to the rim. That is 9 vertices per segment, or 162 per puff.
            for (int i = 0; i < AROUND; i++) {
                int j = (i + 1) % AROUND;
                vertex(builder, pose, drawnAt, centre, c, alpha);
                vertex(builder, pose, drawnAt, mid[i], c, alpha * 0.62f);
                vertex(builder, pose, drawnAt, mid[j], c, alpha * 0.62f);
                vertex(builder, pose, drawnAt, mid[i], c, alpha * 0.62f);
                vertex(builder, pose, drawnAt, rim[i], c, 0f);
                vertex(builder, pose, drawnAt, rim[j], c, 0f);
                vertex(builder, pose, drawnAt, mid[i], c, alpha * 0.62f);
                vertex(builder, pose, drawnAt, rim[j], c, 0f);
                vertex(builder, pose, drawnAt, mid[j], c, alpha * 0.62f);
            }
        }
    }

    /** Camera-relative position pushed to {@code drawnAt} along its own ray, so the shapes keep
     * their direction from the camera. */
    private static void vertex(BufferBuilder builder, Matrix4f pose, float drawnAt, double[] point, float[] colour, float alpha) {
        double length = Math.sqrt(point[0] * point[0] + point[1] * point[1] + point[2] * point[2]);
        // Every point is moved to the same radius, so the puffs keep their direction from the
        // camera. A point within 1e-3 of the camera is left where it is.
        double stretch = length > 1e-3 ? drawnAt / length : 1.0;
        builder.addVertex(pose, (float) (point[0] * stretch), (float) (point[1] * stretch), (float) (point[2] * stretch))
                .setColor(colour[0], colour[1], colour[2], alpha);
    }

}
