/*
 * Stateless static helpers. key and envelope both pass through the same smoothstep, so keyed and
 * faded motion eases in and out, while blendX and crouch lerp model parts toward target values by
 * a weight.
 */
package com.welnorex.divinity.entity.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Keyframe and blending helpers for humanoid animation: a gesture is written as
 *  (time, value) pairs, eased between keys, and blended by weight onto a part. */
public final class AncientGiantAnimation {

    private AncientGiantAnimation() {
    }

    /** Eased value at {@code t} for keys given as (time, value) pairs. */
    public static float key(float t, float... keys) {
        if (t <= keys[0]) {
            return keys[1];
        }
        for (int i = 2; i < keys.length; i += 2) {
            if (t <= keys[i]) {
                float t0 = keys[i - 2];
                float span = keys[i] - t0;
                float f = span <= 0f ? 1f : (t - t0) / span;
                return Mth.lerp(smooth(f), keys[i - 1], keys[i + 1]);
            }
        }
        return keys[keys.length - 1];
    }

    /**
     * Rises over in ticks from t = 0 and falls over out ticks before total, smoothed; an in or out
     * of 0 or less means no ramp on that side. t = 5 with in 10, total 40, out 10 gives 0.5.
     */
    public static float envelope(float t, float in, float total, float out) {
        float rise = in <= 0f ? 1f : Mth.clamp(t / in, 0f, 1f);
        float fall = out <= 0f ? 1f : Mth.clamp((total - t) / out, 0f, 1f);
        return smooth(Math.min(rise, fall));
    }

    public static float smooth(float f) {
        f = Mth.clamp(f, 0f, 1f);
        return f * f * (3f - 2f * f);
    }

    /** A half-sine bump repeating every period. */
    public static float pulse(float t, float period) {
        // For negative t Java's remainder is negative, so the bump comes out below zero.
        float phase = (t % period) / period;
        return Mth.sin(phase * Mth.PI);
    }

    /**
     * Weight 0 keeps the current rotation, 1 sets target.
     */
    public static void blendX(ModelPart part, float weight, float target) {
        part.xRot = Mth.lerp(weight, part.xRot, target);
    }

    /**
     * amount 1 places the parts exactly at the crouch values; the lerp is not clamped, so amounts
     * above 1 go beyond them.
     */
    public static void crouch(HumanoidModel<?> model, float amount) {
        if (amount <= 0f) {
            return;
        }
        model.body.xRot = Mth.lerp(amount, model.body.xRot, 0.5f);
        model.rightLeg.z = Mth.lerp(amount, model.rightLeg.z, 4f);
        model.leftLeg.z = Mth.lerp(amount, model.leftLeg.z, 4f);
        model.rightLeg.y = Mth.lerp(amount, model.rightLeg.y, 12.2f);
        model.leftLeg.y = Mth.lerp(amount, model.leftLeg.y, 12.2f);
        model.head.y = Mth.lerp(amount, model.head.y, 4.2f);
        model.body.y = Mth.lerp(amount, model.body.y, 3.2f);
        model.rightArm.y = Mth.lerp(amount, model.rightArm.y, 5.2f);
        model.leftArm.y = Mth.lerp(amount, model.leftArm.y, 5.2f);
    }
}
