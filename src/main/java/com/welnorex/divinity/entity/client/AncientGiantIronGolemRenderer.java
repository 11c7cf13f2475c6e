/*
 * Renders the ancient giant iron golem using the vanilla iron golem model layer scaled by
 * RENDER_SCALE. Three layers are added, in this order: crack textures chosen by crackiness level,
 * a poppy held in the flower arm while the offer tick is nonzero, and a scrolling creeper-armor
 * swirl drawn on a separately baked shell model. setupRotations stacks the vanilla rotations, a
 * walk sway, the swing lean and the entity's current pose. The pose scales drop, shift, tremble
 * and lean by its weight, and the lean is applied last about a raised pivot.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantIronGolemEntity;
import com.welnorex.divinity.entity.AncientGolemPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EnergySwirlLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Crackiness;
import net.minecraft.world.level.block.Blocks;

/**
 * Renderer of the ancient giant. The body uses Vanilla's Iron Golem model and textures.
 */
public final class AncientGiantIronGolemRenderer extends MobRenderer<AncientGiantIronGolemEntity, AncientGiantIronGolemModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/iron_golem/iron_golem.png");
    private static final ResourceLocation CRACKS_LOW = ResourceLocation.withDefaultNamespace("textures/entity/iron_golem/iron_golem_crackiness_low.png");
    private static final ResourceLocation CRACKS_MEDIUM = ResourceLocation.withDefaultNamespace("textures/entity/iron_golem/iron_golem_crackiness_medium.png");
    private static final ResourceLocation CRACKS_HIGH = ResourceLocation.withDefaultNamespace("textures/entity/iron_golem/iron_golem_crackiness_high.png");
    // Vanilla-creeper_armor als Energie-Swirl des Bulwark.
    private static final ResourceLocation BULWARK_SWIRL = ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper_armor.png");

    /**
     * A single pose object held by the renderer and passed to getClientPose on every
     * setupRotations call.
     */
    private final AncientGolemPose pose = new AncientGolemPose();

    public AncientGiantIronGolemRenderer(EntityRendererProvider.Context context) {
        super(context, new AncientGiantIronGolemModel(context.bakeLayer(ModelLayers.IRON_GOLEM)), 4.5F);
        this.shadowRadius = 4.5F;
        this.addLayer(new CracksLayer(this));
        this.addLayer(new FlowerLayer(this, context.getBlockRenderDispatcher()));
        // The shell is a second model baked from SHELL_LAYER, so the swirl is drawn on its own
        // mesh rather than the body model.
        this.addLayer(new BulwarkLayer(this, new AncientGiantIronGolemModel(context.bakeLayer(AncientGiantIronGolemModel.SHELL_LAYER))));
    }

    @Override
    protected void scale(AncientGiantIronGolemEntity entity, PoseStack poseStack, float partialTickTime) {
        float scale = AncientGiantIronGolemEntity.RENDER_SCALE;
        poseStack.scale(scale, scale, scale);
    }

    @Override
    protected void setupRotations(AncientGiantIronGolemEntity entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        // Vanilla yaw and death rotations are applied first, and the sway and pose offsets build
        // on top of them.
        super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
        // Seitliches Schwanken beim Gehen wie beim Vanilla-Eisengolem (13er-Periode, bis 6,5°).
        if (entity.walkAnimation.speed() >= 0.01F) {
            float position = entity.walkAnimation.position(partialTick) + 6.0F;
            // This is a triangle wave between -1 and 1 with period 13. Example: position 0 becomes
            // 6, giving (|6 - 6.5| - 3.25) / 3.25 ≈ -0.846, or about -5.5 degrees.
            float sway = (Math.abs(position % 13.0F - 6.5F) - 3.25F) / 3.25F;
            poseStack.mulPose(Axis.ZP.rotationDegrees(6.5F * sway));
        }
        float lean = entity.getClientSwingLean(partialTick);
        AncientGolemPose current = entity.getClientPose(partialTick, pose);
        if (current != null) {
            // Every pose component is multiplied by the weight, so a weight of 0 leaves the golem
            // untouched.
            float w = current.weight;
            lean += w * current.lean;
            float drop = w * current.drop;
            float shift = w * current.shift;
            float shiver = w * current.tremble;
            // Kleines client-seitiges Zittern: leicht abwärts einsinken und minimal seitlich zucken.
            if (shiver > 0.0F) {
                float t = entity.tickCount + partialTick;
                // The three different frequencies keep the vertical and sideways jitters from
                // moving in step.
                drop += shiver * 0.05F * Mth.sin(t * 2.9F);
                poseStack.translate(shiver * 0.06F * Mth.sin(t * 3.7F), 0.0F,
                        shiver * 0.05F * Mth.cos(t * 4.3F));
            }
            // The drop lowers the body and the shift moves it along negative Z.
            poseStack.translate(0.0F, -drop, -shift);
        }
        if (lean != 0.0F) {
            // rotate the whole golem forward around a high pivot to read as a top-down sweep
            float hip = 6.0199F;
            poseStack.translate(0.0F, hip, 0.0F);
            poseStack.mulPose(Axis.XP.rotationDegrees(-lean));
            poseStack.translate(0.0F, -hip, 0.0F);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AncientGiantIronGolemEntity entity) {
        return TEXTURE;
    }

    private static final class CracksLayer extends RenderLayer<AncientGiantIronGolemEntity, AncientGiantIronGolemModel> {
        private CracksLayer(RenderLayerParent<AncientGiantIronGolemEntity, AncientGiantIronGolemModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AncientGiantIronGolemEntity entity,
                float limbSwing,
                float limbSwingAmount,
                float partialTicks,
                float ageInTicks,
                float netHeadYaw,
                float headPitch) {
            // Cracks are skipped for an invisible golem.
            if (entity.isInvisible()) {
                return;
            }
            Crackiness.Level crackiness = entity.getCrackiness();
            ResourceLocation texture = switch (crackiness) {
                case LOW -> CRACKS_LOW;
                case MEDIUM -> CRACKS_MEDIUM;
                case HIGH -> CRACKS_HIGH;
                // Any other level, such as no damage, yields null and draws no overlay.
                default -> null;
            };
            if (texture != null) {
                // A colour of -1 has every channel at maximum, so the crack texture is drawn
                // untinted.
                renderColoredCutoutModel(this.getParentModel(), texture, poseStack, buffer, packedLight, entity, -1);
            }
        }
    }

    private static final class FlowerLayer extends RenderLayer<AncientGiantIronGolemEntity, AncientGiantIronGolemModel> {
        private final BlockRenderDispatcher blockRenderer;

        private FlowerLayer(RenderLayerParent<AncientGiantIronGolemEntity, AncientGiantIronGolemModel> parent,
                BlockRenderDispatcher blockRenderer) {
            super(parent);
            this.blockRenderer = blockRenderer;
        }

        @Override
        public void render(PoseStack poseStack,
                MultiBufferSource buffer,
                int packedLight,
                AncientGiantIronGolemEntity entity,
                float limbSwing,
                float limbSwingAmount,
                float partialTicks,
                float ageInTicks,
                float netHeadYaw,
                float headPitch) {
            // A zero offer tick means no flower is being held.
            if (entity.getOfferFlowerTick() == 0) {
                return;
            }
            poseStack.pushPose();
            AncientGiantIronGolemModel model = this.getParentModel();
            // Following the arm transform makes the poppy move with the arm.
            model.getFlowerHoldingArm().translateAndRotate(poseStack);
            poseStack.translate(-1.1875F, 1.0625F, -0.9375F);
            // Translating to the block centre, scaling by half, rotating -90 degrees about X and
            // translating back scales and turns the poppy about its own centre.
            poseStack.translate(0.5F, 0.5F, 0.5F);
            float scale = 0.5F;
            poseStack.scale(scale, scale, scale);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            this.blockRenderer.renderSingleBlock(Blocks.POPPY.defaultBlockState(), poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
            // Popping the pose restores the stack for the layers that follow.
            poseStack.popPose();
        }
    }

    /**
     * Bulwark: rendert die Hülle mit der Vanilla-Creeper-Armor-Textur als Energie-Swirl.
     */
    private static final class BulwarkLayer
            extends EnergySwirlLayer<AncientGiantIronGolemEntity, AncientGiantIronGolemModel> {
        /**
         * The swirl is drawn on this mesh, and only while the entity reports powered, as
         * EnergySwirlLayer requires.
         */
        private final AncientGiantIronGolemModel shell;

        private BulwarkLayer(RenderLayerParent<AncientGiantIronGolemEntity, AncientGiantIronGolemModel> parent,
                             AncientGiantIronGolemModel shellModel) {
            super(parent);
            this.shell = shellModel;
        }

        @Override
        protected float xOffset(float tickCount) {
            // The texture scrolls 0.008 per tick, for example 0.8 after 100 ticks.
            return tickCount * 0.008F;
        }

        @Override
        protected ResourceLocation getTextureLocation() {
            return BULWARK_SWIRL;
        }

        @Override
        protected EntityModel<AncientGiantIronGolemEntity> model() {
            return this.shell;
        }
    }
}
