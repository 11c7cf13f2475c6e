/*
 * Holds the spider colossus's action ids and the tick timings and distances for each of its moves,
 * all as static constants. The static methods read only these constants. length gives a timed
 * action's total ticks, leap and wind mark the leaps and their wind-up, and airborne combines the
 * two. inSnatch tests a target offset against the snatch reach. SNATCH_FROM_Z is read from
 * SpiderColossusShape, so initialising this class also initialises that one.
 */
package com.welnorex.divinity.entity.colossus;

/**
 * Action ids, timings and ranges for the spider colossus.
 */
public final class SpiderColossusMoves {

    private SpiderColossusMoves() {}

    // ---------------------------------------------------------------- calls

    public static final int BITE = 1;
    public static final int POUNCE = 3;
    public static final int HOP = 4;
    public static final int DODGE = 5;

    /** The plunge from above. */
    public static final int DIVE = 6;

    /** Landing after a leap. */
    public static final int LAND = 7;

    public static final int THREAT = 8;
    public static final int SWEEP = 9;
    public static final int SPRAY = 10;
    public static final int SPIT = 11;
    public static final int WEBS = 12;
    public static final int EGGS = 13;
    public static final int FEAST = 14;
    public static final int TETHER = 15;
    public static final int SNATCH = 16;

    /**
     * Total ticks of each timed action, for example 28 for BITE. Any id without a case returns 0,
     * and that includes every leap, LAND, FEAST and TETHER.
     */
    public static int length(int action) {
        switch (action) {
            case BITE:
                return BITE_LENGTH;
            case THREAT:
                return THREAT_LENGTH;
            case SWEEP:
                return SWEEP_LENGTH;
            case SPRAY:
                return SPRAY_LENGTH;
            case SPIT:
                return SPIT_LENGTH;
            case WEBS:
                return WEBS_LENGTH;
            case EGGS:
                return EGGS_LENGTH;
            case SNATCH:
                return SNATCH_LENGTH;
            default:
                return 0;
        }
    }

    /** Whether the action is one of the leaps. */
    public static boolean leap(int action) {
        // LAND is not a leap here, so airborne and wind treat it like any ground action.
        return action == POUNCE || action == HOP || action == DODGE || action == DIVE;
    }

    // ----------------------------------------------------------------- leap

    /** Ticks of wind-up before a pounce leaves the ground. */
    public static final int POUNCE_WIND = 14;

    /**
     * The wind-ups rise in the order DODGE 3, HOP 5, POUNCE 14, DIVE 22, and crouchFor's depths
     * follow the same order.
     */
    public static final int HOP_WIND = 5;
    public static final int DODGE_WIND = 3;
    /** Ticks of wind-up before a dive leaves the ground. */
    public static final int DIVE_WIND = 22;

    public static final double POUNCE_SPEED = 3.2;
    public static final double HOP_SPEED = 2.6;
    public static final double DODGE_SPEED = 3.0;

    public static final double POUNCE_MIN = 24.0;

    public static final double POUNCE_RANGE = 72.0;
    public static final int HOPS = 4;
    public static final double HOP_MOST = 50.0;
    public static final double HOP_ROUND = 30.0;
    public static final double HOP_LAST = 17.0;
    public static final double DODGE_FAR = 22.0;

    /** The dive peaks this far above the higher of its start and its target. */
    public static final double DIVE_HIGH = 64.0;

    /** Ticks of the dive's rise, its hang at the top, and its fall. */
    public static final int DIVE_RISE = 26;

    /**
     * SpiderJumps.dive makes a dive last DIVE_RISE + DIVE_HANG + ceil(DIVE_FALL * sqrt(high /
     * DIVE_HIGH)) ticks. A level dive has high 64, so it lasts 26 + 8 + 11 = 45 ticks. A start 36
     * above the target gives high 100 and a fall of ceil(11 * 1.25) = 14 ticks.
     */
    public static final int DIVE_HANG = 8;
    public static final int DIVE_FALL = 11;
    public static final double DIVE_MIN = 30.0;
    public static final double DIVE_RANGE = 90.0;

    public static final int LAND_HARD = 16;

    public static final int LAND_SOFT = 8;
    public static final int LAND_BLEND = 8;

    public static final int TAKE_OFF = 4;

    // ----------------------------------------------------------------- bite

    public static final int BITE_REAR = 9;

    /**
     * BITE_FROM to BITE_TO, ticks 10 to 14, lie inside the 28 ticks of BITE_LENGTH.
     */
    public static final int BITE_FROM = 10;

    public static final int BITE_TO = 14;
    public static final int BITE_LENGTH = 28;
    public static final double BITE_REACH = 5.0;
    public static final double BITE_RADIUS = 4.5;

    // --------------------------------------------------------------- threat

    public static final int THREAT_REAR = 14;

    /** Ticks of the threat's stabs. */
    public static final int[] STABS = {22, 29, 36, 43};

    /**
     * Runs past the last of STABS at tick 43.
     */
    public static final int THREAT_LENGTH = 54;

    public static final int STAB_DOWN = 3;

    public static final double STAB_RADIUS = 4.5;
    public static final double THREAT_NEAR = 18.0;
    public static final double THREAT_FAR = 40.0;

    // ---------------------------------------------------------------- sweep

    public static final int SWEEP_FROM = 10;

    public static final int SWEEP_TO = 19;
    public static final int SWEEP_LENGTH = 30;
    public static final double SWEEP_NEAR = 35.0;
    public static final double SWEEP_FAR = 44.0;

    // ---------------------------------------------------------------- spray

    public static final int SPRAY_REAR = 12;
    public static final int SPRAY_FROM = 14;
    public static final int SPRAY_TO = 40;
    public static final int SPRAY_LENGTH = 50;

    public static final double SPRAY_RANGE = 46.0;

    public static final double SPRAY_WIDE = 24.0;
    public static final double SPRAY_NEAR = 14.0;
    public static final double SPRAY_FAR = 40.0;

    // ----------------------------------------------------------------- spit

    public static final int[] SPITS = {16, 24, 32};

    /**
     * Ends 10 ticks after the last of SPITS at 32.
     */
    public static final int SPIT_LENGTH = 42;
    public static final double SPIT_NEAR = 30.0;
    public static final double SPIT_FAR = 90.0;

    // ----------------------------------------------------------------- web

    public static final int RAISE = 12;

    /**
     * Each web shot falls after RAISE at 12 and before WEBS_LENGTH at 40.
     */
    public static final int[] WEB_SHOTS = {16, 20, 24, 28};
    public static final int WEBS_LENGTH = 40;
    public static final double WEBS_NEAR = 20.0;
    public static final double WEBS_FAR = 70.0;

    // ---------------------------------------------------------------- eggs

    public static final int[] EGG_THROWS = {18, 28};

    /**
     * Both EGG_THROWS, at 18 and 28, fall inside these 40 ticks.
     */
    public static final int EGGS_LENGTH = 40;
    public static final double EGGS_NEAR = 24.0;
    public static final double EGGS_FAR = 64.0;
    public static final int HATCH = 100;

    // --------------------------------------------------------------- tether

    public static final int TETHER_RAISE = 10;

    public static final int TETHER_SHOT = 14;
    public static final double TETHER_SPEED = 4.5;
    public static final double TETHER_RANGE = 100.0;
    public static final double TETHER_REEL = 1.6;
    public static final int TETHER_PULL = 16;
    public static final double TETHER_BACK = 3.0;
    public static final double TETHER_NEAR = 30.0;
    public static final double TETHER_FAR = 90.0;
    public static final int TETHER_MOST = 220;

    // ----------------------------------------------------------------- feast

    public static final int FEAST_TAKE = 8;
    public static final int FEAST_BITES = 14;
    public static final int FEAST_EVERY = 2;
    public static final int FEAST_MOST = 300;
    public static final int FEAST_HEARD = 6;
    public static final int FEAST_VENOM = 20;

    // --------------------------------------------------------------- snatch

    public static final int SNATCH_TAKE = 5;

    public static final int SNATCH_DRAWN = 15;
    public static final int SNATCH_BITE = 20;
    public static final int SNATCH_DROP = 26;
    public static final int SNATCH_LENGTH = 36;

    /** Farthest a snatch reaches. */
    public static final double SNATCH_REACH = 38.0;

    /**
     * inSnatch uses SNATCH_ANGLE as the most degrees off straight ahead. Inside a flat distance of
     * SNATCH_OVER, the angle is not checked.
     */
    public static final double SNATCH_ANGLE = 80.0;
    public static final double SNATCH_OVER = 10.0;

    /** Lowest a target may sit below and still be snatched. */
    public static final double SNATCH_LOW = -10.0;

    public static final double SNATCH_CATCH = 9.0;
    public static final float SNATCH_TURN = 16.0F;

    public static final float SNATCH_FROM_Y = 12.6F;

    /**
     * HIP_Z[0] is an array element rather than a compile-time constant, so this is read from
     * SpiderColossusShape when the class initialises and holds the front hip pair's Z, -5.
     */
    public static final float SNATCH_FROM_Z = SpiderColossusShape.HIP_Z[0];

    /**
     * Offsets are taken relative to the colossus facing. Reach is checked in 3D against squared
     * lengths. For example, ahead 20, aside 20, up 0 gives a flat distance of about 28.3, which is
     * under 38, and an angle of 45 degrees, which is under 80, so the result is true. Ahead -5,
     * aside 5 gives a flat distance of about 7.1, which is under SNATCH_OVER, so it is true even
     * though the target is behind.
     */
    public static boolean inSnatch(double ahead, double aside, double up) {
        double flat = Math.sqrt(ahead * ahead + aside * aside);
        if (flat * flat + up * up > SNATCH_REACH * SNATCH_REACH) {
            return false;
        }
        if (up < SNATCH_LOW) {
            return false;
        }
        // close enough counts whatever the angle
        if (flat < SNATCH_OVER) {
            return true;
        }
        // Because aside is made positive, atan2 gives 0 to 180 degrees. Any target behind is past
        // 90 degrees and fails unless it was caught by the SNATCH_OVER check.
        return Math.toDegrees(Math.atan2(Math.abs(aside), ahead)) <= SNATCH_ANGLE;
    }

    // -------------------------------------------------------------- hunting

    public static final double UNDER = 13.0;
    public static final double HUNT_NEAR = 34.0;
    public static final double HUNT_FAR = 58.0;
    public static final double RUN = 1.8;
    public static final float TURN = 8.0F;
    public static final double NEAR_SENSE = 24.0;
    public static final int MINIONS = 6;
    public static final int SAC_LEAST = 1;
    public static final int SAC_MOST = 2;

    // --------------------------------------------------------------- timing

    /** Whether a leap has left the ground by this age. */
    public static boolean airborne(int action, float age) {
        // age is compared to whole-tick wind-ups, so a pounce is airborne at 14.0 but not at 13.9.
        // Non-leaps are never airborne, even though wind gives them 0.
        return leap(action) && age >= wind(action);
    }

    /**
     * Returns 0 for any id that is not a leap. airborne relies on its leap check, not on this
     * value, to exclude them.
     */
    public static int wind(int action) {
        switch (action) {
            case POUNCE:
                return POUNCE_WIND;
            case HOP:
                return HOP_WIND;
            case DODGE:
                return DODGE_WIND;
            case DIVE:
                return DIVE_WIND;
            default:
                return 0;
        }
    }

    /** Depth of the crouch before a leap leaves, 0..1. */
    public static float crouchFor(int action) {
        // The depth grows with the wind-up length: DODGE at 0.35 has the shortest wind-up and DIVE
        // at 1.0 the longest. Any id that is not a leap gets no crouch.
        switch (action) {
            case POUNCE:
                return 0.85F;
            case HOP:
                return 0.5F;
            case DODGE:
                return 0.35F;
            case DIVE:
                return 1.0F;
            default:
                return 0.0F;
        }
    }
}
