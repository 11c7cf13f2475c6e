/*
 * Computes the golem's body pose for a scripted attack from an action number and its age, then
 * turns that pose into world positions for the hands. sample clears every field, fills it from the
 * action's keyframe curves through key, and sets weight to 1. hand and betweenHands read the same
 * fields back: they replay the arm rotations, shoulder offset and body twist in model units, then
 * toWorld scales to blocks, applies lean, drop and shift about the hip, and turns by yaw.
 * armTransform repeats the arm-plus-twist math for a caller that needs a part's position and
 * angles rather than a point.
 */
package com.welnorex.divinity.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class AncientGolemPose {
    /**
     * Model units to blocks: toWorld multiplies every model coordinate by this, so 24 model units
     * come to about 11.1 blocks.
     */
    private static final double UNIT = 0.4625F;
    /**
     * Model Y of the feet; model Y grows downward, so toWorld takes FEET - y as the height above
     * the feet.
     */
    private static final double FEET = 24.016;
    private static final float BODY_PIVOT_Y = -7.0F;
    private static final float SHOULDER_Y = -7.0F;
    private static final float ARM_X = 11.0F;

    /**
     * Height in blocks above the feet about which lean pitches the body in toWorld.
     */
    public static final double HIP = 6.0199F;
    public static final double FIST = 25.0D;

    public float twist, rArmX, rArmY, rArmZ, lArmX, lArmY, lArmZ;
    public float rLegX, lLegX, rLegZ, lLegZ, headX;
    /**
     * lean is in degrees (toWorld converts it), drop and shift are block offsets applied after
     * scaling, and tremble runs from 0 to 1; weight is 1 after a known action and 0 otherwise.
     */
    public float lean, drop, shift, tremble, weight;

    public AncientGolemPose clear() {
        twist = rArmX = rArmY = rArmZ = lArmX = lArmY = lArmZ = 0.0F;
        rLegX = lLegX = rLegZ = lLegZ = headX = 0.0F;
        lean = drop = shift = tremble = weight = 0.0F;
        return this;
    }

    /**
     * age is in the same tick units as the keyframe times. An unknown action returns false and
     * leaves the cleared pose with weight 0; actions 1 to 5 fill the curves and return true.
     */
    public boolean sample(int action, float age) {
        this.clear();
        switch (action) {
            case 1 -> this.slam(age);
            case 2 -> this.punch(age);
            case 3 -> this.roar(age);
            case 4 -> this.clap(age);
            case 5 -> this.grab(age);
            default -> {
                return false;
            }
        }
        this.weight = 1.0F;
        return true;
    }

    private void slam(float t) {
        int contact = 18;
        int end = 32;
        float raise = key(t,
            0.0F, 0.0F, contact - 3, -2.85F, contact, -2.92F, contact + 2, -0.50F,
            contact + 6, -0.60F, end, 0.0F);
        this.rArmX = this.lArmX = raise;
        // The hands cup inward in proportion to the arm raise: raise -2.85 or beyond gives the
        // full 0.18, and raise -1.425 gives 0.09.
        float cup = Mth.clamp(raise / -2.85F, 0.0F, 1.0F) * 0.18F;
        this.rArmZ = cup;
        this.lArmZ = -cup;
        this.headX = key(t,
            0.0F, 0.0F, contact - 3, -0.25F, contact, -0.25F, contact + 2, 0.30F,
            contact + 8, 0.25F, end, 0.0F);
        this.lean = key(t,
            0.0F, 0.0F, contact - 3, -5.0F, contact, -6.0F, contact + 2, 13.0F,
            contact + 7, 11.0F, end, 0.0F);
        this.drop = key(t,
            0.0F, 0.0F, contact - 3, 0.20F, contact, 0.25F, contact + 2, 1.30F,
            contact + 7, 1.10F, end, 0.0F);
        this.rLegZ = key(t, 0.0F, 0.0F, 10.0F, 0.10F, contact + 8, 0.10F, end, 0.0F);
        this.lLegZ = -this.rLegZ;
        // The shake builds from tick 8 up to contact and cuts off at impact: at t = 13 it is (13 -
        // 8) / 10 = 0.5.
        this.tremble = t < contact ? Mth.clamp((t - 8.0F) / 10.0F, 0.0F, 1.0F) : 0.0F;
    }

    private void punch(float t) {
        int strike = 30;
        int cock = strike - 4;
        int end = 54;
        this.twist = key(t,
            0.0F, 0.0F, 10.0F, 0.68F, cock, 0.75F, strike, -0.35F,
            strike + 10, -0.30F, end, 0.0F);
        this.rArmX = key(t,
            0.0F, 0.0F, 10.0F, -1.15F, cock, -1.25F, strike, -1.38F,
            strike + 10, -1.32F, end, 0.0F);
        this.rArmY = key(t,
            0.0F, 0.0F, 10.0F, 0.40F, cock, 0.45F, strike, -0.09F,
            strike + 10, -0.08F, end, 0.0F);
        this.rArmZ = key(t,
            0.0F, 0.0F, 10.0F, 0.12F, cock, 0.15F, strike, 0.0F, end, 0.0F);
        this.lArmX = key(t,
            0.0F, 0.0F, 10.0F, -1.00F, cock, -1.05F, strike, 0.40F,
            strike + 10, 0.30F, end, 0.0F);
        this.lArmY = key(t,
            0.0F, 0.0F, 10.0F, 0.30F, cock, 0.32F, strike, 0.0F, end, 0.0F);
        this.lArmZ = key(t,
            0.0F, 0.0F, 10.0F, -0.10F, cock, -0.12F, strike, -0.15F,
            end, 0.0F);
        this.rLegX = key(t,
            0.0F, 0.0F, 10.0F, 0.35F, cock, 0.40F, strike, 0.55F,
            strike + 10, 0.50F, end, 0.0F);
        this.lLegX = key(t,
            0.0F, 0.0F, 10.0F, -0.35F, cock, -0.40F, strike, -0.50F,
            strike + 10, -0.45F, end, 0.0F);
        this.headX = key(t,
            0.0F, 0.0F, cock, 0.10F, strike, 0.18F, end, 0.0F);
        this.lean = key(t,
            0.0F, 0.0F, 10.0F, -3.0F, cock, -4.0F, strike, 9.0F,
            strike + 10, 8.0F, end, 0.0F);
        this.drop = key(t,
            0.0F, 0.0F, 10.0F, 0.50F, cock, 0.70F, strike, 0.45F,
            strike + 10, 0.40F, end, 0.0F);
        this.shift = key(t,
            0.0F, 0.0F, cock, -0.50F, strike, 1.20F, strike + 10, 1.0F,
            end, 0.0F);
        // The shake ramps over ticks 10 to 26, reaching 1 at the cocked pose, and is zero from
        // tick 27 on.
        this.tremble = t < cock + 1 ? Mth.clamp((t - 10.0F) / 16.0F, 0.0F, 1.0F) : 0.0F;
    }

    private void roar(float t) {
        // One half sine over 26 ticks: swell is 0 at t = 0, peaks at 1 at t = 13 and is 0 again
        // from t = 26, where the clamp holds it.
        float swell = Mth.sin(Mth.clamp(t / 26.0F, 0.0F, 1.0F) * Mth.PI);
        this.rArmZ = 0.75F * swell;
        this.lArmZ = -0.75F * swell;
        this.rArmX = -0.45F * swell;
        this.lArmX = -0.45F * swell;
        this.headX = -0.50F * swell;
        this.lean = -7.0F * swell;
        this.drop = 0.30F * swell;
        this.rLegZ = 0.08F * swell;
        this.lLegZ = -this.rLegZ;
    }

    private void clap(float t) {
        int clap = 22;
        int load = clap - 8;
        int end = 42;
        float abduct = key(t,
            0.0F, 0.0F, load, 1.35F, clap - 3, 1.42F, clap, 0.04F,
            clap + 8, 0.04F, end, 0.0F);
        this.rArmZ = abduct;
        this.lArmZ = -abduct;
        float raise = key(t,
            0.0F, 0.0F, load, -0.15F, clap - 3, -0.20F, clap, -1.45F,
            clap + 8, -1.38F, end, 0.0F);
        this.rArmX = this.lArmX = raise;
        float presence = key(t, 0.0F, 0.0F, clap - 3, 0.0F, clap, 0.45F, clap + 8, 0.43F, end, 0.0F);
        this.rArmY = -presence;
        this.lArmY = presence;
        this.headX = key(t, 0.0F, 0.0F, load, -0.30F, clap - 3, -0.32F, clap, 0.12F, end, 0.0F);
        this.lean = key(t, 0.0F, 0.0F, load, -6.0F, clap - 3, -7.0F, clap, 6.0F, clap + 6, 5.0F, end, 0.0F);
        this.drop = key(t, 0.0F, 0.0F, load, 0.30F, clap - 3, 0.35F, clap, 0.80F, clap + 8, 0.60F, end, 0.0F);
        this.rLegZ = key(t, 0.0F, 0.0F, 12.0F, 0.12F, clap + 10, 0.12F, end, 0.0F);
        this.lLegZ = -this.rLegZ;
        this.tremble = t < clap - 2 ? Mth.clamp((t - 6.0F) / 12.0F, 0.0F, 1.0F) : 0.0F;
    }

    private void grab(float t) {
        // The grab timing comes from the entity's tick constants. key expects times in
        // non-decreasing order, so these need gather <= hold <= lift <= lock <= slam and slam + 8
        // <= end.
        int gather = AncientGiantIronGolemEntity.GRAB_REACH_TICKS;
        int hold = AncientGiantIronGolemEntity.GRAB_PULL_END_TICK;
        int lift = AncientGiantIronGolemEntity.GRAB_LIFT_END_TICK;
        int lock = AncientGiantIronGolemEntity.GRAB_SLAM_START_TICK;
        int slam = AncientGiantIronGolemEntity.GRAB_IMPACT_TICK;
        int end = AncientGiantIronGolemEntity.GRAB_TOTAL_TICKS;
        float raise = key(t,
            0.0F, 0.0F, gather, -1.30F, hold, -1.30F, lift, -2.85F,
            lock, -2.95F, slam, -0.55F, slam + 6, -0.60F, end, 0.0F);
        this.rArmX = this.lArmX = raise;
        float cradle = key(t,
            0.0F, 0.0F, gather, 0.22F, hold, 0.25F, lift, 0.32F,
            slam, 0.30F, slam + 6, 0.30F, end, 0.0F);
        this.rArmY = -cradle;
        this.lArmY = cradle;
        float gate = key(t, 0.0F, 0.0F, hold, 0.0F, lift, 0.20F, lock, 0.20F, slam, 0.0F, end, 0.0F);
        this.rArmZ = gate;
        this.lArmZ = -gate;
        this.headX = key(t,
            0.0F, 0.0F, gather, 0.12F, hold, 0.05F, lift, -0.45F,
            lock, -0.45F, slam, 0.35F, slam + 6, 0.30F, end, 0.0F);
        this.lean = key(t,
            0.0F, 0.0F, gather, 2.0F, hold, 3.0F, lift, -6.0F,
            lock, -7.0F, slam, 22.0F, slam + 6, 20.0F, end, 0.0F);
        this.drop = key(t,
            0.0F, 0.0F, gather, 0.20F, hold, 0.30F, lift, 0.0F,
            lock, 0.0F, slam, 1.20F, slam + 6, 1.0F, end, 0.0F);
        this.rLegX = key(t, 0.0F, 0.0F, lock, 0.0F, slam, 0.35F, slam + 8, 0.30F, end, 0.0F);
        this.lLegX = key(t, 0.0F, 0.0F, lock, 0.0F, slam, -0.45F, slam + 8, -0.40F, end, 0.0F);
        this.rLegZ = key(t, 0.0F, 0.0F, gather, 0.08F, slam + 6, 0.08F, end, 0.0F);
        this.lLegZ = -this.rLegZ;
        // A steady shake while gathering (0.45) and a stronger one while holding and lifting
        // (0.70); outside gather to lock it stays at the cleared 0.
        if (t >= gather && t < lock) {
            this.tremble = t < hold ? 0.45F : 0.70F;
        }
    }

    /**
     * The point starts at (0, length, 0) below the shoulder and is rotated about X, then Y, then
     * Z, the same ZYX order armTransform uses. It is then moved to the shoulder and turned by
     * twist about the body's Y axis. With every angle at 0, the right hand at length 25 sits at
     * model (-11, 18, 0).
     */
    public Vec3 hand(Vec3 feet, float yaw, boolean right, double length) {
        double rx = right ? this.rArmX : this.lArmX;
        double ry = right ? this.rArmY : this.lArmY;
        double rz = right ? this.rArmZ : this.lArmZ;
        double x = 0.0D;
        double y = length;
        double z = 0.0D;
        double c = Math.cos(rx);
        double s = Math.sin(rx);
        double y1 = y * c;
        double z1 = y * s;
        y = y1;
        c = Math.cos(ry);
        s = Math.sin(ry);
        double x2 = x * c + z1 * s;
        double z2 = -x * s + z1 * c;
        x = x2;
        z = z2;
        c = Math.cos(rz);
        s = Math.sin(rz);
        double x3 = x * c - y * s;
        double y3 = x * s + y * c;
        x = x3 + (right ? -ARM_X : ARM_X);
        y = y3 + BODY_PIVOT_Y;
        c = Math.cos(this.twist);
        s = Math.sin(this.twist);
        double bx = x * c + z * s;
        double bz = -x * s + z * c;
        x = bx;
        z = bz;
        return this.toWorld(feet, yaw, x, y, z);
    }

    /**
     * out needs at least six slots. It receives the position (0 to 2) and ZYX Euler angles (3 to
     * 5) of an arm part whose own origin is at model x 0. The part must swing about the shoulder
     * at x = side and then turn with the body twist.
     */
    public static void armTransform(boolean right, float rX, float rY, float rZ, float twist, float[] out) {
        float side = right ? -ARM_X : ARM_X;
        Matrix3f arm = new Matrix3f().rotationZYX(rZ, rY, rX);
        Matrix3f body = new Matrix3f().rotationY(twist);
        // Rotating the vector that runs from the shoulder to x 0, then adding the shoulder, gives
        // the part origin after the swing; with no rotation, pos is (0, -7, 0).
        Vector3f pos = arm.transform(new Vector3f(-side, 0.0F, 0.0F));
        pos.add(side, BODY_PIVOT_Y, 0.0F);
        body.transform(pos);
        Vector3f ang = new Matrix3f(body).mul(arm).getEulerAnglesZYX(new Vector3f());
        out[0] = pos.x;
        out[1] = pos.y;
        out[2] = pos.z;
        out[3] = ang.x;
        out[4] = ang.y;
        out[5] = ang.z;
    }

    public Vec3 betweenHands(Vec3 feet, float yaw) {
        double reach = FIST;
        return this.hand(feet, yaw, true, reach).add(this.hand(feet, yaw, false, reach)).scale(0.5D);
    }

    private Vec3 toWorld(Vec3 feet, float yaw, double x, double y, double z) {
        // Model to local blocks: x and z flip sign, and y becomes the height above the feet. For
        // model (-11, 18, 0) this gives px = 5.09, py = 2.78 and pz = 0.
        double px = -x * UNIT;
        double py = (FEET - y) * UNIT;
        double pz = -z * UNIT;
        double tilt = Math.toRadians(this.lean);
        double lyR = py - HIP;
        // Pitches the point about the hip by lean degrees, then adds shift forward and drop
        // downward. A positive lean moves points above the hip forward: at lean 30, a point 4
        // blocks above the hip with pz 0 ends 2 blocks ahead and 3.46 above the hip.
        double localZ = pz * Math.cos(tilt) + lyR * Math.sin(tilt) + this.shift;
        double localY = HIP + lyR * Math.cos(tilt) - pz * Math.sin(tilt) - this.drop;
        Vec3 facing = Vec3.directionFromRotation(0.0F, yaw);
        return feet.add(facing.x * localZ - facing.z * px, localY, facing.z * localZ + facing.x * px);
    }

    /** Smoothstep interpolation over (time, value) pairs; holds the end values outside the range. */
    static float key(float t, float... samples) {
        // samples holds an even number of values, each a time followed by its value, with times in
        // non-decreasing order; t at or before the first time returns the first value.
        if (t <= samples[0]) {
            return samples[1];
        }
        for (int i = 2; i < samples.length; i += 2) {
            if (t <= samples[i]) {
                float t0 = samples[i - 2];
                float span = samples[i] - t0;
                // The first pair whose time is at or after t ends the segment; a zero-length span
                // jumps straight to the later value.
                float k = span <= 0.0F ? 1.0F : (t - t0) / span;
                k = Mth.clamp(k, 0.0F, 1.0F);
                // Smoothstep eases both ends. For key(t, 0, 0, 10, 1), t = 5 gives k = 0.5, which
                // stays 0.5, while t = 2.5 gives k = 0.25 and a result of 0.15625.
                k = k * k * (3.0F - 2.0F * k);
                return Mth.lerp(k, samples[i - 1], samples[i + 1]);
            }
        }
        return samples[samples.length - 1];
    }
}
