package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AwakeningAbilityMath;
import com.welnorex.divinity.ascension.AscensionState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/** Replaces the first-person hands during synced awakening actions with a
 *  two-handed pose per ability, drawn through the player renderer's own
 *  hand rendering so the player's skin shows. Client-only. */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAwakeningHands {

    /**
     * x, y and z are translations, and pitch and roll are degrees. renderArm mirrors x and roll
     * for the left arm.
     */
    private record ArmPose(float x, float y, float z, float pitch, float roll) {}

    /** Strike offset applied to the main hand during a hurl, undone before
     *  the off hand renders; NaN when nothing is pending. */
    private static float pendingStrike = Float.NaN;
    /**
     * Only meaningful while pendingStrike is not NaN.
     */
    private static float pendingSide;

    private ClientAwakeningHands() {}

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Returning here leaves the vanilla hands rendering.
        if (player == null || player.isInvisible() || player.isScoping() || player.isSpectator()) return;

        // Each frame starts with nothing pending, so a strike the off hand never consumed is not
        // undone in a later frame. The undo relies on the main-hand event coming before the off
        // hand's.
        if (event.getHand() == InteractionHand.MAIN_HAND) pendingStrike = Float.NaN;
        float partial = event.getPartialTick();
        float age = player.tickCount + partial;
        boolean laser = ClientAwakeningActions.laser(player);
        // The laser takes precedence; -1 matches no action case.
        int action = laser ? -1 : ClientAwakeningActions.action(player);
        float t = laser
                ? ClientAwakeningActions.laserElapsed(player, partial)
                : ClientAwakeningActions.elapsed(player, partial);

        // Hurl shifts the vanilla hands instead of replacing them.
        if (action == 6) {
            // Not canceled: the strike shifts the shared pose stack under the vanilla hands.
            hurl(event, t);
            return;
        }

        ArmPose[] poses = poses(player, laser, action, t);
        if (poses == null) return;

        // Both hand events are canceled; the main-hand event draws both arms.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return; // swallow the off-hand's render

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        // Tremble while charging/holding; a tiny baseline while the laser is held.
        float shake = shakeAmount(laser, action, t);
        // The right arm takes poses[0]. Distinct jitter phases keep the arms from shaking in step.
        renderArm(mc, player, pose, buffers, light, HumanoidArm.RIGHT,
                jitter(poses[0], age, 0.0F, shake));
        renderArm(mc, player, pose, buffers, light, HumanoidArm.LEFT,
                jitter(poses[1], age, 1.7F, shake));
    }

    /** Draw-back-and-throw offsets with symmetric undo. */
    private static void hurl(RenderHandEvent event, float t) {
        float strike; // 0 at rest, -0.45 drawn back, +1 forward at release, 0 settled
        // Draws back to -0.45 by 2.5 ticks, swings to +1 by tick 4, holds to 5 and settles to 0 at
        // 12; e.g. t 3.25 gives 0.275 and t 8.5 gives 0.5.
        if (t < 2.5F) {
            strike = -0.45F * (t / 2.5F);
        } else if (t < 4.0F) {
            strike = Mth.lerp((t - 2.5F) / 1.5F, -0.45F, 1.0F);
        } else {
            // Hold until tick 5, then settle over seven ticks.
            strike = Mth.clamp(1.0F - (t - 5.0F) / 7.0F, 0.0F, 1.0F);
        }
        PoseStack pose = event.getPoseStack();
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            // player is non-null here, checked in onRenderHand.
            float side = Minecraft.getInstance().player.getMainArm() == HumanoidArm.RIGHT
                    ? 1.0F : -1.0F;
            applyStrike(pose, strike, side);
            // The main-hand transform stays on the stack into the off-hand event, so it is
            // recorded for undoing there.
            pendingStrike = strike;
            pendingSide = side;
        } else {
            if (!Float.isNaN(pendingStrike)) {
                undoStrike(pose, pendingStrike, pendingSide);
                pendingStrike = Float.NaN;
            }
            // Off hand dips and pulls back with the strike.
            pose.translate(0.0F, -0.12F * Math.abs(strike), 0.12F * Math.abs(strike));
        }
    }

    /** Shifts the hand back while drawing, and forward, up and across on release. */
    private static void applyStrike(PoseStack pose, float strike, float side) {
        // Only the positive part lifts, crosses and tilts. Drawing back moves the hand toward the
        // camera and slightly up. E.g. strike 1 gives x -0.2*side, y 0.14, z -0.5, pitch -12;
        // strike -0.45 gives y 0.045, z 0.225.
        float s = Math.max(0.0F, strike);
        pose.translate(-side * 0.2F * s,
                0.14F * s - 0.1F * Math.min(0.0F, strike), -0.5F * strike);
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-12.0F * s));
    }

    /**
     * The exact inverse of applyStrike: the same values negated, in reverse order. Change both
     * together.
     */
    private static void undoStrike(PoseStack pose, float strike, float side) {
        float s = Math.max(0.0F, strike);
        pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(12.0F * s));
        pose.translate(side * 0.2F * s,
                -0.14F * s + 0.1F * Math.min(0.0F, strike), 0.5F * strike);
    }

    /** Per-arm offsets for the current action, right arm first; null keeps
     *  the vanilla hands. */
    private static ArmPose[] poses(LocalPlayer player, boolean laser, int action, float t) {
        if (laser) {
            float in = Mth.clamp(t / 4.0F, 0.0F, 1.0F);
            return both(new ArmPose(-0.30F * in, 0.12F * in, -0.12F * in, -6.0F * in, 0.0F));
        }
        switch (action) {
            case 1 -> {
                // Ramp in over 6 ticks, held through the rest.
                float in = Mth.clamp(t / 6.0F, 0.0F, 1.0F);
                float c = AwakeningAbilityMath.releaseCharge(t);
                return both(new ArmPose(
                        0.06F * in, (-0.12F - 0.06F * c) * in, 0.05F * in,
                        12.0F * in, 10.0F * in));
            }
            case 2 -> {
                // Fast open over the first ticks, then a slow fall back.
                float u = Mth.clamp(t / 14.0F, 0.0F, 1.0F);
                float open = u < 0.15F ? u / 0.15F : 1.0F - (u - 0.15F) / 0.85F;
                open = Mth.clamp(open, 0.0F, 1.0F);
                return both(new ArmPose(0.45F * open, 0.22F * open, -0.10F * open,
                        -20.0F * open, -15.0F * open));
            }
            case 3 -> {
                // Main hand reaches out; off hand braces lower.
                float in = Mth.clamp(t / 4.0F, 0.0F, 1.0F);
                ArmPose reach = new ArmPose(-0.20F * in, 0.16F * in, -0.30F * in, -10.0F * in, 0.0F);
                ArmPose brace = new ArmPose(0.04F * in, -0.10F * in, 0.06F * in, 10.0F * in, 6.0F * in);
                // The reaching pose goes on the main arm; the array is always right arm first.
                return player.getMainArm() == HumanoidArm.RIGHT
                        ? new ArmPose[]{reach, brace}
                        : new ArmPose[]{brace, reach};
            }
            case 4 -> {
                // Hold-to-charge: both hands out front, drawing back a little
                // as the orb grows past full size.
                float in = Mth.clamp(t / 5.0F, 0.0F, 1.0F);
                float size = t < 30.0F ? 0.0F
                        : AwakeningAbilityMath.orbSize(t) - 1.0F; // grown beyond full
                return both(new ArmPose(
                        (-0.27F + 0.04F * size) * in, 0.10F * in, -0.05F * in,
                        -4.0F * in, 8.0F * in));
            }
            case 5 -> {
                // Same weight curve as the third-person orb throw.
                float w = t < 2.0F ? t / 2.0F : 1.0F - Mth.clamp((t - 5.0F) / 5.0F, 0.0F, 1.0F);
                return both(new ArmPose(-0.28F * w, 0.16F * w, -0.40F * w, -10.0F * w, 0.0F));
            }
            case 7 -> {
                // Two-handed firing stance with an alternating kick: one shot
                // lifts the right hand, the next the left.
                float in = Mth.clamp(t / 3.0F, 0.0F, 1.0F);
                int interval = AwakeningAbilityMath.barrageInterval(
                        AscensionState.getStage(player));
                int shot = (int) java.lang.Math.floor(t / interval);
                // kick is 1 at each shot and decays toward 0 just before the next. Even shots kick
                // the right hand. This assumes interval > 0.
                float kick = 1.0F - (t - shot * interval) / interval;
                boolean right = (shot & 1) == 0;
                return new ArmPose[]{
                        barrageArm(in, right ? kick : 0.0F),
                        barrageArm(in, right ? 0.0F : kick)};
            }
            default -> {
                return null; // vanilla hands render
            }
        }
    }

    private static ArmPose barrageArm(float in, float kick) {
        return new ArmPose(
                -0.22F * in, (0.10F + 0.05F * kick) * in, (-0.12F - 0.22F * kick) * in,
                (-5.0F - 12.0F * kick) * in, 4.0F * in);
    }

    /**
     * ArmPose is an immutable record, so both arms can share one instance.
     */
    private static ArmPose[] both(ArmPose pose) {
        return new ArmPose[]{pose, pose};
    }

    /**
     * Actions without a case get 0, which makes jitter return the pose unchanged.
     */
    private static float shakeAmount(boolean laser, int action, float t) {
        if (laser) return 0.006F;
        float a;
        switch (action) {
            case 4 -> {
                float size = t < 30.0F ? 0.0F
                        : AwakeningAbilityMath.orbSize(t) - 1.0F;
                a = 0.003F + 0.006F * size;
            }
            case 7 -> a = 0.003F;
            case 3 -> a = 0.008F;
            case 1 ->
                    a = 0.004F + 0.016F * AwakeningAbilityMath.releaseCharge(t);
            default -> a = 0.0F;
        }
        return a;
    }

    private static ArmPose jitter(ArmPose pose, float age, float phase, float amount) {
        if (amount <= 0.0F) return pose;
        // Roll is in degrees, so its jitter is scaled by 60; 0.006 gives about 0.36 degrees either
        // way. z and pitch are never jittered.
        return new ArmPose(
                pose.x + Mth.sin(age * 2.3F + phase) * amount,
                pose.y + Mth.sin(age * 3.1F + phase * 1.3F) * amount,
                pose.z,
                pose.pitch,
                pose.roll + Mth.sin(age * 2.7F + phase) * amount * 60.0F);
    }

    /** Places one arm like vanilla's empty first-person arm, offset by the
     *  pose, then draws the player's own hand model. */
    private static void renderArm(Minecraft mc, LocalPlayer player, PoseStack pose,
                                  MultiBufferSource buffers, int light,
                                  HumanoidArm side, ArmPose arm) {
        boolean right = side == HumanoidArm.RIGHT;
        float x = right ? 1.0F : -1.0F;
        pose.pushPose();
        // Pose offsets come first, in camera space, ahead of the vanilla placement. Pitch and roll
        // then turn the arm about that placed point.
        pose.translate(x * arm.x, arm.y, arm.z);
        // These steps reproduce vanilla's empty-arm placement without its swing and equip terms.
        pose.translate(x * 0.64000005F, -0.6F, -0.71999997F);
        pose.mulPose(Axis.XP.rotationDegrees(arm.pitch));
        pose.mulPose(Axis.ZP.rotationDegrees(x * arm.roll));
        pose.mulPose(Axis.YP.rotationDegrees(x * 45.0F));
        pose.translate(x * -1.0F, 3.6F, 3.5F);
        pose.mulPose(Axis.ZP.rotationDegrees(x * 120.0F));
        pose.mulPose(Axis.XP.rotationDegrees(200.0F));
        pose.mulPose(Axis.YP.rotationDegrees(x * -135.0F));
        pose.translate(x * 5.6F, 0.0F, 0.0F);
        EntityRenderer<?> raw = mc.getEntityRenderDispatcher().getRenderer(player);
        // For any other renderer nothing is drawn, and the hand stays hidden because the event was
        // already canceled.
        if (raw instanceof PlayerRenderer playerRenderer) {
            if (right) playerRenderer.renderRightHand(pose, buffers, light, player);
            else playerRenderer.renderLeftHand(pose, buffers, light, player);
        }
        pose.popPose();
    }
}
