package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.ritual.altar.AltarPhases;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The shared divine-form pose math: how a humanoid model is posed for the altar ascension, the
 * power-up rise and the epiphany, with flight and miracle poses delegated to
 * {@link ClientDivineFlight} and {@link ClientMiracleFx}.
 *
 * <p>The ascension opens the arms on an upward U and widens the spread in the glory window, while the
 * whole body turns and arches.
 */
public final class ClientDivinePoses {

    private ClientDivinePoses() {}

    /**
     * Apply the divine pose to the model. Only players with a nonzero age are posed; the hat then
     * follows the head.
     */
    public static void applyPose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Only players are posed, and a zero age leaves the model untouched.
        if (!(entity instanceof Player player) || ageInTicks == 0.0F) {
            return;
        }
        // Partial tick recovered from the render age, clamped to 0..1; e.g. tickCount 120 and
        // ageInTicks 120.4 give t = 0.4.
        float t = Mth.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F);
        AscensionFormation.Raise raise = AscensionFormation.of(player);
        // A charging ascension replaces every other divine pose. Power-up, epiphany, flight and
        // miracle poses apply only outside it.
        if (raise != null && raise.altar().getPhase() == DivineAltarBlockEntity.Phase.CHARGING) {
            ascensionPose(model, raise.progress(t), ageInTicks);
        } else {
            float rising = DivineFormLayer.rising(player, t);
            // A negative rising value skips the power-up pose. Zero still reaches it.
            if (rising >= 0.0F) {
                powerUpPose(model, rising, ageInTicks);
            }
            float epiphany = DivineFormLayer.epiphany(player, t);
            if (epiphany > 0.0F) {
                epiphanyPose(model, epiphany, ageInTicks);
            }
            // Flight and miracle poses run after power-up and epiphany, so they start from those
            // angles and can overwrite them.
            ClientDivineFlight.applyPose(model, player, t, ageInTicks);
            ClientMiracleFx.applyPose(model, player, t, ageInTicks);
        }
        // Copied last so the hat picks up every head change made above.
        model.hat.copyFrom(model.head);
    }

    /**
     * Body rotation for the divine form. The charging ascension turns the whole body and arches it
     * about the chest; otherwise the flight rotation ({@link ClientDivineFlight#applyBodyRotations})
     * applies.
     */
    public static void applyBodyRotations(Player player, PoseStack poseStack, float partialTick) {
        AscensionFormation.Raise raise = AscensionFormation.of(player);
        if (raise != null && raise.altar().getPhase() == DivineAltarBlockEntity.Phase.CHARGING) {
            float t = raise.progress(partialTick);
            float[] r = ascensionRotation(t);
            // Yaw first, then the arch. The arch is pitched about a pivot 0.75 up rather than
            // about the feet.
            poseStack.mulPose(Axis.YP.rotationDegrees(r[0]));
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.mulPose(Axis.XP.rotationDegrees(r[1]));
            poseStack.translate(0.0F, -0.75F, 0.0F);
        } else {
            ClientDivineFlight.applyBodyRotations(player, poseStack, partialTick);
        }
    }

    // ---- The ascension: body turning and arching, arms opening on a slow upward U --------------

    static void ascensionPose(HumanoidModel<?> m, float t, float age) {
        float lift = AltarPhases.smooth(0.0F, 0.12F, t); // blend in from the grounded pose
        // The U of the arms: open early, widen through the glory window, spread fully at the end.
        float open = AltarPhases.smooth(0.10F, 0.34F, t);
        float glory = AltarPhases.smooth(0.66F, 0.82F, t);
        float ascend = AltarPhases.smooth(0.88F, 0.97F, t);
        float breathe = Mth.sin(age * 0.08F);
        // With open = 1, glory = 0 and a still breath this is 0.12 + 1.05 = 1.17; with glory = 1
        // it reaches 1.92.
        float spread = 0.12F + 1.05F * open + 0.75F * glory + 0.05F * breathe * open;
        // The ascend window pulls the spread to 2.88 whatever the earlier terms gave. The epiphany
        // also starts from 2.88.
        spread = Mth.lerp(ascend, spread, 2.88F);
        // Each lerp blends from the angles the model already holds, so at lift = 0 the earlier
        // animation is kept.
        m.rightArm.zRot = Mth.lerp(lift, m.rightArm.zRot, spread);
        m.leftArm.zRot  = Mth.lerp(lift, m.leftArm.zRot, -spread);
        // Arms reach forward to -0.18 while open, easing to -0.12 as the ascend window completes.
        float forward = -0.18F * open * (1.0F - ascend) - 0.12F * ascend;
        m.rightArm.xRot = Mth.lerp(lift, m.rightArm.xRot, forward);
        m.leftArm.xRot  = Mth.lerp(lift, m.leftArm.xRot, forward);
        float palms = 0.45F * open * (1.0F - ascend); // turn the forearms outward while opening
        m.rightArm.yRot = Mth.lerp(lift, m.rightArm.yRot, palms);
        m.leftArm.yRot  = Mth.lerp(lift, m.leftArm.yRot, -palms);
        m.head.xRot = Mth.lerp(lift, m.head.xRot, -0.22F - 0.30F * open - 0.25F * glory + 0.05F * breathe);
        m.head.yRot = Mth.lerp(lift, m.head.yRot, 0.0F);
        float kick = 0.05F * Mth.sin(age * 0.05F);
        m.rightLeg.xRot = Mth.lerp(lift, m.rightLeg.xRot, 0.06F + kick);
        // The 1.3 phase offset keeps the left leg's drift out of step with the right leg's kick.
        m.leftLeg.xRot  = Mth.lerp(lift, m.leftLeg.xRot, 0.16F + 0.05F * Mth.sin(age * 0.05F + 1.3F));
        m.rightLeg.yRot = Mth.lerp(lift, m.rightLeg.yRot, 0.0F);
        m.leftLeg.yRot  = Mth.lerp(lift, m.leftLeg.yRot, 0.0F);
        m.rightLeg.zRot = Mth.lerp(lift, m.rightLeg.zRot, 0.02F);
        m.leftLeg.zRot  = Mth.lerp(lift, m.leftLeg.zRot, -0.02F);
    }

    /**
     * The power-up stance: arms driven out and slightly up with a fine tremor, head tipped back and a
     * braced stance. {@code t} is the rise progress; the stance blends in over its first 30%.
     */
    static void powerUpPose(HumanoidModel<?> m, float t, float age) {
        float in = AltarPhases.smooth(0.0F, 0.3F, t); // snap into the stance
        // A fine tremor through the working arms.
        float shake = 0.03F * Mth.sin(age * 2.7F) * in;
        m.rightArm.xRot = Mth.lerp(in, m.rightArm.xRot, 0.55F + shake);
        m.leftArm.xRot  = Mth.lerp(in, m.leftArm.xRot, 0.55F - shake);
        m.rightArm.zRot = Mth.lerp(in, m.rightArm.zRot, 0.42F);
        m.leftArm.zRot  = Mth.lerp(in, m.leftArm.zRot, -0.42F);
        m.rightArm.yRot = Mth.lerp(in, m.rightArm.yRot, -0.25F);
        m.leftArm.yRot  = Mth.lerp(in, m.leftArm.yRot, 0.25F);
        // The head tips further back as the rise goes on: -0.45 at t = 0 to -0.55 at t = 1, before
        // the shake.
        m.head.xRot = Mth.lerp(in, m.head.xRot, -0.45F - 0.1F * t + shake);
        // A braced stance, not a flight pose.
        m.rightLeg.xRot = Mth.lerp(in, m.rightLeg.xRot, -0.12F);
        m.leftLeg.xRot  = Mth.lerp(in, m.leftLeg.xRot, 0.18F);
        m.rightLeg.zRot = Mth.lerp(in, m.rightLeg.zRot, 0.12F);
        m.leftLeg.zRot  = Mth.lerp(in, m.leftLeg.zRot, -0.12F);
    }

    /** Whole-body turn: one slow spin up the climb, plus an arch that reverses at the end. */
    static float[] ascensionRotation(float t) {
        float turn = 360.0F * AltarPhases.smooth(0.18F, 0.9F, t);
        // The arch terms cancel once every window completes (7 + 9 - 16 = 0), so the body ends
        // upright after arching back.
        float arch = 7.0F * AltarPhases.smooth(0.12F, 0.34F, t)
                + 9.0F * AltarPhases.smooth(0.66F, 0.82F, t)
                - 16.0F * AltarPhases.smooth(0.88F, 0.97F, t);
        return new float[] {turn, arch};
    }

    // ---- Epiphany: the full spread narrows and releases, the head tipped back -----------------

    /**
     * {@code e} is the epiphany envelope (1 to 0); the pose is a function of the spent fraction, so
     * it can start mid-way.
     */
    static void epiphanyPose(HumanoidModel<?> m, float e, float age) {
        float u = 1.0F - e; // spent fraction
        // w stays 1 until 45% of the envelope is spent, then blends the arms back to their own
        // pose.
        float w = 1.0F - AltarPhases.smooth(0.45F, 1.0F, u); // the pose holds, then releases over the second half
        // Starts at the ascension's final spread of 2.88, so there is no jump. It narrows to 1.55
        // over the first 12% spent.
        float spread = Mth.lerp(AltarPhases.smooth(0.0F, 0.12F, u), 2.88F, 1.55F)
                + 0.04F * Mth.sin(age * 0.1F);
        m.rightArm.zRot = Mth.lerp(w, m.rightArm.zRot, spread);
        m.leftArm.zRot  = Mth.lerp(w, m.leftArm.zRot, -spread);
        m.rightArm.xRot = Mth.lerp(w, m.rightArm.xRot, -0.10F);
        m.leftArm.xRot  = Mth.lerp(w, m.leftArm.xRot, -0.10F);
        // The head blends at most 60% toward -0.35 and keeps part of its own pitch.
        m.head.xRot = Mth.lerp(w * 0.6F, m.head.xRot, -0.35F);
    }

}
