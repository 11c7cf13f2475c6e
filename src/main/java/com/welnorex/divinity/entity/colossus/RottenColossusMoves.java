package com.welnorex.divinity.entity.colossus;

/**
 * The Rotting Colossus's repertoire, and the few pure rules the rig needs, kept where they can
 * be tested without Minecraft.
 *
 * <p>Move ids are plain ints; the timings below are in ticks from the start of a move.
 */
public final class RottenColossusMoves {

    /**
     * Move ids run 0 to 15, and only length and gripped switch on them. An id missing from both
     * runs with no fixed length and holds nothing.
     */
    public static final int NONE = 0;
    public static final int WHIP = 1;
    public static final int GRAB = 2;
    /** The foe held up, slammed down twice and thrown. */
    public static final int HOLD = 3;
    /** A cord shot out at the foe and reeled back in. */
    public static final int TENDON = 4;
    /** One foot driven down three times, stone walking away from it. */
    public static final int SEISME = 5;
    /** A leap at the foe, ended by {@link #LAND}. */
    public static final int LEAP = 6;
    /** Impact of a leap. */
    public static final int LAND = 7;
    /** The foe held, with no fixed length. */
    public static final int CLUTCH = 8;
    /** The foe under its hand, the other driving in. */
    public static final int CRUSH = 9;
    /** A roar that rouses lesser giants. */
    public static final int ROAR = 10;
    /** The foe taken into its hand, and flung. */
    public static final int PICK = 11;
    /** The arm raised high, then thrown across the sweep. */
    public static final int LASH = 12;
    /** Staggered. */
    public static final int STAGGER = 13;
    /** Reaching down and pulling something up out of the ground. */
    public static final int EXHUME = 14;
    /** Six blows into the ground, then a final one. */
    public static final int POUND = 15;

    // The whip.
    public static final int WHIP_WIND = 13;
    public static final int WHIP_FROM = 14;
    public static final int WHIP_CRACK = 20;
    public static final int WHIP_TO = 26;
    public static final int WHIP_LENGTH = 42;
    /** How far the whip reaches, in blocks. */
    public static final float WHIP_REACH = 34.0f;
    /** How far below it the whip still strikes. */
    public static final float WHIP_GROUND = 18.0f;
    /** How far above it the whip still strikes. */
    public static final float WHIP_HIGH = 32.0f;
    /** How far either side of the swing line it deals damage. */
    public static final float WHIP_THICK = 3.0f;

    // The lash, which crosses the body rather than circling it.
    public static final int LASH_RAISE = 15;
    public static final int LASH_FROM = 18;
    public static final int LASH_IMPACT = 25;
    public static final int LASH_LENGTH = 46;
    public static final float LASH_WIDE = 4.5f;
    public static final float LASH_HIGH = 4.0f;
    public static final float LASH_REACH = 32.0f;

    // The grab. A grip, not a strike.
    public static final int GRAB_LOCK = 8;
    public static final int GRAB_CLOSE = 15;
    public static final int GRAB_LENGTH = 32;
    /** How far the fingers reach around. */
    public static final float GRAB_CATCH = 7.0f;
    public static final float GRAB_REACH = 28.0f;

    // The hold: it lifts the foe, slams it down twice and throws it.
    public static final int HOLD_LIFT = 12;
    public static final int HOLD_SLAM_1 = 24;
    public static final int HOLD_SLAM_2 = 44;
    public static final int HOLD_THROW = 68;
    public static final int HOLD_LENGTH = 84;

    // The pound: fists together and up, then six blows into the ground and a final one.
    public static final int POUND_LIFT = 14;
    public static final int POUND_HOLD = 34;
    /**
     * These are the ticks of the six small blows, with gaps of 10, 9, 8, 7 and 6. poundBlow
     * matches a tick exactly and returns its index here, so the final blow gets this array's
     * length, 6.
     */
    public static final int[] POUND_BLOWS = {42, 52, 61, 69, 76, 82};
    public static final int POUND_RAISE = 96;
    public static final int POUND_FINAL = 104;
    public static final int POUND_RELEASE = 108;
    public static final int POUND_LENGTH = 132;
    /** The reach of the smaller blows. */
    public static final float POUND_SHOCK = 12.0f;
    /** The reach of the final blow. */
    public static final float POUND_FINAL_SHOCK = 20.0f;
    public static final float POUND_DEEPER = 0.6f;
    /** The crater of the smaller blows. */
    public static final float POUND_CRATER = 3.5f;

    /** The crater of the final blow. */
    public static final float POUND_FINAL_CRATER = 7.0f;

    // The tendon.
    public static final int TENDON_TEAR = 10;
    public static final int TENDON_LOCK = 24;
    public static final int TENDON_THROW = 28;
    /** How far the cord reaches. */
    public static final float TENDON_RANGE = 130.0f;
    /** How close the claw has to come to catch the foe. */
    public static final float TENDON_NEAR = 24.0f;
    /** Blocks per tick the claw flies out. */
    public static final float TENDON_SPEED = 6.0f;
    /** Blocks per tick the caught foe is reeled in. */
    public static final float TENDON_REEL_SPEED = 3.5f;
    /** How fast a called tendon flies back empty. */
    public static final float TENDON_RETURN_SPEED = 9.0f;
    /** How close the claw has to be to be taken back. */
    public static final float TENDON_CATCH = 3.0f;

    // The seisme: three stomps, each sending out its own wave.
    public static final int[] SEISME_STOMPS = {20, 40, 60};
    /**
     * Each entry is the radius at which a stomp's wave stops, paired by index with SEISME_STOMPS.
     * Both arrays must keep the same length, or wave and inWave index out of bounds.
     */
    public static final float[] SEISME_RADII = {30.0f, 45.0f, 60.0f};
    public static final int SEISME_LENGTH = 92;
    /** The wave moves outward this fast, in blocks a tick. */
    public static final float WAVE_SPEED = 2.2f;
    /** How thick the wall of stone is. */
    public static final float WAVE_THICKNESS = 4.5f;
    public static final float WAVE_HIGH = 2.5f;

    // The leap.
    public static final int LEAP_LOCK = 14;
    public static final int LEAP_LAUNCH = 18;
    /** How far it is prepared to leap. */
    public static final float LEAP_RANGE = 120.0f;
    public static final float LEAP_HEIGHT = 100.0f;
    /** Within this of the aim point it struck. */
    public static final float LEAP_CATCH = 8.0f;
    public static final int LEAP_MAX_FLIGHT = 120;
    public static final int LAND_LENGTH = 24;
    /** How far from the landing spot the impact reaches. */
    public static final float LAND_RADIUS = 22.0f;

    // The crush.
    public static final int CRUSH_IMPACT = 6;
    public static final int CRUSH_LENGTH = 28;

    // The roar.
    public static final int ROAR_CRY = 22;
    public static final int ROAR_LENGTH = 70;
    public static final float ROAR_GROUND = 40.0f;
    public static final float ROAR_RAGE = 120.0f;
    public static final int RAGE_TICKS = 300;
    public static final int ROAR_GIANTS = 3;
    public static final float ROAR_GIANTS_NEAR = 18.0f;
    public static final float ROAR_GIANTS_FAR = 28.0f;
    public static final int RISE_TICKS = 30;

    // The pick.
    public static final int PICK_GRAB = 16;
    public static final int PICK_HELD = 28;
    public static final int PICK_LOCK = 40;
    public static final int PICK_THROW = 44;
    public static final int PICK_LENGTH = 60;
    public static final float PICK_REACH = 30.0f;
    public static final float PICK_RANGE = 220.0f;
    public static final float PICK_SPEED = 5.0f;

    // The exhumation.
    public static final int EXHUME_PLUNGE = 18;
    public static final int EXHUME_PULL = 34;
    public static final int EXHUME_UP = 52;
    public static final int EXHUME_SET = 66;
    public static final int EXHUME_LENGTH = 80;
    /** How far in front of its centre what it dragged up is set down. */
    public static final float EXHUME_AHEAD = 13.0f;
    public static final float EXHUME_SIDE = 7.0f;

    /** The most lesser giants at once. */
    public static final int GIANTS_AT_ONCE = 4;
    /** How many it can keep around. */
    public static final int GIANTS_AROUND = 10;
    public static final float GIANTS_AROUND_RADIUS = 120.0f;

    /** Ticks spent staggered. */
    public static final int STAGGER_LENGTH = 40;

    private RottenColossusMoves() {}

    /** Ticks a move runs for, or 0 for one without a fixed length. */
    public static int length(int move) {
        // TENDON, LEAP, CLUTCH and NONE have no case, so they fall to 0, the value for a move with
        // no fixed length.
        return switch (move) {
            case WHIP -> WHIP_LENGTH;
            case GRAB -> GRAB_LENGTH;
            case HOLD -> HOLD_LENGTH;
            case SEISME -> SEISME_LENGTH;
            case LAND -> LAND_LENGTH;
            case CRUSH -> CRUSH_LENGTH;
            case ROAR -> ROAR_LENGTH;
            case PICK -> PICK_LENGTH;
            case LASH -> LASH_LENGTH;
            case STAGGER -> STAGGER_LENGTH;
            case EXHUME -> EXHUME_LENGTH;
            case POUND -> POUND_LENGTH;
            default -> 0;
        };
    }

    /** How firmly the foe is held, 0..1, at the given age of a move. */
    public static float gripped(int move, float phase) {
        // Each grip eases in and out through ramp over a few ticks instead of snapping. HOLD,
        // POUND, CLUTCH and CRUSH are fully held from tick 0. GRAB reaches full grip at tick 16
        // and keeps it; tick 14 gives 0.5. PICK is fully held from tick 17 to 44 and let go by 48.
        return switch (move) {
            case GRAB -> ramp(phase, GRAB_LOCK + 4, GRAB_CLOSE + 1);
            case POUND -> 1.0f - ramp(phase, POUND_RELEASE, POUND_RELEASE + 4);
            case HOLD -> (1.0f - ramp(phase, HOLD_THROW, HOLD_THROW + 4));
            case CLUTCH, CRUSH -> 1.0f;
            case PICK -> ramp(phase, PICK_GRAB - 3, PICK_GRAB + 1)
                    * (1.0f - ramp(phase, PICK_THROW, PICK_THROW + 4));
            case TENDON -> ramp(phase, 2.0f, 6.0f)
                    * (1.0f - ramp(phase, TENDON_THROW, TENDON_THROW + 3));
            case EXHUME -> ramp(phase, EXHUME_PULL - 4, EXHUME_PULL)
                    * (1.0f - ramp(phase, EXHUME_SET, EXHUME_SET + 4));
            default -> 0.0f;
        };
    }

    /**
     * The result is 0 at or before from and 1 at or after to, smoothed in between. Equal or
     * reversed bounds never reach the division, so they give a plain step.
     */
    private static float ramp(float t, float from, float to) {
        if (t <= from) return 0.0f;
        if (t >= to) return 1.0f;
        return smoothstep((t - from) / (to - from));
    }

    /**
     * This is 3c² − 2c³ with c clamped to 0..1, so 0.25 gives 0.15625 and 0.5 gives 0.5. Its slope
     * is zero at both ends.
     */
    private static float smoothstep(float x) {
        float c = Math.max(0.0f, Math.min(1.0f, x));
        return c * c * (3.0f - 2.0f * c);
    }

    /** Which blow a pound is on at this age, the final one being the count of small ones, or -1 if none. */
    public static int poundBlow(int phase) {
        // Only an exact tick counts. 42 gives 0, 82 gives 5, POUND_FINAL (104) gives 6, and 43
        // gives -1.
        for (int i = 0; i < POUND_BLOWS.length; i++) if (phase == POUND_BLOWS[i]) return i;
        return phase == POUND_FINAL ? POUND_BLOWS.length : -1;
    }

    /** The radius one wave has reached, or -1 if it has not been struck yet or is spent. */
    public static float wave(int what, float phase) {
        // what is a stomp index, 0..2. Stomp 0 strikes at tick 20, so phase 30 gives r = 22. The
        // first wave is spent past 34.5, its radius plus thickness, about 15.7 ticks after the
        // stomp.
        float since = phase - SEISME_STOMPS[what];
        if (since < 0.0f) return -1.0f;
        float r = since * WAVE_SPEED;
        // Spent once it has walked past its own radius.
        if (r > SEISME_RADII[what] + WAVE_THICKNESS) return -1.0f;
        return r;
    }

    /** Whether something at this distance stands in a wave of radius r. */
    public static boolean inWave(float r, float distance, int what) {
        // The wall is WAVE_THICKNESS wide and centred on r, so r = 22 covers 19.75 to 24.25.
        // Nothing beyond the stomp's own radius is hit, even while wave still reports r out to
        // radius plus thickness.
        return r >= 0.0f && distance <= SEISME_RADII[what] && Math.abs(distance - r) <= WAVE_THICKNESS / 2.0f;
    }

    /** The flight a leap of a given ground length takes, in ticks, clamped to 12..32. */
    public static int leapFlight(double groundDistance) {
        // The flight is one tick per 4.5 blocks, clamped before truncation. 90 blocks gives 20
        // ticks, anything under 54 gives 12, and 144 or more gives 32.
        return (int) Math.max(12, Math.min(32, groundDistance / 4.5));
    }

    /** Height of a leap's arc for a given horizontal distance. */
    public static double leapArc(double horizontal) {
        // The arc is 8 blocks plus 0.12 per block of distance, so a 100-block leap peaks 20 above
        // the straight line.
        return 8.0 + 0.12 * horizontal;
    }

    /** The position along the flight: the straight line, carried up by a parabola of the given arc height. */
    public static void leapAt(double[] from, double[] to, double arc, double t, double[] out) {
        // t is clamped to 0..1. 4c(1 − c) is 0 at both ends and 1 at c = 0.5, so arc is the height
        // added at the midpoint. For y from 0 to 10 with arc 20, t = 0.5 gives 25. All three
        // arrays need at least three entries.
        double c = Math.max(0.0, Math.min(1.0, t));
        out[0] = from[0] + (to[0] - from[0]) * c;
        out[1] = from[1] + (to[1] - from[1]) * c + arc * 4.0 * c * (1.0 - c);
        out[2] = from[2] + (to[2] - from[2]) * c;
    }

    /** The cord's droop at a fraction along it: none at the ends, deepest in the middle. */
    public static float cordSag(float fraction, float extension, byte phase) {
        // Phase 2 sags most, phase 1 least, and any other value takes 0.05. 4f(1 − f) peaks at 1
        // mid-cord, so fraction 0.5 with extension 40 in phase 2 gives 3.6.
        float droop = phase == 2 ? 0.09f
                : phase == 1 ? 0.02f : 0.05f;
        return droop * extension * 4.0f * fraction * (1.0f - fraction);
    }

    /**
     * The cord's side-to-side wave: none at the ends, and only as much as the state of the cord asks.
     */
    public static float cordSway(float fraction, float extension, byte phase, float spin) {
        // Phase 0 sways most, phase 2 less, and any other value takes 0.012.
        float sway = phase == 0 ? 0.045f
                : phase == 2 ? 0.030f : 0.012f;
        // About 3.2 waves run along the cord, and spin slides them along it. sin(πf) pins both
        // ends to zero, and (1 − 0.5f) shrinks the swing toward the far end.
        float sine = (float) Math.sin((fraction * 3.2f - spin * 0.55f) * Math.PI * 2.0);
        return sway * extension * sine * (float) Math.sin(Math.PI * fraction) * (1.0f - 0.5f * fraction);
    }
}
