package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.SpiderEggSacEntity;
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
 * A spider egg sac. It pulses gently, and the pulse quickens, deepens and starts to sway as the sac ripens.
 */
public class SpiderEggSacRenderer extends EntityRenderer<SpiderEggSacEntity> {

    private final ModelPart root;
    private final ModelPart sac;

    public SpiderEggSacRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A modest ground shadow so the sac sits believably on the floor.
        this.shadowRadius = 1.4F;
        // This renderer bakes its own root from the egg shape and drives only the SAC part.
        this.root = ColossusModel.layer(SpiderColossusShape.EGG).bakeRoot();
        this.sac = ColossusModel.parts(root, SpiderColossusShape.EGG)[SpiderColossusShape.SAC];
    }

    @Override
    public void render(SpiderEggSacEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // The pulse starts slow and gentle and quickens as the young inside mature.
        float ripe = entity.ripeness(partialTick);
        float t = entity.tickCount + partialTick;
        // The pulse rate rises with ripeness. At ripeness 0 it is 0.12 rad per tick, a period of
        // about 52 ticks; at ripeness 1 it is 0.52, about 12 ticks.
        float phase = t * (0.12F + 0.4F * ripe);
        // Swell more, and sway, as it nears cracking.
        float swell = 1.0F + (0.03F + 0.09F * ripe) * Mth.sin(phase);
        // The scales and zRot are overwritten every frame before drawing, so no earlier value
        // carries over.
        sac.xScale = swell;
        sac.zScale = swell;
        // The sac stretches 1.4 times as much vertically, so a swell of 1.05 gives a yScale of
        // 1.07.
        sac.yScale = 1.0F + (swell - 1.0F) * 1.4F;
        // The sway runs on its own faster clock and is zero while ripeness is 0.
        sac.zRot = 0.06F * ripe * Mth.sin(t * 0.9F);

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - entity.getYRot()));
        // Model parts are laid out Y-down; this flip stands them upright, and 180 minus yaw
        // matches the facing that living-entity renderers use.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        float s = SpiderColossusShape.EGG_SCALE;
        poseStack.scale(s, s, s);
        // This is applied after the flip and the scale of 4, so it is in model units.
        poseStack.translate(0.0F, -1.501F, 0.0F);
        root.render(poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity))),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Super runs after the pop, so the name tag is drawn in the unscaled frame.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SpiderEggSacEntity entity) {
        return ColossusSkins.eggSac();
    }
}
