/*
 * Animates the giant's creeper model. setupAnim runs the vanilla creeper walk on a slowed limb
 * phase, zeroes every z rotation, then adds the armed stance and one numbered action pose on top.
 * prepareMobModel caches the partial tick, so it has to be called before setupAnim for the
 * entity's interpolated action age and fade weight to be current. When no action is playing, the
 * entity's fading action is replayed with its fade weight, so a pose eases out instead of snapping
 * off.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantCreeperEntity;

import net.minecraft.client.model.CreeperModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Creeper model with a slowed procedural gait and action overlays for the ancient giant.
 */
public final class AncientGiantCreeperModel extends CreeperModel<AncientGiantCreeperEntity> {
	/**
	 * Scales limb swing so the legs cycle at 45% of the vanilla rate. The renderer's body sway
	 * uses the same factor, which keeps sway in step with the legs.
	 */
	public static final float STRIDE = 0.45F;
	private final ModelPart head;
	private final ModelPart rightHindLeg;
	private final ModelPart leftHindLeg;
	private final ModelPart rightFrontLeg;
	private final ModelPart leftFrontLeg;
	/**
	 * Kept because setupAnim receives no partial tick but needs one for the action age and fade
	 * weight.
	 */
	private float partialTick;

	public AncientGiantCreeperModel(ModelPart root) {
		super(root);
		this.head = root.getChild("head");
		this.rightHindLeg = root.getChild("right_hind_leg");
		this.leftHindLeg = root.getChild("left_hind_leg");
		this.rightFrontLeg = root.getChild("right_front_leg");
		this.leftFrontLeg = root.getChild("left_front_leg");
	}

	@Override
	public void prepareMobModel(AncientGiantCreeperEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
		this.partialTick = partialTick;
		super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
	}

	@Override
	public void setupAnim(
		final AncientGiantCreeperEntity entity,
		final float limbSwing,
		final float limbSwingAmount,
		final float ageInTicks,
		final float netHeadYaw,
		final float headPitch
	) {
		super.setupAnim(entity, limbSwing * STRIDE, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
		// The base setupAnim leaves zRot alone and every pose adds to it with +=. Without this
		// reset, splay and stagger values would pile up on the persistent parts from frame to
		// frame.
		this.head.zRot = 0F;
		this.rightHindLeg.zRot = 0F;
		this.leftHindLeg.zRot = 0F;
		this.rightFrontLeg.zRot = 0F;
		this.leftFrontLeg.zRot = 0F;

		if (entity.isCataclysmArmed()) {
			final float progress = entity.getChargeProgress();
			// armed stance: legs braced fore and aft, splayed wider as the charge builds
			AncientGiantAnimation.blendX(this.rightFrontLeg, 1F, -0.25F);
			AncientGiantAnimation.blendX(this.leftFrontLeg, 1F, -0.25F);
			AncientGiantAnimation.blendX(this.rightHindLeg, 1F, 0.25F);
			AncientGiantAnimation.blendX(this.leftHindLeg, 1F, 0.25F);
			// Splay grows with charge: at progress 0.5 each leg tilts 0.23 rad outward and the
			// head pitches down a further 0.375 rad.
			splay(0.18F + 0.1F * progress);
			this.head.xRot += 0.25F + 0.25F * progress;
			// Scaled by progress, so the head has no sway at the start of the charge.
			this.head.yRot += Mth.sin(ageInTicks * 1.7F) * 0.05F * progress;
		}

		final int action = entity.getClientAction();

		// A live action plays at full weight 1. Only when none is live does the fading action get
		// drawn.
		if (action != 0) {
			applyPose(
				action,
				entity.getClientActionAge(this.partialTick),
				1F,
				ageInTicks
			);
		} else {
			final int fading = entity.getClientFadeAction();

			if (fading != 0) {
				applyPose(
					fading,
					entity.getClientFadeAge(),
					entity.getClientFadeWeight(this.partialTick),
					ageInTicks
				);
			}
		}
	}

	/**
	 * t is the action's age in ticks and fade scales the whole pose. Ids outside 1 to 8 draw
	 * nothing, so only the base walk and armed stance remain.
	 */
	private void applyPose(final int action, final float t, final float fade, final float ageInTicks) {
		switch (action) {
			case 1 -> leapPose(t, fade);
			case 2 -> landPose(t, fade);
			case 3 -> broodPose(t, fade, ageInTicks);
			case 4 -> hissPose(t, fade);
			case 5 -> staggerPose(t, fade);
			case 6 -> mortarPose(t, fade);
			case 7 -> novaPose(t, fade, ageInTicks);
			case 8 -> detonatePose(t, fade, ageInTicks);
			default -> {
			}
		}
	}

	private void leapPose(final float t, final float fade) {
		final int takeoff = 14;
		// Unlike the other poses, this weight has no tail to ease out, so leaving the leap relies
		// on the caller's fade weight.
		final float w = fade * AncientGiantAnimation.key(t,
			0F, 0F, 2F, 1F);
		// crouch to coil before takeoff, then stretch the legs out fore and aft in the air
		final float crouch = AncientGiantAnimation.key(t,
			0F, 0F, takeoff - 2, 1F, takeoff, 1F, takeoff + 2, 0F);
		final float air = AncientGiantAnimation.key(t,
			takeoff, 0F, takeoff + 3, 1F);

		splay(w * STRIDE * crouch);
		// Head dips 0.35 rad while coiled at takeoff, then tilts up 0.25 rad once airborne, when
		// crouch has dropped and air has risen.
		this.head.xRot += w * (0.35F * crouch - 0.25F * air);
		AncientGiantAnimation.blendX(this.rightFrontLeg, w * air, -1F);
		AncientGiantAnimation.blendX(this.leftFrontLeg, w * air, -1F);
		AncientGiantAnimation.blendX(this.rightHindLeg, w * air, 1F);
		AncientGiantAnimation.blendX(this.leftHindLeg, w * air, 1F);
	}

	private void landPose(final float t, final float fade) {
		final float w = fade * AncientGiantAnimation.envelope(t, 0F, 12F, 4F);
		// lands stiff and squat, then eases back out of the landing stance
		final float k = AncientGiantAnimation.key(t,
			0F, 1F, 3F, 0.85F, 12F, 0F);
		splay(w * 0.5F * k);
		this.head.xRot += w * 0.35F * k;
		AncientGiantAnimation.blendX(this.rightFrontLeg, w, 0F);
		AncientGiantAnimation.blendX(this.leftFrontLeg, w, 0F);
		AncientGiantAnimation.blendX(this.rightHindLeg, w, 0F);
		AncientGiantAnimation.blendX(this.leftHindLeg, w, 0F);
	}

	private void broodPose(final float t, final float fade, final float ageInTicks) {
		final int spawn = 16;
		final float w = fade * AncientGiantAnimation.envelope(t, 2F, 26F, 5F);
		// rears the head back, dips it sharply at the spawn tick, then eases back up;
		// the head trembles until the spawn
		this.head.xRot += w * AncientGiantAnimation.key(t,
			0F, 0F, spawn - 3, -0.3F, spawn, 0.6F, spawn + 6, 0.2F, 26F, 0F);

		// The tremble stops at the spawn tick, when the head dip takes over.
		if (t < spawn) {
			this.head.yRot += w * Mth.sin(ageInTicks * 2.9F) * 0.06F;
		}

		splay(w * 0.25F);
	}

	private void hissPose(final float t, final float fade) {
		final int blast = 14;
		final float w = fade * AncientGiantAnimation.envelope(t, 2F, 24F, 6F);
		// dips the head while winding up, snaps it back at the blast, then settles
		this.head.xRot += w * AncientGiantAnimation.key(t,
			0F, 0F, blast - 2, 0.4F, blast, -0.35F, blast + 4, 0F, 24F, 0F);
		splay(w * AncientGiantAnimation.key(t,
			0F, 0F, blast - 2, 0.3F, blast + 2, 0.45F, 24F, 0F));
	}

	private void staggerPose(final float t, final float fade) {
		final float w = fade * AncientGiantAnimation.envelope(t, 2F, 60F, 10F);
		// Driven by action age rather than ageInTicks, so each stagger starts its wobble from the
		// same phase. The leg phase offsets of about 1.6 rad keep the four legs out of step.
		this.head.xRot += w * (0.55F + Mth.sin(t * 0.3F) * 0.1F);
		this.head.zRot += w * Mth.sin(t * 0.35F) * 0.25F;
		this.rightFrontLeg.zRot += w * Mth.sin(t * 0.5F) * 0.2F;
		this.leftFrontLeg.zRot += w * Mth.sin(t * 0.5F + 1.6F) * 0.2F;
		this.rightHindLeg.zRot += w * Mth.sin(t * 0.5F + 3.1F) * 0.2F;
		this.leftHindLeg.zRot += w * Mth.sin(t * 0.5F + 4.7F) * 0.2F;
	}

	private void mortarPose(final float t, final float fade) {
		final int first = 14;
		final int lastShot = first + 15;
		final float w = fade * AncientGiantAnimation.envelope(t, 3F, 34F, 6F);
		// plants and raises its head for the shots, recoiling slightly per launch
		final float rear = AncientGiantAnimation.key(t,
			0F, 0F, first - 2, 1F, lastShot, 1F, 34F, 0F);
		float kick = 0F;

		// Recoil only applies between the first shot at tick 14 and tick 29. pulse gets the time
		// since the first shot, so every shot lines up with the same kick.
		if (t >= first && t < lastShot) {
			kick = AncientGiantAnimation.pulse(t - first, 3F);
		}

		// Negative pitch raises the head while planted, and each kick pushes it partway back down.
		this.head.xRot += w * (-0.55F * rear + 0.3F * kick);
		AncientGiantAnimation.blendX(this.rightFrontLeg, w * rear, -0.45F);
		AncientGiantAnimation.blendX(this.leftFrontLeg, w * rear, -0.45F);
		AncientGiantAnimation.blendX(this.rightHindLeg, w * rear, 0.35F);
		AncientGiantAnimation.blendX(this.leftHindLeg, w * rear, 0.35F);
		splay(w * 0.2F * rear);
	}

	private void novaPose(final float t, final float fade, final float ageInTicks) {
		final int blast = 34;
		final float w = fade * AncientGiantAnimation.envelope(t, 3F, 46F, 6F);
		// splays and dips lower as the charge builds, snaps the head up at the blast,
		// then eases out to standing
		final float build = Mth.clamp(t / blast, 0F, 1F);
		final float after = AncientGiantAnimation.key(t,
			blast, 0F, blast + 1, 1F, 46F, 0F);
		splay(w * (0.5F * build + 0.2F * after));
		this.head.xRot += w * (0.4F * build - 0.5F * after);

		if (t < blast) {
			this.head.yRot += w * Mth.sin(ageInTicks * 3F) * 0.08F * build;
		}
	}

	private void detonatePose(final float t, final float fade, final float ageInTicks) {
		final float w = fade * AncientGiantAnimation.key(t,
			0F, 0F, 4F, 1F);
		// Builds over 60 ticks and then holds. At t = 30, f is 0.5, so splay is 0.475w and the
		// head lifts by 0.325w.
		final float f = Mth.clamp(t / 60F, 0F, 1F);
		splay(w * (0.35F + 0.25F * f));
		this.head.xRot += w * (-0.15F - 0.35F * f);
		this.head.yRot += w * Mth.sin(ageInTicks * 3.4F) * 0.1F * f;
		this.head.zRot += w * Mth.sin(ageInTicks * 2.7F) * 0.06F * f;
	}

	/**
	 * Right legs get +amount and left legs get -amount, so both sides tilt outward by the same
	 * angle. Callers pass weighted values that add to whatever the pose has already set.
	 */
	private void splay(final float amount) {
		this.rightHindLeg.zRot += amount;
		this.rightFrontLeg.zRot += amount;
		this.leftHindLeg.zRot -= amount;
		this.leftFrontLeg.zRot -= amount;
	}

}
