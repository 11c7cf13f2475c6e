package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Levels taken from a target, drawn as XP orbs arcing from it to the taker, each with a short green
 * trail. The number of orbs scales with the amount taken.
 */
final class LevelDrainFx {
    private static final ResourceLocation ORB = ResourceLocation.withDefaultNamespace("textures/entity/experience_orb.png");
    private static final RenderType ORB_TYPE = RenderType.itemEntityTranslucentCull(ORB);
    private static final DivineFxGeo.Rgba TRAIL = DivineFxGeo.Rgba.rgb(0xB8FF5E, 1.0F);

    /** Ticks over which the orbs launch, one after another. */
    static final double LAUNCH = 14;
    /** Ticks each orb spends in flight. */
    static final double FLIGHT = 12;

    private LevelDrainFx() {}

    /** How many orbs to draw for a take of {@code levels} — clamped to 4..40. */
    static int count(int levels) {
        // Integer division: 0 levels give 4 orbs, 20 give 9, 144 or more give 40. Negative input
        // clamps to 4.
        return Mth.clamp(4 + levels / 4, 4, 40);
    }

    /** Whether the orbs should still be on the wire at this age. */
    static boolean active(double since, int levels) {
        // The window runs from 0 up to, but not including, 26 ticks (14 + 12).
        return levels > 0 && since >= 0 && since < LAUNCH + FLIGHT;
    }

    /**
     * Orb {@code i} of {@code n}, {@code since} ticks after impact, or {@code null} if it has not
     * launched yet or has already arrived. Each orb flies its own arc so they fan out and converge
     * instead of marching in one file.
     */
    static Vec3 orb(int i, int n, double since, Vec3 from, Vec3 to) {
        // Launches are staggered across 14 ticks. With n = 4 they start at 0, 3.5, 7 and 10.5, so
        // even the last lands before tick 26.
        double start = LAUNCH * i / n;
        double u = (since - start) / FLIGHT;
        if (u < 0 || u > 1) return null;
        return along(i, u, from, to);
    }

    private static Vec3 along(int i, double u, Vec3 from, Vec3 to) {
        Vec3 mid = from.add(to).scale(0.5);
        Vec3 dir = to.subtract(from);
        // Sideways, in the ground plane (so orbs bow around you instead of buzzing overhead).
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // A vertical path has no ground-plane sideways direction, so sway drops out.
        side = side.lengthSqr() < 1.0e-6 ? Vec3.ZERO : side.normalize();
        // Sway magnitude cycles through 0.35, 0.6 and 0.85 with i, and its sign varies by orb.
        double sway = Math.sin(i * 2.399) * (0.35 + 0.25 * (i % 3));
        Vec3 control = mid.add(0, 0.9 + 0.25 * (i % 4), 0).add(side.scale(sway));
        // Ease at both ends: the orbs drift out and dock with you instead of snapping.
        double eased = u * u * (3 - 2 * u);
        double v = 1 - eased;
        // A quadratic Bézier from the source through the lifted control point to the taker.
        return from.scale(v * v).add(control.scale(2 * v * eased)).add(to.scale(eased * eased));
    }

    static void renderOrbs(PoseStack poseStack, MultiBufferSource buffers, double since, int levels, Vec3 from, Vec3 to) {
        if (!active(since, levels)) return;
        int n = count(levels);
        VertexConsumer vc = buffers.getBuffer(ORB_TYPE);
        Quaternionf camera = Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation();

        for (int i = 0; i < n; i++) {
            Vec3 at = orb(i, n, since, from, to);
            if (at == null) continue;
            double u = (since - LAUNCH * i / n) / FLIGHT;

            // The orb swells mid-flight and shrinks again on arrival.
            float size = (float) (0.15 + 0.07 * Math.sin(Math.PI * u));

            // Bigger takes use the larger orb sprites.
            int icon = levels >= 60 ? 9 + i % 2 : levels >= 20 ? 6 + i % 3 : 3 + i % 3;
            if (levels >= 30) size *= 1.15F;

            // Sprites sit in a 4×4 grid of 16-pixel cells on a 64-pixel sheet. Icon 6 is column 2,
            // row 1: u 0.5..0.75, v 0.25..0.5.
            float u0 = (icon % 4 * 16) / 64.0F;
            float u1 = (icon % 4 * 16 + 16) / 64.0F;
            float v0 = (icon / 4 * 16) / 64.0F;
            float v1 = (icon / 4 * 16 + 16) / 64.0F;
            int r = (int) ((Mth.sin((float) (since + i * 3) / 2) + 1) * 0.5F * 255);
            // Red swings over 0..255 and blue over 0..51, on offset phases; green stays 255.
            int b = (int) ((Mth.sin((float) (since + i * 3) / 2 + 4.1887903F) + 1) * 0.10F * 255);

            poseStack.pushPose();
            // Translation is the orb position
            poseStack.translate(at.x, at.y, at.z);
            poseStack.mulPose(camera);
            poseStack.scale(size, size, size);

            PoseStack.Pose pose = poseStack.last();
            vertex(vc, pose, -0.5F, -0.5F, r, b, u0, v1);
            vertex(vc, pose, 0.5F, -0.5F, r, b, u1, v1);
            vertex(vc, pose, 0.5F, 0.5F, r, b, u1, v0);
            vertex(vc, pose, -0.5F, 0.5F, r, b, u0, v0);
            poseStack.popPose();
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, int r, int b, float u, float v) {
        // Full-bright packed light, so orbs glow regardless of their surroundings.
        vc.addVertex(pose, x, y, 0.0F)
                .setColor(r, 255, b, 128)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /** A short green streak behind each orb in flight. */
    static void renderTrails(DivineFxGeo g, double since, int levels, Vec3 from, Vec3 to) {
        if (!active(since, levels)) return;
        int n = count(levels);
        for (int i = 0; i < n; i++) {
            double u = (since - LAUNCH * i / n) / FLIGHT;
            if (u < 0 || u > 1) continue;
            Vec3 head = along(i, u, from, to);
            // The tail trails 0.22 of the path behind the head, clamped at the start. The sin(πu)
            // fade hides it at launch and arrival.
            Vec3 tail = along(i, Math.max(0, u - 0.22), from, to);
            float k = (float) Math.sin(Math.PI * u);
            g.streak(head, tail, 0.07, 0.0, TRAIL.alpha(0.55F * k), TRAIL.alpha(0.0F));
        }
    }
}
