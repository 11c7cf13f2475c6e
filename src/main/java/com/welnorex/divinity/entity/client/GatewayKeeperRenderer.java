/*
 * Draws the gateway keeper with the stock humanoid model baked from the zombie layer and one fixed
 * texture. The renderer enlarges the pose stack evenly before the model is drawn.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.GatewayKeeperEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class GatewayKeeperRenderer extends MobRenderer<GatewayKeeperEntity, HumanoidModel<GatewayKeeperEntity>> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/gateway_keeper.png");

	public GatewayKeeperRenderer(EntityRendererProvider.Context context) {
		// The last argument is the shadow radius. The same value is assigned again below, so
		// change both together to keep them matched.
		super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE)), 4.4F);
		this.shadowRadius = 4.4F;
	}

	@Override
	public ResourceLocation getTextureLocation(GatewayKeeperEntity entity) {
		return TEXTURE;
	}

	@Override
	protected void scale(GatewayKeeperEntity entity, PoseStack poseStack, float partialTickTime) {
		// The same factor is applied to all three axes, so the model keeps its proportions. The
		// shadow radius is set separately and does not follow this factor.
		float scale = 11.111111F;
		poseStack.scale(scale, scale, scale);
	}
}
