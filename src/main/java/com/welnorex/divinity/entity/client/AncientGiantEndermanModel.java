/*
 * Poses the giant enderman on top of the vanilla enderman model. Each frame, setupAnim clears the
 * parts the poses touch, runs the base walk with a shortened stride, and adds idle arm and head
 * sway that scales with the entity's combat phase. It then blends one keyframed action pose on
 * top. An active action gets full weight; when none is active, a fading action is applied with the
 * entity's fade weight. prepareMobModel must run before setupAnim each frame, because it saves the
 * partial tick that setupAnim later passes to the entity.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantEndermanEntity;

import net.minecraft.client.model.EndermanModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Ancient giant enderman model: the vanilla enderman humanoid with a slowed walk cycle and
 * keyframed combat poses ({@link AncientGiantAnimation}).
 */
public final class AncientGiantEndermanModel extends EndermanModel<AncientGiantEndermanEntity> {

    /**
     * Scales limbSwing before it reaches the base walk, so the leg cycle runs at 35% speed; a
     * limbSwing of 10 is animated as 3.5.
     */
    public static final float STRIDE = 0.35f;

    /**
     * Kept between calls because setupAnim gets no partial tick but needs one to ask the entity
     * for a smooth action age and fade weight.
     */
    private float partialTick;

    public AncientGiantEndermanModel(ModelPart root) { super(root); }

    @Override
    public void prepareMobModel(AncientGiantEndermanEntity entity, float limbSwing, float limbSwingAmount, float partialTick) {
        // Saved before the super call, so setupAnim in the same frame reads this frame's value.
        this.partialTick = partialTick;
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
    }

    @Override
    public void setupAnim(AncientGiantEndermanEntity e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Both values are read from the entity; action selects a case in applyPose, and any
        // nonzero phase widens the idle arm reach.
        int phase = e.getCombatPhase();
        int action = e.getClientAction();
        // Forced false so the base model's block-carrying arm pose never mixes with the combat
        // poses.
        this.carrying = false;
        // Turns on the base model's creepy look in any combat phase above 0, and during action 9,
        // the awaken pose.
        this.creepy = phase > 0 || action == 9;

        // reset pose to neutral before the poses modulate it
        this.head.zRot = 0f;
        this.body.zRot = 0f;
        this.body.yRot = 0f;
        this.rightLeg.zRot = 0f;
        this.leftLeg.zRot = 0f;

        // slowed walk cycle for the giant's stature
        super.setupAnim(e, limbSwing * STRIDE, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        float t = ageInTicks;
        // Idle spread grows with phase: 0 gives 0, phase 1 gives 0.63, phase 2 gives 0.81, so the
        // right arm's z roll at phase 1 becomes 0.05 + 0.0693 plus the small sway.
        float reach = phase == 0 ? 0f : 0.45f + 0.18f * phase;
        rightArm.zRot += 0.05f + 0.11f * reach + Mth.sin(t * 0.045f) * 0.03f;
        // The 1.3 phase offset keeps the two arms from swaying in lockstep, and the subtraction
        // mirrors the right arm so both open outward.
        leftArm.zRot -= 0.05f + 0.11f * reach + Mth.sin(t * 0.045f + 1.3f) * 0.03f;
        rightArm.xRot -= 0.06f * reach;
        leftArm.xRot -= 0.06f * reach;
        // Set outright rather than added, so the stagger pose's later += on head.zRot starts from
        // this value each frame.
        head.zRot = Mth.sin(t * 0.021f) * (0.05f + 0.04f * phase);

        // A running action always takes precedence over a fading one, so at most one pose is
        // applied per frame.
        if (action != 0) {
            applyPose(e, action, e.getClientActionAge(partialTick), 1f, t);
        } else {
            int fading = e.getClientFadeAction();
            if (fading != 0) {
                // The fade weight scales every lerp in the pose, so the fading action eases back
                // toward the walk pose instead of cutting off.
                applyPose(e, fading, e.getClientFadeAge(), e.getClientFadeWeight(partialTick), t);
            }
        }

        // The poses change head rotation after super.setupAnim, so hat is copied from head again
        // here to stay aligned with it.
        hat.x = head.x; hat.z = head.z;
        hat.xRot = head.xRot; hat.yRot = head.yRot; hat.zRot = head.zRot;
        hat.visible = true;
    }

    /**
     * Each pose's own envelope is multiplied by w, the weight; action ids outside 1 to 13 leave
     * the pose unchanged.
     */
    private void applyPose(AncientGiantEndermanEntity e, int action, float age, float w, float t) {
        switch (action) {
            case 1 -> blinkPose(age, w);
            case 2 -> swipePose(age, w);
            case 3 -> graspPose(age, w, t);
            case 4 -> riftPose(age, w);
            case 5 -> beamPose(age, w, t);
            case 6 -> starfallPose(age, w);
            case 7 -> gravityPose(age, w, t);
            case 8 -> summonPose(age, w);
            case 9 -> awakenPose(e, age, w, t);
            case 10 -> singularityPose(age, w, t);
            case 11 -> stasisPose(age, w);
            case 12 -> staggerPose(age, w, t);
            case 13 -> ascendPose(age, w, t);
            default -> { }
        }
    }

    /** Arms thrown up and out, head tipped back. */
    private void blinkPose(float age, float w) {
        // Keyframes land at ages 0, 8, 11 and 18, so the arms are fully thrown by 8, hold to 11,
        // and are back at 0 by 18.
        int out = 10;
        float ease = w * AncientGiantAnimation.key(age,
                0, 0.0f,
                out - 2, 1.0f,
                out + 1, 1.0f,
                out + 8, 0.0f);
        arms(ease, -0.35f, 1.35f, -0.35f, 1.35f);
        head.xRot = Mth.lerp(ease, head.xRot, -0.50f);
        body.xRot = Mth.lerp(ease, body.xRot, -0.10f);
    }

    /** Alternating sweeping slashes — raise, drag across, follow through. */
    private void swipePose(float age, float w) {
        // Age is split into 20-tick swings that alternate arms; age 27 gives swing 1, local time
        // 7, and an odd swing, so the left arm strikes.
        int swing = (int) (age / 20.0f);
        float t = age - swing * 20;
        boolean right = (swing & 1) == 0;
        int hit = 11;
        // The envelope runs on the local time t, so each swing fades in and out on its own.
        float ease = w * AncientGiantAnimation.envelope(t, 3, 20.0f, 6);
        // striking arm: raise, sweep across the body, hold the follow-through
        float raise = AncientGiantAnimation.key(t,
                0, -0.30f,
                hit - 3, -2.75f,
                hit, -0.55f,
                hit + 4, -0.35f,
                20.0f, -0.20f);
        float sweep = AncientGiantAnimation.key(t,
                0, 0.2f,
                hit - 3, 0.55f,
                hit, -0.65f,
                hit + 4, -0.75f,
                20.0f, -0.20f);
        float torque = AncientGiantAnimation.key(t,
                0, 0.0f,
                hit - 3, 0.38f,
                hit, -0.48f,
                hit + 5, -0.40f,
                20.0f, 0.0f);
        // mirror the pose for the left-handed swing
        ModelPart arm = right ? rightArm : leftArm;
        ModelPart other = right ? leftArm : rightArm;
        // s mirrors the roll for the left-arm swing; torque is applied with -s so the body twists
        // toward the striking side.
        float s = right ? 1f : -1f;
        arm.xRot = Mth.lerp(ease, arm.xRot, raise);
        arm.zRot = Mth.lerp(ease, arm.zRot, sweep * s);
        // off arm trails low and wide
        other.xRot = Mth.lerp(ease, other.xRot, 0.25f);
        other.zRot = Mth.lerp(ease, other.zRot, -0.35f * s);
        body.yRot = Mth.lerp(ease, body.yRot, torque * -s);
        // Added rather than lerped, so half the body twist stacks on whatever head yaw the base
        // animation set.
        head.yRot += ease * torque * -s * 0.5f;
        body.xRot = Mth.lerp(ease, body.xRot, AncientGiantAnimation.key(t,
                0, 0.0f,
                hit - 3, -0.08f,
                hit, 0.18f,
                20.0f, 0.0f));
    }

    /** Lift the right arm, hold with periodic squeezes, then fling outward on release. */
    private void graspPose(float age, float w, float t) {
        // hold and hurl mark the start of the squeeze phase and the throw; the keyframes at hurl +
        // 3 snap the arm from -1.85 up to -0.40 and swing it inward to 1.0.
        int hold = 32;
        int hurl = 60;
        float ease = w * AncientGiantAnimation.envelope(age, 5, 72.0f, 8);
        float lift = AncientGiantAnimation.key(age,
                0, -0.20f,
                14, -1.55f,
                hold, -1.95f,
                hurl, -1.85f,
                hurl + 3, -0.40f,
                hurl + 8, -0.50f);
        float inward = AncientGiantAnimation.key(age,
                0, 0.1f,
                hold, 0.05f,
                hurl, 0.0f,
                hurl + 3, 1.0f,
                hurl + 8, 0.6f);
        // while holding: a slight tremor plus three squeeze beats
        float reel = 0f;
        // The tremor and beats are applied only strictly between hold and hurl, so reel is 0
        // during the lift and the throw.
        if (age > hold && age < hurl) {
            float rp = age - hold;
            reel = 0.04f * Mth.sin(t * 1.6f);
            // Each beat is a bump over rp - beat in (-2, 3), peaking at 0.16 at d = 0.5 and
            // reaching 0 at d = -2 and d = 3. The beats land at ages 38, 46 and 54, all before hurl.
            for (int beat : new int[]{6, 14, 22}) {
                float d = rp - beat;
                if (d > -2 && d < 3) reel += 0.16f * (1 - Math.abs(d - 0.5f) / 2.5f);
            }
        }
        // The squeeze mostly pulls the arm inward, through the full reel on z, and lifts it only
        // slightly, through 0.3 of reel on x.
        rightArm.xRot = Mth.lerp(ease, rightArm.xRot, lift + reel * 0.3f);
        rightArm.zRot = Mth.lerp(ease, rightArm.zRot, inward - reel);
        // left arm braces down-out for balance
        leftArm.xRot = Mth.lerp(ease, leftArm.xRot, 0.30f);
        leftArm.zRot = Mth.lerp(ease, leftArm.zRot, -0.30f);
        body.yRot = Mth.lerp(ease, body.yRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                10, -0.15f,
                hurl, -0.15f,
                hurl + 3, 0.35f,
                hurl + 10, 0.10f));
    }

    /** Both arms raised overhead, then brought down in a cleaving strike. */
    private void riftPose(float age, float w) {
        int slash = 14;
        // This envelope call, like those in beam, starfall and awaken, passes 1000 and 0 as its
        // last two arguments, unlike the timed poses.
        float ease = w * AncientGiantAnimation.envelope(age, 3, 1000.0f, 0);
        // both arms raise high, snap down into the strike, then settle
        float flare = AncientGiantAnimation.key(age,
                0, -0.30f,
                slash - 2, -2.80f,
                slash + 2, -0.75f,
                slash + 8, -0.60f);
        float spread = AncientGiantAnimation.key(age,
                0, 0.2f,
                slash - 2, 0.45f,
                slash + 2, -0.60f,
                slash + 8, -0.50f);
        arms(ease, flare, spread, flare, spread);
        body.xRot = Mth.lerp(ease, body.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                slash - 2, -0.12f,
                slash + 2, 0.26f,
                slash + 12, 0.18f));
        head.xRot = Mth.lerp(ease, head.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                slash - 2, -0.35f,
                slash + 2, 0.35f));
    }

    /** Arms spread out while charging and firing, with a sustained tremble. */
    private void beamPose(float age, float w, float t) {
        int charge = 24;
        float ease = w * AncientGiantAnimation.envelope(age, 4, 1000.0f, 0);
        // Before charge the tremble amplitude ramps linearly, from 0 at age 0 to 0.035 at age 24.
        // After that it drops to a steady 0.02 at a slower frequency.
        float tremble = age < charge
                ? Mth.sin(t * 2.1f) * 0.035f * age / charge
                : Mth.sin(t * 1.3f) * 0.02f;
        float brace = AncientGiantAnimation.key(age,
                0, 0.30f,
                charge, 0.65f,
                charge + 4, 0.85f) + tremble;
        float raise = AncientGiantAnimation.key(age,
                0, 0.0f,
                charge, 0.25f,
                charge + 4, 0.10f);
        arms(ease, raise, brace, raise, brace);
        body.xRot = Mth.lerp(ease, body.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                charge, 0.10f,
                charge + 4, -0.08f));
        // head tips down gradually while charging
        if (age < charge) head.xRot = Mth.lerp(ease, head.xRot, head.xRot + 0.25f * age / charge);
    }

    /** Arms raised at the sky, pulsing rhythmically once fully raised. */
    private void starfallPose(float age, float w) {
        int raise = 24;
        float ease = w * AncientGiantAnimation.envelope(age, 4, 1000.0f, 0);
        // The rhythmic pump starts only once age passes raise, with its time counted from 0 at
        // that point.
        float pump = age > raise
                ? 0.12f * AncientGiantAnimation.pulse(age - raise, 4) : 0f;
        float skyward = AncientGiantAnimation.key(age,
                0, -0.30f,
                raise, -3.00f) + pump;
        arms(ease, skyward, 0.32f, skyward, 0.32f);
        head.xRot = Mth.lerp(ease, head.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                raise, -0.80f));
        body.xRot = Mth.lerp(ease, body.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                raise, -0.12f));
    }

    /** Arms spread wider and wider with a tremble, then snap down on the crush. */
    private void gravityPose(float age, float w, float t) {
        int lift = 16;
        int crush = 56;
        float ease = w * AncientGiantAnimation.envelope(age, 3, 80.0f, 10);
        // The tremble runs only strictly between lift and crush, while the arms widen from 1.0 to
        // 2.3, before they snap to 0.2 in the four ticks around crush.
        float squeeze = age > lift && age < crush
                ? Mth.sin(t * 1.9f) * 0.04f : 0f;
        float together = AncientGiantAnimation.key(age,
                0, 0.3f,
                lift, 1.0f,
                crush - 2, 2.3f,
                crush + 2, 0.2f,
                crush + 14, 0.25f) + squeeze;
        float rise = AncientGiantAnimation.key(age,
                0, -0.1f,
                lift, -0.45f,
                crush - 2, -0.3f,
                crush + 2, -0.75f,
                crush + 14, -0.4f);
        arms(ease, rise, together, rise, together);
        body.xRot = Mth.lerp(ease, body.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                crush - 2, -0.15f,
                crush + 2, 0.38f,
                crush + 16, 0.12f));
        head.xRot = Mth.lerp(ease, head.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                crush - 2, -0.45f,
                crush + 2, 0.40f));
    }

    /** Arms opening outward, body and head bowed forward. */
    private void summonPose(float age, float w) {
        float ease = w * AncientGiantAnimation.envelope(age, 5, 36.0f, 6);
        float open = AncientGiantAnimation.key(age,
                0, 0.50f,
                12, 1.35f,
                30, 1.60f);
        arms(ease, -0.15f, open, -0.15f, open);
        body.xRot = Mth.lerp(ease, body.xRot, 0.15f);
        head.xRot = Mth.lerp(ease, head.xRot, 0.35f);
    }

    /** Arms flung wide and shuddering, head thrown back. */
    private void awakenPose(AncientGiantEndermanEntity e, float age, float w, float t) {
        float ease = w * AncientGiantAnimation.envelope(age, 6, 1000.0f, 0);
        float shudder = Mth.sin(t * 2.3f) * 0.06f + Mth.sin(t * 3.7f) * 0.03f;
        float brace = AncientGiantAnimation.key(age,
                0, 0.3f,
                8, 2.0f) + shudder;
        float forward = AncientGiantAnimation.key(age,
                0, 0.0f,
                8, -0.35f);
        arms(ease, forward, brace, forward, brace);
        head.xRot = Mth.lerp(ease, head.xRot, -0.85f + shudder * 0.5f);
        body.xRot = Mth.lerp(ease, body.xRot, -0.15f);
    }

    /** Arms raised overhead, lowered and strained through the pull, then thrown out on the blast. */
    private void singularityPose(float age, float w, float t) {
        int gather = 36;
        int pull = 50;
        int collapse = 170;
        int bang = 180;
        float ease = w * AncientGiantAnimation.envelope(age, 6, 200.0f, 14);
        // strain speeds up over the pull
        float strain = age > pull && age < bang
                ? Mth.sin(t * (1.5f + 1.5f * (age - pull) / (bang - pull))) * 0.05f : 0f;
        float clamp = AncientGiantAnimation.key(age,
                0, -0.30f,
                gather - 6, -2.95f,
                gather, -2.95f,
                gather + 6, -1.50f,
                collapse, -1.45f,
                bang, -0.60f,
                bang + 8, -0.40f) + strain;
        float squeeze = AncientGiantAnimation.key(age,
                0, 0.2f,
                gather - 6, -0.22f,
                gather, -0.22f,
                gather + 6, 0.25f,
                collapse, 0.40f,
                bang, 1.20f,
                bang + 8, 0.60f) + strain;
        // The same value drives both arms' roll; arms negates the left roll, so the arms still
        // move as mirror images.
        arms(ease, clamp, squeeze, clamp, squeeze);
        head.xRot = Mth.lerp(ease, head.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                gather - 6, -0.70f,
                gather + 6, 0.10f,
                bang, -0.50f,
                bang + 10, 0.0f));
        body.xRot = Mth.lerp(ease, body.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                gather - 6, -0.15f,
                gather + 4, 0.22f,
                collapse, 0.12f,
                bang, -0.20f,
                bang + 10, 0.0f));
    }

    /** Arms swing up and together, held through the suspension, then fall slack. */
    private void stasisPose(float age, float w) {
        int clap = 14;
        int resume = 74;
        float ease = w * AncientGiantAnimation.envelope(age, 4, 106.0f, 12);
        // The arms rise and spread until three ticks before clap, then snap inward to -0.18. They
        // hold there until resume, then fall slack by resume + 8.
        float ellipse = AncientGiantAnimation.key(age,
                0, 0.30f,
                clap - 3, 0.95f,
                clap, -0.18f,
                resume, -0.18f,
                resume + 8, 0.60f);
        float raise = AncientGiantAnimation.key(age,
                0, -0.2f,
                clap - 3, -1.30f,
                clap, -1.45f,
                resume, -1.45f,
                resume + 8, -0.60f);
        arms(ease, raise, ellipse, raise, ellipse);
        head.xRot = Mth.lerp(ease, head.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                clap, 0.15f,
                resume, 0.15f,
                resume + 6, -0.20f));
    }

    /** Slumped forward, head lolling, swaying on splayed legs. */
    private void staggerPose(float age, float w, float t) {
        float ease = w * AncientGiantAnimation.envelope(age, 4, 60.0f, 10);
        // Added to the right arm's roll and taken from the left arm's, so both arms lean the same
        // way as the body sways.
        float rock = Mth.sin(t * 0.35f) * 0.12f;
        arms(ease, -0.25f, 0.20f + rock, -0.25f, 0.20f - rock);
        body.xRot = Mth.lerp(ease, body.xRot, 0.45f);
        head.xRot = Mth.lerp(ease, head.xRot, 0.55f);
        // Added on top of the idle head roll, so the head lolls with the sway.
        head.zRot += ease * rock;
        rightLeg.zRot = Mth.lerp(ease, rightLeg.zRot, 0.18f);
        leftLeg.zRot = Mth.lerp(ease, leftLeg.zRot, -0.18f);
    }

    /** Rise with alternating arm thrusts, raise both arms for the dive, then brace for impact. */
    private void ascendPose(float age, float w, float t) {
        int rise = 24;
        int mark = 96;
        int dive = 104;
        int impact = 114;
        float ease = w * AncientGiantAnimation.envelope(age, 6, 136.0f, 12);
        // slow drift through the climb
        float wave = Mth.sin(t * 0.12f) * 0.08f;
        // The climb keyframes run from 0 to mark. Between mark and dive - 2 the arms are raised
        // overhead to -2.90, and they drop back to -0.50 three ticks after impact.
        float lift = AncientGiantAnimation.key(age,
                0, 0.0f,
                rise, 0.30f,
                mark, 0.20f,
                dive - 2, -2.90f,
                impact, -2.95f,
                impact + 3, -0.50f,
                impact + 14, -0.35f);
        float support = AncientGiantAnimation.key(age,
                0, 0.3f,
                rise, 0.95f,
                mark, 0.90f,
                dive - 2, 0.25f,
                impact, 0.15f,
                impact + 3, 0.65f,
                impact + 14, 0.50f) + wave;
        float pumpR = lift, pumpL = lift;
        // Each thrust is a triangular bump on the arm's pitch, reaching -1.6 at d = 1 and 0 at d =
        // -4 and d = 6. Even indices go to the right arm at ages 34 and 66, odd ones to the left
        // at 50 and 82.
        if (age > rise && age < mark) {
            // alternate the thrusts between the arms
            int[] thrusts = {34, 50, 66, 82};
            for (int i = 0; i < thrusts.length; i++) {
                float d = age - thrusts[i];
                if (d > -4 && d < 6) {
                    float wave1 = -1.6f * (1 - Math.abs(d - 1) / 5f);
                    if (i % 2 == 0) pumpR += wave1; else pumpL += wave1;
                }
            }
        }
        arms(ease, pumpR, support, pumpL, support);
        float legs = AncientGiantAnimation.key(age,
                0, 0.0f,
                rise, 0.30f,
                dive, 0.35f,
                impact, 0.55f,
                impact + 3, -0.20f,
                impact + 16, 0.0f);
        // wave goes to the right leg with a plus sign and to the left with a minus, so the legs
        // drift in opposite directions; the right leg also takes only 0.7 of the keyed bend.
        rightLeg.xRot = Mth.lerp(ease, rightLeg.xRot, legs * 0.7f + wave);
        leftLeg.xRot = Mth.lerp(ease, leftLeg.xRot, legs - wave);
        rightLeg.zRot = Mth.lerp(ease, rightLeg.zRot, 0.08f);
        leftLeg.zRot = Mth.lerp(ease, leftLeg.zRot, -0.08f);
        // torso: lean back before the dive, pitch forward on impact
        body.xRot = Mth.lerp(ease, body.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                mark, 0.00f,
                dive - 2, -0.25f,
                impact, 0.00f,
                impact + 3, 0.45f,
                impact + 16, 0.10f));
        head.xRot = Mth.lerp(ease, head.xRot, AncientGiantAnimation.key(age,
                0, 0.0f,
                rise, 0.35f,
                mark, 0.30f,
                dive, -0.20f,
                impact + 3, 0.50f,
                impact + 16, 0.20f));
    }

    /**
     * Blends both arms toward target pitch and roll by w. The left roll is negated so a positive
     * lz spreads that arm outward just as rz does for the right arm.
     */
    private void arms(float w, float r, float rz, float l, float lz) {
        rightArm.xRot = Mth.lerp(w, rightArm.xRot, r);
        rightArm.zRot = Mth.lerp(w, rightArm.zRot, rz);
        leftArm.xRot = Mth.lerp(w, leftArm.xRot, l);
        leftArm.zRot = Mth.lerp(w, leftArm.zRot, -lz);
    }
}
