/*
 * Draws the creeper colossus with the shared ColossusModel and two added layers: glowing eyes,
 * and, only while powered, a second pass of the model in a scrolling swirl. The scale override
 * enlarges the model by CreeperColossusShape.SCALE, multiplied by a creeper-style bulge that grows
 * with the swell. The white overlay follows the flash value, and a landing tilt about the Z axis
 * is applied after the usual body rotations.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.CreeperColossusEntity;
import com.welnorex.divinity.entity.colossus.CreeperColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The creeper colossus: glowing eyes, a swirling aura while powered, a creeper's swell
 * and flash scaled up, and a tilt on landing.
 */
public class CreeperColossusRenderer extends MobRenderer<CreeperColossusEntity, ColossusModel<CreeperColossusEntity>> {
    /**
     * The vanilla charged-creeper armour texture, reused for the swirl.
     */
    private static final ResourceLocation SWIRL = ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper_armor.png");

    public CreeperColossusRenderer(EntityRendererProvider.Context context) {
        // The 6 is the shadow radius passed to MobRenderer.
        super(context, new ColossusModel<>(CreeperColossusShape.SHAPE), 6f);
        addLayer(new EyesLayer<CreeperColossusEntity, ColossusModel<CreeperColossusEntity>>(this) {
            @Override
            public RenderType renderType() {
                return DivinityRenderTypes.eyes(ColossusSkins.creeperGlow());
            }
        });
        addLayer(new RenderLayer<CreeperColossusEntity, ColossusModel<CreeperColossusEntity>>(this) {
            @Override
            public void render(PoseStack poseStack, MultiBufferSource buffers, int light,
                               CreeperColossusEntity entity, float limbSwing, float limbSwingAmount,
                               float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                if (!entity.isPowered()) return;

                // The charged creeper's swirl, scrolling with age, drawn just outside the body
                float t = ageInTicks * .01F;
                // Both texture offsets use t % 1, so the swirl scrolls diagonally and repeats
                // every 100 ticks; at age 250, t is 2.5 and both offsets are 0.5.
                VertexConsumer swirl = buffers.getBuffer(DivinityRenderTypes.energySwirl(SWIRL, t % 1F, t % 1F));
                poseStack.pushPose();
                // The pass is drawn 3.5% wider and 2% taller than the body, so it sits just
                // outside the body's surface.
                poseStack.scale(1.035F, 1.02F, 1.035F);
                // The opaque mid-grey colour halves the swirl's brightness.
                getParentModel().renderToBuffer(poseStack, swirl, light, OverlayTexture.NO_OVERLAY, 0xFF808080);
                poseStack.popPose();
            }
        });
    }

    @Override
    protected void setupRotations(CreeperColossusEntity entity, PoseStack poseStack, float bob,
                                  float yBodyRot, float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        float tilt = entity.landingTilt(partialTick);
        // A zero tilt skips the extra rotation.
        if (tilt != 0f) poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
    }

    @Override
    protected void scale(CreeperColossusEntity entity, PoseStack poseStack, float partialTick) {
        // The charge before detonation (CreeperRenderer.scale), times the colossus factor
        float sw = Mth.clamp(entity.swell(partialTick), 0f, 1f);
        // The wobble is a fast ripple whose amplitude grows with the swell. At sw = 0.5 it is 1 +
        // sin(50) × 0.005.
        float wobble = 1f + Mth.sin(sw * 100f) * sw * .01f;
        // Cubing keeps the bulge small early on. At sw = 0.5, f = 0.125, so the model is about
        // 4.4% wider and 1.25% taller before the wobble.
        float f = sw * sw * sw;
        float across = (1f + f * .35f) * wobble;
        // Dividing by the wobble makes the height dip as the width swells.
        float up = (1f + f * .1f) / wobble;
        float s = CreeperColossusShape.SCALE;
        poseStack.scale(s * across, s * up, s * across);
    }

    @Override
    protected float getWhiteOverlayProgress(CreeperColossusEntity entity, float partialTick) {
        // The clamp keeps the flash in the 0..1 range the white overlay expects.
        return Mth.clamp(entity.flash(partialTick), 0f, 1f);
    }

    @Override
    public ResourceLocation getTextureLocation(CreeperColossusEntity entity) {
        return ColossusSkins.creeper();
    }
}
