package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.PanoptesMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

/**
 * Draws a player's echo into a {@link PanoptesMesh}: the body as a void mask, a gold shell and
 * a pale aura around it, glowing edges along every cube and two eye glints. How much of it shows
 * depends on how solid the echo is.
 */
public final class PanoptesEchoArt implements ModelPart.Visitor {

    private static final float[] GOLD = {1f, 0.83f, 0.48f};
    private static final float[] PALE = {0.92f, 0.86f, 1f};

    /** Slightly inflated player model for the gold shell. */
    public final PlayerModel<?> shell;
    /** Strongly inflated player model for the pale aura. */
    public final PlayerModel<?> aura;

    private final PoseStack local = new PoseStack();
    private final Vector3f v = new Vector3f();
    /**
     * 8 cube corners × 3 coordinates.
     */
    private final float[] corners = new float[24];
    private final Sink voids = new Sink(true);
    private final Sink light = new Sink(false);
    private PanoptesMesh mesh;
    private float edgeAlpha;

    public PanoptesEchoArt() {
        shell = new PlayerModel<>(LayerDefinition.create(
                PlayerModel.createMesh(new CubeDeformation(0.32f), false), 64, 64).bakeRoot(), false);
        silhouette(shell);
        aura = new PlayerModel<>(LayerDefinition.create(
                PlayerModel.createMesh(new CubeDeformation(1.4f), false), 64, 64).bakeRoot(), false);
        silhouette(aura);
    }

    /** Shows only the six main body parts, hiding the outer layers. */
    public static void silhouette(PlayerModel<?> model) {
        model.setAllVisible(false);
        model.head.visible = true;
        model.body.visible = true;
        model.rightArm.visible = true;
        model.leftArm.visible = true;
        model.rightLeg.visible = true;
        model.leftLeg.visible = true;
    }

    /**
     * Draws the echo of {@code model}. {@code solid} (clamped to 0..1) controls how visible it is:
     * the void body only appears above 0.35, and below that the glow flickers.
     */
    public void draw(PanoptesMesh mesh, PlayerModel model, float bodyYaw, float solid,
                     float time, int seed) {
        this.mesh = mesh;
        // Clamped to 0..1 so the thresholds and the smooth() ramps below stay in range.
        float s = Math.max(0f, Math.min(1f, solid));
        local.setIdentity();
        // the usual living-entity render transform
        local.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        local.scale(-1f, -1f, 1f);
        local.translate(0f, -1.501f, 0f);

        int tick = (int) Math.floor(time);
        // below 0.35 the glow randomly drops out on some ticks, more often the thinner it is
        boolean flickerOff = s < 0.35f && hash(tick * 31 + seed) < (0.35f - s) * 2.2f;
        // glow rises with solidity, then dims again as the body becomes solid
        float glowK = smooth(0f, 0.35f, s) * (1f - 0.45f * smooth(0.55f, 1f, s));
        float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.25f + seed);
        if (s > 0.35f) {
            // The void body needs s > 0.35 and flickering needs s < 0.35, so the two never both
            // happen.
            model.renderToBuffer(local, voids, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        }
        if (flickerOff) return;

        // Shell and aura copy the model's pose every draw, so they follow its animation.
        model.copyPropertiesTo(shell);
        model.copyPropertiesTo(aura);
        // The light sink reads its colour for every vertex, so it must be set before each render
        // call.
        light.set(GOLD[0], GOLD[1], GOLD[2], (0.12f + 0.12f * pulse) * glowK);
        shell.renderToBuffer(local, light, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);
        light.set(PALE[0], PALE[1], PALE[2], (0.035f + 0.04f * pulse) * glowK);
        aura.renderToBuffer(local, light, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, -1);

        // glowing edges along every cube, collected through visit()
        edgeAlpha = (0.45f + 0.25f * pulse) * Math.max(glowK, 0.35f * s);
        model.head.visit(local, this);
        model.body.visit(local, this);
        model.rightArm.visit(local, this);
        model.leftArm.visit(local, this);
        model.rightLeg.visit(local, this);
        model.leftLeg.visit(local, this);

        // one glint per eye, in head space
        local.pushPose();
        model.head.translateAndRotate(local);
        float g = (0.75f + 0.25f * pulse) * smooth(0.15f, 0.55f, s);
        for (int side = -1; side <= 1; side += 2) {
            // Eyes sit 2/16 block either side of the head centre, in head space.
            local.last().pose().transformPosition(side * 2f / 16f, -0.21875f, -0.26875f, v);
            mesh.glint(v.x, v.y, v.z, 0.09f, g);
        }
        local.popPose();
        // mesh is only valid during draw(); visit() relies on it being set.
        this.mesh = null;
    }

    @Override
    public void visit(PoseStack.Pose pose, String path, int index, ModelPart.Cube cube) {
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick min or max on x, y and z. Dividing by 16 converts model
            // pixels to blocks.
            float x = ((i & 1) == 0 ? cube.minX : cube.maxX) / 16f;
            float y = ((i & 2) == 0 ? cube.minY : cube.maxY) / 16f;
            float z = ((i & 4) == 0 ? cube.minZ : cube.maxZ) / 16f;
            pose.pose().transformPosition(x, y, z, v);
            corners[i * 3] = v.x;
            corners[i * 3 + 1] = v.y;
            corners[i * 3 + 2] = v.z;
        }
        mesh.glowBox(corners, GOLD[0], GOLD[1], GOLD[2], edgeAlpha, 0.012f, 0.07f);
    }

    private static float smooth(float a, float b, float x) {
        // Requires b > a. The result is the 0..1 smoothstep of x between them.
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }

    /** Integer hash mapped to [0, 1). */
    private static float hash(int n) {
        int h = n * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        // The low 24 bits divided by 2^24 give a value in [0, 1).
        return (h & 0xFFFFFF) / 16777216f;
    }

    /** A vertex sink forwarding positions to the mesh, as void vertices or as tinted light vertices. */
    private final class Sink implements VertexConsumer {
        private final boolean isVoid;
        private float r, g, b, a;

        Sink(boolean isVoid) {
            this.isVoid = isVoid;
        }

        void set(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (isVoid) mesh.voidVertex(x, y, z);
            else mesh.lightVertex(x, y, z, r, g, b, a);
            return this;
        }

        /**
         * Only positions are used. The tint comes from set(), and colour, UV and normal inputs are
         * dropped.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
