/*
 * Renders a colossus tendon entity. When its owner is a rotten colossus, a sagging, swaying cord
 * is built as a chain of stretched segment models running from the owner's grip to the tendon. A
 * claw is then drawn at the tendon, pointing along the cord's last segment. Without such an owner,
 * only the claw is drawn, facing the tendon's own pitch and yaw. All positions are relative to the
 * tendon, which is the render origin, and every cord point is computed into the scratch array
 * before any segment is drawn.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.ColossusTendonEntity;
import com.welnorex.divinity.entity.RottenColossusEntity;
import com.welnorex.divinity.entity.colossus.RottenColossusMoves;
import com.welnorex.divinity.entity.colossus.RottenColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a tendon as a chain of CORD segments running from the owner's grip to the tendon,
 * with a CLAW at the tendon's end, aligned with the last segment.
 */
public class ColossusTendonRenderer extends EntityRenderer<ColossusTendonEntity> {

    /** Model scale applied to the cord and claw parts. */
    private static final float SIZE = 11.2F;

    /**
     * Parts baked from the tendon shape: the cord part is drawn once per segment, the claw part
     * once per frame.
     */
    private final ModelPart cord, claw;

    /** Scratch points, reused every frame. */
    private final Vec3[] points = new Vec3[65];

    public ColossusTendonRenderer(EntityRendererProvider.Context context) {
        super(context);
        ModelPart root = ColossusModel.layer(RottenColossusShape.TENDON_SHAPE).bakeRoot();
        ModelPart[] parts = ColossusModel.parts(root, RottenColossusShape.TENDON_SHAPE);
        this.cord = parts[RottenColossusShape.TENDON_CORD];
        this.claw = parts[RottenColossusShape.TENDON_CLAW];
    }

    @Override
    public void render(ColossusTendonEntity tendon, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(ColossusSkins.rotten()));
        Vec3 head = tendon.getPosition(partialTick);

        RottenColossusEntity owner = tendon.owner() instanceof RottenColossusEntity colossus ? colossus : null;

        Vec3 heading;
        if (owner == null) {
            heading = Vec3.directionFromRotation(tendon.getXRot(), tendon.getYRot());
        } else {
            // Grip position relative to the tendon, which is the render origin.
            Vec3 grip = owner.grip(owner.clientLeft(), partialTick);
            Vec3 toStump = grip.subtract(head);
            double distance = toStump.length();
            heading = toStump.scale(-1.0); // from the grip towards the tendon
            // Returning here also skips the claw and the base renderer's drawing.
            if (distance < 0.001) return; // nothing to draw

            // Sideways axis for the sway, perpendicular to the cord and the vertical.
            Vec3 side = heading.cross(new Vec3(0, 1, 0));
            // A vertical cord makes the cross product vanish, so the world X axis is used instead.
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();

            float maxSpacing = 5.6F;
            // Each segment spans at most 5.6 blocks, so a distance of 20 gives ceil(3.57) = 4
            // segments and 5 points. The upper clamp of 64 keeps points[segments] inside the
            // 65-slot array.
            int segments = Mth.clamp((int) Math.ceil(distance / maxSpacing), 2, points.length - 1);
            byte state = tendon.state();
            float time = tendon.tickCount + partialTick;
            for (int i = 0; i <= segments; i++) {
                float t = i / (float) segments;
                double sag = RottenColossusMoves.cordSag(t, (float) distance, state);
                double lift = RottenColossusMoves.cordSway(t, (float) distance, state, time);
                // heading is not normalized, so t = 0 lands on the grip and t = 1 on the origin.
                // Sag pulls each point down, and sway pushes it along the side axis.
                points[i] = toStump.add(heading.scale(t)).add(0, -sag, 0).add(side.scale(lift));
            }

            for (int i = 0; i < segments; i++) {
                Vec3 a = points[i], span = points[i + 1].subtract(a);
                double length = span.length();
                // Coincident points would divide by zero in the next line, so those spans are
                // skipped.
                if (length < 1.0E-4) continue;
                Vec3 dir = span.scale(1.0 / length);
                poseStack.pushPose();
                poseStack.translate(a.x, a.y, a.z);
                poseStack.mulPose(Axis.YP.rotation((float) Math.atan2(dir.x, dir.z)));
                // Yaw from atan2, then pitch from acos of the vertical component, turn the model's
                // +Y axis onto dir. The Y scale grows with the span and equals SIZE at a 5.6-block
                // span.
                poseStack.mulPose(Axis.XP.rotation((float) Math.acos(Mth.clamp(dir.y, -1, 1))));
                poseStack.scale(SIZE, (float) (SIZE * length / maxSpacing), SIZE);
                cord.render(poseStack, consumer, light, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }
            // The claw follows the last drawn span, which ends at the origin, rather than the
            // straight grip line, so it lines up with the sagging cord.
            heading = points[segments].subtract(points[segments - 1]).normalize();
        }

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotation((float) Math.atan2(heading.x, heading.z)));
        // Negated asin of the vertical component tilts the model's +Z axis onto heading.
        poseStack.mulPose(Axis.XP.rotation((float) -Math.asin(Mth.clamp(heading.y, -1, 1))));
        poseStack.scale(SIZE, SIZE, SIZE);
        claw.render(poseStack, consumer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        super.render(tendon, yaw, partialTick, poseStack, buffers, light);
    }

    /**
     * The cord reaches toward the owner, beyond the tendon's own position, so a frustum test on
     * the tendon alone could hide parts that are on screen.
     */
    @Override
    public boolean shouldRender(ColossusTendonEntity entity, Frustum frustum,
            double x, double y, double z) {
        // Never culled.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(ColossusTendonEntity tendon) {
        // Same skin that the render method binds for its vertex buffer.
        return ColossusSkins.rotten();
    }
}
