package com.welnorex.divinity.entity.colossus;

// Everything about what the Enderman does and when, tuned in one place.
public final class EnderColossusMoves {

    /**
     * NONE and any unknown action last 0 ticks and keep the jaw shut.
     */
    public static final int NONE = 0;
    public static final int BLINK = 1; // be somewhere else
    public static final int CLAWS = 2; // three raking sweeps
    public static final int GRASP = 3; // reach out, seize, hold, hurl - or crush
    public static final int RIFT = 4;  // slash a rift, then it erupts
    public static final int GAZE = 5;  // a beam from his eyes
    public static final int RIP = 6;   // plunge, rip and throw
    public static final int STARFALL = 7; // stars fall on the field
    public static final int GRAVITY = 8; // lift, then slam down
    public static final int STASIS = 9;  // a clap that freezes, until it resumes
    public static final int DIVE = 10;   // rise, then strike
    public static final int SCREAM = 11;
    public static final int BLACK_HOLE = 12; // gathers everything in, then implodes
    public static final int SUMMON = 13;
    public static final int ROAR = 14;

    // Damage per connected hit
    public static final float CLAW_DAMAGE = 900.0F;
    public static final float CRUSH_DAMAGE = 500.0F;
    public static final float HURL_DAMAGE = 1000.0F;
    public static final float RIFT_DAMAGE = 800.0F;
    public static final float BEAM_DAMAGE = 250.0F;
    public static final float CLOD_DAMAGE = 2500.0F;
    public static final float CLOD_PASS_DAMAGE = 800.0F;
    public static final float STAR_DAMAGE = 700.0F;
    public static final float GRAVITY_DAMAGE = 2000.0F;
    public static final float GRAVITY_HEIGHT_DAMAGE = 2000.0F;
    public static final float LANCE_DAMAGE = 750.0F;
    public static final float DIVE_DAMAGE = 4000.0F;
    // The passive aura, by stage, dealt every AURA_EVERY ticks
    public static final float[] AURA_DAMAGE = { 0.0F, 150.0F, 200.0F, 250.0F };
    /**
     * Both arrays are indexed by the same stage, so they keep the same length. Stage 0 deals no
     * damage but still has a radius.
     */
    public static final float[] AURA_RADIUS = { 20.0F, 36.0F, 42.0F, 48.0F };
    public static final int AURA_EVERY = 10;
    public static final float THREAT_DAMAGE = 20000.0F;
    public static final int THREAT_TICKS = 200;
    // The phases begin at these fractions of max health
    public static final float PHASE_2 = 0.65F;
    public static final float PHASE_3 = 0.5F;

    // Flight
    public static final double FLY_SPEED = 2.5;
    public static final double HOVER_ABOVE = 6.0;
    public static final double AIR_PHASE_HEIGHT = 24.0;

    // The frames of each move, in ticks from its start
    public static final int BLINK_OUT = 4;
    public static final int BLINK_IN = 12;
    public static final int BLINK_LENGTH = 18;

    // The sweeps, each landing on its own strike frame
    public static final int[] CLAW_SWEEPS = { 14, 28, 42 };
    public static final int CLAWS_LENGTH = 58;
    public static final float CLAW_REACH = 42.0F;
    public static final float CLAW_ARC = 70.0F;

    public static final int GRASP_SEIZE = 16;
    public static final int GRASP_HELD = 34;
    public static final int GRASP_HURL = 70;
    public static final int GRASP_LENGTH = 84;
    public static final float GRASP_RANGE = 140.0F;
    public static final int GRASP_CRUSH_EVERY = 8;

    public static final int RIFT_SLASH = 18;
    public static final int RIFT_ERUPT = 40;
    public static final int RIFT_LENGTH = 56;
    public static final float RIFT_LENGTH_BLOCKS = 90.0F;

    public static final int GAZE_FIRE = 30;
    public static final int GAZE_END = 76;
    public static final int GAZE_LENGTH = 90;
    public static final float GAZE_RANGE = 160.0F;

    public static final int RIP_PLUNGE = 18;
    public static final int RIP_THROW = 46;
    public static final int RIP_LENGTH = 64;
    public static final float RIP_RADIUS = 7.0F;
    public static final float RIP_SPEED = 3.0F;

    public static final int STARFALL_FROM = 20;
    public static final int STARFALL_TO = 110;
    public static final int STARFALL_EVERY = 4;
    public static final int STARFALL_LENGTH = 124;

    // GRAVITY: the lift and the slam
    public static final int GRAVITY_LIFT = 14;  // wind-up: take hold of the world
    public static final int GRAVITY_CRUSH = 74; // the slam lands
    public static final int GRAVITY_LENGTH = 92;
    public static final float GRAVITY_RADIUS = 70.0F;

    // STASIS: the clap that freezes the world, and the release
    public static final int STASIS_CLAP = 22;
    public static final int STASIS_RESUME = 92;
    public static final int STASIS_LENGTH = 110;
    public static final float STASIS_RADIUS = 80.0F;

    // THE DIVE: climb, then strike
    public static final int DIVE_RISE = 24;
    public static final int DIVE_STRIKE = 44;
    public static final int DIVE_LENGTH = 64;

    public static final int SCREAM_CRY = 16; // the open mouth, to the frame
    public static final int SCREAM_LENGTH = 50;

    public static final int SUMMON_MARK = 12;   // the gesture, to the frame
    public static final int SUMMON_CALL = 32;   // the call, to the frame
    public static final int SUMMON_LENGTH = 52;
    public static final int SUMMON_MOST = 3;

    public static final int ROAR_CRY = 20;      // the cry, to the frame
    public static final int ROAR_LENGTH = 66;
    public static final float ROAR_RADIUS = 96.0F;
    public static final int ROAR_BUFF_TICKS = 600;

    // BLACK HOLE: rise, gather, implode
    public static final int BLACK_HOLE_RISE = 30;
    public static final int BLACK_HOLE_SET = 150;      // fully gathered, to the frame
    public static final int BLACK_HOLE_IMPLODE = 510;  // the collapse, to the frame
    public static final int BLACK_HOLE_LENGTH = 540;   // 27s total
    public static final float BLACK_HOLE_HEIGHT = 40.0F;
    public static final float BLACK_HOLE_PULL = 170.0F;   // the pull's reach; nothing beyond it is pulled
    public static final float BLACK_HOLE_CORE = 14.0F;
    public static final float BLACK_HOLE_LETHAL = 45.0F;
    public static final float BLACK_HOLE_REACH = 110.0F;
    public static final float BLACK_HOLE_LIFT = 36.0F;
    public static final float BLACK_HOLE_COLLAPSE_LIFT = 64.0F;
    public static final int BLACK_HOLE_COLLAPSE = 40;
    public static final float BLACK_HOLE_MOST = 1.6F;

    private EnderColossusMoves() {
    }

    // How long a move lasts, in ticks
    public static int length(int action) {
        switch (action) {
            case BLINK:
                return BLINK_LENGTH;
            case CLAWS:
                return CLAWS_LENGTH;
            case GRASP:
                return GRASP_LENGTH;
            case RIFT:
                return RIFT_LENGTH;
            case GAZE:
                return GAZE_LENGTH;
            case RIP:
                return RIP_LENGTH;
            case STARFALL:
                return STARFALL_LENGTH;
            case GRAVITY:
                return GRAVITY_LENGTH;
            case STASIS:
                return STASIS_LENGTH;
            case DIVE:
                return DIVE_LENGTH;
            case SCREAM:
                return SCREAM_LENGTH;
            case BLACK_HOLE:
                return BLACK_HOLE_LENGTH;
            case SUMMON:
                return SUMMON_LENGTH;
            case ROAR:
                return ROAR_LENGTH;
            default:
                return 0;
        }
    }

    // How far the jaw hangs open at this age of a move
    public static float jaw(int action, float age) {
        switch (action) {
            case GRASP:
                // The jaw hangs open only while held, from age 34 up to but not including 70.
                return age >= GRASP_HELD && age < GRASP_HURL ? 0.25F : 0.0F;
            case GAZE:
                // The jaw opens over ticks 0-30, holds at 0.35 until 76, and is shut by 90.
                return 0.35F * ramp(age, 0.0F, GAZE_FIRE) * (1.0F - ramp(age, GAZE_END, GAZE_LENGTH));
            case STARFALL:
                return 0.3F * ramp(age, 0.0F, STARFALL_FROM) * (1.0F - ramp(age, STARFALL_TO, STARFALL_LENGTH));
            case SCREAM:
                return age < SCREAM_CRY
                        ? 0.3F * ramp(age, 0.0F, SCREAM_CRY)
                        : 0.85F * (1.0F - ramp(age, 34.0F, SCREAM_LENGTH));
            case BLACK_HOLE:
                // The jaw sits at 0.25 until tick 30 and widens to 0.65 by 150. It meets the
                // closing branch at 0.65 on tick 510, so there is no jump there.
                return age < BLACK_HOLE_IMPLODE
                        ? 0.25F + 0.4F * gathered(age)
                        : 0.65F * (1.0F - ramp(age, BLACK_HOLE_IMPLODE, BLACK_HOLE_LENGTH));
            case SUMMON:
                // The literal 40 must stay between SUMMON_CALL and SUMMON_LENGTH.
                return 0.3F * ramp(age, 0.0F, SUMMON_CALL) * (1.0F - ramp(age, 40.0F, SUMMON_LENGTH));
            case ROAR:
                return age < ROAR_CRY
                        ? 0.35F * ramp(age, 0.0F, ROAR_CRY)
                        : 1.0F - ramp(age, 46.0F, ROAR_LENGTH);
            default:
                return 0.0F;
        }
    }

    // How far the black hole has gathered, 0 to 1
    public static float gathered(float age) {
        // This is 0 before tick 30 and 1 from tick 150; at tick 90 it is 0.5.
        return ramp(age, BLACK_HOLE_RISE, BLACK_HOLE_SET);
    }

    // The black hole's pull at this distance, stronger up close and doubled
    // while it collapses
    public static double holePull(double distance, float grown, boolean collapsing) {
        // Past the reach there is no pull at all. Just inside it the pull is still 0.02 times
        // grown, so the pull steps down to zero at the edge.
        if (distance >= BLACK_HOLE_PULL) {
            return 0.0;
        }
        // Closeness is 1 at the centre and 0 at the edge. At distance 85 it is 0.5, giving 0.02 +
        // 0.12 * 0.25 = 0.05 per unit of grown; at the centre the pull is 0.14, or 0.28 while
        // collapsing.
        double closeness = 1.0 - distance / BLACK_HOLE_PULL;
        return (0.02 + 0.12 * closeness * closeness) * grown * (collapsing ? 2.0 : 1.0);
    }

    // Smoothstep from 0 at `from` to 1 at `to`
    static float ramp(float t, float from, float to) {
        // An empty or reversed range becomes a step at `to`, which avoids dividing by zero.
        if (to <= from) {
            return t >= to ? 1.0F : 0.0F;
        }
        float f = (t - from) / (to - from);
        // Clamping makes ages before `from` give 0 and ages after `to` give 1. At the midpoint f =
        // 0.5 gives 0.5, and a quarter of the way gives 0.15625.
        f = Math.max(0.0F, Math.min(1.0F, f));
        return f * f * (3.0F - 2.0F * f);
    }
}
