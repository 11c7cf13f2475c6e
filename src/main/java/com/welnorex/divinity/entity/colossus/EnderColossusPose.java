/*
 * Builds the colossus's whole procedural pose each frame from the public input fields. apply()
 * clears the rig and lays down a base pose: a walking gait on the floor, or a hover-to-flight pose
 * in the air. It then adds per-move body offsets, the head look and the jaw, and solves. After
 * that it plants the feet by inverse kinematics, layers per-move arm aims and claw curls, and
 * solves again. Every move's share is scaled by weight(), so moves blend in and out of the base
 * pose; the static anchor methods read points off a rig that apply() has already posed.
 */
package com.welnorex.divinity.entity.colossus;

/**
 * Composes the Ender Colossus's whole pose — floor gait, flight, every strike — from
 * its animation state, in render coordinates (y-down; negative z is forward). It is
 * the procedural hand of the rig: {@link ColossusPoser} does the inverse kinematics,
 * this class decides what the limbs are doing.
 *
 * <p>The object carries the frame's inputs and is reused (no allocation in the render path).
 */
public final class EnderColossusPose {
    // Inputs for the frame, read when apply() runs.
    public float walk;
    /**
     * Scales the body bob, the arm swing, the foot reach and the step lift; plant() clamps it to
     * 0..1 before use, but ground() does not.
     */
    public float stride;       // 0..1
    /**
     * Shared clock for breathing, hover bob, leg paddle, tremor, grasp shake and claw twitch, each
     * sampled at its own rate.
     */
    public float time;
    /**
     * Look angles in degrees; apply() clamps yaw to ±60 and pitch to ±50 before converting with
     * DEG.
     */
    public float headYaw;
    public float headPitch;
    /**
     * Aim in degrees. aimDir() clamps pitch to ±80, GAZE to -40..50 and BLACK_HOLE to -40..60; yaw
     * is never clamped.
     */
    public float aimYaw;
    public float aimPitch;
    /**
     * Move id compared against EnderColossusMoves constants; NONE gives weight 0.
     */
    public int action;
    /**
     * Time into the current action, in the same units as the move lengths and key times; every
     * envelope and weight() are functions of it.
     */
    public float age;
    /**
     * Chooses which arm opens a CLAWS combo; see arm().
     */
    public boolean left;
    /**
     * True selects the gait and foot planting, except during BLACK_HOLE and DIVE, which always
     * take the air path.
     */
    public boolean grounded = true;
    public float flight;       // 0..1
    /**
     * Keeps the jaw at least 0.1 rad open.
     */
    public boolean angry;

    /**
     * Degrees-to-radians factor.
     */
    static final float DEG = (float)(Math.PI / 180);
    static final float SWING = 0.32f;
    /**
     * Peak foot lift at full stride, reached mid-swing.
     */
    static final float STEP_LIFT = 4f;
    /** Screen blocks the foot covers on one stride. */
    public static final float STRIDE_BLOCKS =
        (float)(192.0 * Math.sin(SWING) * 12.0 / 16.0);
    /**
     * Scratch for the thigh pivot in plant() and for reach() in hand().
     */
    private final float[] tmp = new float[3];
    /**
     * Holds aimDir()'s result in arms(), but plant() also passes it to reach() as scratch. Any
     * arms() case that reads it must therefore call aimDir() first.
     */
    private final float[] dir = new float[3];
    /**
     * IK goal shared by feet and hands; rewritten before every reach().
     */
    private final float[] target = new float[3];

    /**
     * Order matters: ground()/air() assign base rotations, body() adds onto them, solve() must run
     * before plant() reads joint positions, and arm aims come last so they start from the posed
     * torso.
     */
    public void apply(ColossusRig r) {
        r.reset();
        // Weight is 0 for NONE, so a faded-out action behaves exactly like no action below.
        float w = weight();
        int a = w > 0f ? action : EnderColossusMoves.NONE;

        // Keep this test identical to the one before plant(); a frame that takes the air branch
        // must not have its feet planted.
        if (grounded && a != EnderColossusMoves.BLACK_HOLE && a != EnderColossusMoves.DIVE) {
            ground(r);
        } else {
            // For BLACK_HOLE or DIVE on the ground, level equals w, so the air pose blends in with
            // the move; e.g. w 0.5 gives half the air pose. Airborne, or for any other move, level
            // is 1.
            air(r, a == EnderColossusMoves.BLACK_HOLE || a == EnderColossusMoves.DIVE
                ? Math.max(w, grounded ? 0f : 1f) : 1f);
        }
        // Runs after the base pose because it only adds to it.
        body(r, a, w);

        // Head follows the look, damped while an action plays.
        r.xRot[EnderColossusShape.HEAD_PART] += clamp(headPitch, -50f, 50f) * DEG * (1f - 0.5f * w);
        // Like pitch above, yaw is clamped, then scaled by 1 - 0.5w; e.g. headYaw 80 at w 1 gives
        // 60 × 0.5 = 30 degrees.
        r.yRot[EnderColossusShape.HEAD_PART] += clamp(headYaw, -60f, 60f) * DEG * (1f - 0.5f * w);
        // Assigned rather than added, so the jaw ignores whatever the base pose left there.
        r.xRot[EnderColossusShape.JAW_PART] = Math.max(
            angry ? 0.1f : 0f, EnderColossusMoves.jaw(a, age) * w);

        // plant() calls r.point() on the thighs, so the torso offsets must be solved first.
        r.solve();

        if (grounded && a != EnderColossusMoves.BLACK_HOLE && a != EnderColossusMoves.DIVE) {
            plant(r);                              // the feet land after everything moves them
        }
        // claws() still runs at w 0, so the idle twitch shows.
        if (w > 0f) arms(r, a, w);
        claws(r, a, w);
        // Final solve after the IK and aim passes.
        r.solve();
    }

    // ---- floor ----------------------------------------------------------------------

    private void ground(ColossusRig r) {
        // Body bob and arm swing; the legs are set by plant() afterwards.
        float s = stride;
        // Ranges -1..1 over the gait; drives the walking tilt and the opposed arm swing.
        float fwd = (float) Math.sin(walk);
        // With y down, a larger value sits the body lower: at s 1, walk 0 gives 2.8 and walk π/2
        // gives 0.4, so the body dips twice per cycle.
        float drop = (0.4f + 2.4f * Math.abs((float) Math.cos(walk))) * s;
        float breathe = (float) Math.sin(time * 0.05f);

        // Values here are assigned, not added; body() and the head look add onto them later.
        r.dy[EnderColossusShape.BODY_PART] = drop + breathe * 0.15f;
        r.xRot[EnderColossusShape.BODY_PART] = 0.05f + 0.05f * s;                 // shoulders ahead of the hips
        r.zRot[EnderColossusShape.BODY_PART] = fwd * 0.025f * s;                  // walking tilt

        // Arms sway slightly, swinging against the stride.
        float idle = (float) Math.cos(time * 0.06f) * 0.03f;
        // Arms swing in opposition; at fwd 1, s 1, arm 0 gets 0.24 and arm 1 gets -0.36.
        r.xRot[EnderColossusShape.UPPER_ARMS[0]] = -0.06f + 0.3f * fwd * s;
        r.xRot[EnderColossusShape.UPPER_ARMS[1]] = -0.06f - 0.3f * fwd * s;
        // The idle sway is mirrored, so both arms open and close together.
        r.zRot[EnderColossusShape.UPPER_ARMS[0]] = 0.07f + idle;
        r.zRot[EnderColossusShape.UPPER_ARMS[1]] = -0.07f - idle;
        r.xRot[EnderColossusShape.FOREARMS[0]] = -0.08f;
        r.xRot[EnderColossusShape.FOREARMS[1]] = -0.08f;

        // Assigned, so apply() adds the look on top of this tuck.
        r.xRot[EnderColossusShape.HEAD_PART] = 0.06f;                             // chin tucked
    }

    // ---- air ------------------------------------------------------------------------

    /**
     * Airborne pose. {@code level} scales how much of it is applied.
     */
    private void air(ColossusRig r, float level) {
        // Flight amount clamped to 0..1 for this pose only.
        float f = clamp(flight, 0f, 1f);
        float flap = (float) Math.sin(time * 0.08f);
        // Lean is 0.12 at f 0 and 1.12 at f 1 before level scales it.
        float fly = 0.12f + 1.0f * f;     // forward lean grows with flight

        // Hover bob, fading out at full flight.
        r.dy[EnderColossusShape.BODY_PART] = (1f - f) * 1.2f * flap;
        // The bob on the line above is not scaled by level; every other value here is.
        r.xRot[EnderColossusShape.BODY_PART] = fly * level;
        r.zRot[EnderColossusShape.BODY_PART] = 0.03f * flap * level;

        // i 0 takes side +1, i 1 side -1, mirroring the roll and spread.
        for (int i = 0; i < 2; i++) {
            float side = i == 0 ? 1f : -1f;
            // Legs: paddling while hovering, tucked and trailing in flight.
            float kick = (float) Math.sin(time * 0.07f + i * 2.1f) * 0.06f * (1f - f);
            // Legs paddle out of phase by 2.1 rad, and the kick fades to nothing at f 1.
            r.xRot[EnderColossusShape.THIGHS[i]] = (0.18f + f * 0.28f + kick) * level;
            r.zRot[EnderColossusShape.THIGHS[i]] = side * 0.05f * level;
            // Shin bend falls from 0.32 at f 0 to 0.10 at f 1.
            r.xRot[EnderColossusShape.SHINS[i]] = (0.32f - f * 0.22f) * level;
            r.xRot[EnderColossusShape.UPPER_ARMS[i]] = (0.08f + f * 0.55f) * level;
            // Arm spread is side·0.40 at f 0 and side·0.08 at f 1.
            r.zRot[EnderColossusShape.UPPER_ARMS[i]] = side * (0.32f * (1f - f) + 0.08f) * level;
            r.xRot[EnderColossusShape.FOREARMS[i]] = (-0.22f + f * 0.12f) * level;
        }

        // The chin drops as the body leans.
        r.xRot[EnderColossusShape.HEAD_PART] = (0.06f - fly * 0.75f) * level;
    }

    // ---- the body, per move ---------------------------------------------------------

    private void body(ColossusRig r, int a, float w) {
        // Accumulators for this move; each case adds to them and sets tremor, then they are
        // applied once, scaled by w, after the switch.
        float lean = 0f, drop = 0f, head = 0f, twist = 0f, tremor = 0f;

        switch (a) {
            case EnderColossusMoves.BLINK -> {
                // Rises until BLINK_OUT; from then on it is one minus the ramp from BLINK_IN to
                // BLINK_LENGTH.
                float k = age < EnderColossusMoves.BLINK_OUT ? EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.BLINK_OUT)
                    : 1f - EnderColossusMoves.ramp(age, EnderColossusMoves.BLINK_IN, EnderColossusMoves.BLINK_LENGTH);
                lean += 0.15f * k;
                head += 0.12f * k;
                // Tremor is on during the blink-out and again from BLINK_IN until age 15.
                tremor = age < EnderColossusMoves.BLINK_OUT || (age >= EnderColossusMoves.BLINK_IN && age < 15f) ? 1f : 0f;
            }
            case EnderColossusMoves.CLAWS -> {
                // Current swing; rel is age measured from that swing's start.
                int i = sweep();
                float rel = age - EnderColossusMoves.CLAW_SWEEPS[i];
                // Sign convention here is +1 for arm 0, the reverse of arms().
                float sgn = arm(i) == 0 ? 1f : -1f;
                // Before the swing the torso winds the other way over -12..-2. Once rel passes 10
                // the decaying term is gone and the rising one is full, leaving a twist of
                // sgn·0.3.
                float k = rel < 0 ? -sgn * 0.32f * EnderColossusMoves.ramp(rel, -12f, -2f)
                    : sgn * 0.3f * (1f - EnderColossusMoves.ramp(rel, 0f, 10f))
                    + sgn * 0.30f * EnderColossusMoves.ramp(rel, 0f, 2f);     // swept through and past
                twist += k;
                lean += 0.12f;
            }
            case EnderColossusMoves.GRASP -> {
                // Leans in while reaching, then back slightly once the target is held.
                lean += age < EnderColossusMoves.GRASP_HELD ? 0.10f : -0.05f;
                tremor = age >= EnderColossusMoves.GRASP_HELD && age < EnderColossusMoves.GRASP_HURL ? 0.6f : 0f;
                // The twist unwinds linearly over 8 from GRASP_HURL; e.g. 0.3 at GRASP_HURL and
                // 0.15 four later.
                if (age >= EnderColossusMoves.GRASP_HURL && age < 78f) {
                    // Unwinding the twist.
                    twist += 0.3f * (1f - (age - EnderColossusMoves.GRASP_HURL) / 8f);
                    lean += 0.2f;
                }
            }
            case EnderColossusMoves.RIFT -> {
                // up and kick form the two halves of RIFT; each envelope is a rising ramp times
                // one minus a later ramp.
                float up = EnderColossusMoves.ramp(age, 0f, 12f)
                    * (1f - EnderColossusMoves.ramp(age, 12f, EnderColossusMoves.RIFT_SLASH));
                float kick = EnderColossusMoves.ramp(age, 12f, EnderColossusMoves.RIFT_SLASH)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.RIFT_ERUPT, EnderColossusMoves.RIFT_LENGTH));
                // Leans back while raising, then forward and down on the slash.
                lean += -0.18f * up + 0.45f * kick;
                drop += 3f * kick;
                head += 0.20f * kick;
            }
            case EnderColossusMoves.GAZE -> {
                // Holds after GAZE_FIRE and releases between GAZE_END and GAZE_LENGTH.
                float windup = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.GAZE_FIRE)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.GAZE_END, EnderColossusMoves.GAZE_LENGTH));
                lean += 0.25f * windup;
                // Head pitch follows the clamped aim, less 0.2 rad.
                head += (clamp(aimPitch, -40f, 50f) * DEG - 0.2f) * windup;
                // Full 0.5 tremor while firing; otherwise proportional to the windup.
                tremor = age >= EnderColossusMoves.GAZE_FIRE && age < EnderColossusMoves.GAZE_END ? 0.5f : 0.15f * windup;
            }
            case EnderColossusMoves.RIP -> {
                // Bow while plunging, then rear back between 22 and 34.
                float plant = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.RIP_PLUNGE)
                    * (1f - EnderColossusMoves.ramp(age, 22f, 34f));
                float rear = EnderColossusMoves.ramp(age, 22f, 34f)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.RIP_THROW, EnderColossusMoves.RIP_LENGTH));
                // Adds a fixed 0.35 jolt forward from RIP_THROW until 54.
                float slam = 0.75f * plant - 0.15f * rear
                    + (age >= EnderColossusMoves.RIP_THROW && age < 54f ? 0.35f : 0f);
                lean += slam;
                // Up to 9 units down, the deepest body drop of any move here.
                drop += 9f * plant;
                head += 0.3f * plant - 0.3f * rear;
                tremor = age >= EnderColossusMoves.RIP_PLUNGE && age < 26f ? 1f : 0f;
            }
            case EnderColossusMoves.STARFALL -> {
                // STARFALL leans back and lifts the head.
                float k = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.STARFALL_FROM)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.STARFALL_TO, EnderColossusMoves.STARFALL_LENGTH));
                lean -= 0.15f * k;
                head -= 0.55f * k;
                tremor = 0.3f * k;
            }
            case EnderColossusMoves.GRAVITY -> {
                // set rises to GRAVITY_LIFT and holds until 70; out takes over from 70 to
                // GRAVITY_CRUSH.
                float set = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.GRAVITY_LIFT)
                    * (1f - EnderColossusMoves.ramp(age, 70f, EnderColossusMoves.GRAVITY_CRUSH));
                float out = EnderColossusMoves.ramp(age, 70f, EnderColossusMoves.GRAVITY_CRUSH)
                    * (1f - EnderColossusMoves.ramp(age, 80f, EnderColossusMoves.GRAVITY_LENGTH));
                lean += -0.12f * set + 0.45f * out;
                head += -0.35f * set + 0.30f * out;
                drop += 4f * out;
                tremor = 0.4f * set;
            }
            case EnderColossusMoves.STASIS -> {
                // STASIS is a single gentle lean held between the clap and the resume.
                float k = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.STASIS_CLAP)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.STASIS_RESUME, EnderColossusMoves.STASIS_LENGTH));
                lean += 0.1f * k;
                head += 0.1f * k;
            }
            case EnderColossusMoves.DIVE -> {
                // Climb ends at DIVE_RISE, where the dive envelope starts.
                float up = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.DIVE_RISE)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.DIVE_RISE, 30f));
                float dive = EnderColossusMoves.ramp(age, EnderColossusMoves.DIVE_RISE, 30f)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.DIVE_STRIKE, EnderColossusMoves.DIVE_LENGTH));
                // The dive leans up to 1.35 rad, the strongest lean here, while the head lifts
                // against it.
                lean += -0.30f * up + 1.35f * dive;
                head += -0.30f * up - 1.0f * dive;
            }
            case EnderColossusMoves.SCREAM -> {
                // Same rise-then-release shape as BLINK, pivoting on SCREAM_CRY.
                float stand = age < EnderColossusMoves.SCREAM_CRY ? EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.SCREAM_CRY)
                    : 1f - EnderColossusMoves.ramp(age, 36f, EnderColossusMoves.SCREAM_LENGTH);
                lean -= 0.22f * stand;
                head -= 0.60f * stand;
                tremor = age >= EnderColossusMoves.SCREAM_CRY && age < 40f ? 1f : 0f;
            }
            case EnderColossusMoves.BLACK_HOLE -> {
                // Gather amount from EnderColossusMoves; set takes over between 144 and 160, and
                // done after the implode.
                float gather = EnderColossusMoves.gathered(age);
                float set = EnderColossusMoves.ramp(age, 144f, 160f);
                float done = EnderColossusMoves.ramp(age, EnderColossusMoves.BLACK_HOLE_IMPLODE, EnderColossusMoves.BLACK_HOLE_LENGTH);
                // Leans back with the gather, then 0.2 forward once set. After the implode it
                // leans 0.3 back, which fades from age 520.
                lean += (-0.25f * gather * (1f - set) + 0.2f * set) * (1f - done)
                    - 0.3f * done * (1f - EnderColossusMoves.ramp(age, 520f, EnderColossusMoves.BLACK_HOLE_LENGTH));
                // Head turns from looking up to the clamped aim pitch as set rises.
                head += (-0.5f * gather * (1f - set) + clamp(aimPitch, -40f, 60f) * DEG * set)
                    * (1f - done);
                // Never below 0.2 for this move, growing to 1 with the gather.
                tremor = 0.2f + 0.8f * gather;
            }
            case EnderColossusMoves.SUMMON -> {
                // SUMMON splits at 28 into raising and calling phases.
                float up = EnderColossusMoves.ramp(age, 0f, 28f)
                    * (1f - EnderColossusMoves.ramp(age, 28f, EnderColossusMoves.SUMMON_CALL));
                float cry = EnderColossusMoves.ramp(age, 28f, EnderColossusMoves.SUMMON_CALL)
                    * (1f - EnderColossusMoves.ramp(age, 42f, EnderColossusMoves.SUMMON_LENGTH));
                lean += -0.15f * up + 0.25f * cry;
                head += -0.45f * up + 0.15f * cry;
                tremor = age >= EnderColossusMoves.SUMMON_MARK && age < EnderColossusMoves.SUMMON_CALL ? 0.5f : 0f;
            }
            case EnderColossusMoves.ROAR -> {
                // ROAR draws in until 18 and lets loose from 22.
                float draw = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.ROAR_CRY)
                    * (1f - EnderColossusMoves.ramp(age, 18f, 22f));
                float loose = EnderColossusMoves.ramp(age, 18f, 22f)
                    * (1f - EnderColossusMoves.ramp(age, 50f, EnderColossusMoves.ROAR_LENGTH));
                lean += -0.30f * draw + 0.32f * loose;
                head += -0.50f * draw + 0.10f * loose;
                drop += 2f * loose;
                // 1.4, the strongest tremor, while the roar lasts; otherwise it follows the draw.
                tremor = age >= EnderColossusMoves.ROAR_CRY && age < 50f ? 1.4f : 0.3f * draw;
            }
            default -> {}
        }

        // Wobble on two axes at unrelated rates; at tremor 1 and w 1 the amplitudes are 0.012 and
        // 0.010 rad.
        if (tremor > 0f) {
            r.zRot[EnderColossusShape.BODY_PART] += 0.012f * tremor * (float) Math.sin(time * 2.3f) * w;
            r.yRot[EnderColossusShape.BODY_PART] += 0.010f * tremor * (float) Math.sin(time * 1.7f + 1f) * w;
        }
        // Everything summed above fades with weight together.
        r.xRot[EnderColossusShape.BODY_PART] += lean * w;
        r.yRot[EnderColossusShape.BODY_PART] += twist * w;
        r.dy[EnderColossusShape.BODY_PART] += drop * w;
        r.xRot[EnderColossusShape.HEAD_PART] += head * w;
    }

    private void plant(ColossusRig r) {
        // Clamped so foot travel stays within one stride.
        float s = clamp(stride, 0f, 1f);
        // The 16/12 cancels the 12/16 in STRIDE_BLOCKS, so reach is 192·sin(SWING)·s, about 60.4
        // at full stride; the foot then runs between z -15.1 and +15.1.
        float reach = STRIDE_BLOCKS * 16f / 12f * s;
        for (int i = 0; i < 2; i++) {
            // Each foot stays on its hip's side, so the legs never cross.
            r.point(EnderColossusShape.THIGHS[i], 0f, 0f, 0f, tmp);
            // A hip pivot exactly at x 0 would put the foot at x 0.
            float x = Math.signum(tmp[0]) * 3.8f;

            // Adding π puts the legs half a cycle apart.
            float phase = (float)((walk + i * Math.PI) % (Math.PI * 2));
            // Java's % keeps the sign of walk, so negative phases are wrapped here.
            if (phase < 0f) phase += (float) Math.PI * 2f;
            float z, up;
            // First half of the cycle is stance, second half swing.
            if (phase < Math.PI) {
                // Stance: the foot slides back under the body.
                float t = (float)(phase / Math.PI);
                // At s 1, stance carries the foot from z -15.1 (forward) to +15.1 (back).
                z = -reach * 0.25f + reach * 0.5f * t;
                up = 0f;
            } else {
                // Swing: the foot lifts and returns forward.
                float t = (float)((phase - Math.PI) / Math.PI);
                z = reach * 0.25f - reach * 0.5f * ColossusPoser.smooth(t);
                // Peak lift is STEP_LIFT·s at t 0.5, so 4 at full stride and 0 at either end.
                up = STEP_LIFT * s * (float) Math.sin(Math.PI * t);
            }
            target[0] = x;
            // With y down, subtracting the lift raises the foot off GROUND_Y.
            target[1] = EnderColossusShape.GROUND_Y - up;
            target[2] = z;
            // Knee bends toward -z (forward).
            ColossusPoser.reach(r,
                EnderColossusShape.THIGHS[i], EnderColossusShape.SHINS[i],
                EnderColossusShape.THIGH, EnderColossusShape.SHIN,
                target, 0f, 0f, -1f, 1f, dir);
        }
    }

    // ---- arms, per move -------------------------------------------------------------

    private void arms(ColossusRig r, int a, float w) {
        // Each case stacks point()/hand() calls whose weights are envelopes times w; a zero weight
        // skips the call, so only the active phase moves the arm.
        switch (a) {
            case EnderColossusMoves.CLAWS -> {
                int i = sweep();
                int arm = arm(i);
                // Sign here is -1 for arm 0, opposite to body().
                float sgn = arm == 0 ? -1f : 1f;
                float rel = age - EnderColossusMoves.CLAW_SWEEPS[i];
                // The arm crosses in 3 after the swing starts and stays at the end pose until the
                // next sweep.
                float t = rel < 0 ? 0f : EnderColossusMoves.ramp(rel, 0f, 3f);
                // Swing across the body.
                float x = lerp(sgn * 0.85f, -sgn * 0.55f, t);
                // For arm 0 the aim runs x -0.85→0.55, y -0.35→0.25 and z 0.35→-0.8, from behind
                // and high to in front and low.
                float y = lerp(-0.35f, 0.25f, t);
                float z = lerp(0.35f, -0.8f, t);
                // Fades in over -12..-3 before the swing and out over 4..12 after it.
                float blend = rel < 0 ? EnderColossusMoves.ramp(rel, -12f, -3f)
                    : 1f - EnderColossusMoves.ramp(rel, 4f, 12f);
                point(r, EnderColossusShape.UPPER_ARMS[arm], x, y, z, blend * w);
                r.xRot[EnderColossusShape.FOREARMS[arm]] += -0.20f * blend * w;
            }
            case EnderColossusMoves.GRASP -> {
                // Refill dir; plant() used it as scratch earlier this frame.
                aimDir(dir);
                if (age < EnderColossusMoves.GRASP_HELD) {
                    float k = EnderColossusMoves.ramp(age, 0f, 12f)
                        * (1f - EnderColossusMoves.ramp(age, 20f, EnderColossusMoves.GRASP_HELD));
                    point(r, EnderColossusShape.UPPER_ARMS[0], dir[0], dir[1], dir[2], k * w);
                    r.xRot[EnderColossusShape.FOREARMS[0]] *= (1f - k);        // forearm straightens along the aim
                    // After GRASP_SEIZE the hand moves by IK to a fixed point, blended in by
                    // split.
                    if (age > EnderColossusMoves.GRASP_SEIZE) {
                        float split = EnderColossusMoves.ramp(age, EnderColossusMoves.GRASP_SEIZE, EnderColossusMoves.GRASP_HELD);
                        hand(r, 0, -2f, -46f, -22f, split * w);
                    }
                } else if (age < EnderColossusMoves.GRASP_HURL) {
                    // Hand held in place, shaking.
                    float shake = (float) Math.sin(time * 1.9f) * 0.6f;
                    // Holds the same point with a ±0.6 sideways shake.
                    hand(r, 0, -2f + shake, -46f, -22f, w);
                } else {
                    float k = EnderColossusMoves.ramp(age, EnderColossusMoves.GRASP_HURL, 75f)
                        * (1f - EnderColossusMoves.ramp(age, 78f, EnderColossusMoves.GRASP_LENGTH));
                    // Throw direction is 0.7 of the aim, shifted 0.1 in x and 0.2 down.
                    point(r, EnderColossusShape.UPPER_ARMS[0],
                        dir[0] * 0.7f + 0.1f, dir[1] * 0.7f + 0.2f, dir[2], k * w);
                }
            }
            case EnderColossusMoves.RIFT -> {
                float raise = EnderColossusMoves.ramp(age, 0f, 12f)
                    * (1f - EnderColossusMoves.ramp(age, 12f, EnderColossusMoves.RIFT_SLASH));
                float low = EnderColossusMoves.ramp(age, 12f, EnderColossusMoves.RIFT_SLASH)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.RIFT_ERUPT, EnderColossusMoves.RIFT_LENGTH));
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    // Negative y points up, so this raises both arms overhead; the next line
                    // swings them low and forward.
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.25f, -0.95f, 0.15f, raise * w);
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.20f, 0.6f, -0.78f, low * w);
                }
            }
            case EnderColossusMoves.GAZE -> {
                // Swept back and downward.
                float k = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.GAZE_FIRE)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.GAZE_END, EnderColossusMoves.GAZE_LENGTH));
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    // Positive z points back, so the arms sweep behind the body.
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.7f, 0.55f, 0.45f, k * w);
                }
            }
            case EnderColossusMoves.RIP -> {
                float plant = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.RIP_PLUNGE)
                    * (1f - EnderColossusMoves.ramp(age, 22f, 34f));
                float up = EnderColossusMoves.ramp(age, 22f, 34f)
                    * (1f - EnderColossusMoves.ramp(age, 44f, 48f));
                float squash = EnderColossusMoves.ramp(age, 44f, 48f)
                    * (1f - EnderColossusMoves.ramp(age, 54f, EnderColossusMoves.RIP_LENGTH));
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    // Three stacked aims per arm: down and forward, then overhead, then straight
                    // ahead, each under its own envelope.
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.22f, 0.88f, -0.42f, plant * w);
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.32f, -0.93f, -0.12f, up * w);
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.20f, 0.15f, -0.96f, squash * w);
                }
            }
            case EnderColossusMoves.STARFALL -> {
                // Arms flung up and out.
                float k = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.STARFALL_FROM)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.STARFALL_TO, EnderColossusMoves.STARFALL_LENGTH));
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    // Up and outward, held between STARFALL_FROM and STARFALL_TO.
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.55f, -0.82f, -0.12f, k * w);
                }
            }
            case EnderColossusMoves.GRAVITY -> {
                // Raised overhead, then brought down.
                float raise = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.GRAVITY_LIFT)
                    * (1f - EnderColossusMoves.ramp(age, 70f, EnderColossusMoves.GRAVITY_CRUSH));
                float cleave = EnderColossusMoves.ramp(age, 70f, EnderColossusMoves.GRAVITY_CRUSH)
                    * (1f - EnderColossusMoves.ramp(age, 80f, EnderColossusMoves.GRAVITY_LENGTH));
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    // Goes from 0.3 to 0.8 over the hold, so -ride lifts the aim higher as it
                    // waits.
                    float ride = 0.3f + 0.5f * EnderColossusMoves.ramp(age, EnderColossusMoves.GRAVITY_LIFT, 70f); // rises over the hold
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.75f, -ride, -0.25f, raise * w);
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.45f, 0.88f, -0.15f, cleave * w);
                }
            }
            case EnderColossusMoves.STASIS -> {
                // Hands thrown wide, then brought together in front.
                float open = EnderColossusMoves.ramp(age, 0f, 14f)
                    * (1f - EnderColossusMoves.ramp(age, 16f, EnderColossusMoves.STASIS_CLAP));
                // Clap envelope drives an IK reach to a point in front, after the open envelope's
                // wide aim.
                float clap = EnderColossusMoves.ramp(age, 16f, EnderColossusMoves.STASIS_CLAP)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.STASIS_RESUME, EnderColossusMoves.STASIS_LENGTH));
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.95f, -0.1f, -0.25f, open * w);
                    // Hands meet 1.5 either side of centre.
                    hand(r, i, sgn * 1.5f, -40f, -26f, clap * w);
                }
            }
            case EnderColossusMoves.DIVE -> {
                // Raised for the climb, swept forward into the dive.
                float up = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.DIVE_RISE)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.DIVE_RISE, 30f));
                // Climb pose hands over to the dive pose at DIVE_RISE.
                float dive = EnderColossusMoves.ramp(age, EnderColossusMoves.DIVE_RISE, 30f)
                    * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.DIVE_STRIKE, EnderColossusMoves.DIVE_LENGTH));
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.60f, -0.75f, 0.25f, up * w);
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.10f, -0.2f, -0.97f, dive * w);
                }
            }
            case EnderColossusMoves.SCREAM -> {
                // Arms spread wide and back.
                float k = age < EnderColossusMoves.SCREAM_CRY ? EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.SCREAM_CRY)
                    : 1f - EnderColossusMoves.ramp(age, 36f, EnderColossusMoves.SCREAM_LENGTH);
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    // Positive y and z send the arms down and back.
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.85f, 0.2f, 0.48f, k * w);
                }
            }
            case EnderColossusMoves.BLACK_HOLE -> {
                // Hands held overhead while gathering, then both arms along the aim.
                float gather = EnderColossusMoves.gathered(age);
                float set = EnderColossusMoves.ramp(age, 144f, 160f);
                // The arm release completes by 518, earlier than the body's, which runs to
                // BLACK_HOLE_LENGTH.
                float done = EnderColossusMoves.ramp(age, EnderColossusMoves.BLACK_HOLE_IMPLODE, 518f);
                // Arms go back only after the implode, fading from age 520.
                float back = done * (1f - EnderColossusMoves.ramp(age, 520f, EnderColossusMoves.BLACK_HOLE_LENGTH));
                aimDir(dir);
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    // Hands held high at y -88; their spread grows from 2.5 to 6.5 with the
                    // gather.
                    hand(r, i, sgn * (2.5f + 4f * gather), -88f, -6f,
                        EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.BLACK_HOLE_RISE) * (1f - set) * (1f - done) * w);
                    // Once set, both arms follow the aim, parted by ±0.18 in x.
                    point(r, EnderColossusShape.UPPER_ARMS[i], dir[0] + sgn * 0.18f, dir[1], dir[2],
                        set * (1f - done) * w);
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.9f, -0.2f, 0.4f, back * w);
                }
            }
            case EnderColossusMoves.SUMMON -> {
                // Only arm 0 gets the raise and the throw.
                float lift = EnderColossusMoves.ramp(age, 0f, 28f)
                    * (1f - EnderColossusMoves.ramp(age, 28f, EnderColossusMoves.SUMMON_CALL));
                float spread = EnderColossusMoves.ramp(age, 28f, EnderColossusMoves.SUMMON_CALL)
                    * (1f - EnderColossusMoves.ramp(age, 42f, EnderColossusMoves.SUMMON_LENGTH));
                // One arm raised, then thrown forward and down; the other follows partway.
                point(r, EnderColossusShape.UPPER_ARMS[0], -0.25f, -0.95f, -0.15f, lift * w);
                point(r, EnderColossusShape.UPPER_ARMS[0], -0.3f, 0.35f, -0.9f, spread * w);
                // Arm 1 takes 0.6 of both envelopes combined toward a fixed low-side direction.
                point(r, EnderColossusShape.UPPER_ARMS[1], 0.55f, 0.2f, -0.3f, (lift + spread) * 0.6f * w);
            }
            case EnderColossusMoves.ROAR -> {
                // Arms drawn out and back, then thrown wide with the forearms raised.
                float away = EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.ROAR_CRY)
                    * (1f - EnderColossusMoves.ramp(age, 18f, 22f));
                // Throws arms wide once the draw ends, with the forearms lifting by the same
                // envelope.
                float up = EnderColossusMoves.ramp(age, 18f, 22f)
                    * (1f - EnderColossusMoves.ramp(age, 50f, EnderColossusMoves.ROAR_LENGTH));
                for (int i = 0; i < 2; i++) {
                    float sgn = i == 0 ? -1f : 1f;
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.7f, 0.1f, 0.7f, away * w);
                    point(r, EnderColossusShape.UPPER_ARMS[i], sgn * 0.95f, -0.15f, -0.25f, up * w);
                    // Added to, not assigned, so the forearm keeps its base bend as well.
                    r.xRot[EnderColossusShape.FOREARMS[i]] += -0.35f * up * w;
                }
            }
            default -> {}
        }
    }

    /**
     * Runs for both hands every frame; open is the move's curl, scaled by w.
     */
    private void claws(ColossusRig r, int a, float w) {
        // Only the GRASP case distinguishes the hands; the other moves curl both alike.
        for (int i = 0; i < 2; i++) {
            float open = 0f;
            // Only arm 0 does the grasp; negative open spreads the claws, positive curls them.
            if (a == EnderColossusMoves.GRASP && i == 0) {
                // Claws spread, then curl and hold, then let go.
                open = age < EnderColossusMoves.GRASP_SEIZE ? -0.35f * EnderColossusMoves.ramp(age, 0f, EnderColossusMoves.GRASP_SEIZE)
                    : age < EnderColossusMoves.GRASP_HURL ? 0.9f : 0.9f * (1f - EnderColossusMoves.ramp(age, EnderColossusMoves.GRASP_HURL, 73f));
            } else if (a == EnderColossusMoves.RIP) {
                // Curled from the plunge until the throw.
                open = age >= EnderColossusMoves.RIP_PLUNGE && age < EnderColossusMoves.RIP_THROW ? 0.8f : 0f;
            } else if (a == EnderColossusMoves.CLAWS) {
                open = -0.3f;
            } else if (a == EnderColossusMoves.BLACK_HOLE) {
                open = -0.25f;
            }
            // An occasional claw twitch, only while no action plays.
            float idle = (float) Math.pow(Math.max(0, Math.sin(time * 0.11f + i * 1.7f)), 16.0) * 0.25f;
            // Example: idle at its peak of 0.25 with w 0 gives 0.13 on the middle claw and about
            // 0.11 on the others; a held grasp at w 1 gives 0.78 and about 0.66.
            for (int c = 0; c < 3; c++) {
                int part = EnderColossusShape.CLAW_PARTS[i][c];
                // The middle claw curls fully, the others a little less.
                float depth = c == 1 ? 1f : 0.85f;
                r.xRot[part] += (-0.12f + open * w + idle * (1f - w)) * depth;
            }
        }
    }

    // ---- primitives -----------------------------------------------------------------

    /** Aims a part along a direction, blended by {@code k}. */
    private void point(ColossusRig r, int part, float x, float y, float z, float k) {
        // Skipping at zero weight keeps inactive envelopes from costing a solve.
        if (k <= 0f) return;
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        // A near-zero direction has no heading and is ignored.
        if (l < 1e-4f) return;
        ColossusPoser.aim(r, part, x / l, y / l, z / l, k);
        // Re-solving after each aim means the next stacked call sees the rig as this one left it.
        r.solve();
    }

    /** Reaches a hand to a point, blended by {@code k}. */
    private void hand(ColossusRig r, int arm, float x, float y, float z, float k) {
        // Skipped at zero weight, like point().
        if (k <= 0f) return;
        float sgn = arm == 0 ? -1f : 1f;
        target[0] = x;
        target[1] = y;
        target[2] = z;
        // 24.5 and 29 fill the slots that THIGH and SHIN fill in plant(); 29 also matches the
        // forearm tip used by the static hand().
        ColossusPoser.reach(r, EnderColossusShape.UPPER_ARMS[arm], EnderColossusShape.FOREARMS[arm],
            24.5f, 29f,
            target, sgn * 0.8f, 0.4f, 0.4f, k, tmp);
    }

    /** Unit direction of the aim, as an axis vector (screen axes: +y down, forward -z). */
    private void aimDir(float[] out) {
        // Example: yaw 0 and pitch 0 give (0, 0, -1), straight ahead; yaw 90 gives (-1, 0, 0);
        // pitch 30 gives y 0.5, aimed downward.
        float yaw = aimYaw * DEG;
        float pit = clamp(aimPitch, -80f, 80f) * DEG;
        float cp = (float) Math.cos(pit);
        out[0] = -(float) Math.sin(yaw) * cp;
        out[1] = (float) Math.sin(pit);
        out[2] = -(float) Math.cos(yaw) * cp;
    }

    /**
     * A sweep stays current until 6 after its start; once past all of them the last one is kept.
     */
    private int sweep() {
        for (int i = 0; i < EnderColossusMoves.CLAW_SWEEPS.length; i++)
            if (age < EnderColossusMoves.CLAW_SWEEPS[i] + 6f) return i;
        return EnderColossusMoves.CLAW_SWEEPS.length - 1;
    }

    /** Which arm a given swing uses; alternates, starting from the side set by {@code left}. */
    private int arm(int sweep) {
        // With left true, sweep 0 uses arm 1 and sweep 1 uses arm 0; with left false the order
        // flips.
        return ((sweep & 1) == 0) == left ? 1 : 0;
    }

    /**
     * Blend weight of the current action: the smaller of a fade-in over the first 4 and a fade-out
     * over the last 8 of its length.
     */
    float weight() {
        if (action == EnderColossusMoves.NONE) return 0f;
        float in = EnderColossusMoves.ramp(age, 0f, 4f);
        int len = EnderColossusMoves.length(action);
        // A non-positive length means no fade-out, so such an action holds full weight after its
        // fade-in.
        float out = len > 0 ? 1f - EnderColossusMoves.ramp(age, len - 8f, len) : 1f;
        return Math.min(in, out);
    }

    // ---- anchor points on the posed rig ---------------------------------------------

    /** The sole of a foot, at the end of the shin. */
    public static void sole(ColossusRig r, int i, float[] out) {
        // Reads from the posed rig; call it after apply().
        r.point(EnderColossusShape.SHINS[i], 0f, EnderColossusShape.SHIN, 0f, out);
    }

    /** A point in front of the mouth, on the head. */
    public static void maw(ColossusRig r, float[] out) {
        // Offset on the head by MAW_Y and MAW_Z, so it follows head and jaw-free head motion.
        r.point(EnderColossusShape.HEAD_PART, 0f, EnderColossusShape.MAW_Y, EnderColossusShape.MAW_Z, out);
    }

    /** The tip of a forearm, where the hand holds. */
    public static void hand(ColossusRig r, int arm, float[] out) {
        // 29 along the forearm, the same tip length hand() reaches with.
        r.point(EnderColossusShape.FOREARMS[arm], 0f, 29f, -0.5f, out);
    }

    /** Midway between the hands. */
    public static void between(ColossusRig r, float[] out, float[] tmp) {
        // tmp is needed because hand() overwrites its output array.
        hand(r, 0, out);
        hand(r, 1, tmp);
        out[0] = (out[0] + tmp[0]) * 0.5f;
        out[1] = (out[1] + tmp[1]) * 0.5f;
        out[2] = (out[2] + tmp[2]) * 0.5f;
    }

    /**
     * If lo exceeds hi, lo wins.
     */
    static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Unclamped, so t outside 0..1 extrapolates.
     */
    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
