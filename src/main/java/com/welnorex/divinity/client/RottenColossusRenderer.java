/*
 * Renders the colossus mob with a ColossusModel built from RottenColossusShape.SHAPE, scaled
 * uniformly by RottenColossusShape.SCALE and textured from ColossusSkins.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.RottenColossusEntity;
import com.welnorex.divinity.entity.colossus.RottenColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renderer for the Rotten Colossus. */
public class RottenColossusRenderer extends MobRenderer<RottenColossusEntity, ColossusModel<RottenColossusEntity>> {

    public RottenColossusRenderer(EntityRendererProvider.Context context) {
        // The third argument is the shadow radius.
        super(context, new ColossusModel<>(RottenColossusShape.SHAPE), 6.0f);
    }

    @Override
    protected void setupRotations(RottenColossusEntity entity, PoseStack poseStack, float bob,
                                  float yBodyRot, float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        // After the standard body rotations, the entity's landing tilt is applied as a roll around
        // Z in degrees; a zero tilt leaves the pose stack untouched.
        float tilt = entity.landingTilt(partialTick);
        if (tilt != 0.0f) poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
    }

    @Override
    protected void scale(RottenColossusEntity entity, PoseStack poseStack, float partialTick) {
        // The same factor on all three axes keeps the model's proportions.
        float s = RottenColossusShape.SCALE;
        poseStack.scale(s, s, s);
    }

    @Override
    public ResourceLocation getTextureLocation(RottenColossusEntity entity) {
        return ColossusSkins.rotten();
    }
}
