package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorMode;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Third-person arm pose for the Annihilator: one arm holds it and the other supports it, or, with
 * two Annihilators, each arm aims its own. Eases up over the first few ticks of use, and eases
 * back down after use ends.
 */
public final class ClientAnnihilatorPoses {
    // {last time while in use, eased pose value, pose value before the raise, use start time}
    private static final Map<Long, double[]> LAST_AIM = new HashMap<>();
    private static final float RAISE_TICKS = 5f;
    private static final float LOWER_TICKS = 6f;

    private ClientAnnihilatorPoses() {
    }

    /**
     * Smoothstep: inputs are clamped to 0..1, and the slope is zero at both ends, so the pose
     * starts and stops without a jerk.
     */
    private static float smooth(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * Per-hand aim-pose blend (0 at rest, 1 fully aimed). After use ends it keeps easing back
     * down for a few ticks.
     */
    public static float aimBlend(Player player, InteractionHand hand, AnnihilatorVisuals.UseState use,
                                 float partialTick) {
        // Main and off hand of one player get separate keys, e.g. player id 7 gives 14 and 15.
        long key = player.getId() * 2L + (hand == InteractionHand.MAIN_HAND ? 0 : 1);
        double now = player.level().getGameTime() + partialTick;
        double[] last = LAST_AIM.get(key);

        if (use.active()) {
            // A continuing use keeps its starting value; a new use (no previous entry, or a jump in
            // start time) raises from wherever the lowering pose currently is.
            double start = now - use.elapsed();
            double base;
            // The start time is recomputed from a fractional clock each frame, so small drift is
            // tolerated. A shift of 1.5 ticks or more counts as a new use.
            if (last == null || Math.abs(last[3] - start) >= 1.5) {
                base = last == null ? 0.0 : lowered(last, now);
            } else {
                base = last[2];
            }
            // Eases from base to 1 over RAISE_TICKS. For example, base 0.4 at elapsed 2.5 gives
            // smooth(0.5) = 0.5, so k = 0.4 + 0.6 * 0.5 = 0.7.
            float k = (float) (base + (1.0 - base) * smooth(use.elapsed() / RAISE_TICKS));
            // Only a new key triggers the cap. Clearing drops every entry, so other hands lose
            // their lowering state and start again from 0.
            if (last == null && LAST_AIM.size() >= 128) LAST_AIM.clear();
            LAST_AIM.put(key, new double[]{now, k, base, start});
            return k;
        }

        return last == null ? 0f : (float) lowered(last, now);
    }

    // The pose shrinks back towards rest from wherever it was.
    private static double lowered(double[] last, double now) {
        double age = now - last[0];
        // A negative age (the clock went backwards) or a finished lowering both mean rest.
        if (age < 0.0 || age >= LOWER_TICKS) {
            return 0.0;
        }
        // For example, a last value of 1 at age 3 gives 1 * (1 - smooth(0.5)) = 0.5.
        return last[1] * (1.0 - smooth((float) (age / LOWER_TICKS)));
    }

    public static void applyPose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // In these cases the model's existing arm pose is left untouched.
        if (!(entity instanceof Player player) || entity.swinging
                || ageInTicks == 0.0F
                || model.swimAmount > 0.0F) {
            return;
        }

        boolean main = AnnihilatorFiring.isAnnihilator(player.getMainHandItem());
        boolean off = AnnihilatorFiring.isAnnihilator(player.getOffhandItem());
        if (!main && !off) {
            return;
        }

        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float lean = model.crouching ? 0.4F : 0.0F;
        // Idle sway plus the crouch and riding offsets, applied to the at-rest end of each blend.
        float breathe = Mth.sin(ageInTicks * 0.08F) * 0.03F + lean + (model.riding ? -0.62831855F : 0.0F);
        float headX = model.head.xRot;
        float headY = model.head.yRot;

        if (main && off) {
            // Two Annihilators: each arm aims its own.
            for (InteractionHand hand : InteractionHand.values()) {
                HumanoidArm side = hand == InteractionHand.MAIN_HAND
                        ? player.getMainArm() : player.getMainArm().getOpposite();
                ModelPart arm = side == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
                // s mirrors yaw and roll so the left arm is the reflection of the right.
                float s = side == HumanoidArm.RIGHT ? 1.0F : -1.0F;
                ItemStack stack = player.getItemInHand(hand);
                AnnihilatorVisuals.UseState use = AnnihilatorVisuals.UseState.of(player, hand, stack, partial);
                float k = aimBlend(player, hand, use, partial);

                // At k = 1 the arm pitch is -1.5707964 plus head pitch, so the arm follows the
                // view up and down.
                arm.xRot = Mth.lerp(k, -0.7F + breathe, -1.5707964F + headX + lean);
                arm.yRot = Mth.lerp(k, -0.12F * s, headY - 0.06F * s);
                arm.zRot = Mth.lerp(k, 0.06F * s, 0.0F);
                addLife(model, arm, null, player, hand, use, ageInTicks, partial);
            }
            return;
        }

        InteractionHand hand = main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        HumanoidArm side = main ? player.getMainArm() : player.getMainArm().getOpposite();
        float s = side == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        ModelPart hold = side == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart support = side == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
        ItemStack stack = player.getItemInHand(hand);
        AnnihilatorVisuals.UseState use = AnnihilatorVisuals.UseState.of(player, hand, stack, partial);
        float k = aimBlend(player, hand, use, partial);

        hold.xRot = Mth.lerp(k, -0.85F + breathe, -1.5707964F + headX + lean);
        hold.yRot = Mth.lerp(k, -0.25F * s, -0.1F * s + headY);
        hold.zRot = Mth.lerp(k, 0.05F * s, 0.0F);
        support.xRot = Mth.lerp(k, -1.05F + breathe, -1.5707964F + headX + lean);
        support.yRot = Mth.lerp(k, 0.85F * s, 0.5F * s + headY);
        // The support arm's roll is always 0, whatever k is.
        support.zRot = 0.0F;
        addLife(model, hold, support, player, hand, use, ageInTicks, partial);
    }

    /**
     * Motion on top of the aim: the recoil kick and the trembling while a beam is held or a
     * charge is building.
     */
    private static void addLife(HumanoidModel<?> model, ModelPart arm, ModelPart support,
                                Player player, InteractionHand hand, AnnihilatorVisuals.UseState use,
                                float ageInTicks, float partial) {
        // Blaster recoil: the trigger arm 'kicks' back on each bolt, easing off over ~3 ticks.
        float kick = 0f;
        if (use.mode() == AnnihilatorMode.BLASTER && use.sinceBolt() >= 0) {
            // Linear decay over 3 ticks. For example, sinceBolt 0 with partial 0.5 gives 0.14 * (1
            // - 0.5 / 3) ≈ 0.117.
            kick += 0.14f * Math.max(0f, 1f - (use.sinceBolt() + partial) / 3f);
        }
        float recoil = ClientAnnihilatorFx.recoil(player, hand, partial);
        kick += 0.75f * recoil;
        if (recoil > 0f) {
            // The body goes with the kick.
            model.body.xRot -= 0.12f * recoil;
            model.head.xRot -= 0.10f * recoil;
        }

        // Tremble while a beam is held or a charge is building; more with overdrive / more charge.
        float shiver = 0f;
        if (use.mode() == AnnihilatorMode.LASER && use.firing()) {
            shiver = use.overdrive() ? 0.035f : 0.02f;
        } else if (use.mode() == AnnihilatorMode.CHARGED && use.charging()) {
            // Quadratic in charge, so a half charge gives 0.04 * 0.25 = 0.01.
            shiver = 0.04f * use.charge() * use.charge();
        }
        // Adding the hand ordinal shifts the phase, so two aiming arms don't tremble in step.
        float tx = shiver * Mth.sin(ageInTicks * 2.3f + hand.ordinal());
        float tz = shiver * Mth.sin(ageInTicks * 3.1f + hand.ordinal());

        arm.xRot += tx - kick;
        arm.zRot += tz;
        if (support != null) {
            support.xRot += tx - kick;
            // The support arm rolls the opposite way to the trigger arm.
            support.zRot -= tz;
        }
    }
}
