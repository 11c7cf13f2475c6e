package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantZombieEntity;

import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * The zombie rig with a slowed walk cycle, a rolling weight shift, and scripted poses for
 * the giant's actions blended over the vanilla animation.
 */
public final class AncientGiantZombieModel extends ZombieModel<AncientGiantZombieEntity> {

    /** Ground-speed multiplier on the walk cycle: a deliberate, unhurried gait. */
    public static final float STRIDE = 0.42F;

    /** The partial tick of the frame being drawn, for reading the boss's scaled clocks. */
    private float partialTick;

    public AncientGiantZombieModel(ModelPart root) {
        super(root);
    }

    @Override
    public void prepareMobModel(AncientGiantZombieEntity entity, float limbSwing, float limbSwingAmount,
                                float partialTick) {
        // The renderer calls this before setupAnim each frame, and setupAnim is not given the
        // partial tick, so it is kept here for the action clock.
        this.partialTick = partialTick;
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
    }

    @Override
    public void setupAnim(AncientGiantZombieEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Clear the roll from the last frame before the vanilla pass runs; the weight shift below
        // sets it again.
        head.zRot = 0.0F;
        body.zRot = 0.0F;
        // Only the phase is slowed. At 0.42 a stride takes about 2.4 times as much ground, and the
        // swing height is unchanged because limbSwingAmount is passed through unscaled.
        super.setupAnim(entity, limbSwing * STRIDE, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Weight shift: a heavy body rolls over the planted foot rather than holding level.
        float weight = Mth.cos(limbSwing * STRIDE * 0.6662F);
        body.zRot = weight * 0.045F * limbSwingAmount;
        head.zRot = -weight * 0.03F * limbSwingAmount;

        // Action 0 means none. A live action plays at full weight and hides any fading one. A
        // fading action is only drawn when nothing new has started.
        int action = entity.getClientAction();
        if (action != 0) {
            applyPose(action, entity.getClientActionAge(partialTick), 1.0F, ageInTicks);
        } else {
            int fading = entity.getClientFadeAction();
            if (fading != 0) {
                applyPose(fading, entity.getClientFadeAge(), entity.getClientFadeWeight(partialTick),
                        ageInTicks);
            }
        }

        // This must come after every head change, or the hat layer would lag one pose behind the
        // head.
        hat.copyFrom(head);
    }

    private void applyPose(int action, float age, float fade, float ageInTicks) {
        // Ids with no case leave the vanilla pose untouched.
        switch (action) {
            case 1 -> stompPose(age, fade);
            case 4 -> grabPose(age, fade);
            case 2 -> roarPose(age, fade, ageInTicks);
            case 3 -> leapPose(age, fade);
            case 5 -> landPose(age, fade);
            default -> {
            }
        }
    }

    /** Raise a leg, lay the torso over, and drive the foot and the fists down in one stroke. */
    private void stompPose(float t, float fade) {
        int impact = 14;
        // Each curve is keyed as tick/value pairs. Every curve starts and ends on the vanilla
        // zombie values: arms at -1.4 and everything else at 0. This keeps the blend seamless at
        // both ends.
        float w = fade * AncientGiantAnimation.envelope(t, 3, 26, 5);

        float crouch = AncientGiantAnimation.key(t,
                0, 0, impact - 3, 0, impact, 0.55F, impact + 5, 0.45F, 26, 0);
        AncientGiantAnimation.crouch(this, w * crouch);

        // The leg lifts to -1.25 three ticks before impact, at tick 11, then drives down through 0
        // to 0.15 at tick 14.
        float stomp = AncientGiantAnimation.key(t,
                0, 0, impact - 3, -1.25F, impact, 0.15F, impact + 4, 0.1F, 26, 0);
        AncientGiantAnimation.blendX(rightLeg, w, stomp);
        AncientGiantAnimation.blendX(leftLeg, w,
                AncientGiantAnimation.key(t, 0, 0, impact - 3, 0.18F, impact, 0, 26, 0));

        float arm = AncientGiantAnimation.key(t,
                0, -1.4F, impact - 3, -0.45F, impact, -0.95F, impact + 6, -1.0F, 26, -1.4F);
        float spread = AncientGiantAnimation.key(t,
                0, 0.05F, impact - 3, 0.95F, impact, 0.5F, impact + 6, 0.45F, 26, 0.05F);
        AncientGiantAnimation.blendX(rightArm, w, arm);
        AncientGiantAnimation.blendX(leftArm, w, arm);
        // The spread is mirrored: the left arm gets the negated value so both arms open outward.
        rightArm.zRot = Mth.lerp(w, rightArm.zRot, spread);
        leftArm.zRot = Mth.lerp(w, leftArm.zRot, -spread);

        // The head is added on top of the look direction instead of replacing it, so the boss
        // keeps tracking while stomping.
        head.xRot += w * AncientGiantAnimation.key(t,
                0, 0, impact - 3, -0.25F, impact, 0.35F, impact + 8, 0.1F, 26, 0);
    }

    /** Throw the chest open and roar, with the limbs bracing against the impulse. */
    private void roarPose(float t, float fade, float ageInTicks) {
        int cry = 12;
        int total = 40;
        float w = fade * AncientGiantAnimation.envelope(t, 3, total, 7);

        // The breath shudders out across the held bar.
        float held = AncientGiantAnimation.key(t, cry - 1, 0, cry + 1, 1, total - 8, 1, total, 0);
        // The tremor is scaled by held, so it is silent before tick 11 and after tick 40. It goes
        // onto the spread, so both arms shake as mirror images.
        float tremor = Mth.sin(ageInTicks * 2.3F) * 0.07F * held;

        float flinch = AncientGiantAnimation.key(t, 0, 0, cry - 3, 0.6F, cry, 0, total, 0);
        AncientGiantAnimation.crouch(this, w * flinch);
        body.xRot += w * held * -0.12F;
        // This is a lerp rather than an addition, so during the roar the head pose overrides the
        // look pitch.
        head.xRot = Mth.lerp(w, head.xRot,
                AncientGiantAnimation.key(t, 0, 0, cry - 3, 0.45F, cry + 1, -0.75F, total - 8, -0.65F, total, 0));
        head.yRot += w * Mth.sin(ageInTicks * 1.7F) * 0.06F * held;

        float arm = AncientGiantAnimation.key(t,
                0, -1.4F, cry - 3, -0.5F, cry + 1, -0.6F, total - 8, -0.6F, total, -1.4F);
        float spread = AncientGiantAnimation.key(t,
                0, 0.1F, cry - 3, 0.15F, cry + 1, 1.85F, total - 8, 1.75F, total, 0.1F) + tremor;
        AncientGiantAnimation.blendX(rightArm, w, arm);
        AncientGiantAnimation.blendX(leftArm, w, arm);
        rightArm.zRot = Mth.lerp(w, rightArm.zRot, spread);
        leftArm.zRot = Mth.lerp(w, leftArm.zRot, -spread);

        // The legs splay outward to brace while the roar is held.
        rightLeg.zRot = Mth.lerp(w, rightLeg.zRot, 0.16F * held);
        leftLeg.zRot = Mth.lerp(w, leftLeg.zRot, -0.16F * held);
    }

    /** Coil, then launch with the arms flung overhead and the legs split into a stride. */
    private void leapPose(float t, float fade) {
        int launch = 12;
        // This is a ramp rather than an envelope: full weight from tick 3 for as long as the
        // action lasts. It only lets go through the fade weight.
        float w = fade * AncientGiantAnimation.key(t, 0, 0, 3, 1);

        float crouch = AncientGiantAnimation.key(t,
                0, 0, launch - 2, 1, launch, 1, launch + 2, 0);
        AncientGiantAnimation.crouch(this, w * crouch);

        // Arms swing back for the coil, then up overhead at launch.
        float arm = AncientGiantAnimation.key(t,
                0, -1.4F, launch - 2, 0.55F, launch, 0.6F, launch + 3, -2.7F);
        AncientGiantAnimation.blendX(rightArm, w, arm);
        AncientGiantAnimation.blendX(leftArm, w, arm);
        float spread = AncientGiantAnimation.key(t, 0, 0.05F, launch, 0.25F, launch + 3, 0.2F);
        rightArm.zRot = Mth.lerp(w, rightArm.zRot, spread);
        leftArm.zRot = Mth.lerp(w, leftArm.zRot, -spread);

        // Legs split into a stride once airborne.
        AncientGiantAnimation.blendX(rightLeg, w,
                AncientGiantAnimation.key(t, launch, 0, launch + 4, -0.75F));
        AncientGiantAnimation.blendX(leftLeg, w,
                AncientGiantAnimation.key(t, launch, 0, launch + 4, 0.45F));

        head.xRot += w * AncientGiantAnimation.key(t, 0, 0, launch - 2, 0.25F, launch + 3, -0.2F);
    }

    /** Crouch on impact with the arms sweeping down from overhead, then recover. */
    private void landPose(float t, float fade) {
        int total = 12;
        float w = fade * AncientGiantAnimation.envelope(t, 0, total, 5);

        // The landing opens crouched at 0.9 with the arms at -2.4 overhead, close to where the
        // leap leaves them.
        float crouch = AncientGiantAnimation.key(t, 0, 0.9F, 5, 0.8F, total, 0);
        AncientGiantAnimation.crouch(this, w * crouch);

        // Arms swing down from overhead, then drift back to the zombie reach while he recovers.
        float arm = AncientGiantAnimation.key(t,
                0, -2.4F, 2, -0.25F, 6, -0.3F, total, -1.4F);
        float spread = AncientGiantAnimation.key(t,
                0, 0.2F, 2, 0.55F, 8, 0.4F, total, 0.05F);
        AncientGiantAnimation.blendX(rightArm, w, arm);
        AncientGiantAnimation.blendX(leftArm, w, arm);
        rightArm.zRot = Mth.lerp(w, rightArm.zRot, spread);
        leftArm.zRot = Mth.lerp(w, leftArm.zRot, -spread);

        // Blending toward 0 straightens the legs against the walk swing while landing.
        AncientGiantAnimation.blendX(rightLeg, w, 0);
        AncientGiantAnimation.blendX(leftLeg, w, 0);

        head.xRot += w * AncientGiantAnimation.key(t, 0, 0.3F, total, 0);
    }

    /**
     * The torso twists and the right arm rises to hold the catch, squeezing a few times,
     * then snaps forward in the throw. One shared envelope carries the whole motion.
     */
    private void grabPose(float t, float fade) {
        int reach = 8;
        int throwTick = 40;
        int total = 50;
        float w = fade * AncientGiantAnimation.envelope(t, 3, total, 5);

        float lean = AncientGiantAnimation.key(t,
                0, 0, reach - 1, -0.35F, reach + 2, -0.2F,
                throwTick - 6, -0.1F, throwTick - 1, 0.35F, throwTick + 2, -0.5F,
                throwTick + 7, -0.3F, total, 0);
        body.yRot += w * lean;
        // Keep the shoulders on the turned torso.
        rightArm.z = Mth.sin(body.yRot) * 5.0F;
        rightArm.x = -Mth.cos(body.yRot) * 5.0F;
        leftArm.z = -Mth.sin(body.yRot) * 5.0F;
        leftArm.x = Mth.cos(body.yRot) * 5.0F;

        // The arms turn with the torso.
        rightArm.yRot += w * lean;
        leftArm.yRot += w * lean;

        // The squeeze reads as the holding arm tensing at each interval.
        float squeeze = 0.0F;
        // There are three squeezes at ticks 16, 24 and 32. Each is a 3-tick half sine that peaks
        // at 1 halfway through. The windows never overlap, so no pulse cuts off another.
        for (int n = 1; n <= 3; n++) {
            float since = t - (reach + 8 * n);
            if (since >= 0 && since <= 3) {
                squeeze = Mth.sin(since / 3.0F * Mth.PI);
            }
        }

        // Right arm draws back, presents the catch, then snaps forward in the hurl.
        float rightArmX = AncientGiantAnimation.key(t,
                0, -1.4F, reach - 1, -1.65F, reach + 2, -2.0F, reach + 6, -2.3F,
                throwTick - 6, -2.3F, throwTick - 1, -3.0F, throwTick + 2, -0.9F,
                throwTick + 7, -1.0F, total, -1.4F) - squeeze * 0.14F;
        AncientGiantAnimation.blendX(rightArm, w, rightArmX);
        rightArm.zRot = Mth.lerp(w, rightArm.zRot,
                AncientGiantAnimation.key(t, 0, 0, reach + 4, -0.12F,
                        throwTick - 1, 0.1F, total, 0));

        // Left arm counter-balances, then relaxes early through the release.
        AncientGiantAnimation.blendX(leftArm, w,
                AncientGiantAnimation.key(t,
                        0, -1.4F, reach, -0.9F, throwTick - 6, -1.0F,
                        throwTick - 1, -0.5F, throwTick + 2, -1.2F, total, -1.4F));

        // The head turn eases back to 0 by the throw tick, so the hurl is aimed straight ahead.
        head.xRot += w * AncientGiantAnimation.key(t,
                0, 0, reach + 2, -0.3F, throwTick - 6, -0.3F, throwTick, 0, total, 0);
        head.yRot += w * AncientGiantAnimation.key(t,
                0, 0, reach + 2, 0.2F, throwTick - 6, 0.2F, throwTick, 0, total, 0);

        // A full step into the swing, and the weight settling back after it.
        AncientGiantAnimation.blendX(leftLeg, w,
                AncientGiantAnimation.key(t, 0, 0, throwTick - 2, 0.2F, throwTick + 2, -0.4F, total, 0));
        AncientGiantAnimation.blendX(rightLeg, w,
                AncientGiantAnimation.key(t, 0, 0, throwTick - 2, -0.1F, throwTick + 2, 0.3F, total, 0));
    }
}
