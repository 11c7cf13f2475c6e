package com.welnorex.divinity.entity.colossus;

/** The creeper pose table: each move is a set of offsets and turns on the
 *  {@link ColossusRig}'s parts. The body bobs, leans and rolls as it walks;
 *  legs are solved per frame to reach their feet, and the feet are kept
 *  level with the body. */
public final class CreeperColossusPose {

    /**
     * Inputs set before apply(). walk is a gait phase in radians, one cycle per 2π, and stride
     * scales every gait motion.
     */
    public float walk;
    public float stride;
    public float time;
    public float headYaw;
    public float headPitch;
    public int action = CreeperColossusMoves.NONE;
    public float age;
    public boolean left;
    public boolean grounded = true;

    static final float DEG = (float) (Math.PI / 180);
    /** Gait travel in blocks per walk cycle. */
    public static final float STRIDE_BLOCKS = 16 * 1.0F;
    /**
     * At stride 1 each planted foot slides from -STEP to +STEP, about 9.14 units per half cycle.
     */
    static final float STEP = 4.571429F;
    static final float LIFT = 3.0F;

    /**
     * Scratch buffers are overwritten on every apply(), so one pose object should be applied by
     * one caller at a time.
     */
    private final float[] foot = new float[3];
    private final float[] tmp = new float[3];
    private final float[] hip = new float[3];

    public void apply(ColossusRig rig) {
        rig.reset();
        float weight = weight();
        // With weight 0 the rig falls back to NONE, so swell and jaw read 0 for a move that has
        // not faded in or has faded out.
        int move = weight > 0.0F ? action : CreeperColossusMoves.NONE;
        float swell = CreeperColossusMoves.swell(move, age);

        // locomotion: bob, lean and roll with the gait, plus a slow breath
        float cycle = (float) Math.sin(walk);
        // |sin(walk)| bobs twice per cycle, once for each half cycle in which a pair of feet
        // plants.
        float bob = Math.abs((float) Math.sin(walk)) * 0.45F * stride;
        float idle = (float) Math.sin(time * 0.06F) * 0.25F;
        float dy = -bob + idle * 0.3F;
        float lean = 0.03F * stride;
        float roll = 0.03F * cycle * stride;
        float yaw = 0;
        // head tipped slightly down at rest
        float headX = -0.06F;
        float splay = 0.0F;    // feet spread front to back
        float splayX = 0.0F;   // feet spread sideways
        float tremble = 0.0F;
        float liftBoth = 0.0F; // how far the front legs are raised
        boolean tucked = false;

        switch (move) {
            case CreeperColossusMoves.HISS -> {
                // belly low and wide
                dy += 2.2F * swell * weight;
                lean += 0.08F * swell * weight;
                headX += 0.15F * swell * weight;
                splayX += 1.2F * swell * weight;
                tremble = 0.4F * swell;
            }
            case CreeperColossusMoves.LEAP -> {
                if (grounded) {
                    // crouch to spring
                    float crouch = CreeperColossusMoves.ramp(age, 0.0F, 16.0F);
                    dy += 3.6F * crouch * weight;
                    lean += 0.22F * crouch * weight;
                    headX -= 0.12F * crouch * weight;
                    splayX += 0.8F * crouch * weight;
                } else {
                    // airborne: legs tucked, pitching nose-down through the flight
                    float flight = CreeperColossusMoves.ramp(age, CreeperColossusMoves.LEAP_LAUNCH, 40.0F);
                    lean += (-0.18F + 0.42F * flight) * weight;
                    headX -= (0.25F - 0.4F * flight) * weight;
                    tucked = true;
                }
            }
            case CreeperColossusMoves.LAND -> {
                // landing crouch, easing out
                float rise = 1.0F - CreeperColossusMoves.ramp(age, 2.0F, CreeperColossusMoves.LAND_LENGTH);
                dy += 3.2F * rise * weight;
                lean += 0.1F * rise * weight;
                splayX += 1.5F * rise * weight;
                splay += 0.8F * rise * weight;
            }
            case CreeperColossusMoves.BARRAGE -> {
                // rear up on the hind legs with the front feet raised
                float rear = CreeperColossusMoves.ramp(age, 0.0F, CreeperColossusMoves.BARRAGE_REAR)
                        * (1.0F - CreeperColossusMoves.ramp(age, 54.0F, CreeperColossusMoves.BARRAGE_LENGTH));
                lean -= 0.42F * rear * weight;
                dy -= 1.0F * rear * weight;
                headX -= 0.25F * rear * weight;
                liftBoth = rear * weight;
                // a short kick forward at every shot
                for (int i = 0; i < CreeperColossusMoves.BARRAGE_SHELLS_ENRAGED; i++) {
                    float since = age - CreeperColossusMoves.barrageShot(i);
                    if (since >= 0.0F && since < 4.0F) {
                        lean += 0.05F * (1.0F - since / 4.0F) * weight;
                    }
                }
            }
            case CreeperColossusMoves.INHALE -> {
                if (age < CreeperColossusMoves.INHALE_EXHALE) {
                    // rear back, head up, trembling as it draws in
                    float rear = CreeperColossusMoves.ramp(age, 0.0F, CreeperColossusMoves.INHALE_OPEN);
                    lean -= 0.12F * rear * weight;
                    headX -= 0.28F * rear * weight;
                    dy += 0.6F * rear * weight;
                    tremble = 0.25F * CreeperColossusMoves.ramp(age, CreeperColossusMoves.INHALE_OPEN, CreeperColossusMoves.INHALE_EXHALE);
                } else {
                    // lurch forward on the exhale, then ease back
                    float settle = 1.0F - CreeperColossusMoves.ramp(
                            age, CreeperColossusMoves.INHALE_EXHALE + 6.0F, CreeperColossusMoves.INHALE_LENGTH);
                    lean += 0.22F * settle * weight;
                    headX += 0.1F * settle * weight;
                    dy += 0.6F * settle * weight;
                }
            }
            case CreeperColossusMoves.BROOD -> {
                // roll to one side while swelling, then snap back at the launch
                float fling = CreeperColossusMoves.ramp(age, 0.0F, CreeperColossusMoves.BROOD_SWELL)
                        * (1.0F - CreeperColossusMoves.ramp(age, CreeperColossusMoves.BROOD_SWELL, CreeperColossusMoves.BROOD_LENGTH));
                roll += (left ? -0.06F : 0.06F) * fling * weight;
                tremble = 0.5F * CreeperColossusMoves.ramp(age, 6.0F, CreeperColossusMoves.BROOD_SWELL)
                        * (age < CreeperColossusMoves.BROOD_SWELL ? 1.0F : 0.0F);
                if (age >= CreeperColossusMoves.BROOD_SWELL && age < 32.0F) {
                    roll -= (left ? -0.08F : 0.08F) * (1.0F - (age - CreeperColossusMoves.BROOD_SWELL) / 6.0F) * weight;
                }
            }
            case CreeperColossusMoves.TOSS -> {
                // hunch forward, then jerk back at the throw
                float toss = CreeperColossusMoves.ramp(age, 0.0F, 18.0F)
                        * (1.0F - CreeperColossusMoves.ramp(age, CreeperColossusMoves.TOSS_BLAST, CreeperColossusMoves.TOSS_LENGTH));
                lean += 0.24F * toss * weight;
                headX += 0.25F * toss * weight;
                dy += 1.5F * toss * weight;
                if (age >= CreeperColossusMoves.TOSS_BLAST && age < 25.0F) {
                    lean -= 0.12F * (1.0F - (age - CreeperColossusMoves.TOSS_BLAST) / 5.0F) * weight;
                }
            }
            case CreeperColossusMoves.NOVA -> {
                // belly drop and spread, following the swell until the blast
                float after = age < CreeperColossusMoves.NOVA_BLAST ? 1.0F : 1.0F - CreeperColossusMoves.ramp(age, CreeperColossusMoves.NOVA_BLAST, 50.0F);
                float b = age < CreeperColossusMoves.NOVA_BLAST ? swell : after;
                dy += 3.0F * b * weight;
                splayX += 1.6F * b * weight;
                splay += 0.8F * b * weight;
                headX += 0.1F * b * weight;
                tremble = age < CreeperColossusMoves.NOVA_BLAST ? 0.6F * swell : 0.0F;
            }
            case CreeperColossusMoves.ROAR -> {
                // head thrown back, body lifted, shaking through the cry
                float cry = age < CreeperColossusMoves.ROAR_CRY ? CreeperColossusMoves.ramp(age, 0.0F, CreeperColossusMoves.ROAR_CRY)
                        : 1.0F - CreeperColossusMoves.ramp(age, 38.0F, CreeperColossusMoves.ROAR_LENGTH);
                lean -= 0.16F * cry * weight;
                headX -= 0.5F * cry * weight;
                dy -= 0.6F * cry * weight;
                tremble = age >= CreeperColossusMoves.ROAR_CRY && age < 42.0F ? 0.3F : 0.0F;
            }
            case CreeperColossusMoves.CATACLYSM -> {
                // squat wide and brace, shaking harder as the charge builds
                float brace = CreeperColossusMoves.ramp(
                        age, 0.0F, CreeperColossusMoves.CATACLYSM_ANCHOR);
                float blow = CreeperColossusMoves.ramp(
                        age, CreeperColossusMoves.CATACLYSM_CHARGE, CreeperColossusMoves.CATACLYSM_BLOW);
                dy += (2.6F * brace + 1.6F * blow) * weight;
                splayX += 2.6F * brace * weight;
                splay += 2.0F * brace * weight;
                headX -= (0.3F * brace + 0.25F * blow) * weight;
                lean -= 0.06F * brace * weight;
                tremble = 0.3F
                        + 0.5F * CreeperColossusMoves.ramp(
                                age, CreeperColossusMoves.CATACLYSM_ANCHOR, CreeperColossusMoves.CATACLYSM_CHARGE)
                        + 0.8F * blow + 0.4F * CreeperColossusMoves.pulse(age);
            }
            default -> { }
        }
        if (tremble > 0.0F) {
            // The three sines use unrelated rates so the shake does not fall into a visible
            // repeating pattern.
            roll += 0.012F * tremble * (float) Math.sin(time * 2.3F) * weight;
            yaw += 0.01F * tremble * (float) Math.sin(time * 1.7F + 1.0F) * weight;
            dy += 0.15F * tremble * (float) Math.sin(time * 3.1F) * weight;
        }

        // BODY and head: the clamped look fades out while a move is playing
        rig.dy[CreeperColossusShape.BODY_PART] = dy;
        rig.xRot[CreeperColossusShape.BODY_PART] = lean;
        rig.zRot[CreeperColossusShape.BODY_PART] = roll;
        rig.yRot[CreeperColossusShape.BODY_PART] = yaw;
        rig.xRot[CreeperColossusShape.HEAD_PART] = headX
                + CreeperColossusPose.clamp(headPitch, -45.0F, 40.0F) * DEG * (1.0F - 0.6F * weight);
        rig.yRot[CreeperColossusShape.HEAD_PART] = CreeperColossusPose.clamp(headYaw, -50.0F, 50.0F) * DEG * (1.0F - 0.6F * weight);
        rig.xRot[CreeperColossusShape.JAW_PART] = CreeperColossusMoves.jaw(move, age) * weight;
        // Solved before the legs so that rig.point() reads the hips from the posed body.
        rig.solve();

        // LEGS: gait feet, or tucked under the body in flight
        for (int i = 0; i < 4; i++) {
            boolean leftLeg = CreeperColossusShape.leftLeg(i);
            boolean front = CreeperColossusShape.frontLeg(i);
            float x = leftLeg ? 1.0F : -1.0F;
            float z = front ? -1.0F : 1.0F;
            rig.point(CreeperColossusShape.THIGHS[i], 0, 0, 0, hip);
            if (tucked) {
                foot[0] = hip[0] + x * 1.5F;
                foot[1] = hip[1] + 9.0F;
                foot[2] = hip[2] + (front ? -5.0F : 6.0F);
            } else {
                // legs 0 and 3 run half a cycle apart from 1 and 2: each foot
                // slides back planted, then lifts and swings forward
                boolean a = i == 0 || i == 3;
                float p = walk + (a ? 0.0F : (float) Math.PI);
                // Wraps p into 0..2 with a double modulo, because Java's % keeps the sign of a
                // negative walk phase. 0..1 is stance, 1..2 is swing.
                float t = (float) ((((p % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI)) / Math.PI);
                float fwdZ;
                float lift;
                if (t < 1) {
                    fwdZ = -STEP + 2 * STEP * t;
                    lift = 0;
                } else {
                    float u = t - 1;
                    fwdZ = STEP - 2 * STEP * CreeperColossusPose.smooth(u);
                    // The foot returns along a smoothstep while lifting on a half sine, peaking at
                    // LIFT (3) mid-swing and scaled by stride.
                    lift = LIFT * (float) Math.sin(Math.PI * u);
                }
                foot[0] = x * (CreeperColossusShape.FOOT_X + splayX);
                foot[1] = 22.0F - lift * stride;
                foot[2] = z * (CreeperColossusShape.FOOT_Z + splay) + fwdZ * stride;
                if (front && liftBoth > 0.0F) {
                    // raised front feet, pawing the air
                    foot[1] -= 7.5F * liftBoth;
                    foot[2] -= 2.5F * liftBoth;
                    foot[1] -= 1.2F * liftBoth * (float) Math.sin(time * 0.35F + (leftLeg ? 0.0F : 2.0F));
                }
            }
            ColossusPoser.reach(rig, CreeperColossusShape.THIGHS[i], CreeperColossusShape.SHINS[i], 7.0F, 6.0F, foot,
                    x * 0.1F, -0.15F, front ? -1.0F : 1.0F, 1.0F, tmp);
            // Done after reach() so the foot cancels whatever tilt the shin picked up and matches
            // the body.
            flat(rig, CreeperColossusShape.FEET[i], CreeperColossusShape.BODY_PART);
        }
        // re-solve so the matrices include the final leg pose
        rig.solve();
    }

    /** Turn a part so it keeps the orientation of the given part, whatever
     *  its own parent does. */
    static void flat(ColossusRig rig, int part, int against) {
        // Builds the relative rotation from the parent's and the target's 3×3 rotation blocks,
        // then reads it back as Y, X and Z angles.
        int parent = rig.shape.parts().get(part).parent;
        float[] ap = rig.matrix(parent);
        float[] ab = rig.matrix(against);
        float[][] m = new float[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 3; k++) {
                    sum += ap[k * 4 + row] * ab[k * 4 + col];
                }
                m[row][col] = sum;
            }
        }
        // Clamped because rounding can push the term just past ±1, where asin returns NaN.
        rig.yRot[part] = (float) Math.asin(CreeperColossusPose.clamp(-m[2][0], -1.0F, 1.0F));
        rig.xRot[part] = (float) Math.atan2(m[2][1], m[2][2]);
        rig.zRot[part] = (float) Math.atan2(m[1][0], m[0][0]);
    }

    /**
     * Moves fade in over 4 ticks and out over their last 8. LAND starts at full weight. HISS is
     * full from tick 4 to 36 and reaches 0 at 44.
     */
    float weight() {
        if (action == CreeperColossusMoves.NONE) {
            return 0.0F;
        }
        float in = action == CreeperColossusMoves.LAND ? 1.0F
                : CreeperColossusMoves.ramp(age, 0.0F, 4.0F);
        int length = CreeperColossusMoves.length(action);
        float out = length > 0 ? 1.0F - CreeperColossusMoves.ramp(age, length - 8.0F, length) : 1.0F;
        return Math.min(in, out);
    }

    public static void sole(ColossusRig rig, int foot, float[] out) {
        rig.point(CreeperColossusShape.FEET[foot], 0, CreeperColossusShape.FOOT_HEIGHT, 0, out);
    }

    public static void maw(ColossusRig rig, float[] out) {
        rig.point(CreeperColossusShape.HEAD_PART, 0, CreeperColossusShape.MAW_Y, CreeperColossusShape.MAW_Z, out);
    }

    public static void vent(ColossusRig rig, int index, float[] out) {
        // Any non-negative index cycles through the vent table.
        float[] p = CreeperColossusShape.VENTS[index % CreeperColossusShape.VENTS.length];
        rig.point(CreeperColossusShape.BODY_PART, p[0], p[1], p[2], out);
    }

    static float smooth(float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        return t * t * (3.0F - 2.0F * t);
    }

    static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
