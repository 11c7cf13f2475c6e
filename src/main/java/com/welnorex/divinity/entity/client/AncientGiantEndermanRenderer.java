/*
 * Renders the ancient giant enderman at seven times size, using the baked enderman model layer
 * with the vanilla enderman textures, plus a layer of stacked glowing eyes and a rift skin. render
 * saves the partial tick into a field before calling super.render. getRenderType receives no
 * partial tick, so it reads that field to compute skin opacity, and it therefore depends on render
 * having run earlier in the same frame. scale, setupRotations and the public static helpers read
 * the entity's client action, action age, fading action, combat phase and deathTime. They pass
 * age/value pairs to AncientGiantAnimation.key and turn the results into squash, hover, tilt,
 * opacity and eye brightness.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.CosmicRift;
import com.welnorex.divinity.client.DivineSkin;
import com.welnorex.divinity.client.DivinityRenderTypes;
import com.welnorex.divinity.entity.AncientGiantEndermanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Renderer für den Uralten Titanenenderman. Er nutzt das Standard-Enderman-Modell
 * mit der Vanilla-Enderman-Textur.
 */
public final class AncientGiantEndermanRenderer extends MobRenderer<AncientGiantEndermanEntity, AncientGiantEndermanModel> {

    public static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/enderman/enderman.png");
    public static final ResourceLocation EYES = ResourceLocation.withDefaultNamespace("textures/entity/enderman/enderman_eyes.png");
    public static final float SCALE = 7.0F;

    /**
     * Partial tick of the latest render call, kept so getRenderType can use it without a tick
     * parameter.
     */
    private float partialTick;

    public AncientGiantEndermanRenderer(EntityRendererProvider.Context context) {
        super(context, new AncientGiantEndermanModel(context.bakeLayer(ModelLayers.ENDERMAN)), 3.5F);
        this.addLayer(new CosmicEyesLayer(this));
        this.shadowRadius = 3.5F;
    }

    @Override
    public ResourceLocation getTextureLocation(AncientGiantEndermanEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(AncientGiantEndermanEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        this.partialTick = partialTick;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected RenderType getRenderType(AncientGiantEndermanEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        RenderType base = super.getRenderType(entity, bodyVisible, translucent, glowing);
        // Any of these cases returns the plain type unchanged and queues no skin, so a hidden or
        // translucent body, or an unready rift, is drawn normally.
        if (base == null || !bodyVisible || translucent || !CosmicRift.ready()) return base;

        // Example: phase 0 with no action gives opacity 0.93, so the opening is (1 - 0.93) * 1.12
        // = 0.0784.
        float opening = riftOpening(skinOpacity(entity, partialTick));
        RenderType skin = CosmicRift.skin(CosmicRift.ENDERMAN_MASK, TEXTURE);
        // Die Risstönung bleibt immer bei mindestens 5 %, auch wenn die Öffnung auf null fällt.
        DivineSkin.pend(
                entity,
                CosmicRift.color(0.78F, 0.38F, 1.0F, Math.max(0.05F, opening)),
                skin
        );
        // The rift skin type replaces the base type for the body, after its tint has been handed
        // to DivineSkin.pend.
        return skin;
    }

    @Override
    protected void scale(AncientGiantEndermanEntity entity, PoseStack poseStack, float partialTick) {
        float widthScale = 1.0F;
        float heightScale = 1.0F;
        int action = entity.getClientAction();
        float age = entity.getClientActionAge(partialTick);

        // Action 1 pinches the width to 0 at ages 10 to 11 while the height stretches to 1.5, then
        // overshoots to 1.12 wide and 0.94 tall at 14 before settling to 1 at 17.
        if (action == 1) {
            int out = 10;
            widthScale = AncientGiantAnimation.key(age, 0F, 1F, out - 4, 0.80F, out, 0F,
                    out + 1, 0F, out + 4, 1.12F, out + 7, 1F);
            heightScale = AncientGiantAnimation.key(age, 0F, 1F, out - 4, 1.06F, out, 1.50F,
                    out + 1, 1.50F, out + 4, 0.94F, out + 7, 1F);
        } else if (action == 11) {
            int slam = 14;
            // Impact peaks at 1 on age 14, giving width 1.04 and height 0.98, and returns to 0 by
            // age 18.
            float impact = AncientGiantAnimation.key(age, slam - 1, 0F, slam, 1F, slam + 4, 0F);
            widthScale = 1.0F + 0.04F * impact;
            heightScale = 1.0F - 0.02F * impact;
        }

        if (entity.deathTime > 0) {
            // Collapse runs from 0 to 1 over 20 ticks. At deathTime 10 it is 0.5, giving width
            // 0.75 and height 1.3, and by tick 20 the width reaches 0.
            float collapse = Mth.clamp((entity.deathTime + partialTick) / 20.0F, 0.0F, 1.0F);
            widthScale *= 1.0F - collapse * collapse;
            heightScale *= 1.0F + collapse * 0.6F;
        }

        // X and Z share widthScale so the footprint stays square, and every axis is multiplied by
        // SCALE.
        poseStack.scale(SCALE * widthScale, SCALE * heightScale, SCALE * widthScale);
    }

    @Override
    protected void setupRotations(AncientGiantEndermanEntity entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        // super.setupRotations is not called, so the body yaw set here plus the steps below are
        // the only rotations.
        poseStack.mulPose(Axis.YP.rotationDegrees(180F - yBodyRot));
        float hover = hoverOffset(entity, partialTick);
        if (hover != 0F) poseStack.translate(0F, hover, 0F);

        // Action 13 pitches the body from 0 at age 100 to -55 at 106 and -68 at 113, then back to
        // 0 at 116, pivoting about a point 10 units above the origin.
        if (entity.getClientAction() == 13) {
            float age = entity.getClientActionAge(partialTick);
            int dive = 104;
            int impact = 114;
            float pitch = AncientGiantAnimation.key(age,
                    dive - 4, 0F,
                    dive + 2, -55F,
                    impact - 1, -68F,
                    impact + 2, 0F);
            if (pitch != 0F) {
                poseStack.translate(0F, 10F, 0F);
                poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
                poseStack.translate(0F, -10F, 0F);
            }
        }

        // Sway is skipped while dying or nearly still, and its 1.4 degree amplitude is scaled by
        // walk speed capped at 1.
        if (entity.walkAnimation.speed() >= 0.01F && entity.deathTime <= 0) {
            float animation = entity.walkAnimation.position(partialTick) * 0.35F * 0.6662F;
            poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.cos(animation) * 1.4F * Math.min(1F, entity.walkAnimation.speed())));
        }
    }

    @Override
    protected float getFlipDegrees(AncientGiantEndermanEntity entity) {
        // Zero means no death tip-over angle is supplied.
        return 0F;
    }

    /** Schwebehöhe aus Kampfphase, aktueller bzw. ausklingender Aktion und Todesanimation. */
    public static float hoverOffset(AncientGiantEndermanEntity entity, float partialTick) {
        float time = entity.tickCount + partialTick;
        int phase = entity.getCombatPhase();
        // Phase 3 and above bob around 1.5 ± 0.4, phase 2 around 0.7 ± 0.25, and lower phases stay
        // at 0.
        float hover = phase >= 3 ? 1.5F + 0.4F * Mth.sin(time * 0.06F)
                : phase == 2 ? 0.7F + 0.25F * Mth.sin(time * 0.06F) : 0F;
        int action = entity.getClientAction();
        float age = entity.getClientActionAge(partialTick);
        float fade = 1F;
        // When no action is active, the fading action and its weight are used so the offset eases
        // off instead of snapping back.
        if (action == 0) {
            action = entity.getClientFadeAction();
            age = entity.getClientFadeAge();
            fade = entity.getClientFadeWeight(partialTick);
        }
        // Action 10 rises to 3.5 by age 36, holds until 180 and lands again at 200.
        if (action == 10) {
            hover += fade * AncientGiantAnimation.key(age,
                    0F, 0F,
                    36F, 3.5F,
                    180F, 3.5F,
                    200F, 0F);
        } else if (action == 9) {
            hover += fade * AncientGiantAnimation.key(age,
                    0F, 0F,
                    8F, 2F,
                    40F, 2F,
                    64F, 0F);
        } else if (action == 12) {
            // Zieht die Schwebehöhe zum Boden hin unter die Ausgangslage.
            hover = Mth.lerp(fade * AncientGiantAnimation.key(age,
                    0F, 0F,
                    6F, 1F), hover, -1.2F);
        }
        // Death adds 0.4 per tick, so the body keeps rising, for example 8 higher at deathTime 20.
        if (entity.deathTime > 0) hover += (entity.deathTime + partialTick) * 0.4F;
        return hover;
    }

    /** Deckkraft der Haut je nach Kampfphase, Aktion und Todesanimation. */
    public static float skinOpacity(AncientGiantEndermanEntity entity, float partialTick) {
        // The phase is clamped, so negative phases read as 0 and phases above 3 read as 3.
        float base = switch (Mth.clamp(entity.getCombatPhase(), 0, 3)) {
            case 0 -> 0.93F;
            case 1 -> 0.82F;
            case 2 -> 0.66F;
            default -> 0.48F;
        };

        float opacity = base;
        int action = entity.getClientAction();
        float age = entity.getClientActionAge(partialTick);
        float fade = 1F;
        if (action == 0) {
            action = entity.getClientFadeAction();
            age = entity.getClientFadeAge();
            fade = entity.getClientFadeWeight(partialTick);
        }
        float target = switch (action) {
            case 1 -> AncientGiantAnimation.key(age,
                    0F, base,
                    8F, 0.10F,
                    13F, 0.15F,
                    19F, base);
            case 9 -> AncientGiantAnimation.key(age,
                    0F, base,
                    10F, 0.12F,
                    40F, 0.12F,
                    70F, base);
            case 10 -> AncientGiantAnimation.key(age,
                    0F, base,
                    30F, 0.18F,
                    185F, 0.18F,
                    200F, base);
            case 11 -> AncientGiantAnimation.key(age,
                    0F, base,
                    14F, 0.25F,
                    74F, 0.25F,
                    84F, base);
            case 6,
                    7 -> base * 0.80F;
            default -> base;
        };
        // Math.min means an action can only lower opacity. Example: base 0.93 with action 9 at age
        // 20 (target 0.12) and fade weight 0.5 gives 0.525.
        opacity = Mth.lerp(fade, base, Math.min(base, target));
        if (entity.deathTime > 0) {
            // Opacity drops to zero over the first 14 death ticks.
            opacity *= 1.0F - Mth.clamp((entity.deathTime + partialTick) / 14.0F, 0.0F, 1.0F);
        }
        return Mth.clamp(opacity, 0.0F, 1.0F);
    }

    /** Augenhelligkeit; steigt mit der Kampfphase und während Aktion 5 weiter an. */
    public static float eyeIntensity(AncientGiantEndermanEntity entity, float partialTick) {
        // Phases 0 and 1 give 1.0, phase 2 gives 1.35 and phase 3 gives 1.7. Action 5 adds up to 2
        // more over 24 ticks, so the maximum is 3.7.
        float intensity = 1.0F + 0.35F * Math.max(0, entity.getCombatPhase() - 1);
        if (entity.getClientAction() == 5) {
            float age = entity.getClientActionAge(partialTick);
            intensity += Mth.clamp(age / 24.0F, 0.0F, 1.0F) * 2.0F;
        }
        return intensity;
    }

    /** Öffnungsgrad des Risses aus der Deckkraft der Haut. */
    public static float riftOpening(float wholeness) {
        // Example: wholeness 0.48 gives 0.5824, and any wholeness at or below about 0.107 clamps
        // to a fully open 1.
        return Mth.clamp((1.0F - wholeness) * 1.12F, 0.0F, 1.0F);
    }

    private static final class CosmicEyesLayer
            extends RenderLayer<AncientGiantEndermanEntity, AncientGiantEndermanModel> {

        private CosmicEyesLayer(RenderLayerParent<AncientGiantEndermanEntity, AncientGiantEndermanModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                           AncientGiantEndermanEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            float intensity = eyeIntensity(entity, partialTick);
            if (entity.deathTime > 0) {
                // Eye brightness fades to zero over the first 16 death ticks.
                intensity *= 1.0F - Mth.clamp((entity.deathTime + partialTick) / 16.0F, 0.0F, 1.0F);
            }

            // Jede volle Intensitätsstufe rendert eine weitere Augenschicht darüber.
            VertexConsumer eyes = buffer.getBuffer(DivinityRenderTypes.eyes(EYES));
            // Example: intensity 3.7 makes four passes with strengths 1, 1, 1 and 0.7 (light 178),
            // and a remainder at or below 0.01 draws nothing.
            while (intensity > 0.01F) {
                float strength = Math.min(1.0F, intensity);
                int light = (int) (strength * 255.0F);
                int color = FastColor.ARGB32.color(255, light, light, light);
                getParentModel().renderToBuffer(poseStack, eyes, 15728640, OverlayTexture.NO_OVERLAY, color);
                intensity -= 1.0F;
            }
        }
    }
}
