package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Item renderer for the Stolen Gaze: a projected, spinning tesseract cage
 * around an eye. When held, the eye turns toward the synced target; without
 * one it wanders, and now and then it is pulled into a short glance.
 */
public final class StolenGazeRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation SHEET = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/entity/stolen_gaze.png");
    private static final ResourceLocation IRIS = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/item/stolen_gaze_iris.png");

    /** 16-unit model -> one block scale. */
    private static final float PX = 1f / 16f;

    /** Glow tints for the cage and the limbus. */
    private static final int GOLD = 0xFFE8C66A;
    private static final int VIOLET = 0xFF9B6BFF;
    /** Clock period between forced glances. */
    private static final float GLANCE_PERIOD = 260f;

    private static StolenGazeRenderer instance;

    /**
     * Created on first use, because the constructor reads the Minecraft instance.
     */
    public static StolenGazeRenderer get() {
        if (instance == null) instance = new StolenGazeRenderer();
        return instance;
    }

    private final TesseractMesh mesh = new TesseractMesh();
    /**
     * Scratch output for the 16 projected tesseract vertices. It is reused every frame and by
     * every display context.
     */
    private final float[] xyz = new float[16 * 3];
    private final float[] w = new float[16];
    /** Per display-context {gaze x,y,z, last clock, projection phase}. */
    private final Map<ItemDisplayContext, float[]> states = new EnumMap<>(ItemDisplayContext.class);

    private StolenGazeRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float clock = GodbladeVisuals.time();

        boolean gui = ctx == ItemDisplayContext.GUI;
        boolean handheld = gui || ctx.firstPerson();
        Vec3 target = handheld && player != null ? StolenGazeClient.target() : null;

        // A new context starts gazing along +z, with its last clock set to now so its first dt is
        // 0.
        float[] st = states.computeIfAbsent(ctx, k -> new float[] { 0f, 0f, 1f, clock, 0f });
        // Clamped to 0..10 so that a clock stepping back, or a long gap between frames, can't make
        // the spin or easing jump.
        float dt = Mth.clamp(clock - st[3], 0f, 10f);
        st[3] = clock;

        // The 4D spin runs faster the closer the target is.
        double distance = target == null || player == null
                ? -1 : target.distanceTo(player.getEyePosition(pt));
        // With no target the speed is 0.45. A target at distance 0 gives 3.2, at 150 blocks 1.9,
        // and far away it tends to 0.6.
        float speed = distance < 0 ? 0.45f : 0.6f + 2.6f / (1f + (float) distance / 150f);
        // Wrapped at 2000π, a whole number of turns for both angles below, to keep the phase small
        // enough for float precision.
        st[4] = (st[4] + dt * speed) % (2000f * Mth.PI);
        TesseractMesh.project(st[4] * 0.021f, st[4] * 0.013f + 0.7f, xyz, w);

        Matrix4f cast = new Matrix4f()
                .rotateY(clock * 0.004f)
                .rotateX(0.38f)
                .rotateZ(0.22f);

        // Where the eye wants to look; a periodic glance pulls it toward the front.
        Vector3f wanted = wanted(ctx, target, player, pt, clock);
        float glance = handheld ? glance(clock) : 0f;
        // The glance direction is nearly straight along +z, tipped slightly up.
        if (glance > 0f) wanted.lerp(new Vector3f(0f, 0.04f, 1f), glance).normalize();

        // The gaze eases toward the wanted direction, faster during a glance.
        Vector3f gaze = new Vector3f(st[0], st[1], st[2]);
        // Moves 16% of the remaining way per clock unit, or 35% during a glance, capped at a full
        // step.
        gaze.lerp(wanted, Math.min(1f, dt * (glance > 0f ? 0.35f : 0.16f)));
        // Easing between opposite directions can pass through zero length, so reset to +z before
        // normalizing.
        if (gaze.lengthSquared() < 1e-6f) gaze.set(0f, 0f, 1f);
        gaze.normalize();
        st[0] = gaze.x;
        st[1] = gaze.y;
        st[2] = gaze.z;

        // Gaze (0, 0, 1) gives the identity. The clamp keeps asin away from values just beyond ±1
        // caused by float error.
        Matrix4f iris = new Matrix4f()
                .rotateY((float) Math.atan2(gaze.x, gaze.z))
                .rotateX((float) -Math.asin(Mth.clamp(gaze.y, -1f, 1f)));

        // The pupil opening breathes, wider while a target is known.
        float pupil = target != null ? 0.55f + 0.25f * Mth.sin(clock * 0.05f)
                : 0.35f + 0.15f * Mth.sin(clock * 0.037f);
        // It narrows during a glance.
        pupil *= 1f - 0.85f * glance;

        pose.pushPose();
        // Centers the model on the item's unit cube, at 16 model units per block.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.scale(PX, PX, PX);
        PoseStack.Pose p = pose.last();

        // Lit passes: cage, sclera, pupil and iris.
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(SHEET));
        TesseractMesh.Sink solidSink = (x, y, z, u, v, nx, ny, nz, color) ->
                solid.addVertex(p, x, y, z).setColor(color).setUv(u, v).setOverlay(overlay)
                        .setLight(light).setNormal(p, nx, ny, nz);
        // Each begin sets the sink, transform and tint for the next shape. The iris uses another
        // texture, so it needs its own buffer.
        mesh.begin(solidSink, cast, 0xFFFFFFFF).cage(xyz);
        mesh.begin(solidSink, iris, 0xFFFFFFFF).sclera();
        mesh.begin(solidSink, iris, 0xFFFFFFFF).pupil(pupil);
        VertexConsumer irisBuf = buffers.getBuffer(RenderType.entityCutoutNoCull(IRIS));
        mesh.begin((x, y, z, u, v, nx, ny, nz, color) ->
                        irisBuf.addVertex(p, x, y, z).setColor(color).setUv(u, v).setOverlay(overlay)
                                .setLight(light).setNormal(p, nx, ny, nz),
                iris, 0xFFFFFFFF).iris();

        // Full-bright glow passes.
        VertexConsumer glow = buffers.getBuffer(DivinityRenderTypes.eyes(SHEET));
        TesseractMesh.Sink glowSink = (x, y, z, u, v, nx, ny, nz, color) ->
                glow.addVertex(p, x, y, z).setColor(color).setUv(u, v).setOverlay(overlay)
                        .setLight(LightTexture.FULL_BRIGHT).setNormal(p, nx, ny, nz);

        // The cage glow pulses, brighter while a target is known.
        float breath = 0.75f + 0.25f * Mth.sin(clock * 0.11f);
        // Strength ranges over 0.5..1.0 of 0.95 with a target, or of 0.7 without one.
        mesh.begin(glowSink, cast, GOLD)
                .cageGlow(xyz, w, (target != null ? 0.95f : 0.7f) * breath);

        // The limbus glow brightens during a glance.
        int limbus = TesseractMesh.scale(VIOLET, 0.65f + 0.35f * glance);
        mesh.begin(glowSink, iris, limbus).limbus();

        // Four gold sparks orbit the cage outside the GUI.
        if (!gui) for (int i = 0; i < 4; i++) {
            // Each spark has its own speed and offset. Orbit radius is 4.6..5.8, height ±2.2 and
            // size 0.18..0.38.
            float phase = clock * (0.03f + i * 0.008f) + i * 1.7f;
            float dist = 5.2f + 0.6f * Mth.sin(clock * 0.05f + i);
            mesh.begin(glowSink, cast, TesseractMesh.scale(GOLD, 0.8f))
                    .spark(Mth.cos(phase) * dist, Mth.sin(phase * 1.3f) * 2.2f,
                            Mth.sin(phase) * dist, 0.28f + 0.10f * Mth.sin(clock * 0.3f + i));
        }

        // A faint full-bright iris layer on top, following the pulse.
        VertexConsumer irisGlow = buffers.getBuffer(DivinityRenderTypes.eyes(IRIS));
        mesh.begin((x, y, z, u, v, nx, ny, nz, color) ->
                        irisGlow.addVertex(p, x, y, z).setColor(color).setUv(u, v).setOverlay(overlay)
                                .setLight(LightTexture.FULL_BRIGHT).setNormal(p, nx, ny, nz),
                iris, TesseractMesh.scale(0xFFFFFFFF, 0.35f + 0.15f * breath)).iris();
        pose.popPose();
    }

    /** Glance strength: ramps up and back down over the first 40 units of each period, zero otherwise. */
    private static float glance(float clock) {
        // Phase 3 gives 0.5, 6..30 gives 1, 35 gives 0.5, and 40 onward gives 0. A negative clock
        // leaves a negative phase, which also yields 0.
        float phase = clock % GLANCE_PERIOD;
        if (phase >= 40f) return 0f;
        return Math.min(Mth.clamp(phase / 6f, 0f, 1f), Mth.clamp((40f - phase) / 10f, 0f, 1f));
    }

    /**
     * Where the gaze wants to point in eye space: toward the target relative to
     * the player's view, or a slow wander when there is no usable target.
     */
    private static Vector3f wanted(ItemDisplayContext ctx, Vec3 target, LocalPlayer player,
                                   float pt, float clock) {
        if (target != null && player != null) {
            Vec3 d = target.subtract(player.getEyePosition(pt));
            // A target within 0.01 blocks of the eye has no usable direction, so the eye falls
            // back to wandering.
            if (d.lengthSqr() > 1e-4) {
                d = d.normalize();

                float yaw = player.getViewYRot(pt) * Mth.DEG_TO_RAD;
                float pitch = player.getViewXRot(pt) * Mth.DEG_TO_RAD;
                // The player's look vector from yaw and pitch; right and up complete the view
                // basis. At yaw 0 and pitch 0, forward is +z, right is -x and up is +y.
                Vec3 fwd = new Vec3(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch),
                        Mth.cos(yaw) * Mth.cos(pitch));
                Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
                Vec3 up = right.cross(fwd);
                float a = (float) d.dot(fwd);
                float x = (float) d.dot(right);
                float y = (float) d.dot(up);

                if (ctx == ItemDisplayContext.GUI) {
                    // In the GUI, map the target's bearing around the slot.
                    float az = (float) Math.atan2(x, a);
                    // Bearing is 0 for a target ahead and ±π for one behind. z stays 0.75, so the
                    // eye always faces out of the slot.
                    return new Vector3f(Mth.sin(az) * 0.7f, Mth.cos(az) * 0.55f + y * 0.3f, 0.75f).normalize();
                }
                // A target dead ahead gives (0, 0, -1), and one to the player's right gives +x.
                return new Vector3f(x, y, -a).normalize();
            }
        }
        // z stays at 0.9 so the wander stays near forward, with x within ±0.75 and y within ±0.42
        // before normalizing.
        return new Vector3f(
                0.55f * Mth.sin(clock * 0.023f) + 0.2f * Mth.sin(clock * 0.11f),
                0.3f * Mth.sin(clock * 0.031f + 1.3f) + 0.12f * Mth.sin(clock * 0.17f),
                0.9f).normalize();
    }
}
