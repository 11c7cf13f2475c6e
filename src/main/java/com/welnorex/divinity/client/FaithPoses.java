package com.welnorex.divinity.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Gesture poses layered onto a model's parts: a weight that eases in and out
 * over the gesture, a forward bend of the upper body and head about the hip,
 * an optional kneel, and an arm placement per gesture.
 */
public final class FaithPoses {

    /** Time to ease into and out of a gesture. */
    static final float RAMP_IN = 8f;
    /**
     * This uses the same time unit as t in weight.
     */
    static final float RAMP_OUT = 10f;

    /** Height of the pivot the body bends about. */
    static final float HIP = 12f;

    /** How far the figure sinks at full kneel. */
    static final float KNEEL_DROP = 10f;

    /** Leg pitch at full kneel. */
    static final float KNEEL_LEGS = (float) (Math.PI / 2);

    private FaithPoses() {}

    /**
     * Where a gesture stands at time {@code t}: 0 outside it, easing up to 1
     * and back down toward its end. Smoothstepped.
     */
    public static float weight(float t, int duration) {
        // The weight is zero outside 0..duration.
        if (t < 0 || t > duration) return 0f;
        float in = FaithPoses.smooth(t / RAMP_IN);
        float outed = FaithPoses.smooth((duration - t) / RAMP_OUT);
        // If duration is shorter than RAMP_IN + RAMP_OUT, the weight never reaches 1. For example,
        // duration 10 at t = 5 gives min(0.68, 0.5) = 0.5.
        return Math.min(in, outed);
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** {bend, head lift, kneel} for a gesture, scaled by {@code w}. */
    static float[] shape(int gesture, float w) {
        // Gestures 2 and 3 kneel; any other positive gesture only bows.
        return switch (gesture) {
            case 2 -> new float[]{0.12f * w, 0.7f * w, w};
            case 3 -> new float[]{0.8f * w, 0.55f * w, w};
            default -> new float[]{0.22f * w, 0.6f * w, 0f};
        };
    }

    /** The parts' values that {@link #pose} may change, for {@link #restore}. */
    public static float[] save(ModelPart head, ModelPart body, ModelPart arms,
                               ModelPart rightLeg, ModelPart leftLeg) {
        // The index order here must match restore exactly.
        return new float[]{
                head.y, head.z,
                body.y, body.z, body.xRot,
                arms.y, arms.z, arms.xRot,
                rightLeg.y, rightLeg.z, rightLeg.zRot,
                leftLeg.y, leftLeg.z, leftLeg.zRot};
    }

    /** Puts back the values taken by {@link #save}. */
    public static void restore(float[] saved, ModelPart head, ModelPart body, ModelPart arms,
                               ModelPart rightLeg, ModelPart leftLeg) {
        head.y = saved[0];
        head.z = saved[1];
        body.y = saved[2];
        body.z = saved[3];
        body.xRot = saved[4];
        arms.y = saved[5];
        arms.z = saved[6];
        arms.xRot = saved[7];
        rightLeg.y = saved[8];
        rightLeg.z = saved[9];
        rightLeg.zRot = saved[10];
        leftLeg.y = saved[11];
        leftLeg.z = saved[12];
        leftLeg.zRot = saved[13];
    }

    /**
     * Applies a gesture on top of the current animation: the figure sinks by
     * the kneel, the legs fold toward {@link #KNEEL_LEGS}, and the upper parts
     * and head bend forward about the hip; the head also lifts and loses its
     * own turn as the weight rises.
     */
    public static void pose(int gesture, float w,
                            ModelPart head, ModelPart[] upper, ModelPart[] legs) {
        // A non-positive gesture or weight leaves the parts untouched, so restore is then a no-op.
        if (gesture <= 0 || w <= 0) return;
        float[] shape = shape(gesture, w);
        float bend = shape[0];
        float kneel = shape[2];
        float drop = KNEEL_DROP * kneel;
        // The pivot sinks with the parts, so the bend stays about the lowered hip.
        float hip = HIP + drop;

        for (ModelPart leg : legs) {
            leg.y += drop;
            if (kneel > 0f) {
                // The legs fold toward 90° in step with the kneel, while their yaw and roll fade
                // out.
                leg.xRot = Mth.lerp(kneel, leg.xRot, FaithPoses.KNEEL_LEGS);
                leg.yRot *= 1f - kneel;
                leg.zRot *= 1f - kneel;
            }
        }

        for (ModelPart p : upper) {
            p.y += drop;
            bend(p, bend, hip);
        }
        // The head's own pitch is captured before bend adds to it.
        float headPitch = head.xRot;
        head.y += drop;
        bend(head, bend, hip);
        // This overwrites the pitch that bend just set. The head's own look fades with w, then the
        // bend and lift are added.
        head.xRot = headPitch * (1f - w) + bend + shape[1];
        head.yRot *= 1f - w;
        head.zRot *= 1f - w;
    }

    /** Raises the arms and turns them inward for the gesture, scaled by {@code w}. */
    public static void arms(int gesture, float w, ModelPart right, ModelPart left) {
        if (gesture <= 0 || w <= 0) return;

        float raise;
        float cross;
        switch (gesture) {
            case 2 -> {
                raise = -0.75f;
                cross = 0.45f;
            }
            case 3 -> {
                raise = -1.25f;
                cross = 0.1f;
            }
            default -> {
                raise = -0.15f;
                cross = 0f;
            }
        }
        // The raise adds to the current swing, while the yaw is pulled toward a mirrored target.
        right.xRot += raise * w;
        left.xRot += raise * w;
        right.yRot = Mth.lerp(w, right.yRot, -cross);
        left.yRot = Mth.lerp(w, left.yRot, cross);
        right.zRot *= 1f - w;
        left.zRot *= 1f - w;
    }

    /**
     * Rotates a part's pivot by {@code bend} about the hip in the y/z plane and
     * pitches the part by the same angle.
     */
    static void bend(ModelPart p, float bend, float hip) {
        // The rotation is about the point (hip, z = 0); a bend of 0 leaves the part unchanged.
        float y = p.y - hip;
        float z = p.z;
        float c = Mth.cos(bend);
        float s = Mth.sin(bend);
        p.y = hip + y * c - z * s;
        p.z = y * s + z * c;
        p.xRot += bend;
    }
}
