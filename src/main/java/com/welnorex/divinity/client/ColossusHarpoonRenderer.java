package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.ColossusHarpoonEntity;
import com.welnorex.divinity.entity.ColossusTendonEntity;
import com.welnorex.divinity.entity.SkeletonColossusEntity;
import com.welnorex.divinity.entity.colossus.EnergyBolt;
import com.welnorex.divinity.entity.colossus.RottenColossusMoves;
import com.welnorex.divinity.entity.colossus.SkeletonColossusShape;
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
 * The harpoon of the skeleton colossus: the hook of SkeletonColossusShape, tied
 * to the owner's grip by a cord that sags and sways.
 * <p>
 * The cord is drawn as a chain of short segments, each one the cord part of the
 * same model stretched between two points of the curve. Without an owner there
 * is no cord and the hook follows the entity's rotation.
 */
public class ColossusHarpoonRenderer extends EntityRenderer<ColossusHarpoonEntity> {

    /** Width and depth scale of the cord segments. */
    private static final float SIZE = 12.0f;

    private final ModelPart hook;
    private final ModelPart cord;

    /** Points of the cord, relative to the harpoon: reused on every frame. */
    private final Vec3[] points = new Vec3[65];

    /**
     * Bakes ARROW_SHAPE once per renderer and keeps only the hook and cord parts, picked by their
     * indices in that shape. The cord part is reused for every segment and for the knot.
     */
    public ColossusHarpoonRenderer(EntityRendererProvider.Context context) {
        super(context);
        ModelPart root = ColossusModel.layer(SkeletonColossusShape.ARROW_SHAPE).bakeRoot();
        ModelPart[] parts = ColossusModel.parts(root, SkeletonColossusShape.ARROW_SHAPE);
        this.hook = parts[SkeletonColossusShape.ARROW_HOOK];
        this.cord = parts[SkeletonColossusShape.CORD_PART];
    }

    @Override
    public void render(ColossusHarpoonEntity arrow, float yRot, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light) {
        // No culling, so the stretched cord shows from both sides.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(ColossusSkins.skeleton()));

        // Interpolated, so the cord stays on the arrow as it is drawn between ticks.
        Vec3 arrowPos = arrow.getPosition(partialTick);
        Vec3 dirBack;
        // Stays unbounded without an owner, so the bolt then keeps its full length.
        double maxLen = Double.MAX_VALUE;

        byte state = arrow.state();
        if (arrow.ownerEntity() instanceof SkeletonColossusEntity owner) {
            // The grip is taken relative to the harpoon. dirBack runs from the grip to the
            // harpoon, so the point at s0 = 0 is the grip and s0 = 1 is the harpoon.
            Vec3 grip = owner.grip(partialTick).subtract(arrowPos);
            dirBack = grip.scale(-1.0);
            double len = dirBack.length();
            // When grip and harpoon coincide nothing is drawn, not even the hook.
            if (len < 0.001) return;
            maxLen = len;

            // Horizontal axis for the sway. A vertical cord has a zero cross product with +Y, so X
            // is used instead.
            Vec3 perp = dirBack.cross(new Vec3(0, 1, 0));
            perp = perp.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : perp.normalize();

            // One segment per 3 blocks, at least 2 and at most 64, so that n + 1 points fit the
            // array. A 10 block cord gives ceil(3.33) = 4 segments and 5 points.
            int n = Mth.clamp((int) Math.ceil(len / 3.0), 2, points.length - 1);
            float t = arrow.tickCount + partialTick;
            // Only points 0 to n are written. Later entries keep stale values from longer cords.
            for (int i = 0; i <= n; i++) {
                float s0 = (float) i / n;
                double sag = RottenColossusMoves.cordSag(s0, (float) len, state);
                double sway = RottenColossusMoves.cordSway(s0, (float) len, state, t);
                points[i] = grip.add(dirBack.scale(s0)).add(0.0, -sag, 0.0).add(perp.scale(sway));
            }
            for (int i = 0; i < n; i++) {
                Vec3 a = points[i];
                Vec3 b = points[i + 1].subtract(a);
                double segLen = b.length();
                // Skips a zero-length segment, which would divide by zero below.
                if (segLen < 0.0001) continue;
                Vec3 d = b.scale(1.0 / segLen);
                // A 2 block segment is 32 px, so the 4 px part is scaled by 8 along Y.
                poseStack.pushPose();
                poseStack.translate(a.x, a.y, a.z);
                // Yaw then pitch turn the part's Y axis onto d. The clamp keeps acos from
                // returning NaN when rounding pushes d.y past ±1.
                poseStack.mulPose(Axis.YP.rotation((float) Math.atan2(d.x, d.z)));
                poseStack.mulPose(Axis.XP.rotation((float) Math.acos(Mth.clamp(d.y, -1.0, 1.0))));
                // The cord part is 4 px long: stretched over the whole segment.
                poseStack.scale(SIZE, (float) (16.0 * segLen / SkeletonColossusShape.CORD_LENGTH), SIZE);
                this.cord.render(poseStack, vc, light, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }

            if (state == ColossusTendonEntity.REELING) {
                // A knot where the cord is tied.
                Vec3 knot = arrow.knotAt().subtract(arrow.position());
                poseStack.pushPose();
                poseStack.translate(knot.x, knot.y, knot.z);
                poseStack.scale(28.800001f, 7.2000003f, 28.800001f);
                poseStack.translate(0.0, -0.125, 0.0);
                this.cord.render(poseStack, vc, light, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }

            // The hook follows the last segment of the cord.
            dirBack = points[n].subtract(points[n - 1]).normalize();
        } else {
            // Without the owner there is no cord: the hook follows the entity's rotation.
            dirBack = Vec3.directionFromRotation(-arrow.getXRot(), -arrow.getYRot());
        }
        // With SIZE 12 this gives scale 9.375, backSize 15.0 and sink about 5.51. sink shifts the
        // hook back against dirBack.
        float scale = SIZE * 0.78125f;
        float backSize = scale * 1.6f;
        float sink = 0.5875f * scale;

        poseStack.pushPose();
        poseStack.translate(-dirBack.x * sink, -dirBack.y * sink, -dirBack.z * sink);
        poseStack.mulPose(Axis.YP.rotation((float) Math.atan2(dirBack.x, dirBack.z)));
        poseStack.mulPose(Axis.XP.rotation((float) Math.acos(Mth.clamp(dirBack.y, -1.0, 1.0))));
        poseStack.scale(backSize, scale, backSize);
        this.hook.render(poseStack, vc, light, OverlayTexture.NO_OVERLAY);
        // The same hook is drawn a second time on the eyes layer for its glowing parts.
        this.hook.render(poseStack, buffer.getBuffer(DivinityRenderTypes.eyes(ColossusSkins.skeletonEyes())), light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // A short bolt behind the hook, never longer than the cord.
        float boltLen = (float) Math.min(EnergyBolt.HARPOON.length(), maxLen);
        // Drawn from the harpoon back along -dirBack. When the cord is shorter than the bolt,
        // boltLen is the cord length.
        EnergyBolts.draw(poseStack, buffer,
                (float) (-dirBack.x * boltLen),
                (float) (-dirBack.y * boltLen),
                (float) (-dirBack.z * boltLen),
                0.0f, 0.0f, 0.0f, 1.0f, EnergyBolt.HARPOON, 1.0f, arrow.tickCount + partialTick);
        super.render(arrow, yRot, partialTick, poseStack, buffer, light);
    }

    @Override
    public boolean shouldRender(ColossusHarpoonEntity arrow, Frustum frustum,
                                double cx, double cy, double cz) {
        return true; // the cord goes in another direction: it may be seen though the center is not
    }

    @Override
    public ResourceLocation getTextureLocation(ColossusHarpoonEntity arrow) {
        return ColossusSkins.skeleton();
    }
}
