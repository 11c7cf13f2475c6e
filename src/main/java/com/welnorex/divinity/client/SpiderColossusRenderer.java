package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.SpiderColossusEntity;
import com.welnorex.divinity.entity.colossus.SpiderColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The Colossal Spider's body, drawn with the shared colossus model in the spider shape plus a glowing
 * eyes layer. On landing the body tips onto one side.
 */
public class SpiderColossusRenderer extends MobRenderer<SpiderColossusEntity, ColossusModel<SpiderColossusEntity>> {

    /**
     * The shadow radius given here is not affected by scale() below, which only scales the model,
     * so it has to be sized for the full body on its own.
     */
    public SpiderColossusRenderer(EntityRendererProvider.Context context) {
        // A decent shadow so the hulking body sits in view without dominating the screen.
        super(context, new ColossusModel<>(SpiderColossusShape.SHAPE), 9.0F);
        // EyesLayer draws the whole model a second time at full brightness, using the render type
        // returned here instead of the default one.
        addLayer(new EyesLayer<SpiderColossusEntity, ColossusModel<SpiderColossusEntity>>(this) {
            @Override
            public RenderType renderType() {
                return DivinityRenderTypes.eyes(ColossusSkins.spiderEyes());
            }
        });
    }

    /**
     * Tilt the body onto one side as it settles out of a leap. This is applied after the default
     * rotations, so it reads in the entity's own frame.
     */
    @Override
    protected void setupRotations(SpiderColossusEntity entity, PoseStack poseStack,
                                  float bob, float yBodyRot, float partialTick, float scale) {
        // Super runs first, so the tilt about Z is added on top of the yaw and any death rotation
        // already applied.
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        float tilt = entity.landingTilt(partialTick);
        // A zero tilt skips the extra rotation entirely.
        if (tilt != 0.0F) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
        }
    }

    /** Render at the body's design scale. */
    @Override
    protected void scale(SpiderColossusEntity entity, PoseStack poseStack, float partialTick) {
        // A uniform scale keeps the model's proportions.
        float s = SpiderColossusShape.SCALE;
        poseStack.scale(s, s, s);
    }

    /** No death flip. */
    @Override
    protected float getFlipDegrees(SpiderColossusEntity entity) {
        // Zero degrees means the death animation adds no roll, so a dying body stays upright apart
        // from any landing tilt.
        return 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(SpiderColossusEntity entity) {
        return ColossusSkins.spider();
    }
}
