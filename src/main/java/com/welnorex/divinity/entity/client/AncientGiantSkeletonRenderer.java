/*
 * Draws the giant skeleton with the vanilla skeleton layer and texture through
 * AncientGiantSkeletonModel, plus a held-item layer and a 2.0 shadow radius. Before scaling the
 * pose five times, it adds a vertical dip and a side roll driven by the walk animation.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantSkeletonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Vanilla skeleton model and texture drawn at {@code SCALE} times size, with a walk bob and sway. */
public final class AncientGiantSkeletonRenderer
        extends MobRenderer<AncientGiantSkeletonEntity, AncientGiantSkeletonModel> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png");

    private static final float SCALE = 5.0F;

    public AncientGiantSkeletonRenderer(final EntityRendererProvider.Context context) {
        super(context, new AncientGiantSkeletonModel(context.bakeLayer(ModelLayers.SKELETON)), 2.0F);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    protected void scale(final AncientGiantSkeletonEntity entity, final PoseStack poseStack,
                         final float partialTickTime) {
        final float speed = Math.min(1.0F, entity.walkAnimation.speed(partialTickTime));
        // Same phase as the model's body roll, so the bob and roll stay in step with the legs.
        final float position = entity.walkAnimation.position(partialTickTime) * AncientGiantSkeletonModel.STRIDE
                * 0.6662F;
        // Below 0.01 walk speed the bob is skipped; speed is capped at 1, which limits the dip to
        // 0.10 and the roll to 1.3 degrees.
        if (speed > 0.01F) {
            // Dip twice per stride and sway side to side with the gait.
            poseStack.translate(0.0F, -Math.abs(Mth.sin(position)) * 0.10F * speed, 0.0F);
            poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.cos(position) * 1.3F * speed));
        }
        // Scaling comes after the translate, so the 0.10 dip is not multiplied by 5.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(final AncientGiantSkeletonEntity entity) {
        return TEXTURE;
    }
}
