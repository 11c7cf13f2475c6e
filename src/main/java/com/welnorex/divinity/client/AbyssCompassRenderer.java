/*
 * Draws the three compass items from CompassMesh in pixel units, picking a texture and rose colour
 * from the item and a target from AbyssCompassItem.pointsTo. renderByItem builds one transform for
 * each moving part: the fixed body, the needle and two gimbals. It emits the mesh in three passes:
 * a textured cutout pass, an end-portal face, and a full-bright glow whose alpha argb
 * premultiplies into the colour. needleAngle supplies the needle yaw and keeps eased state in the
 * needles map, which lasts across frames on the single lazily built instance.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.item.AbyssCompassItem;
import com.welnorex.divinity.item.EndTreasureCompassItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Item renderer for the compasses: a body with two turning gimbal rings, a needle that settles
 * toward the target, an end-portal face and a glowing overlay pass, with motes orbiting outside
 * the GUI.
 */
public final class AbyssCompassRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation CASTLE = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/entity/abyss_compass_castle.png");
    private static final ResourceLocation OUBLIETTE = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/entity/abyss_compass_oubliette.png");
    private static final ResourceLocation END_TREASURE = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/entity/abyss_compass_end_treasure.png");
    /**
     * One pixel of a block; after scaling, mesh coordinates are sixteenths, centred on the item's
     * middle by the translate before it.
     */
    private static final float PX = 0.0625f;

    private static AbyssCompassRenderer instance;

    private final CompassMesh mesh = new CompassMesh();
    /** Smoothed needle state per target and view: {angle, last update time}. */
    private final Map<Long, float[]> needles = new HashMap<>();

    /**
     * Reads the block entity renderer dispatcher and entity models from the running client, so it
     * can only be built once the client is up; get() defers that to the first render.
     */
    private AbyssCompassRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static AbyssCompassRenderer get() {
        if (instance == null) {
            instance = new AbyssCompassRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext pose, PoseStack poseStack,
                             MultiBufferSource buffers, int light, int overlay) {
        ResourceLocation base;
        int rosePaint;
        if (stack.getItem() instanceof EndTreasureCompassItem) {
            base = END_TREASURE;
            rosePaint = 0xFFFFD27A; // pale gold
        } else {
            // Any item that is neither an end-treasure compass nor an AbyssCompassItem falls back
            // to the castle texture and lavender rose.
            boolean castle = !(stack.getItem() instanceof AbyssCompassItem compass)
                    || compass.target() == AbyssCompassItem.Target.CASTLE;
            base = castle ? CASTLE : OUBLIETTE;
            rosePaint = castle ? 0xFFC88CFF : 0xFF6CEAF4; // lavender / cyan
        }
        boolean gui = pose == ItemDisplayContext.GUI;
        // Ground, item frame and third-person holds count as in-world and get five orbiting motes;
        // other non-GUI views get three.
        boolean world = pose == ItemDisplayContext.GROUND || pose == ItemDisplayContext.FIXED
                || pose == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || pose == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        float time = GodbladeVisuals.time();
        // A compass with a target spins its gimbals at full tilt speed and glows brighter; without
        // one the tilt rates drop to 0.55 and the rose and needle dim.
        boolean alive = AbyssCompassItem.pointsTo(stack).isPresent();

        poseStack.pushPose();
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.scale(PX, PX, PX);

        PoseStack.Pose pose0 = poseStack.last();
        // the needle turns toward the target relative to the player's view
        Matrix4f needleSpin = new Matrix4f().rotateY(needleAngle(stack, pose, time));
        // the gimbals turn faster once the compass has a target
        float spinScale = alive ? 1f : 0.55f;
        Matrix4f gimbalA = new Matrix4f().rotateY(time * 0.006f).rotateX(0.35f + time * 0.021f * spinScale);
        Matrix4f gimbalB = new Matrix4f().rotateY(-time * 0.009f + 1.2f).rotateZ(-0.5f - time * 0.029f * spinScale);

        // gimbal ring radii, slightly smaller in the GUI
        float plateArtScale = gui ? 7.4f : 7.9f;
        float mouthArtScale = gui ? 6.8f : 7.15f;

        Matrix4f worldSpin = new Matrix4f();
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(base));
        // Textured, lit pass: each vertex carries the mesh's colour, UV and normal plus the
        // caller's overlay and packed light, with positions and normals transformed by pose0,
        // which is taken after the centre-and-scale step.
        CompassMesh.Sink solidSink = (x, y, z, u, v, nx, ny, nz, rgb) ->
                solid.addVertex(pose0, x, y, z).setColor(rgb).setUv(u, v)
                        .setOverlay(overlay).setLight(light).setNormal(pose0, nx, ny, nz);
        mesh.begin(solidSink, worldSpin, 0xFFFFFFFF).body();
        mesh.begin(solidSink, worldSpin, 0xFFFFFFFF).studGem();
        mesh.begin(solidSink, needleSpin, 0xFFFFFFFF).needle();
        mesh.begin(solidSink, gimbalA, 0xFFFFFFFF).gimbal(plateArtScale, 0.26f);
        mesh.begin(solidSink, gimbalB, 0xFFFFFFFF).gimbal(mouthArtScale, 0.22f);

        // the face is drawn with the end-portal render type
        VertexConsumer mouth = buffers.getBuffer(DivinityRenderTypes.endPortal());
        // The end-portal pass takes positions only; the colour, UV and normal the mesh supplies
        // are dropped.
        CompassMesh.Sink mouthSink = (x, y, z, u, v, nx, ny, nz, rgb) ->
                mouth.addVertex(pose0, x, y, z);
        mesh.begin(mouthSink, worldSpin, 0xFFFFFFFF).face();

        // ---- glow: emissive render type, full packed light ----
        VertexConsumer glow = buffers.getBuffer(DivinityRenderTypes.eyes(base));
        CompassMesh.Sink glowSink = (x, y, z, u, v, nx, ny, nz, rgb) ->
                glow.addVertex(pose0, x, y, z).setColor(rgb).setUv(u, v)
                        .setOverlay(overlay).setLight(LightTexture.FULL_BRIGHT).setNormal(pose0, nx, ny, nz);
        // Body and rose glow scale with this 0.4 to 1.0 pulse; a rose with no target stays at a
        // flat 0.35.
        float breathe = 0.7f + 0.3f * Mth.sin(time * 0.12f);
        mesh.begin(glowSink, worldSpin, argb(0xFFFFFFFF, 0.85f * breathe)).bodyGlow();
        mesh.begin(glowSink, worldSpin, argb(rosePaint, alive ? 0.75f * breathe : 0.35f)).rose();
        mesh.begin(glowSink, needleSpin, argb(0xFFFFFFFF, alive ? 1.0f : 0.5f)).needleGlow();
        mesh.begin(glowSink, gimbalA, argb(0xFFFFFFFF, 0.8f)).gimbalGlow(plateArtScale, 0.26f);
        mesh.begin(glowSink, gimbalB, argb(0xFFFFFFFF, 0.8f)).gimbalGlow(mouthArtScale, 0.22f);

        // motes orbit everywhere but the GUI; more of them in world and third-person views
        if (!gui) {
            int count = world ? 5 : 3;
            for (int i = 0; i < count; i++) {
                float phase = time * (0.035f + i * 0.011f) + i * 2.1f;
                float radius = 9f + i * 0.8f;
                float tilt = 0.5f + i * 0.4f;
                float mx = Mth.cos(phase) * radius;
                float mz = Mth.sin(phase) * radius;
                float my = Mth.sin(phase) * Mth.sin(tilt) * 3f;
                float s = 0.35f + 0.15f * Mth.sin(time * 0.3f + i);
                // Example for i = 0: radius 9 and tilt 0.5 put the mote up to about 1.44 pixels
                // above or below the ring (3 × sin 0.5), and z shrinks by cos 0.15, about 0.99.
                mesh.begin(glowSink, worldSpin, argb(rosePaint, 0.9f)).mote(mx, my, mz * Mth.cos(tilt * 0.3f), s);
            }
        }

        poseStack.popPose();
    }

    /**
     * Premultiplies the colour by alpha and forces the alpha byte to full, ignoring rgb's own
     * alpha; argb(0xFFC88CFF, 0.5f) gives a = 127 and returns 0xFF63457F.
     */
    private static int argb(int rgb, float alpha) {
        int a = Mth.clamp((int) (alpha * 255f), 0, 255);
        int r = ((rgb >> 16) & 0xFF) * a / 255;
        int g = ((rgb >> 8) & 0xFF) * a / 255;
        int b = (rgb & 0xFF) * a / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Needle yaw: settles toward the target when held or in the GUI in the target's dimension,
     * otherwise spins slowly (target elsewhere) or wanders (no target).
     */
    private float needleAngle(ItemStack stack, ItemDisplayContext pose, float time) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Optional<GlobalPos> target = AbyssCompassItem.pointsTo(stack);
        // Only the GUI and first-person views track the target; ground, frame and third-person
        // renders fall through to spinning or wandering.
        boolean inHand = pose == ItemDisplayContext.GUI || pose.firstPerson();
        if (player != null && inHand && target.isPresent()
                && mc.level != null && target.get().dimension().equals(mc.level.dimension())) {
            // bearing to the target in the horizontal plane, relative to the view direction
            double dx = target.get().pos().getX() + 0.5 - player.getX();
            double dz = target.get().pos().getZ() + 0.5 - player.getZ();
            float viewYaw = player.getViewYRot(mc.getTimer().getGameTimeDeltaPartialTick(false)) * Mth.DEG_TO_RAD;
            // f is the horizontal view direction and r points to the player's right under the
            // game's yaw convention; dotting the offset with each gives the forward and sideways
            // distances.
            double fx = -Mth.sin(viewYaw);
            double fz = Mth.cos(viewYaw);
            double rx = -Mth.cos(viewYaw);
            double rz = -Mth.sin(viewYaw);
            double forward = dx * fx + dz * fz;
            double side = dx * rx + dz * rz;
            // A target dead ahead gives 0 and one directly to the right gives −π/2, plus a wobble
            // of up to 0.03 radians.
            float wanted = -(float) Math.atan2(side, forward) + 0.03f * Mth.sin(time * 0.4f);
            // Keyed by block position and view kind only, so GUI and first-person needles ease
            // separately, while compasses aimed at the same block share one state.
            long key = target.get().pos().asLong() * 31L + (pose == ItemDisplayContext.GUI ? 1 : 2);
            // [current, lastSeenTime] — ease toward wanted by elapsed time
            float[] smoothed = needles.computeIfAbsent(key, k -> new float[]{wanted, time});
            // A fresh entry has dt 0 and starts already at wanted; gaps longer than 10 time units
            // are capped.
            float dt = Mth.clamp(time - smoothed[1], 0f, 10f);
            smoothed[1] = time;
            // Wrapping the difference to ±180 degrees makes the needle turn the short way round.
            float delta = Mth.wrapDegrees((wanted - smoothed[0]) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
            // Covers a quarter of the remaining turn per time unit, so dt 2 moves halfway and dt 4
            // or more snaps straight to wanted.
            smoothed[0] += delta * Math.min(1f, dt * 0.25f);
            // Past 64 entries the whole cache is dropped, and needles restart from their wanted
            // angle.
            if (needles.size() > 64) {
                needles.clear();
            }
            return smoothed[0];
        }
        if (target.isPresent()) {
            return time * 0.02f;
        }
        // With no target the needle turns steadily under two sine wobbles, so it wanders without
        // settling.
        return time * 0.05f + 1.4f * Mth.sin(time * 0.031f) + 0.6f * Mth.sin(time * 0.17f);
    }
}
