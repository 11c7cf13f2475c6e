/*
 * Draws the skeleton colossus with a model built from SkeletonColossusShape.SHAPE, a glowing eyes
 * layer and a layer that draws energy arrows at points read from the model's rig. The arrow layer
 * runs after the body, with ageInTicks as the animation time. Rig parts that are shown decide
 * which arrows appear and, for the centre nock, which bolt style is used. setupRotations adds a
 * landing tilt on top of the usual mob rotations, and scale applies one uniform factor.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.SkeletonColossusEntity;
import com.welnorex.divinity.entity.colossus.ColossusRig;
import com.welnorex.divinity.entity.colossus.EnergyBolt;
import com.welnorex.divinity.entity.colossus.SkeletonColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/** Renders the skeleton colossus with glowing eyes and its energy arrows. */
public class SkeletonColossusRenderer extends MobRenderer<SkeletonColossusEntity, ColossusModel<SkeletonColossusEntity>> {
    /** The parts that can hold a nocked arrow. */
    private static final int[] HELD = {
        SkeletonColossusShape.NOCKED,
        SkeletonColossusShape.NOCKED_LEFT,
        SkeletonColossusShape.NOCKED_RIGHT};

    /**
     * One start/end pair is reused for every arrow this renderer draws. Each array is passed to
     * rig.point and then read as an endpoint, so it must be refilled before every draw.
     */
    private final float[] start = new float[3];
    private final float[] end = new float[3];

    public SkeletonColossusRenderer(EntityRendererProvider.Context context) {
        // The third argument is the MobRenderer shadow radius.
        super(context, new ColossusModel<>(SkeletonColossusShape.SHAPE), 5.0F);
        // The eyes layer swaps in a custom eyes render type built from the skeleton eye texture.
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return DivinityRenderTypes.eyes(ColossusSkins.skeletonEyes());
            }
        });
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, MultiBufferSource buffers, int light,
                               SkeletonColossusEntity entity, float limbSwing, float limbSwingAmount,
                               float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                // The rig comes from the parent model and is read just after that model has been
                // rendered for this frame.
                arrows(getParentModel().rig(), entity, poseStack, buffers, ageInTicks);
            }
        });
    }

    /**
     * Each shown nock part gets one bolt; hidden parts are skipped, so nothing is drawn when no
     * part is shown.
     */
    private void arrows(ColossusRig rig, SkeletonColossusEntity entity, PoseStack poseStack,
                        MultiBufferSource buffers, float time) {
        int action = entity.clientAction();
        for (int part : HELD) {
            if (!rig.shown(part)) {
                continue;
            }
            EnergyBolt.Style style = EnergyBolt.HELD;
            float size = 1.0F;
            // Only the centre nock changes style: a shown bulb wins over a shown hook, and SIEGE
            // at size 0.8 applies only when clientAction is 4 and neither of those is shown. The
            // left and right nocks always use HELD at size 1.
            if (part == SkeletonColossusShape.NOCKED) {
                if (rig.shown(SkeletonColossusShape.NOCKED_BULB)) {
                    style = EnergyBolt.BURST;
                } else if (rig.shown(SkeletonColossusShape.NOCKED_HOOK)) {
                    style = EnergyBolt.HARPOON;
                } else if (action == 4) {
                    style = EnergyBolt.SIEGE;
                    size = 0.8F;
                }
            }
            // The arrow runs from the part's origin to ARROW_LENGTH along the part's local y axis.
            rig.point(part, 0.0F, 0.0F, 0.0F, start);
            rig.point(part, 0.0F, SkeletonColossusShape.ARROW_LENGTH, 0.0F, end);
            EnergyBolts.draw(poseStack, buffers, start[0], start[1], start[2], end[0], end[1], end[2],
                0.0625F, style, size, time);
        }
        if (rig.shown(SkeletonColossusShape.QUIVER)) {
            // Each quiver entry gives x, y and z; the bolt runs from height QUIVERED_IN to q[1] at
            // the same x and z. Each arrow's time is shifted by 7 ticks per index, so entry 2 is
            // drawn with time + 14.
            for (int i = 0; i < SkeletonColossusShape.QUIVERED.length; i++) {
                float[] q = SkeletonColossusShape.QUIVERED[i];
                rig.point(SkeletonColossusShape.QUIVER, q[0], SkeletonColossusShape.QUIVERED_IN, q[2], start);
                rig.point(SkeletonColossusShape.QUIVER, q[0], q[1], q[2], end);
                EnergyBolts.draw(poseStack, buffers, start[0], start[1], start[2], end[0], end[1], end[2],
                    0.0625F, EnergyBolt.QUIVER, 1.0F, time + i * 7.0F);
            }
        }
    }

    @Override
    protected void setupRotations(SkeletonColossusEntity entity, PoseStack poseStack, float bob,
                                  float yBodyRot, float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        // A non-zero landing tilt rolls the model about +Z by that many degrees; a zero tilt adds
        // no extra pose change.
        float tilt = entity.landingTilt(partialTick);
        if (tilt != 0.0F) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
        }
    }

    @Override
    protected void scale(SkeletonColossusEntity entity, PoseStack poseStack, float partialTick) {
        // Every axis uses the same factor, and partialTick is not used.
        float factor = SkeletonColossusShape.SCALE;
        poseStack.scale(factor, factor, factor);
    }

    @Override
    public ResourceLocation getTextureLocation(SkeletonColossusEntity entity) {
        return ColossusSkins.skeleton();
    }
}
