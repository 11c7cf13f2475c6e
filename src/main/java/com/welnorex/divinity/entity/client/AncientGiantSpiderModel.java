/*
 * Poses a giant spider on the client over the vanilla spider walk, which it slows by STRIDE. Each
 * frame setupAnim restores the head offset, head roll and abdomen tilt, sets an abdomen breathing
 * scale, then applies the current action's pose at full weight. With no action it applies the
 * fading last action and a bite loop instead. Leg motion goes through lift, which turns a
 * right/left pair in mirror about Z, and liftAll for all eight legs. prepareMobModel must run
 * first to store the partial tick used for the action age and fade weight.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantSpiderEntity;

import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class AncientGiantSpiderModel extends SpiderModel<AncientGiantSpiderEntity> {
    /** Multiplier on the walk cycle's limb swing. */
    public static final float STRIDE = 0.5F;

    /**
     * Looked up by the vanilla spider layer's child names; the part named body1 is the abdomen.
     */
    private final ModelPart head;
    private final ModelPart abdomen;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightMiddleHindLeg;
    private final ModelPart leftMiddleHindLeg;
    private final ModelPart rightMiddleFrontLeg;
    private final ModelPart leftMiddleFrontLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    /**
     * The head's baked rest z, the base that every head jab subtracts from.
     */
    private final float headZ;

    private float partialTick;

    public AncientGiantSpiderModel(final ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.abdomen = root.getChild("body1");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.rightMiddleHindLeg = root.getChild("right_middle_hind_leg");
        this.leftMiddleHindLeg = root.getChild("left_middle_hind_leg");
        this.rightMiddleFrontLeg = root.getChild("right_middle_front_leg");
        this.leftMiddleFrontLeg = root.getChild("left_middle_front_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.headZ = this.head.z;
    }

    @Override
    public void prepareMobModel(final AncientGiantSpiderEntity entity, final float limbSwing,
                                final float limbSwingAmount, final float partialTick) {
        this.partialTick = partialTick;
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
    }

    @Override
    public void setupAnim(final AncientGiantSpiderEntity entity, final float limbSwing,
                          final float limbSwingAmount, final float ageInTicks, final float netHeadYaw,
                          final float headPitch) {
        super.setupAnim(entity, limbSwing * STRIDE, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Reset channels the poses change but the walk cycle doesn't set.
        this.head.z = this.headZ;
        this.head.zRot = 0.0F;
        this.abdomen.xRot = 0.0F;

        // Breathing: the abdomen swells slightly, a little more vertically.
        final float breath = Mth.sin(ageInTicks * 0.12F);
        // Scales are assigned here rather than multiplied, so broodPose's multiply does not
        // compound across frames; sin(age × 0.12) repeats about every 52 ticks.
        this.abdomen.xScale = 1.0F + 0.03F * breath;
        this.abdomen.zScale = 1.0F + 0.03F * breath;
        this.abdomen.yScale = 1.0F + 0.045F * breath;

        final int action = entity.getClientAction();
        if (action != 0) {
            this.applyPose(action, entity.getClientActionAge(this.partialTick), 1.0F, ageInTicks);
        } else {
            final int fading = entity.getClientFadeAction();
            if (fading != 0) {
                this.applyPose(fading, entity.getClientFadeAge(),
                        entity.getClientFadeWeight(this.partialTick), ageInTicks);
            }
            // The bite plays on top of the walk cycle.
            if (entity.isClientBiting()) {
                this.bite(ageInTicks);
            }
        }
    }

    private void bite(final float ageInTicks) {
        // chomp repeats about every 2.1 ticks (π / 1.5); the front legs lift between 0.2 and 0.7,
        // while the middle front legs move with amplitude 0.15 half a cycle out of phase.
        final float chomp = Math.abs(Mth.sin(ageInTicks * 1.5F));
        this.head.z = this.headZ - 1.6F * chomp;
        this.head.xRot += 0.3F * chomp;
        lift(this.rightFrontLeg, this.leftFrontLeg, 0.45F + 0.25F * Mth.sin(ageInTicks * 1.5F));
        lift(this.rightMiddleFrontLeg, this.leftMiddleFrontLeg, 0.15F * Mth.sin(ageInTicks * 1.5F + Mth.PI));
    }

    /** Applies the pose for {@code action} at age {@code t}, scaled by {@code fade}. */
    private void applyPose(final int action, final float t, final float fade, final float ageTicks) {
        switch (action) {
            case 1 -> this.pouncePose(t, fade);
            case 2 -> this.landPose(t, fade);
            case 3 -> this.webPose(t, fade);
            case 4 -> this.venomPose(t, fade, ageTicks);
            case 5 -> this.hookPose(t, fade, ageTicks);
            case 6 -> this.broodPose(t, fade);
            default -> {
            }
        }
    }

    /** Legs coil before takeoff, then in the air the front legs reach out and the hind legs spread. */
    private void pouncePose(final float t, final float fade) {
        final int takeoff = 10;
        // The weight ramps in over 2 ticks with no end curve; coil is full from 8 to 10 and gone
        // by 12, while air climbs from 10 to 13, so the crouch hands over to the reach at takeoff.
        final float w = fade * AncientGiantAnimation.key(t, 0.0F, 0.0F, 2.0F, 1.0F);
        final float coil = AncientGiantAnimation.key(t, 0.0F, 0.0F, takeoff - 2, 1.0F,
                takeoff, 1.0F, takeoff + 2, 0.0F);
        final float air = AncientGiantAnimation.key(t, takeoff, 0.0F, takeoff + 3, 1.0F);

        this.liftAll(w * 0.35F * coil);
        this.head.xRot += w * 0.20F * coil;

        lift(this.rightFrontLeg, this.leftFrontLeg, w * 0.75F * air);
        this.rightFrontLeg.yRot -= w * 0.45F * air;
        this.leftFrontLeg.yRot += w * 0.45F * air;
        this.rightHindLeg.yRot += w * 0.40F * air;
        this.leftHindLeg.yRot -= w * 0.40F * air;
        this.head.xRot -= w * 0.15F * air;
    }

    private void landPose(final float t, final float fade) {
        // The curve keys 1 at 0, 0.8 at 3 and 0 at 12; the negative amount turns all legs opposite
        // to the pounce coil.
        final float w = fade * AncientGiantAnimation.envelope(t, 0.0F, 12.0F, 4.0F);
        final float k = AncientGiantAnimation.key(t, 0.0F, 1.0F, 3.0F, 0.8F, 12.0F, 0.0F);
        this.liftAll(-w * 0.25F * k);
        this.head.xRot += w * 0.30F * k;
    }

    /** Front legs raised; the head jabs forward with each spit. */
    private void webPose(final float t, final float fade) {
        final int first = 12;
        // Spits pulse only for 12 ≤ t < 21; with no spit the head sits at -0.20·w, and at a full
        // pulse it reaches (-0.20 + 0.35)·w = 0.15·w while moving 1.2·w along z.
        final int last = first + 9;
        final float w = fade * AncientGiantAnimation.envelope(t, 3.0F, 26.0F, 5.0F);
        lift(this.rightFrontLeg, this.leftFrontLeg, w * 0.90F);
        lift(this.rightMiddleFrontLeg, this.leftMiddleFrontLeg, w * 0.35F);
        final float spit = t >= first && t < last ? AncientGiantAnimation.pulse(t - first, 3.0F) : 0.0F;
        this.head.xRot += w * (-0.20F + 0.35F * spit);
        this.head.z = this.headZ - w * 1.2F * spit;
        this.abdomen.xRot += w * 0.15F * spit;
    }

    /** Wind-up pulls the head back, then the spray pushes it forward with a side-to-side sweep. */
    private void venomPose(final float t, final float fade, final float ageTicks) {
        final int start = 14;
        final int end = 38;
        final float w = fade * AncientGiantAnimation.envelope(t, 3.0F, 44.0F, 6.0F);
        // The wind-up keys to 1 at 12 and 0.4 at 14, overlapping the spray that rises from 13 to
        // full at 15, holds to 38 and ends by 41.
        final float windup = AncientGiantAnimation.key(t, 0.0F, 0.0F, start - 2, 1.0F, start, 0.4F);
        final float spray = AncientGiantAnimation.key(t, start - 1, 0.0F, start + 1, 1.0F,
                end, 1.0F, end + 3, 0.0F);
        this.head.xRot += w * (-0.35F * windup + 0.30F * spray);
        // The sweep sin(age × 0.35) repeats about every 18 ticks and shows only while spray is up.
        this.head.yRot += w * Mth.sin(ageTicks * 0.35F) * 0.15F * spray;
        this.head.z = this.headZ - w * 0.8F * spray;
        lift(this.rightFrontLeg, this.leftFrontLeg, w * 0.60F);
        this.abdomen.xRot -= w * 0.12F * windup;
    }

    /** Front legs raised and stroking to reel in after the shot; the head jolts at the shot. */
    private void hookPose(final float t, final float fade, final float ageTicks) {
        final int fire = 10;
        final float w = fade * AncientGiantAnimation.envelope(t, 3.0F, 44.0F, 6.0F);
        // Reel rises from the shot at 10 to full at 13, gating the stroke and the yaw paddle
        // below.
        final float reel = AncientGiantAnimation.key(t, fire, 0.0F, fire + 3, 1.0F);
        // The same zRot offset on both legs of the mirrored pair.
        final float stroke = Mth.sin(ageTicks * 0.9F) * 0.35F * reel;
        lift(this.rightFrontLeg, this.leftFrontLeg, w * 0.85F);
        // Unlike lift, the same sign on both mirrored legs rocks the pair to one side together
        // instead of opening and closing it.
        this.rightFrontLeg.zRot += w * stroke;
        this.leftFrontLeg.zRot += w * stroke;
        // The factors (0.5 ± 0.5 sin) run from 0 to 1 in antiphase, so each front leg yaws fully
        // while the other rests.
        this.rightFrontLeg.yRot -= w * 0.30F * reel * (0.5F + 0.5F * Mth.sin(ageTicks * 0.9F));
        this.leftFrontLeg.yRot += w * 0.30F * reel * (0.5F - 0.5F * Mth.sin(ageTicks * 0.9F));
        this.head.xRot += w * AncientGiantAnimation.key(t, 0.0F, 0.0F, fire - 1, -0.30F,
                fire + 1, 0.20F, 44.0F, 0.10F);
        // The head jabs 1.5 along z at the shot tick and returns to rest by 14.
        this.head.z = this.headZ - w * AncientGiantAnimation.key(t, fire - 1, 0.0F, fire,
                1.5F, fire + 4, 0.0F);
    }

    /** The abdomen rears up and pumps while eggs are laid, then settles back. */
    private void broodPose(final float t, final float fade) {
        final int first = 14;
        // last is 30; the abdomen raise holds at 1 from 11 to 30 and settles by 34, while the pump
        // pulses only in 14 ≤ t < 30.
        final int last = first + 16;
        final float w = fade * AncientGiantAnimation.envelope(t, 3.0F, 34.0F, 6.0F);
        final float raise = AncientGiantAnimation.key(t, 0.0F, 0.0F, first - 3, 1.0F,
                last, 1.0F, 34.0F, 0.0F);
        final float pump = t >= first && t < last
                ? AncientGiantAnimation.pulse(t - first, 4.0F) : 0.0F;
        this.abdomen.xRot += w * (0.75F * raise + 0.25F * pump);
        // At full weight, raise and pump, the swell reaches 1 + 0.05 + 0.08 = 1.13, multiplied
        // onto this frame's breathing scale.
        final float swell = 1.0F + w * (0.05F * raise + 0.08F * pump);
        this.abdomen.xScale *= swell;
        this.abdomen.yScale *= swell;
        this.abdomen.zScale *= swell;
        this.head.xRot += w * 0.25F * raise;
        this.liftAll(-w * 0.10F * raise);
        lift(this.rightFrontLeg, this.leftFrontLeg, w * 0.25F * raise);
    }

    /** Rotates a right/left leg pair in mirror around Z. */
    private static void lift(final ModelPart right, final ModelPart left, final float amount) {
        // Shared sign convention: pounce, web and hook lift with positive amounts, while landPose
        // and broodPose pass negative ones through liftAll.
        right.zRot += amount;
        left.zRot -= amount;
    }

    /** Lifts all four leg pairs by the same amount. */
    private void liftAll(final float amount) {
        lift(this.rightHindLeg, this.leftHindLeg, amount);
        lift(this.rightMiddleHindLeg, this.leftMiddleHindLeg, amount);
        lift(this.rightMiddleFrontLeg, this.leftMiddleFrontLeg, amount);
        lift(this.rightFrontLeg, this.leftFrontLeg, amount);
    }
}
