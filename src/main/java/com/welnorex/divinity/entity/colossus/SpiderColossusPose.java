package com.welnorex.divinity.entity.colossus;

import java.util.Arrays;

/**
 * Spider colossus pose: pure arithmetic over the shared {@link ColossusPoser}
 * curves that writes body transforms and leg IK onto a {@link ColossusRig}.
 */
public final class SpiderColossusPose {

    // ===== anatomy (rig space) ===============================================
    public static final float LEAN = 0.45f;         // rad, femur — resting stand
    public static final float LEAN_MAX = 0.75f;     // most the resting femur leans (~43°)
    public static final float TILT = 0.32f;         // ~18° max body pitch and roll
    public static final float SINK = 6f;            // most the body settles or rides with stance
    public static final float LUNGE = 6f;           // peak lean-in at the bite
    public static final float CROUCH_DEEP = 4.5f;   // winding leap settles this far
    public static final float REAR = 0.36f;         // body pitch back at full rear
    public static final float REAR_UP = 4f;         // raised body units
    public static final float LAND_DIP = 3.5f;      // hard landing dips this far then rebounds
    public static final float STRIKE_REACH = 44f;   // farthest a strike target may sit from the hip
    public static final float SWEEP_OUT = 34f;
    /**
     * On the right side, 205° puts the leg at about (−30.8, −20.4). The arc passes 270°, straight
     * ahead at z = −40, and ends mirrored at about (+30.8, −20.4).
     */
    public static final float SWEEP_A0 = (float) Math.toRadians(205), SWEEP_A1 = (float) Math.toRadians(335);
    public static final float SWING_MOST = (float) Math.toRadians(90);   // planted legs trail/lead ≤ 90° off rest
    public static final float RAISE_UP = 1.05f;   // abdomen lift while throwing
    public static final float FEAST_RISE = 1.5f, FEAST_LIFT = 0.1f; // body drop and tilt while feeding
    public static final float[] FEAST_ARMS = {4f, 21.5f, -17f};      // fore-leg target while feeding
    public static final float SNATCH_REAR = 0.8f;   // peak rear during the snatch
    public static final float SNATCH_SPREAD = 7f;   // open claw spread
    public static final float SNATCH_CLOSED = 1.5f; // closed claw spread
    public static final float SNATCH_HOLD = 4f;     // claw offset beside the mouth while holding

    // ===== input (the brain fills these before apply) ========================
    /** running animation clock */
    public float time;
    /** current action id */
    public int action;
    /** ticks into the current action */
    public float age;
    /** where each foot wants to be, in rig space */
    public final float[][] feet = new float[8][3];
    /** anticipation squat the brain asked for */
    public float crouch;
    /** target position relative to the body, or null for no aim */
    public float[] aim;
    /** 0..1 death collapse amount */
    public float dying;
    /** positive while rising, negative while falling */
    public float rise;
    /** hard landing; sweep with the left leg */
    public boolean hard, left;

    private final boolean[] reaching = new boolean[8];
    private final float[] partPos = new float[3];
    private final float[] target = new float[3];
    private final float[] dive = new float[3];
    private final float[] mouth = new float[3];
    private final float[] tip = new float[3];

    /** Apply this pose's transforms onto the rig and run leg IK. Resets first. */
    public void apply(ColossusRig r) {
        // Reset is required. The abdomen rotation, scale and body dz below are added to or
        // multiplied, and would pile up from one frame to the next without it.
        r.reset();

        if (dying > 0f) {
            // Smoothstep of dying, so the collapse starts and ends gently. This rewrites the feet
            // array in place. At dying = 1 each foot sits at (hipX·1.8, 18, hipZ·1.4).
            float k = dying * dying * (3 - 2 * dying); // ease the splay + slump
            for (int i = 0; i < 8; i++) {
                // drag each foot out and down to its dead pose
                feet[i][0] += (SpiderColossusShape.hipX(i) * 1.8f - feet[i][0]) * k;
                feet[i][1] += (18f - feet[i][1]) * k;
                feet[i][2] += (SpiderColossusShape.hipZ(i) * 1.4f - feet[i][2]) * k;
            }
        }

        // ---- stance: sum the foot heights front/back and right/left ----
        float front = 0, back = 0, right = 0, left = 0, all = 0;
        for (int i = 0; i < 8; i++) {
            float y = feet[i][1]; all += y;
            // Legs 0, 1, 4, 5 count as front and 0 to 3 as right. Each group has four legs, so the
            // /4 below turns the difference of sums into a difference of means.
            if (i % 4 < 2) front += y; else back += y;
            if (i < 4) right += y; else left += y;
        }
        // the ground owns the pitch and roll only while the feet are on it
        float airOwn = airborne();
        float ground = 1f - airOwn;
        // Mean front feet 2 units above the back give atan2(2, 29.7) ≈ 0.067 rad of pitch, before
        // the ±TILT clamp.
        float tPitch = ground * clamp((float) Math.atan2((front - back) / 4f, 29.7f), -TILT, TILT);
        float tRoll = ground * clamp((float) Math.atan2((left - right) / 4f, 54.4f), -TILT, TILT);
        // average foot height → body settles/rides relative to height 24; only
        // the grounded fraction sinks with stance
        float sink = ground * clamp((all / 8f - 24f) * 0.6f, -SINK, SINK);

        // ---- idle breathing ----
        float breathe = (float) Math.sin(time * 0.07f);

        // ---- action curves ----
        // only the leap foreshadows: a crouch while winding up
        float wind = SpiderColossusMoves.leap(action) && age < SpiderColossusMoves.wind(action)
                ? ease(age / Math.max(1f, SpiderColossusMoves.wind(action))) : 0f;
        // the spring: the crouch pops upward around the release, then settles
        float releaseAge = SpiderColossusMoves.wind(action);
        // Rises from release − 1.5 to full at release + 1, while a second ramp fades it out by
        // release + 4. At release + 1 the value is 1 × 0.75 = 0.75.
        float spring = SpiderColossusMoves.leap(action) && age < releaseAge + 4
                ? clamp((age - releaseAge + 1.5f) / 2.5f, 0f, 1f)      // rise, full at release+1
                * (1f - clamp((age - releaseAge) / 4f, 0f, 1f)) : 0f;  // settle back out
        float crouched = wind * SpiderColossusMoves.crouchFor(action) * CROUCH_DEEP
                + this.crouch * 1.5f        // anticipation squat the brain asked for
                - spring * 2.0f;            // the spring uncoiling
        // landing dip: drop and spring back once, deeper on a hard landing
        float landAge = age;
        // Half a sine over 16 ticks (hard) or 8 ticks (soft): the body dips once and returns to
        // zero, 3.5 or 1.75 deep.
        float slamming = action == SpiderColossusMoves.LAND ? (float) Math.sin(Math.PI
                * Math.min(1f, landAge / (hard ? SpiderColossusMoves.LAND_HARD : SpiderColossusMoves.LAND_SOFT))) * (hard ? LAND_DIP : LAND_DIP * 0.5f) : 0f;

        float rear = action == SpiderColossusMoves.THREAT ? ColossusPoser.key(age,
                0,0, SpiderColossusMoves.THREAT_REAR,1, 48,1, SpiderColossusMoves.THREAT_LENGTH,0)
                : action == SpiderColossusMoves.SNATCH ? ColossusPoser.key(age,
                0,0, 4,SNATCH_REAR, SpiderColossusMoves.SNATCH_DRAWN,0) : 0f;
        float spray = action == SpiderColossusMoves.SPRAY ? ColossusPoser.key(age, 0,0, SpiderColossusMoves.SPRAY_REAR,1, 42,1, SpiderColossusMoves.SPRAY_LENGTH,0)
                : 0f;
        float spit = action == SpiderColossusMoves.SPIT ? ColossusPoser.key(age, 0,0,
                SpiderColossusMoves.SPITS[0] - 4,1, SpiderColossusMoves.SPITS[SpiderColossusMoves.SPITS.length - 1] + 4,1, SpiderColossusMoves.SPIT_LENGTH,0)
                : 0f;
        // the throws and the tether raise the abdomen
        int throwLen = action == SpiderColossusMoves.WEBS ? SpiderColossusMoves.WEBS_LENGTH : SpiderColossusMoves.EGGS_LENGTH;
        float throwRaise = action == SpiderColossusMoves.WEBS || action == SpiderColossusMoves.EGGS
                ? ColossusPoser.key(age, 0,0, SpiderColossusMoves.RAISE,1, throwLen - 8,1, throwLen,0)
                : action == SpiderColossusMoves.TETHER ? ColossusPoser.key(age, 0,0, SpiderColossusMoves.TETHER_RAISE,1, 18,1, 28,0) : 0f;
        // the tether drags: a backward heave after the shot
        float haul = action == SpiderColossusMoves.TETHER
                ? clamp((age - SpiderColossusMoves.TETHER_SHOT - 2) / 6f, 0f, 1f) : 0f;
        // feeding lowers the body; the snatch does the same while it holds its catch
        float feasting = action == SpiderColossusMoves.FEAST ? ease(age / 8f)
                : action == SpiderColossusMoves.SNATCH ? snatchDrawn(age) * ColossusPoser.key(age, SpiderColossusMoves.SNATCH_DROP,1, SpiderColossusMoves.SNATCH_LENGTH,0) : 0f;
        // A landing counts as fully falling and never rising.
        float fall = action == SpiderColossusMoves.LAND ? 1f : clamp(-rise / 2f, 0f, 1f);
        float get = action == SpiderColossusMoves.LAND ? 0f : clamp(rise / 2f, 0f, 1f);

        // ---- BODY transforms ----
        float leanMul = action == SpiderColossusMoves.DODGE ? 0.4f : 1f;
        r.xRot[SpiderColossusShape.BODY] = tPitch
                - REAR * rear     // the whole body rears back with the palpi
                + airOwn * leanMul * (0.35f * fall - 0.30f * get) // ride the launch/landing
                - 0.16f * wind * (action == SpiderColossusMoves.DODGE ? 0.3f : 1f)
                - 0.12f * spray                                   // rear back to spray
                + 0.10f * throwRaise                              // lean forward to throw
                - FEAST_LIFT * feasting                                // settle the dip to chew
                - 0.06f * haul;                                   // set weight back to drag
        r.zRot[SpiderColossusShape.BODY] = tRoll;
        // The crouch plus landing dip is capped at CROUCH_DEEP however deep the squat and slam add
        // up.
        r.dy[SpiderColossusShape.BODY] = sink + Math.min(CROUCH_DEEP, crouched + slamming)
                - FEAST_RISE * feasting
                - REAR_UP * rear - 1.2f * spray + breathe * 0.15f
                + this.dying * 7f;
        // feeding lowers the maw in; the tether pull carries a step back
        r.dz[SpiderColossusShape.BODY] += -3.0f * feasting + 1.5f * haul;
        r.xRot[SpiderColossusShape.ABDOMEN] += 0.03f * breathe + 0.22f * wind
                + airOwn * (0.22f * get - 0.16f * fall)
                + 0.20f * rear
                + RAISE_UP * throwRaise      // abdomen rides the throw
                + 0.10f * feasting;
        // Each shot adds a ramp from 2 ticks before to 4 after, peaking at 1 on the shot tick.
        // Overlapping shots take the max rather than adding. Two ticks after a shot the pulse is
        // 0.5.
        float throwPulse = 0f;
        if (throwRaise > 0f) {           // abdomen rolls with each shot
            int[] at = action == SpiderColossusMoves.WEBS ? SpiderColossusMoves.WEB_SHOTS
                    : action == SpiderColossusMoves.EGGS ? SpiderColossusMoves.EGG_THROWS : TETHER_SHOTS;
            for (int t : at) {
                float dd = age - t;
                if (dd > -2 && dd < 4) {
                    throwPulse = Math.max(throwPulse, dd < 0 ? (dd + 2) / 2f : 1f - dd / 4f);
                }
            }
            r.xRot[SpiderColossusShape.ABDOMEN] += 0.12f * throwPulse;     // the roll
        }
        // breathing bulge, swelling with each shot
        float bulge = 1f + 0.015f * breathe + 0.05f * throwPulse;
        // Scales are multiplied onto whatever reset left, while sz below is assigned outright.
        r.sx[SpiderColossusShape.ABDOMEN] *= bulge;
        r.sy[SpiderColossusShape.ABDOMEN] *= bulge;
        r.sz[SpiderColossusShape.ABDOMEN] = 1.0f + 0.008f * breathe;
        // the spinnerets kick with each shot
        r.xRot[SpiderColossusShape.SPINNERETS] = -0.60f * throwPulse;

        // ---- HEAD ----
        float hYaw = 0, hPitch = 0;
        if (aim != null) {
            float ax = aim[0], az = aim[2];
            // Forward is −z, so a target straight ahead gives zero yaw.
            hYaw = clamp((float) Math.atan2(-ax, -az), -0.45f, 0.45f);
            float hf = (float) Math.sqrt(ax * ax + az * az);
            // Pitch is measured from height 12. The floor of 1 on the horizontal distance keeps a
            // target straight overhead from giving a wild angle.
            hPitch = clamp((float) Math.atan2(aim[1] - 12f, Math.max(1f, hf)),
                    -0.35f, 0.35f);
        }
        if (action == SpiderColossusMoves.SPRAY) {
            // the spray sweeps the head side to side along spraySweep(age)
            hYaw = clamp(hYaw + (float) Math.toRadians(spraySweep(age)) * spray, -0.6f, 0.6f);
            hPitch += 0.12f * spray;
        }
        if (wind > 0f && action != SpiderColossusMoves.DODGE) {
            hPitch -= 0.18f * wind;    // stare at the thing it's about to leap at
        }
        float jaw = 0, bite = 0;
        if (action == SpiderColossusMoves.BITE) {
            jaw = ColossusPoser.key(age, 0,0, SpiderColossusMoves.BITE_REAR,1, 12,1, SpiderColossusMoves.BITE_TO,0, SpiderColossusMoves.BITE_LENGTH,0);
            bite = ColossusPoser.key(age, 0,0, SpiderColossusMoves.BITE_REAR,-1, 11,1, 16,1, SpiderColossusMoves.BITE_LENGTH,0);
        }
        if (action == SpiderColossusMoves.SPIT) {
            // each spit gets its own recoil and snap
            for (int t : SpiderColossusMoves.SPITS) {
                float dd = age - t;
                if (dd > -4 && dd < 6) {
                    // Before each spit the recoil grows from 0 toward −1 over 4 ticks. At the spit
                    // it snaps to +1 and fades over 6. The larger magnitude wins across spits.
                    float k = dd < 0 ? -(dd + 4) / 4f : 1f - dd / 6f;
                    bite = Math.abs(k) > Math.abs(bite) ? k * 0.6f : bite;
                    jaw = Math.max(jaw, dd < 0 ? 0.3f : 1f - dd / 6f);
                }
            }
            jaw = Math.max(jaw, 0.25f * spit);
        }
        if (action == SpiderColossusMoves.FEAST) {
            // lower the jaws into the dip, then gnash while it chews
            bite = age < 8f ? ColossusPoser.key(age, 0, -0.5f, 4, 1, 8, 0.4f) : 0.4f;
            // Gnashes on a 4-tick cycle once the jaws have lowered.
            jaw = age < 8f ? 0.9f : 0.45f + 0.4f * (float) Math.sin(age * Math.PI / 2);
        }
        if (action == SpiderColossusMoves.SNATCH) {
            // the head follows the snatch: reach, grab, pull back, bite down
            bite = ColossusPoser.key(age, 0,     0f,
                    SpiderColossusMoves.SNATCH_TAKE,  0.5f, SpiderColossusMoves.SNATCH_DRAWN, 0.4f, 17, -0.4f, SpiderColossusMoves.SNATCH_BITE, 0.8f,
                    24, 0.4f, SpiderColossusMoves.SNATCH_DROP, 0.4f, SpiderColossusMoves.SNATCH_LENGTH, 0f);
            jaw = ColossusPoser.key(age, 0,    0.3f,  4, 1, 7, 0.25f,
                    17, 0.9f, SpiderColossusMoves.SNATCH_BITE, 0.05f, SpiderColossusMoves.SNATCH_DROP, 0.3f, SpiderColossusMoves.SNATCH_LENGTH, 0f);
        }
        // the bite lunges the body forward, the recoil pulls it back and down
        r.dz[SpiderColossusShape.BODY] += -LUNGE * Math.max(0f, bite) + 1.5f * Math.max(0f, -bite);
        r.dy[SpiderColossusShape.BODY] += 0.8f * Math.max(0f, bite) - 2f * Math.max(0f, -bite);
        if (action == SpiderColossusMoves.POUNCE || action == SpiderColossusMoves.DIVE) {
            jaw = Math.max(jaw, 0.4f * wind + airOwn * (0.4f + 0.6f * fall));
        }
        jaw = Math.max(jaw, Math.max(action == SpiderColossusMoves.SNATCH ? 0 : 0.7f * rear,
                spray * (age >= SpiderColossusMoves.SPRAY_FROM && age <= SpiderColossusMoves.SPRAY_TO ? 1f : 0.5f)));
        r.yRot[SpiderColossusShape.HEAD] = hYaw;
        // nod down into the bite, back on the recoil
        r.xRot[SpiderColossusShape.HEAD] = hPitch - 0.22f * Math.max(0f, -bite) + 0.06f * Math.max(0f, bite)
                - 0.08f * this.crouch             // nod the jaws under the coiled body
                - 0.15f * rear
                - 0.1f * feasting;                // bowed over to chew
        // jaw gape: chelicerae part around the fangs
        for (int i = 0; i < 2; i++) {
            float side = i == 1 ? 1f : -1f;
            float mand = 0.08f * (float) Math.sin(time * 0.31f + i * 2.1f);
            r.zRot[SpiderColossusShape.CHELICERAE[i]] = side * (0.55f * jaw + mand * 0.5f);
            r.xRot[SpiderColossusShape.CHELICERAE[i]] = -0.25f * jaw;
            r.xRot[SpiderColossusShape.FANGS[i]] += 0.6f * jaw - 0.15f * (1f - jaw);
            float aux = Math.max(rear, spray) * (0.5f + 0.4f * (float) Math.sin(time * 0.5f + i * 1.9f));
            r.xRot[SpiderColossusShape.PALPS[i]] += 0.12f * (float) Math.sin(time * 0.17f + i * 1.7f)
                    - 0.4f * jaw                              // palpi flare with the jaws
                    - 0.6f * aux;                             // wave while rearing or spraying
            r.xRot[SpiderColossusShape.PALP_TIPS[i]] += 0.15f * (float) Math.sin(time * 0.23f + i);  // tip flutter
        }
        // Solve the body and head now, so leg() sees this frame's body transform when it converts
        // feet into body space.
        r.solve();

        // ---- LEG FEET ----
        Arrays.fill(reaching, false);
        // airborne: blend every foot toward its flight pose
        if (airOwn > 0f) {
            for (int i = 0; i < 8; i++) {
                flightFoot(i, fall, target);
                lerp(feet[i], target, airOwn, feet[i]);
                reaching[i] = airOwn > 0.5f;      // free reach IK in the air
            }
        }
        // winding up: the fore pair tucks in and up
        if (wind > 0f && action != SpiderColossusMoves.DODGE) {
            float lift = wind * SpiderColossusMoves.crouchFor(action);
            // Steps by 4, so only legs 0 and 4, the fore pair, are touched.
            for (int i = 0; i < 8; i += 4) {
                float s = SpiderColossusShape.hipX(i) < 0 ? -1f : 1f;
                target[0] = s * 11f; target[1] = 6f;        // tucked in, raised
                target[2] = SpiderColossusShape.hipZ(i) - 24f;
                lerp(feet[i], target, 0.85f * lift, feet[i]);
                reaching[i] = lift > 0.3f;
            }
        }
        // the action poses paint their own feet
        if (rear > 0) {
            threat(r, rear);
        }
        if (action == SpiderColossusMoves.SWEEP) sweep();
        if (action == SpiderColossusMoves.FEAST) feast(feasting);
        if (action == SpiderColossusMoves.SNATCH) snatch(r);
        if (haul > 0) {
            reel(haul);
        }
        // one IK pass places everything
        for (int i = 0; i < 8; i++) leg(r, i);
        // Second solve picks up the leg rotations written by the IK pass.
        r.solve();
    }

    /** Tether shot ticks. */
    private static final int[] TETHER_SHOTS = {SpiderColossusMoves.TETHER_SHOT};

    /** Tether reel: the fore pair hauls back in alternating phase. */
    private void reel(float k) {
        for (int i = 0; i < 8; i += 4) {
            float s = SpiderColossusShape.hipX(i) < 0 ? -1f : 1f;
            // A 16-tick cycle starting at the tether shot. Leg 4 runs half a cycle behind leg 0,
            // so the legs alternate.
            double ph = (age - SpiderColossusMoves.TETHER_SHOT) * Math.PI * 2 / SpiderColossusMoves.TETHER_PULL + (i == 4 ? Math.PI : 0); // half a cycle apart
            float down = 0.5f + 0.5f * (float) Math.sin(ph);
            target[0] = s * (7f + 2f * down);
            target[1] = 12f + 3f * down;
            target[2] = SpiderColossusShape.hipZ(i) - 26f + 17f * down;
            lerp(feet[i], target, k, feet[i]);
            reaching[i] = k > 0.3f;
        }
    }

    /**
     * Snatch legs: the fore pair reaches for the target with open claws, closes
     * on it, draws it to the mouth, then flings it outward and down.
     */
    private void snatch(ColossusRig r) {
        float age = this.age;
        float raise = ColossusPoser.key(age, 0,0, SpiderColossusMoves.SNATCH_TAKE,1, 29,1, SpiderColossusMoves.SNATCH_LENGTH,0);
        // Nothing to pose before age 0 or after 36.
        if (raise <= 0f) {
            return;
        }
        // Claws are fully open (spread 7) until age 3 and closed (1.5) from age 5.
        float close = ColossusPoser.key(age, 3,0, SpiderColossusMoves.SNATCH_TAKE,1);   // claws close onto the grab, then hold
        float grab = snatchDrawn(age);
        float shake = ColossusPoser.key(age, 25,0, 29,1);
        // the midpoint between the fang tips
        r.point(SpiderColossusShape.FANGS[0], 0, 3.6f, 0, mouth);
        r.point(SpiderColossusShape.FANGS[1], 0, 3.6f, 0, tip);
        mouth[0] = (mouth[0] + tip[0]) * 0.5f;
        mouth[1] = (mouth[1] + tip[1]) * 0.5f;
        mouth[2] = (mouth[2] + tip[2]) * 0.5f;
        for (int i = 0; i < 8; i += 4) {
            float side = SpiderColossusShape.hipX(i) < 0 ? -1f : 1f;
            float spread = SNATCH_CLOSED + (SNATCH_SPREAD - SNATCH_CLOSED) * (1f - close);                 // open is wide, closed is narrow
            if (aim != null) {
                target[0] = aim[0] + side * spread;
                target[1] = aim[1];
                target[2] = aim[2];
            } else {
                target[0] = side * spread; target[1] = -10f;
                target[2] = SpiderColossusShape.hipZ(i) - 20f;
            }
            strikePoint(i, target, tip);     // stay within reach
            // draw the catch in beside the mouth
            target[0] = mouth[0] + side * SNATCH_HOLD;
            target[1] = mouth[1];
            target[2] = mouth[2];
            lerp(tip, target, grab, tip);
            if (shake > 0f) {
                // the fling: outward and down
                target[0] = tip[0] + side * 9f;
                target[1] = tip[1] - 3f;
                target[2] = tip[2] - 3f;
                lerp(tip, target, shake, tip);
            }
            lerp(feet[i], tip, raise, feet[i]);
            // |= keeps a reach already set by the airborne or wind-up passes.
            reaching[i] |= raise > 0.3f;
        }
    }

    /** How far the snatched target has been drawn in to the mouth, 0..1. */
    public static float snatchDrawn(float age) {
        return ColossusPoser.key(age, SpiderColossusMoves.SNATCH_TAKE,0, SpiderColossusMoves.SNATCH_DRAWN,1);
    }

    /** The spray's heading sweep in degrees: one pass from -24° to +24° over
     *  the spray window (age 14-40). */
    public static float spraySweep(float age) {
        // Age 14 gives −24°, age 27 gives 0° and age 40 gives +24°. Ages outside the window hold
        // the end values.
        float k = clamp((age - SpiderColossusMoves.SPRAY_FROM) / (SpiderColossusMoves.SPRAY_TO - SpiderColossusMoves.SPRAY_FROM), 0f, 1f);
        return (float) (24.0 * -Math.cos(Math.PI * k));
    }

    /** Feeding: the fore pair holds in under the head. */
    private void feast(float k) {
        for (int i = 0; i < 8; i += 4) {
            float side = SpiderColossusShape.hipX(i) < 0 ? -1f : 1f;
            target[0] = side * (FEAST_ARMS[0] + 0.5f * (float) Math.sin(time * 0.9f + i));
            target[1] = FEAST_ARMS[1];
            target[2] = FEAST_ARMS[2];
            lerp(feet[i], target, k, feet[i]);
            reaching[i] = k > 0.3f;
        }
    }

    /** How airborne this tick's pose is, 0..1: ramps up after a leap's
     *  release and back down over a landing. */
    public float airborne() {
        if (SpiderColossusMoves.airborne(action, age)) {
            // Ramps to 1 over the 4 ticks after the leap's release. A landing ramps back to 0 over
            // 8 ticks.
            return ease(Math.min(1f, (age - SpiderColossusMoves.wind(action)) / SpiderColossusMoves.TAKE_OFF));
        } else if (action == SpiderColossusMoves.LAND) {
            return 1f - ease(Math.min(1f, age / SpiderColossusMoves.LAND_BLEND));
        }
        return 0f;
    }

    /** Foot target for a leg in flight: blends from the rising pose to the
     *  falling pose; action 6 spreads the legs out before dropping. */
    public void flightFoot(int leg, float release, float[] out) {
        float s = SpiderColossusShape.hipX(leg) < 0 ? -1f : 1f;
        int p = leg % 4;
        // per-leg poses, x mirrored per side, z relative to the hip
        float[][] take = {{10, 5, -30}, {23, 10, -16}, {25, 15, 4}, {13, 22, 30}};
        float[][] reach = {{15, 25, -27}, {27, 26, -10}, {27, 26, 8}, {18, 25, 22}};
        float[][] throwHit = {{26, 13, -18}, {32, 13, -6}, {32, 13, 8}, {26, 13, 22}};
        float[] a, b;
        float e;
        if (action == SpiderColossusMoves.DIVE) {
            // Action 6 swings from the take pose toward the throwHit pose between release + 22 and
            // release + 28. It then retracts toward reach between release + 34 and release + 38.
            float throwPoint = clamp((age - SpiderColossusMoves.wind(action) - SpiderColossusMoves.DIVE_RISE + 4) / 6f, 0, 1);
            float retract = clamp((age - SpiderColossusMoves.wind(action) - SpiderColossusMoves.DIVE_RISE - SpiderColossusMoves.DIVE_HANG) / 4f, 0, 1);
            // The blended start pose is written into the dive buffer, so the take table is left
            // unchanged.
            float[] live = dive;
            a = live;
            b = reach[p];
            e = retract;
            for (int k = 0; k < 3; k++) {
                a[k] = take[p][k] + (throwHit[p][k] - take[p][k]) * throwPoint;
            }
        } else {
            a = take[p];
            b = reach[p];
            e = release;
        }
        out[0] = s * (a[0] + (b[0] - a[0]) * e);
        out[1] = a[1] + (b[1] - a[1]) * e;
        out[2] = SpiderColossusShape.hipZ(leg) + (a[2] + (b[2] - a[2]) * e);
        out[1] += 0.8f * (float) Math.sin(time * 0.5f + leg * 1.3f);  // idle bob
    }

    private void threat(ColossusRig r, float k) {
        // Legs 0 and 4 rear up, and the pair behind them (1 and 5) splays out to 60% of the same
        // weight.
        for (int h = 0; h < 8; h += 4) {          // fore legs raised
            float s = SpiderColossusShape.hipX(h) < 0 ? -1f : 1f;
            target[0] = s * 13f;
            target[1] = -8f + 1.5f * (float) Math.sin(time * 0.4f + h);
            target[2] = SpiderColossusShape.hipZ(h) - 16f;
            lerp(feet[h], target, k, feet[h]);
            reaching[h] = k > 0.3f;
            int m = h + 1;                        // the next pair splays out
            target[0] = s * 24f;
            target[1] = 10f;
            target[2] = SpiderColossusShape.hipZ(m) - 12f;
            lerp(feet[m], target, 0.6f * k, feet[m]);
        }
        if (aim != null && action == SpiderColossusMoves.THREAT) {      // stab at the target, fore legs alternating
            for (int i = 0; i < SpiderColossusMoves.STABS.length; i++) {
                float age = this.age - SpiderColossusMoves.STABS[i];
                // Eases in over the 3 ticks before each stab, holds for 2 and eases out over 5.
                // Even stabs use leg 0 and odd stabs leg 4.
                float ki = age < -SpiderColossusMoves.STAB_DOWN ? 0f : age < 0 ? ease(1f + age / SpiderColossusMoves.STAB_DOWN) : age < 2 ? 1f
                        : age < 7 ? 1f - ease((age - 2) / 5f) : 0f;
                if (ki <= 0f) continue;
                int leg = (i & 1) == 0 ? 0 : 4;
                strikePoint(leg, aim, target);
                lerp(feet[leg], target, ki, feet[leg]);
                reaching[leg] = true;
            }
        }
    }

    /** Clamp a reach command to within STRIKE_REACH of the leg's hip. */
    public static void strikePoint(int leg, float[] pt, float[] out) {
        float hx = SpiderColossusShape.hipX(leg), hy = 12.6f, hz = SpiderColossusShape.hipZ(leg);
        float dx = pt[0] - hx, dy = pt[1] - hy, dz = pt[2] - hz;
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point 88 from the hip gets r = 0.5, landing 44 out along the same line. pt may be the
        // same array as out, since all of it is read first.
        float r = d > STRIKE_REACH ? STRIKE_REACH / d : 1f;
        out[0] = hx + dx * r;
        out[1] = hy + dy * r;
        out[2] = hz + dz * r;
    }

    private void sweep() {
        int leg = left ? 4 : 0;                       // fore leg on the chosen side
        float k = ColossusPoser.key(age, 0,0, 7,1, 23,1, SpiderColossusMoves.SWEEP_LENGTH,0);
        sweepPoint(age, left, target);
        lerp(feet[leg], target, k, feet[leg]);
        reaching[leg] = k > 0.3f;
    }

    /** Where the sweeping leg should be at a sweep age: raised, then brought
     *  down and swung along an arc of radius SWEEP_OUT from SWEEP_A0 to SWEEP_A1. */
    public static void sweepPoint(float age, boolean left, float[] out) {
        float a = left ? -1f : 1f;   // mirror about the body's front-back plane
        // The leg drops between ages 7 and 10, then swings along the arc between ages 10 and 19.
        float u = clamp((age - SpiderColossusMoves.SWEEP_FROM) / (SpiderColossusMoves.SWEEP_TO - SpiderColossusMoves.SWEEP_FROM), 0f, 1f);
        float ang = SWEEP_A0 + (SWEEP_A1 - SWEEP_A0) * ease(u);
        float down = ease((age - 7f) / 3f);
        out[0] = a * SWEEP_OUT * (float) Math.cos(ang);
        out[1] = 2f + 20f * down;
        out[2] = -6f + SWEEP_OUT * (float) Math.sin(ang);
    }

    /**
     * out may be a itself. Each component reads a and b before writing, which is how the feet are
     * blended in place.
     */
    private static void lerp(float[] a, float[] b, float k, float[] out) {
        out[0] = a[0] + (b[0] - a[0]) * k;
        out[1] = a[1] + (b[1] - a[1]) * k;
        out[2] = a[2] + (b[2] - a[2]) * k;
    }

    private static float ease(float t) {
        // Clamped here, so callers may pass ages outside 0..1.
        t = clamp(t, 0f, 1f);
        return t * t * (3 - 2 * t);                   // smoothstep
    }

    /** Yaw the leg root toward its foot and solve the three segments. */
    private void leg(ColossusRig r, int i) {
        // Works in BODY part space, so the body transform must be solved first. That is why
        // apply() calls r.solve() before this pass.
        r.toPart(SpiderColossusShape.BODY, feet[i][0], feet[i][1], feet[i][2], partPos);
        float hx = SpiderColossusShape.hipX(i), hz = SpiderColossusShape.hipZ(i);
        float dx = partPos[0] - hx, dz = partPos[2] - hz;
        float hd = (float) Math.sqrt(dx * dx + dz * dz);
        // Under 0.5 units the direction is unreliable, so fall back to the rest heading and a 0.5
        // spread.
        if (hd < 0.5f) {            // foot right under the hip: use the rest direction
            dx = SpiderColossusShape.restX(i);
            dz = SpiderColossusShape.restZ(i);
            hd = 0.5f;
        } else {
            dx /= hd;
            dz /= hd;
        }
        float yaw = (float) Math.atan2(-dx, -dz);
        if (!reaching[i]) {
            // planted legs stay within SWING_MOST of their rest direction
            float rest = (float) Math.atan2(-SpiderColossusShape.restX(i), -SpiderColossusShape.restZ(i));
            // Wrap the offset into [-π, π] before clamping, or a heading just across ±π would
            // swing the leg the long way round.
            float d = (float) Math.IEEEremainder(yaw - rest, Math.PI * 2);
            yaw = rest + clamp(d, -SWING_MOST, SWING_MOST);
        }
        r.xRot[SpiderColossusShape.LEG_ROOTS[i]] = 0f;
        r.yRot[SpiderColossusShape.LEG_ROOTS[i]] = yaw;
        r.zRot[SpiderColossusShape.LEG_ROOTS[i]] = 0f;
        float u = hd;
        float w = partPos[1] - 0.6f;
        // Free-reach lean is also used whenever w is negative, not only when the leg reaches.
        float[] a = angles(u, w, reaching[i] || w < 0f);
        r.xRot[SpiderColossusShape.FEMURS[i]] = a[0];
        r.yRot[SpiderColossusShape.FEMURS[i]] = 0f;
        r.zRot[SpiderColossusShape.FEMURS[i]] = 0f;
        r.xRot[SpiderColossusShape.TIBIAS[i]] = a[1] - a[0];
        r.xRot[SpiderColossusShape.TARSI[i]] = a[2] - a[1];
    }

    /** Leg IK: returns the absolute {femur, tibia, tarsus} pitches for a foot
     *  at horizontal distance u and height w from the hip. The tarsus (13 long)
     *  leans out until the two 17-long segments can reach, then the knee takes
     *  the smooth branch. */
    public static float[] angles(float u, float w, boolean reach) {
        // A planted lean grows with the spread. At u = 27 it is 0.45 (LEAN); at u = 40 it is about
        // 0.74, just under LEAN_MAX.
        float lean = reach ? clamp((float) Math.atan2(u, w), 0f, 2.6f)
                : clamp(LEAN * (u - SpiderColossusShape.MIN_REACH) / (SpiderColossusShape.REST_REACH - SpiderColossusShape.MIN_REACH), 0f, LEAN_MAX);
        float ju = 0, jw = 0, dist = 0;
        // Just under 34, the full length of the two segments, so the knee never locks straight and
        // h stays above zero.
        float most = 33.7f;  // longest span the two lower segments may cover
        // Lean the femur out in 0.05 rad steps until the lower segments can span the rest. It
        // stops at 2.6 rad when reaching or 1.5 when planted, and after at most 40 steps.
        for (int i = 0; i < 40; i++) {
            ju = u - 13f * (float) Math.sin(lean);
            jw = w - 13f * (float) Math.cos(lean);
            dist = (float) Math.sqrt(ju * ju + jw * jw);
            if (dist <= most || lean >= (reach ? 2.6f : 1.5f)) {
                break;
            }
            lean += 0.05f;
        }
        // Still out of range: pull the joint target onto the longest span, so the knee solve below
        // always has a real solution.
        if (dist > most) {
            ju *= most / dist;
            jw *= most / dist;
            dist = most;
        }
        // The 0.0001 floor keeps a joint that lands on the foot from dividing by zero.
        float fu = ju / Math.max(0.0001f, dist), fw = jw / Math.max(0.0001f, dist);
        // Both lower segments are 17 long (289 = 17²), so the knee sits halfway along the
        // joint-to-foot line, d = dist/2, and h is its sideways offset. For dist 20: d = 10, h =
        // √189 ≈ 13.7.
        float d = (dist * dist) / (2 * Math.max(0.0001f, dist));
        float h = (float) Math.sqrt(Math.max(0f, 289f - d * d));
        float kx = fu * d + fw * h, ky = fw * d - fu * h;
        float maxKy = fw * d + fu * h;
        // maxKy is the ky of the other branch, so this always keeps the knee with the smaller ky,
        // and the knee does not flip when fu changes sign.
        if (ky > maxKy) {
            // take the other knee branch
            kx = fu * d - fw * h;
            ky = fw * d + fu * h;
        }
        float thigh = (float) Math.atan2(-kx, ky);
        float shin = (float) Math.atan2(-(ju - kx), jw - ky);
        float tarsus = (float) Math.atan2(-(u - ju), w - jw);
        // Pitches are absolute. leg() turns them into parent-relative rotations by subtracting
        // each from the next.
        return new float[] { thigh, shin, tarsus };
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
