/*
 * Poses a giant skeleton on the client: it slows the vanilla walk cycle by STRIDE and adds a body
 * and head roll keyed to the gait. On top it layers a pose for the entity's current action, or,
 * when none is running, small stance idles plus a fading copy of the last action. prepareMobModel
 * runs before setupAnim each frame and caches the partial tick and stance that setupAnim and
 * setupAttackAnimation read later. Each pose function works from the action age t in ticks and a
 * weight w equal to fade times its own curve, so fade 0 leaves the walk pose untouched.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantSkeletonEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Vanilla {@code SkeletonModel} plus walk sway and action-keyed pose overlays. */
public final class AncientGiantSkeletonModel extends SkeletonModel<AncientGiantSkeletonEntity> {
    /**
     * Scales limbSwing before it reaches the parent's walk cycle, so the legs swing at 0.42 of the
     * vanilla rate; the renderer's bob uses the same factor to stay in step.
     */
    public static final float STRIDE = 0.42F;

    /**
     * Stored here because setupAnim does not receive the partial tick, but the action age and fade
     * weight need it.
     */
    private float partialTick;
    private int stance;

    public AncientGiantSkeletonModel(final ModelPart root) {
        super(root);
    }

    @Override
    public void prepareMobModel(final AncientGiantSkeletonEntity entity, final float limbSwing,
                                final float limbSwingAmount, final float partialTick) {
        this.partialTick = partialTick;
        this.stance = entity.getClientStance();
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);

        // Outside of an action, stances 3 and 4 show the held item in the right arm.
        if (entity.getClientAction() == 0
                && (this.stance == 3
                || this.stance == 4)) {
            // Set after the parent call so they replace the arm poses the parent chose for this
            // frame.
            this.rightArmPose = HumanoidModel.ArmPose.ITEM;
            this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }
    }

    @Override
    public void setupAnim(final AncientGiantSkeletonEntity entity, final float limbSwing,
                          final float limbSwingAmount, final float ageInTicks, final float netHeadYaw,
                          final float headPitch) {
        this.head.zRot = 0.0F;
        this.body.zRot = 0.0F;

        super.setupAnim(entity, limbSwing * STRIDE, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Same phase as the parent's arm and leg swing (limbSwing times 0.6662), so the body rolls
        // one way per stride and back; at full walk amount the body rolls up to 0.04 rad and the
        // head counter-rolls up to 0.025 rad.
        final float gait = Mth.cos(limbSwing * STRIDE * 0.6662F);
        this.body.zRot = gait * 0.04F * limbSwingAmount;
        this.head.zRot = -gait * 0.025F * limbSwingAmount;

        final int action = entity.getClientAction();
        if (action != 0) {
            // An active action gets full weight and the live age with the partial tick; stance
            // idles and the fade are skipped until it ends.
            this.applyPose(action, entity.getClientActionAge(this.partialTick), 1.0F, ageInTicks);
        } else {
            if (this.stance == 2) {
                // The absolute value of sin(age·π/2) repeats every 2 ticks: 0 at age 0, 1 at age
                // 1, 0 at age 2, giving a quick twitch.
                final float kick = Math.abs(Mth.sin(ageInTicks * Mth.PI * 0.5F));
                this.rightArm.xRot -= 0.07F * kick;
                this.leftArm.xRot -= 0.05F * kick;
                this.leftArm.yRot += 0.06F * kick;
            } else if (this.stance == 3) {
                this.body.xRot += 0.08F * limbSwingAmount;
                this.head.xRot -= 0.05F;
            }

            // The fading action shows only while no action is active, and its weight is taken with
            // the partial tick.
            final int fading = entity.getClientFadeAction();
            if (fading != 0) {
                this.applyPose(fading, entity.getClientFadeAge(),
                        entity.getClientFadeWeight(this.partialTick), ageInTicks);
            }
        }

        // Copied last so the hat follows every head offset added above and in the attack swing.
        this.hat.copyFrom(this.head);
    }

    @Override
    protected void setupAttackAnimation(final AncientGiantSkeletonEntity entity, final float ageInTicks) {
        // In stance 4 a custom swing replaces the vanilla one while attackTime, which runs from 0
        // up to 1, is above 0. All curves key at 0, 0.30, 0.55 and 1.0: the twist goes 0, 0.30,
        // -0.35, 0 and the right arm pitch goes -0.6, -3.0, -0.2, -0.6, ending where it started.
        if (this.stance == 4 && this.attackTime > 0.0F) {
            final float t = this.attackTime;
            final float twist = AncientGiantAnimation.key(t, 0.0F, 0.0F, 0.30F, 0.30F, 0.55F, -0.35F, 1.0F, 0.0F);
            this.body.yRot = twist;
            // Shoulder pivots sit on a radius-5 circle turned by the body twist, so the arms stay
            // attached while the torso turns.
            this.rightArm.z = Mth.sin(this.body.yRot) * 5.0F;
            this.rightArm.x = -Mth.cos(this.body.yRot) * 5.0F;
            this.leftArm.z = -Mth.sin(this.body.yRot) * 5.0F;
            this.leftArm.x = Mth.cos(this.body.yRot) * 5.0F;
            this.rightArm.yRot += twist;
            this.leftArm.yRot += twist;
            this.rightArm.xRot = AncientGiantAnimation.key(
                    t, 0.0F, -0.6F, 0.30F, -3.0F, 0.55F, -0.2F, 1.0F, -0.6F);
            this.rightArm.zRot = AncientGiantAnimation.key(
                    t, 0.0F, 0.0F, 0.30F, -0.25F, 0.55F, 0.1F, 1.0F, 0.0F);
            this.head.xRot += AncientGiantAnimation.key(
                    t, 0.0F, 0.0F, 0.30F, -0.15F, 0.55F, 0.3F, 1.0F, 0.0F);
            return;
        }
        super.setupAttackAnimation(entity, ageInTicks);
    }

    /** Applies the pose for {@code action} at age {@code t}, scaled by {@code fade}. */
    private void applyPose(final int action, final float t, final float fade, final float ageTicks) {
        // Action 0 never reaches here; unknown ids fall to the empty default and leave the pose
        // unchanged.
        switch (action) {
            case 4 -> vaultPose(t, fade);
            case 5 -> landPose(t, fade);
            case 1 -> tsunamiPose(t, fade);
            case 3 -> ballistaPose(t, fade, ageTicks);
            case 2 -> rainPose(t, fade);
            default -> {
            }
        }
    }

    /** Draw during the telegraph, then a kick of arms, body and head once it ends. */
    private void tsunamiPose(final float t, final float fade) {
        // The draw keys to 1 at 18 (telegraph - 2), drops to 0.6 by 21 and holds there to 90; the
        // kick below starts its pulse from zero once t passes 20.
        final int telegraph = 20;
        final int total = 90;
        final float w = fade * AncientGiantAnimation.envelope(t, 3.0F, total, 6.0F);
        final float draw = AncientGiantAnimation.key(t, 0.0F, 0.0F, telegraph - 2, 1.0F,
                telegraph + 1, 0.6F, total, 0.6F);
        this.leftArm.yRot += w * 0.40F * draw;
        this.leftArm.xRot += w * 0.15F * draw;
        this.rightArm.xRot -= w * 0.12F * draw;
        this.body.xRot += w * -0.10F;
        // The lerp by w keeps the walk's leg roll at w = 0 and plants the legs apart at ±0.14 at w
        // = 1.
        this.rightLeg.zRot = Mth.lerp(w, this.rightLeg.zRot, 0.14F);
        this.leftLeg.zRot = Mth.lerp(w, this.leftLeg.zRot, -0.14F);
        if (t > telegraph) {
            final float kick = AncientGiantAnimation.pulse(t - telegraph, 3.0F);
            this.rightArm.xRot -= w * 0.20F * kick;
            this.leftArm.xRot -= w * 0.12F * kick;
            this.body.xRot -= w * 0.04F * kick;
            this.head.xRot -= w * 0.03F * kick;
        }
    }

    /** Arms raise toward the sky for the draw and volley, then lower again. */
    private void rainPose(final float t, final float fade) {
        // volleyEnd is 28; the arm raise keys to 1 at 14, holds to 30 and falls to 0 at 36, so the
        // arms stay fully up through the volley window 16 < t ≤ 28.
        final int draw = 16;
        final int volleyEnd = draw + 12;
        final int total = 36;
        final float w = fade * AncientGiantAnimation.envelope(t, 3.0F, total, 6.0F);
        final float up = w * AncientGiantAnimation.key(t, 0.0F, 0.0F, draw - 2, 1.0F,
                volleyEnd + 2, 1.0F, total, 0.0F);
        AncientGiantAnimation.blendX(this.rightArm, up, -2.75F);
        AncientGiantAnimation.blendX(this.leftArm, up, -2.55F);
        this.rightArm.yRot = Mth.lerp(up, this.rightArm.yRot, -0.10F);
        this.leftArm.yRot = Mth.lerp(up, this.leftArm.yRot, 0.35F);
        this.head.xRot = Mth.lerp(up, this.head.xRot, -0.60F);
        this.body.xRot = Mth.lerp(up, this.body.xRot, -0.15F);
        this.rightLeg.zRot = Mth.lerp(w, this.rightLeg.zRot, 0.12F);
        this.leftLeg.zRot = Mth.lerp(w, this.leftLeg.zRot, -0.12F);
        // Small arm kick during the volley window.
        if (t > draw && t <= volleyEnd) {
            final float kick = AncientGiantAnimation.pulse(t - draw, 1.0F);
            this.rightArm.xRot -= w * 0.12F * kick;
            this.leftArm.xRot -= w * 0.08F * kick;
        }
    }

    /** Bow draw with a trembling hold before the release, then a release recoil. */
    private void ballistaPose(final float t, final float fade, final float ageTicks) {
        // draw reaches 1 at 26 (release - 4), holds to 30 and drops to 0 one tick later; the
        // recoil rises over that same tick and decays by 38.
        final int release = 30;
        final int total = 46;
        final float w = fade * AncientGiantAnimation.envelope(t, 3.0F, total, 8.0F);
        final float draw = AncientGiantAnimation.key(t, 0.0F, 0.0F, release - 4, 1.0F, release, 1.0F,
                release + 1, 0.0F);
        // Trembles only in 22 < t < 30, driven by the continuous ageTicks rather than t; the ±0.03
        // rad is added to the left arm's yaw and subtracted from the right arm's pitch.
        final float tremble = t > release - 8 && t < release ? Mth.sin(ageTicks * 3.1F) * 0.03F : 0.0F;
        this.leftArm.yRot += w * (0.75F * draw + tremble);
        this.leftArm.xRot += w * 0.25F * draw;
        this.rightArm.xRot -= w * (0.08F * draw + tremble);
        this.body.xRot -= w * 0.15F * draw;
        this.rightLeg.zRot = Mth.lerp(w, this.rightLeg.zRot, 0.16F * draw);
        this.leftLeg.zRot = Mth.lerp(w, this.leftLeg.zRot, -0.16F * draw);
        AncientGiantAnimation.blendX(this.rightLeg, w * draw, -0.25F);
        AncientGiantAnimation.blendX(this.leftLeg, w * draw, 0.25F);
        final float recoil = AncientGiantAnimation.key(t, release, 0.0F, release + 1, 1.0F, release + 8, 0.0F);
        this.rightArm.xRot -= w * 0.60F * recoil;
        this.leftArm.xRot -= w * 0.40F * recoil;
        this.leftArm.yRot -= w * 0.30F * recoil;
        this.body.xRot -= w * 0.15F * recoil;
        this.head.xRot -= w * 0.15F * recoil;
    }

    /** Crouch into the takeoff, then swing the legs for the launch. */
    private void vaultPose(final float t, final float fade) {
        final int takeoff = 8;
        final float w = fade * AncientGiantAnimation.key(t, 0.0F, 0.0F, 2.0F, 1.0F);
        // The crouch is full from 6 to 8 and released by 10; from takeoff to 12 the right leg
        // swings to -0.95 and the left to -0.35, splitting the legs for the launch.
        final float lowering = AncientGiantAnimation.key(t, 0.0F, 0.0F, takeoff - 2, 1.0F, takeoff, 1.0F,
                takeoff + 2, 0.0F);
        AncientGiantAnimation.crouch(this, w * lowering);
        AncientGiantAnimation.blendX(this.rightLeg, w,
                AncientGiantAnimation.key(t, takeoff, 0.0F, takeoff + 4, -0.95F));
        AncientGiantAnimation.blendX(this.leftLeg, w,
                AncientGiantAnimation.key(t, takeoff, 0.0F, takeoff + 4, -0.35F));
        this.head.xRot += w * AncientGiantAnimation.key(t, 0.0F, 0.0F, takeoff - 2, 0.2F,
                takeoff + 3, 0.0F);
    }

    /**
     * The crouch keys 0.9 at 0, 0.7 at 4 and 0 at 10, so it starts deep from the first tick and
     * rises.
     */
    private void landPose(final float t, final float fade) {
        final int total = 10;
        final float w = fade * AncientGiantAnimation.envelope(t, 0.0F, total, 4.0F);
        final float crouch = AncientGiantAnimation.key(t, 0.0F, 0.9F, 4.0F, 0.7F, total, 0.0F);
        AncientGiantAnimation.crouch(this, w * crouch);
        // Legs blend back to straight.
        AncientGiantAnimation.blendX(this.rightLeg, w, 0.0F);
        AncientGiantAnimation.blendX(this.leftLeg, w, 0.0F);
    }
}
