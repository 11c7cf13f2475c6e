package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.amplification.AwakeningAbilityMath;
import com.welnorex.divinity.ascension.AscensionState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Synced awakening visuals: limb poses for the body model and third-person
 *  body rotations for exhausted/ability movement. Client-only. */
public final class ClientAwakeningAnimations {

    private static final float HALF_PI = (float) (Math.PI / 2.0);

    private ClientAwakeningAnimations() {}

    /** Applies a player's awakening limb pose over the current model pose.
     *  Models set up with ageInTicks 0 are skipped. */
    public static void applyPose(HumanoidModel<?> model, LivingEntity entity,
                                 float ageInTicks) {
        // Non-player entities keep their model pose untouched.
        if (!(entity instanceof Player player) || ageInTicks == 0) return;
        pose(model, player, ageInTicks);
        // Keep the hat on the re-posed head.
        model.hat.copyFrom(model.head);
    }

    /** Whether an awakening pose currently drives the player's body. */
    public static boolean posing(Player player) {
        // True in the exhausted phase, while the laser is held, or for any nonzero action code,
        // including codes that pose() has no case for.
        int bits = AmplificationVisualState.get(player);
        return AmplificationVisualState.phase(bits) == 2
                || ClientAwakeningActions.laser(player)
                || ClientAwakeningActions.action(player) != 0;
    }

    /**
     * Only one layer applies per frame, in this order: exhausted phase, then laser, then the
     * action switch. partial is the fraction of the current tick; e.g. ageInTicks 100.4 at
     * tickCount 100 gives 0.4.
     */
    private static void pose(HumanoidModel<?> model, Player player, float ageInTicks) {
        // Smooth between synced action ticks.
        float partial = Mth.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F);
        int bits = AmplificationVisualState.get(player);
        if (AmplificationVisualState.phase(bits) == 2) {
            poseExhausted(model, ageInTicks);
            return;
        }

        boolean rightMain = player.getMainArm() == HumanoidArm.RIGHT;
        // main and off follow the player's main-arm setting, so left-handed players mirror every
        // pose, and side flips the yaw and roll signs to match.
        ModelPart main = rightMain ? model.rightArm : model.leftArm;
        ModelPart off = rightMain ? model.leftArm : model.rightArm;
        // Side sign in this humanoid model's space: right = +1.
        float side = rightMain ? 1.0F : -1.0F;

        // Action poses blend onto the existing vanilla pose.
        if (ClientAwakeningActions.laser(player)) {
            // Weight rises from 0 to 1 over the first 4 laser ticks; e.g. 0.5 at 2 ticks.
            float in = Mth.clamp(ClientAwakeningActions.laserElapsed(player, partial) / 4.0F,
                    0.0F, 1.0F);
            // These are saved before aim() overwrites them, so the aimed pose can be blended back
            // in from the vanilla pose. aim() also zeroes zRot, which is not blended.
            float mainX = main.xRot, mainY = main.yRot, offX = off.xRot, offY = off.yRot;
            aim(main, model, -side * 0.12F);
            aim(off, model, side * 0.42F);
            off.xRot += 0.15F; // off hand held a little lower
            // Blending after the off-hand offset makes that offset fade in with the same weight.
            main.xRot = mix(mainX, main.xRot, in);
            main.yRot = mix(mainY, main.yRot, in);
            off.xRot = mix(offX, off.xRot, in);
            off.yRot = mix(offY, off.yRot, in);
            return;
        }
        int action = ClientAwakeningActions.action(player);
        float t = ClientAwakeningActions.elapsed(player, partial);
        switch (action) {
            case 4 -> poseOrbCharge(model, main, off, side, t, ageInTicks);
            case 5 -> poseOrbThrow(model, main, off, side, t);
            case 3 -> poseAttract(model, main, off, side, t, ageInTicks);
            case 6 -> poseHurl(model, main, off, side, t);
            case 7 ->
                    poseBarrage(model, t, AwakeningAbilityMath.barrageInterval(
                            AscensionState.getStage(player)));
            case 1 -> poseReleaseCharge(model, t, ageInTicks);
            case 2 -> poseReleaseBurst(model, t);
            default -> { /* vanilla pose stands */ }
        }
    }

    /** Points an arm along the head's look direction, turned by the given yaw. */
    private static void aim(ModelPart arm, HumanoidModel<?> model, float yaw) {
        // -HALF_PI turns a hanging arm to point straight ahead. Adding the head pitch makes it
        // follow the look up and down.
        arm.xRot = -HALF_PI + model.head.xRot;
        arm.yRot = yaw + model.head.yRot;
        arm.zRot = 0.0F;
    }

    /** Incremental body lean around the pivot, compensating leg positions on
     *  BOTH axes so planted feet stay planted. */
    private static void lean(HumanoidModel<?> model, float angle) {
        // Legs hang 12 units below the body pivot, so pitching the body from before to after moves
        // the leg tops by 12*(sin after - sin before) in z and 12*(cos after - cos before) in y.
        // Because only the difference is used, leans stack on any body pitch already set. E.g. 0
        // to 0.22 gives dz about 2.62 and dy about -0.29.
        float before = model.body.xRot;
        float after = before + angle;
        model.body.xRot = after;
        float dz = 12.0F * (Mth.sin(after) - Mth.sin(before));
        float dy = 12.0F * (Mth.cos(after) - Mth.cos(before));
        model.rightLeg.z += dz;
        model.leftLeg.z += dz;
        model.rightLeg.y += dy;
        model.leftLeg.y += dy;
    }

    private static float mix(float from, float to, float w) {
        // The weight is clamped, so callers may pass ramps that overshoot 0..1. A weight of 0
        // returns from unchanged.
        return from + (to - from) * Mth.clamp(w, 0.0F, 1.0F);
    }

    // ── Amplification release ─────────────────────────────────────────────

    /** Charge-up: arms spread out and down, body leaning forward, legs
     *  widening into a stance. Ramps over the first six ticks, then holds. */
    private static void poseReleaseCharge(HumanoidModel<?> model, float t, float age) {
        float c = AwakeningAbilityMath.releaseCharge(t);
        // Ramp in over 6 ticks, hold through the rest.
        float in = Mth.clamp(t / 6.0F, 0.0F, 1.0F);
        // Tremble grows with c and vanishes when c is 0. The same value jitters arm roll and body
        // yaw.
        float shake = (float) Math.sin(age * 2.7F) * 0.05F * c;
        model.rightArm.xRot = mix(model.rightArm.xRot, 0.35F + 0.15F * c, in);
        model.leftArm.xRot = mix(model.leftArm.xRot, 0.35F + 0.15F * c, in);
        model.rightArm.zRot = mix(model.rightArm.zRot, 0.35F + 0.35F * c + shake, in);
        model.leftArm.zRot = mix(model.leftArm.zRot, -(0.35F + 0.35F * c) - shake, in);
        model.rightArm.yRot = 0.0F;
        model.leftArm.yRot = 0.0F;
        lean(model, (0.1F + 0.14F * c) * in); // push into it — more with power
        model.body.yRot += shake * 0.6F;
        model.head.xRot += 0.12F * c * in;
        model.rightLeg.zRot += 0.1F * in;
        model.leftLeg.zRot -= 0.1F * in;
    }

    /** The bloom: arms thrown overhead, head up, body arched back; opens fast
     *  over the first ticks, then drops and recovers. */
    private static void poseReleaseBurst(HumanoidModel<?> model, float t) {
        float u = Mth.clamp(t / 14.0F, 0.0F, 1.0F);
        // open reaches 1 at u 0.15 (t 2.1), then falls linearly to 0 at t 14; e.g. t 8.05 gives u
        // 0.575 and open 0.5.
        float open = u < 0.15F ? u / 0.15F : 1.0F - (u - 0.15F) / 0.85F;
        open = Mth.clamp(open, 0.0F, 1.0F);
        model.rightArm.zRot = mix(model.rightArm.zRot, 2.1F, open); // overhead
        model.leftArm.zRot = mix(model.leftArm.zRot, -2.1F, open);
        model.rightArm.xRot = mix(model.rightArm.xRot, -0.25F, open);
        model.leftArm.xRot = mix(model.leftArm.xRot, -0.25F, open);
        model.head.xRot = mix(model.head.xRot, -0.55F, open); // to the sky
        lean(model, -0.18F * open); // arch back
        model.rightLeg.zRot += 0.12F * open;
        model.leftLeg.zRot -= 0.12F * open;
    }

    /** Reel-in: main arm reaches along the look direction, off arm braced,
     *  body bracing into the strain. */
    private static void poseAttract(HumanoidModel<?> model, ModelPart main, ModelPart off,
                                    float side, float t, float age) {
        // All targets fade in over 4 ticks.
        float in = Mth.clamp(t / 4.0F, 0.0F, 1.0F);
        float strain = Mth.sin(age * 2.9F) * 0.035F; // the grip straining
        main.xRot = mix(main.xRot, -HALF_PI + model.head.xRot + 0.08F + strain, in);
        main.yRot = mix(main.yRot, model.head.yRot - side * 0.08F, in);
        main.zRot = mix(main.zRot, 0.0F, in);
        off.xRot = mix(off.xRot, -0.75F - strain, in); // braced hand
        off.yRot = mix(off.yRot, side * 0.45F, in);
        off.zRot = mix(off.zRot, -side * 0.3F, in);
        lean(model, -0.1F * in); // lean into the pull
        model.rightLeg.zRot += 0.09F * in;
        model.leftLeg.zRot -= 0.09F * in;
    }

    /** Catch and sling: sling back (3t), whip round and release, recover. */
    private static void poseHurl(HumanoidModel<?> model, ModelPart main, ModelPart off,
                                 float side, float t) {
        // Timeline: 0 to 3 wind-up, 3 to 4.5 snap forward, held to 6, back to the vanilla pose by
        // 12. At t 3 the weight restarts from 0 toward the strike pose.
        if (t < 3.0F) {
            float w = t / 3.0F;
            main.xRot = mix(main.xRot, -2.6F, w);
            main.zRot = mix(main.zRot, side * 0.35F, w);
            model.body.yRot = mix(model.body.yRot, side * 0.45F, w); // torso winds back
            off.xRot = mix(off.xRot, -0.9F, w);
            lean(model, -0.12F * w);
            return;
        }
        // Snaps forward, holds until tick 6, then recovers over six ticks.
        float strike = t < 6.0F ? 1.0F : 1.0F - (t - 6.0F) / 6.0F;
        strike = Mth.clamp(strike, 0.0F, 1.0F);
        float snap = Mth.clamp((t - 3.0F) / 1.5F, 0.0F, 1.0F); // snap forward at release
        // The smaller weight wins, so the strike pose ramps in with the snap and out with the
        // recovery; e.g. t 9 gives snap 1, strike 0.5, w 0.5.
        float w = Math.min(snap, strike);
        main.xRot = mix(main.xRot, -HALF_PI + model.head.xRot + 0.25F, w);
        main.yRot = mix(main.yRot, model.head.yRot - side * 0.15F, w);
        main.zRot = mix(main.zRot, 0.0F, w);
        model.body.yRot = mix(model.body.yRot, -side * 0.4F, w); // whip round
        off.xRot = mix(off.xRot, 0.5F, w);
        off.zRot = mix(off.zRot, -side * 0.2F, w);
        lean(model, 0.15F * w);
    }

    /** Shock rounds: both arms aimed ahead, the firing arm (alternating per
     *  shot) kicking up, the torso twisting with each shot. */
    private static void poseBarrage(HumanoidModel<?> model, float t, int interval) {
        float in = Mth.clamp(t / 3.0F, 0.0F, 1.0F);
        // These divisions assume interval > 0. E.g. interval 4 and t 9 give shot 2, u 0.25 and
        // kick 0.225 on the right arm.
        int shot = (int) java.lang.Math.floor(t / interval);
        float u = (t - shot * interval) / interval; // 0 at the shot, 1 just before the next
        float kick = (1.0F - u) * 0.3F;             // firing-arm raise, decaying between shots
        // Even shots fire from the right arm, odd shots from the left.
        boolean right = (shot & 1) == 0;
        float aimX = -HALF_PI + model.head.xRot;
        model.rightArm.xRot = mix(model.rightArm.xRot,
                aimX - (right ? kick : 0.0F) + (right ? 0.0F : 0.12F), in);
        model.leftArm.xRot = mix(model.leftArm.xRot,
                aimX - (right ? 0.0F : kick) + (right ? 0.12F : 0.0F), in);
        model.rightArm.yRot = mix(model.rightArm.yRot, model.head.yRot - 0.12F, in);
        model.leftArm.yRot = mix(model.leftArm.yRot, model.head.yRot + 0.12F, in);
        model.rightArm.zRot = mix(model.rightArm.zRot, 0.0F, in);
        model.leftArm.zRot = mix(model.leftArm.zRot, 0.0F, in);
        model.body.yRot += (right ? -0.1F : 0.1F) * (1.0F - u) * in; // torso following the shot
    }

    /** Hold-to-charge: both hands out front, drawing closer together and
     *  trembling more as the orb grows past full size. */
    private static void poseOrbCharge(HumanoidModel<?> model, ModelPart main, ModelPart off,
                                      float side, float t, float age) {
        float in = Mth.clamp(t / 5.0F, 0.0F, 1.0F);
        // Before 30 ticks size is 0; after that it is how far orbSize exceeds 1.
        float size = t < 30.0F ? 0.0F : AwakeningAbilityMath.orbSize(t) - 1.0F; // grown beyond full
        float shake = (float) java.lang.Math.sin(age * 3.1F) * (0.015F + 0.03F * size);
        float spread = 0.55F - 0.12F * size; // closer as it gets heavy
        // Hands sit 1 radian forward of hanging, following 35% of the head pitch.
        float lift = -1.0F + model.head.xRot * 0.35F;
        main.xRot = mix(main.xRot, lift + shake, in);
        off.xRot = mix(off.xRot, lift - shake, in);
        main.yRot = mix(main.yRot, -side * spread, in);
        off.yRot = mix(off.yRot, side * spread, in);
        main.zRot = mix(main.zRot, side * 0.05F, in);
        off.zRot = mix(off.zRot, -side * 0.05F, in);
        lean(model, 0.08F * in);
        model.rightLeg.zRot += 0.12F * in; // braced
        model.leftLeg.zRot -= 0.12F * in;
    }

    /** Fling: both arms thrust along the look direction, decaying from tick 5 to 10. */
    private static void poseOrbThrow(HumanoidModel<?> model, ModelPart main, ModelPart off,
                                     float side, float t) {
        // Ramps in over 2 ticks, holds through tick 5 and is gone by tick 10; e.g. t 7.5 gives
        // 0.5.
        float w = t < 2.0F ? t / 2.0F : 1.0F - Mth.clamp((t - 5.0F) / 5.0F, 0.0F, 1.0F);
        main.xRot = mix(main.xRot, -HALF_PI + model.head.xRot, w);
        off.xRot = mix(off.xRot, -HALF_PI + model.head.xRot, w);
        main.yRot = mix(main.yRot, model.head.yRot - side * 0.12F, w);
        off.yRot = mix(off.yRot, model.head.yRot + side * 0.12F, w);
        lean(model, -0.1F * w);
    }

    /** Exhausted: head drooped, body slumped forward, arms hanging with a slow
     *  sway, walk cycle damped. */
    private static void poseExhausted(HumanoidModel<?> model, float age) {
        // Head pitch is damped to 60%, tipped down by 0.42, then held to -0.8..1.1.
        model.head.xRot = Mth.clamp(model.head.xRot * 0.6F + 0.42F, -0.8F, 1.1F);
        // A fixed extra lean on top of whatever body pitch is already set.
        lean(model, 0.22F);
        float sway = (float) Math.sin(age * 0.11F);
        // Keeps 35% of the existing arm swing.
        model.rightArm.xRot = model.rightArm.xRot * 0.35F + 0.18F;
        model.leftArm.xRot = model.leftArm.xRot * 0.35F + 0.18F;
        model.rightArm.zRot = 0.06F + 0.05F * sway;
        model.leftArm.zRot = -0.06F + 0.05F * sway;
        // Leg walk cycle kept at 60%.
        model.rightLeg.xRot *= 0.6F;
        model.leftLeg.xRot *= 0.6F;
    }

    // ── Third-person body rotations ───────────────────────────────────────

    /** Exhausted: a persistent per-player sway plus a brief stumble once per
     *  period where the body dips and tips. */
    public static void applyBodyRotations(Player player, PoseStack poseStack, float partialTick) {
        // Outside the exhausted phase only the release-charge tremble applies: up to 0.012 blocks
        // on x and z, scaled by c.
        int bits = AmplificationVisualState.get(player);
        if (AmplificationVisualState.phase(bits) != 2) {
            // Release charge: a small tremble of the whole body.
            if (ClientAwakeningActions.action(player) == 1) {
                float t = ClientAwakeningActions.elapsed(player, partialTick);
                float c = AwakeningAbilityMath.releaseCharge(t);
                float age = player.tickCount + partialTick;
                poseStack.translate(Math.sin(age * 2.3F) * 0.012F * c, 0.0,
                        Math.cos(age * 2.9F) * 0.012F * c);
            }
            return;
        }

        // Angles below are in degrees: roll swings up to about 4.9 either way, and the slump lean
        // stays between -6 and -2.
        double age = player.tickCount + (double) partialTick;
        // floorMod keeps the seed in 0..996 even when id*31 is negative or overflows.
        int seed = java.lang.Math.floorMod(player.getId() * 31, 997);

        // Persistent stagger: two desynchronized sines, offset per player,
        // so companions never sway in lockstep.
        float roll = (float) (Math.sin(age * 0.052 + seed) * 3.5
                + Math.sin(age * 0.137 + seed * 0.5) * 1.4);
        // Slumped: everyone is bent forward at the waist; each sways a little.
        float lean = -4.0F - (float) Math.sin(age * 0.071 + seed) * 2.0F;

        // 20-tick stumble once per per-player 170–239 tick period, at a
        // per-player offset so a group never stumbles together.
        int period = 170 + seed % 70;
        // E.g. seed 100 gives period 200 and offset 100, so a stumble starts whenever age+100 is a
        // multiple of 200.
        double cycle = age + seed % period;
        float phase = (float) (cycle % period);
        float stumble = 0.0F;
        // Stumble rises to 1 over the first 6 ticks and falls back to 0 by tick 20.
        if (phase < 20.0F) {
            float u = phase / 20.0F;
            stumble = u < 0.3F ? u / 0.3F : 1.0F - (u - 0.3F) / 0.7F;
        }
        // The tip direction alternates every period.
        float stumbleSide = (((long) (cycle / period)) & 1L) == 0L ? 1.0F : -1.0F;
        float trembleX = (float) Math.sin(age * 1.9 + seed) * 0.01F;
        float trembleZ = (float) Math.cos(age * 2.3 + seed) * 0.01F;
        // At the stumble peak the body drops 0.07 blocks, rolls up to 7 degrees extra and tips 13
        // degrees further.
        poseStack.translate(trembleX, -0.07F * stumble, trembleZ);
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll + 7.0F * stumble * stumbleSide));
        poseStack.mulPose(Axis.XP.rotationDegrees(lean - 13.0F * stumble));
    }
}
