/*
 * Draws the venom glob by reusing the egg sac model's sac part and reshaping it on every frame.
 * Each frame sets the part's scales from a sine of the entity's age plus partial tick, then places
 * it with the pose stack: lifted, spun about two axes, flipped and scaled. It renders at full
 * brightness with a fixed green tint, ignoring the light passed in, and then hands off to the base
 * renderer.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.SpiderVenomEntity;
import com.welnorex.divinity.entity.colossus.SpiderColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A glob of spider venom, drawn as a wobbling, tumbling blob from the egg sac shape. It renders full bright
 * and tinted green.
 */
public class SpiderVenomRenderer extends EntityRenderer<SpiderVenomEntity> {

    private static final float SIZE = 1.6F;
    private final ModelPart root;
    private final ModelPart blob;

    public SpiderVenomRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.6F;
        this.root = ColossusModel.layer(SpiderColossusShape.EGG).bakeRoot();
        this.blob = ColossusModel.parts(root, SpiderColossusShape.EGG)[SpiderColossusShape.SAC];
    }

    @Override
    public void render(SpiderVenomEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // A fast wobble and a tumble reads as liquid venom rather than a sac.
        float t = entity.tickCount + partialTick;
        // The wobble runs between 0.88 and 1.12; for example, where the sine is 1 the blob is 1.12
        // wide and 0.88 tall.
        float wobble = 1.0F + 0.12F * Mth.sin(t * 1.3F);
        blob.xScale = wobble;
        blob.zScale = wobble;
        // The height moves opposite to the width, so the blob squashes as it spreads.
        blob.yScale = 2.0F - wobble;
        // Only the pose stack turns the glob, so the part itself is kept unrotated.
        blob.zRot = 0.0F;

        poseStack.pushPose();
        poseStack.translate(0.0F, 0.8F, 0.0F);
        // The tumble turns 23 degrees a tick about Y and 17 about X, so the two turns drift out of
        // step.
        poseStack.mulPose(Axis.YP.rotationDegrees(t * 23.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(t * 17.0F));
        // Flips model space the same way the egg sac renderer does before scaling.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        float s = 2.1333334F;
        poseStack.scale(s, s, s);
        poseStack.translate(0.0F, -1.125F, 0.0F);
        // Full bright: the glob glows rather than taking the world's light.
        root.render(poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity))),
                0xF000F0, OverlayTexture.NO_OVERLAY, 0xFF9CFF3A);
        poseStack.popPose();

        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SpiderVenomEntity entity) {
        return ColossusSkins.eggSac();
    }
}
