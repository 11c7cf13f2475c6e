package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantCreeperEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EnergySwirlLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the giant as a scaled-up vanilla creeper with a charged swirl layer,
 * action-driven body deformation and white-overlay flashes for ability tells.
 */
public final class AncientGiantCreeperRenderer extends MobRenderer<AncientGiantCreeperEntity, AncientGiantCreeperModel> {
	private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper.png");
	private static final ResourceLocation CHARGED_SWIRL =
		ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper_armor.png");
	private static final float SCALE = 5F;

	public AncientGiantCreeperRenderer(EntityRendererProvider.Context context) {
		// Shadow radius 2 is sized for the fivefold body.
		super(context, new AncientGiantCreeperModel(context.bakeLayer(ModelLayers.CREEPER)), 2F);
		// A second model instance of the same class, so the swirl runs the same action poses as
		// the body.
		this.addLayer(new CataclysmAuraLayer(
			this,
			new AncientGiantCreeperModel(context.bakeLayer(ModelLayers.CREEPER_ARMOR))
		));
	}

	@Override
	protected void scale(
		final AncientGiantCreeperEntity entity,
		final PoseStack poseStack,
		final float partialTickTime
	) {
		final float progress = entity.getChargeProgress();
		final float time = entity.tickCount + partialTickTime;
		// Angular rate grows from 0.18 rad per tick uncharged to 0.6 at full charge.
		final float pulse = (float) Math.sin(time * (0.18F + progress * 0.42F));

		// pulsing swell that grows and quickens with the charge
		float wide = 1F + progress * progress * 0.1F + pulse * progress * 0.035F;
		// Opposite pulse signs make the body widen while it shortens; at full charge width swings
		// 1.1 ± 0.035 and height 1.06 ∓ 0.02.
		float tall = 1F + progress * progress * 0.06F - pulse * progress * 0.02F;

		// while an ability is playing, its shape injects into the base transform; between
		// ability cycles the previous shape eases out by its fade weight
		int action = entity.getClientAction();
		float age = entity.getClientActionAge(partialTickTime);
		float weight = 1F;

		if (action == 0) {
			action = entity.getClientFadeAction();
			age = entity.getClientFadeAge();
			weight = entity.getClientFadeWeight(partialTickTime);
		}

		float squash = 0F;

		switch (action) {
			case 1 -> {
				// squashes through the crouch, stretches tall once airborne
				final int takeoff = 14;
				squash = AncientGiantAnimation.key(age,
					0F, 0F, takeoff - 2, 0.2F, takeoff, 0.22F, takeoff + 3, -0.14F);
			}
			case 2 -> {
				// heavy flatten on touchdown, then recover
				squash = AncientGiantAnimation.key(age,
					0F, 0.25F, 3F, 0.2F, 12F, 0F);
			}
			case 3 -> {
				final int spawn = 16;
				squash = AncientGiantAnimation.key(age,
					0F, 0F, spawn - 3, -0.08F, spawn, 0.16F, spawn + 6, 0F, 26F, 0F);
				if (age < spawn) {
					poseStack.translate(
						Mth.sin(time * 2.7F) * 0.05F * weight, 0F,
						Mth.cos(time * 3.1F) * 0.05F * weight
					);
				}
			}
			case 4 -> {
				// stretches through the windup, flattens at the blast, then recovers
				final int blast = 14;
				squash = AncientGiantAnimation.key(age,
					0F, 0F, blast - 1, -0.08F, blast + 1, 0.14F, 24F, 0F);
			}
			case 5 -> {
				// slight constant slump; the wobble lives in setupRotations
				squash = 0.06F;
			}
			case 6 -> {
				// stands tall and taut while planting, then swells with each shell
				final int first = 14;
				final int lastShot = first + 15;
				squash = AncientGiantAnimation.key(age,
					0F, 0F, first - 2, -0.08F);

				if (age >= first && age < lastShot) {
					squash += 0.12F * AncientGiantAnimation.pulse(age - first, 3F);
				}
			}
			case 7 -> {
				// inflates like a primed creeper through the charge, then deflates into recovery
				final int blast = 34;

				if (age < blast) {
					final float f = age / blast;
					// Weight is applied here directly because these cases bypass the squash path.
					wide *= 1F + 0.35F * f * f * weight;
					tall *= 1F + 0.18F * f * f * weight;
					poseStack.translate(
						Mth.sin(time * 2.9F) * 0.06F * f * weight, 0F,
						Mth.cos(time * 3.3F) * 0.06F * f * weight
					);
				} else {
					squash = AncientGiantAnimation.key(age,
						blast, 0.18F, 46F, 0F);
				}
			}
			case 8 -> {
				// the whole body inflates and trembles more and more, building to burst
				final float f = Mth.clamp(age / 60F, 0F, 1F);
				wide *= 1F + 0.6F * f * f * weight;
				tall *= 1F + 0.35F * f * f * weight;
				final float jitter = (0.04F + 0.1F * f) * weight;
				poseStack.translate(
					Mth.sin(time * 3.7F) * jitter, Mth.sin(time * 5.3F) * jitter * 0.5F,
					Mth.cos(time * 4.1F) * jitter
				);
			}
			default -> {
			}
		}

		// Positive squash flattens and widens: squash 0.25 gives height ×0.75 and width ×1.15.
		squash *= weight;
		tall *= 1F - squash;
		wide *= 1F + squash * 0.6F;

		// giant body scale
		poseStack.scale(SCALE * wide, SCALE * tall, SCALE * wide);
	}

	@Override
	protected void setupRotations(
		final AncientGiantCreeperEntity entity,
		final PoseStack poseStack,
		final float bob,
		final float yBodyRot,
		final float partialTick,
		final float scale
	) {
		super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
		final float time = entity.tickCount + partialTick;

		// The threshold keeps a standing giant from swaying; 0.6662 is the creeper model's leg
		// swing frequency, so sway tracks the legs.
		if (entity.walkAnimation.speed() >= 0.01F) {
			final float position = entity.walkAnimation.position(partialTick) * AncientGiantCreeperModel.STRIDE * 0.6662F;
			final float swayDegrees = Mth.cos(position) * 1.5F * Math.min(1F, entity.walkAnimation.speed());
			poseStack.mulPose(Axis.ZP.rotationDegrees(swayDegrees));
		}

		if (entity.getClientAction() == 5) {
			// wobble hard and tip back, steadying as the stagger wears off
			final float age = entity.getClientActionAge(partialTick);
			// Tilt fades linearly to zero over 60 ticks; it applies only while the stagger is
			// current, not while it fades.
			final float fade = 1F - Mth.clamp(age / 60F, 0F, 1F);
			poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.sin(time * 0.35F) * 7F * fade));
			poseStack.mulPose(Axis.XP.rotationDegrees(5F * fade));
		}
	}

	@Override
	protected boolean isShaking(final AncientGiantCreeperEntity entity) {
		// Returning true makes the base renderer add its shaking jitter.
		return super.isShaking(entity)
			|| (entity.isCataclysmArmed() && entity.getChargeProgress() > 0.7F)
			|| entity.getClientAction() == 5
			|| entity.getClientAction() == 7
			|| entity.getClientAction() == 8;
	}

	@Override
	protected float getWhiteOverlayProgress(final AncientGiantCreeperEntity entity, final float partialTicks) {
		final float time = entity.tickCount + partialTicks;
		final int current = entity.getClientAction();
		final float currentAge = entity.getClientActionAge(partialTicks);

		// strobe overrides everything else below while it winds up or blasts
		if (current == 8) {
			final float f = Mth.clamp(currentAge / 60F, 0F, 1F);
			if (f > 0.65F) {
				return 0.85F + 0.15F * Mth.sin(time * 2F);
			}
			// At f = 0 the cycle is 4 ticks, half of it at 0.5 brightness; it quickens to 1.33
			// ticks as f nears 0.65.
			final float phase = (time * (0.25F + 0.5F * f)) % 1F;
			return phase < 0.5F ? 0.5F + 0.5F * f : 0.2F;
		}

		if (current == 7 && currentAge < 34F) {
			final float f = currentAge / 34F;
			final float phase = (time * (0.12F + 0.45F * f)) % 1F;
			return phase < 0.4F ? 0.35F + 0.65F * f : 0F;
		}

		// cataclysm tell, strobing faster and brighter as the charge builds
		if (entity.isCataclysmArmed()) {
			final float progress = entity.getChargeProgress();
			final float rate = 0.08F + progress * 0.5F;
			final float phase = (time * rate) % 1F;
			return phase < 0.35F ? Mth.clamp(0.25F + progress * 0.75F, 0F, 1F) : 0F;
		}

		// fuse blinking before the hiss blast and before the leap takeoff
		final int action = entity.getClientAction();
		final float age = entity.getClientActionAge(partialTicks);
		final boolean fuse = (action == 4 && age < 14F)
			|| (action == 1 && age < 14F);

		if (fuse) {
			// Blinks every 2 ticks, brightening toward the blast or takeoff at tick 14 but never
			// below 0.3 when lit.
			return (int) (age * 0.5F) % 2 == 0 ? 0F : Mth.clamp(age / 14F, 0.3F, 1F);
		}

		return 0F;
	}

	@Override
	public ResourceLocation getTextureLocation(AncientGiantCreeperEntity entity) {
		return TEXTURE;
	}

	/**
	 * Vanilla charged swirl drawn with the giant's own model.
	 */
	private static final class CataclysmAuraLayer
		extends EnergySwirlLayer<AncientGiantCreeperEntity, AncientGiantCreeperModel> {
		private final AncientGiantCreeperModel aura;

		private CataclysmAuraLayer(
			final RenderLayerParent<AncientGiantCreeperEntity, AncientGiantCreeperModel> parent,
			final AncientGiantCreeperModel aura
		) {
			super(parent);
			this.aura = aura;
		}

		@Override
		protected float xOffset(final float tickCount) {
			// Scroll speed of the swirl texture, 0.01 per tick.
			return tickCount * 0.01F;
		}

		@Override
		protected ResourceLocation getTextureLocation() {
			return CHARGED_SWIRL;
		}

		@Override
		protected EntityModel<AncientGiantCreeperEntity> model() {
			return this.aura;
		}
	}
}
