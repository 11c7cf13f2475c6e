/*
 * Draws the giant spider with the vanilla spider geometry, texture and eyes layer at five times
 * size. setupRotations first applies the vanilla mob rotation. It then adds a body pitch around a
 * rear pivot and a vertical lift, both chosen from the entity's client action. When no action is
 * active it uses the fading action, scaled by its fade weight. A small side roll is added last
 * while the spider walks.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantSpiderEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.SpiderEyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class AncientGiantSpiderRenderer extends MobRenderer<AncientGiantSpiderEntity, AncientGiantSpiderModel> {
    private static final ResourceLocation SPIDER_TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/spider/spider.png");
    /**
     * Applied on every axis in scale, so the body and its eyes layer both draw at five times the
     * vanilla spider size.
     */
    private static final float SCALE = 5.0F;
    /** Z offset of the pivot the rearing pitch turns around. */
    private static final float REAR_PIVOT = 3.2F;

    public AncientGiantSpiderRenderer(EntityRendererProvider.Context context) {
        super(context, new AncientGiantSpiderModel(context.bakeLayer(ModelLayers.SPIDER)), 3.5F);
        addLayer(new SpiderEyesLayer<>(this));
        this.shadowRadius = 3.5F;
    }

    @Override
    public ResourceLocation getTextureLocation(AncientGiantSpiderEntity entity) {
        return SPIDER_TEXTURE;
    }

    @Override
    protected void scale(AncientGiantSpiderEntity entity, PoseStack poseStack, float partialTickTime) {
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    protected void setupRotations(AncientGiantSpiderEntity entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);

        // An action of 0 means none is active. Any value outside 1 to 6 falls to the default
        // branch and leaves pitch and lift at zero.
        int action = entity.getClientAction();
        float age = entity.getClientActionAge(partialTick);
        float weight = 1.0F;

        // No active action: play the fading one, scaled by its fade weight.
        if (action == 0) {
            action = entity.getClientFadeAction();
            age = entity.getClientFadeAge();
            weight = entity.getClientFadeWeight(partialTick);
        }

        float pitch = 0.0F;
        float lift = 0.0F;
        // Each case samples age against tick and value keys through AncientGiantAnimation.key. In
        // case 1 the lift keys sit at ticks 0, 8, 10 and 12 and the pitch keys at 10, 13, 24 and
        // 32, all counted from takeoff.
        switch (action) {
            case 1 -> {
                int takeoff = 10;
                lift = AncientGiantAnimation.key(age,
                        0, 0.0F,
                        takeoff - 2, 0.7F,
                        takeoff, 0.7F,
                        takeoff + 2, 0.0F);
                pitch = AncientGiantAnimation.key(age,
                        takeoff, 0.0F,
                        takeoff + 3, 12.0F,
                        takeoff + 14, 12.0F,
                        takeoff + 22, -14.0F);
            }
            case 2 -> {
                lift = AncientGiantAnimation.key(age, 0, 0.8F, 3, 0.6F, 12, 0.0F);
                pitch = AncientGiantAnimation.key(age, 0, -10.0F, 4, 0.0F);
            }
            case 3 -> {
                pitch = AncientGiantAnimation.key(age, 0, 0.0F, 10, 24.0F, 22, 24.0F, 26, 0.0F);
            }
            case 4 -> {
                pitch = AncientGiantAnimation.key(age,
                        0, 0.0F, 12, 18.0F, 16, 8.0F, 38, 8.0F, 44, 0.0F);
            }
            case 5 -> {
                pitch = AncientGiantAnimation.key(age, 0, 0.0F, 10, 20.0F, 38, 16.0F, 44, 0.0F);
            }
            case 6 -> {
                pitch = AncientGiantAnimation.key(age,
                        0, 0.0F, 11, -6.0F, 29, -6.0F, 34, 0.0F);
            }
            default -> {
            }
        }

        // The weight stays 1 for an active action, so only a fading action is scaled; a fade
        // weight of 0.5 turns a 12 degree pitch into 6.
        pitch *= weight;
        lift *= weight;
        if (lift != 0.0F) {
            poseStack.translate(0.0F, -lift, 0.0F);
        }
        if (pitch != 0.0F) {
            // Translating to REAR_PIVOT, rotating and translating back turns the pitch around z =
            // 3.2 rather than the origin; dropping either translate moves the pivot.
            poseStack.translate(0.0F, 0.0F, REAR_PIVOT);
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            poseStack.translate(0.0F, 0.0F, -REAR_PIVOT);
        }

        // Speeds below 0.01 skip the roll. The walk position is scaled by 0.6662 overall, and the
        // amplitude in degrees is 1.2 times the speed capped at 1, so a speed of 0.5 rolls at most
        // 0.6 degrees.
        if (entity.walkAnimation.speed() >= 0.01F) {
            float position = entity.walkAnimation.position(partialTick) * 0.5F * 0.6662F * 2.0F;
            float rollStrength = 1.2F * Math.min(1.0F, entity.walkAnimation.speed());
            poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.cos(position) * rollStrength));
        }
    }
}
