/*
 * Draws the giant with the zombie texture at five times size, first bobbing and rolling the whole
 * pose stack in step with its gait.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantZombieEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class AncientGiantZombieRenderer extends MobRenderer<AncientGiantZombieEntity, AncientGiantZombieModel> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    /** Uniform render scale applied to the zombie model. */
    private static final float SCALE = 5.0F;

    public AncientGiantZombieRenderer(final EntityRendererProvider.Context context) {
        super(context, new AncientGiantZombieModel(context.bakeLayer(ModelLayers.ZOMBIE)), 2.0F);
    }

    @Override
    protected void scale(final AncientGiantZombieEntity entity, final PoseStack poseStack, final float partialTicks) {
        // Clamped to 1 so the bob and roll never pass their full amplitude however fast the walk
        // animation runs.
        final float speed = Math.min(1.0F, entity.walkAnimation.speed(partialTicks));
        final float stride = AncientGiantZombieModel.STRIDE;
        // Same phase as the model's weight shift (limbSwing × STRIDE × 0.6662), so the whole-body
        // roll stays in step with the torso rolling over the planted foot.
        final float position = entity.walkAnimation.position(partialTicks) * stride * 0.6662F;
        // Below this speed the giant is treated as standing, and no bob or roll is applied.
        if (speed > 0.01F) {
            // The absolute sine dips twice per stride cycle; at speed 1 and phase π/2 the drop is
            // the full 0.12.
            poseStack.translate(0.0F, -Math.abs(Mth.sin(position)) * 0.12F * speed, 0.0F);
            poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.cos(position) * 1.6F * speed));
        }
        // Scaling comes after the translate and roll, so the 0.12 dip is not multiplied by five.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(final AncientGiantZombieEntity entity) {
        return TEXTURE;
    }
}
