/*
 * Holds the skeleton colossus's move table: integer move ids, per-move tick timings and distances,
 * and curves that take a move id and the move's age in ticks. length and archery are the base
 * lookups. loose, loosesAt, drawn, arrowInHand and gripped build on archery and on the smoothstep
 * ramp to turn a tick count into a release event or a 0-to-1 pose weight. vaultAt, flungAt and lob
 * are geometry helpers that write x, y, z into a caller-supplied array. Nothing is stored between
 * calls, so the functions may be called in any order.
 */
package com.welnorex.divinity.entity.colossus;

/**
 * The skeleton colossus's moves as pure functions. It reads no world state: move ids, timings in
 * ticks, and the shapes of the archery, grip and flight curves.
 */
public final class SkeletonColossusMoves {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private SkeletonColossusMoves() {}

    // --- move ids --------------------------------------------------------------------------------

    public static final int NONE = 0;

    /**
     * Ids are not in numeric order, but each must stay distinct: the switches below use them as
     * case labels, and a duplicate label would not compile.
     */
    public static final int SHOT = 1;
    public static final int VOLLEY = 16;
    public static final int FAN = 2;
    public static final int BURST = 17;
    public static final int RAIN = 3;
    public static final int KICK = 18;
    public static final int SIEGE = 4;
    public static final int LAND = 10;
    public static final int ROAR = 11;
    public static final int PICK = 12;
    public static final int EXHUME = 13;
    public static final int SWEEP = 5;
    public static final int HEEL = 6;
    public static final int GRAB = 7;
    public static final int HOLD = 8;
    public static final int VAULT = 9;
    public static final int NOCK = 14;
    public static final int STAGGER = 15;
    public static final int HARPOON = 19;
    public static final int REEL = 20;

    // --- tuning ----------------------------------------------------------------------------------

    public static final int RISE_TICKS = 30;

    /**
     * Ticks counted from the move's start, in rising order: the arrow is taken at 5, nocked at 10,
     * fully drawn at 15 and loosed at 17, and the move ends at 28; archery returns the first four
     * as indices 0 to 3.
     */
    public static final int SHOT_TAKE = 5;
    public static final int SHOT_NOCK = 10;
    public static final int SHOT_DRAWN = 15;
    public static final int SHOT_LOOSE = 17;
    public static final int SHOT_LENGTH = 28;

    public static final int VOLLEY_TAKE = 6;
    /** One entry per arrow of the volley. */
    public static final int[] VOLLEY_NOCKS = {11, 20, 28};

    /**
     * Entry i pairs with VOLLEY_NOCKS[i] and VOLLEY_LOOSES[i]; drawn loops over
     * VOLLEY_LOOSES.length and indexes the other two arrays with it, so all three must stay the
     * same length.
     */
    public static final int[] VOLLEY_DRAWS = {15, 23, 31};

    /**
     * loosesAt fires at each of these ticks (17, 25, 33), loose returns the last one, 33, and
     * arrowInHand leaves the hand empty for two ticks after each.
     */
    public static final int[] VOLLEY_LOOSES = {17, 25, 33};

    public static final int VOLLEY_LENGTH = 44;

    public static final float VOLLEY_DODGE = 6F;

    public static final int FAN_TAKE = 6;
    public static final int FAN_NOCK = 12;
    public static final int FAN_DRAWN = 18;
    public static final int FAN_LOOSE = 20;
    public static final int FAN_LENGTH = 32;

    public static final int FAN_ARROWS = 5;
    public static final float FAN_SPREAD = 9F;

    public static final int BURST_TAKE = 6;
    public static final int BURST_NOCK = 12;
    public static final int BURST_DRAWN = 19;
    public static final int BURST_LOOSE = 21;
    public static final int BURST_LENGTH = 32;

    public static final float BURST_FUSE = 4.5F;

    public static final float BURST_RADIUS = 6.5F;

    public static final int RAIN_TAKE = 6;
    public static final int RAIN_NOCK = 12;
    public static final int RAIN_DRAWN = 18;
    public static final int RAIN_LOOSE = 20;
    public static final int RAIN_LENGTH = 34;

    public static final int RAIN_UP = 6;
    public static final int RAIN_DELAY = 22;
    public static final int RAIN_TICKS = 36;
    public static final float RAIN_RADIUS = 16F;
    public static final int RAIN_ARROWS = 44;
    public static final float RAIN_HEIGHT = 70F;
    public static final float RAIN_SPEED = 4.5F;

    /**
     * SIEGE_KNEEL and SIEGE_LOCK are not part of the archery row, which holds only take, nock,
     * drawn and loose (14, 20, 38, 44).
     */
    public static final int SIEGE_KNEEL = 12;
    public static final int SIEGE_TAKE = 14;
    public static final int SIEGE_NOCK = 20;
    public static final int SIEGE_DRAWN = 38;
    public static final int SIEGE_LOCK = 40;
    public static final int SIEGE_LOOSE = 44;
    public static final int SIEGE_LENGTH = 68;

    public static final float SIEGE_SPEED = 7.5F;
    public static final float SIEGE_RANGE = 180F;

    public static final float SIEGE_BORE = 1.7F;
    public static final float SIEGE_GROUND = 26F;
    public static final float SIEGE_BLAST = 6F;
    public static final float SIEGE_WIDE = 2.6F;

    public static final float ARROW_SPEED = 10F;

    public static final float ARROW_GRAVITY = 0.03F;
    public static final int ARROW_FLIGHT = 40;
    /** The arrow's hitbox radius. */
    public static final float ARROW_RADIUS = 0.7F;

    public static final float SHOT_RANGE = 140F;

    public static final float KEEP_NEAR = 40F;
    public static final float KEEP_FAR = 100F;

    /**
     * The harpoon has an archery row but no case in length, so length(HARPOON) returns 0.
     */
    public static final int HARPOON_TAKE = 8;
    public static final int HARPOON_NOCK = 15;
    public static final int HARPOON_DRAWN = 26;
    public static final int HARPOON_LOCK = 27;
    public static final int HARPOON_LOOSE = 29;
    public static final int HARPOON_WAIT = 70;

    public static final float HARPOON_SPEED = 5.5F;
    public static final float HARPOON_RANGE = 125F;
    public static final float HARPOON_NEAR = 24F;
    public static final float HARPOON_REEL_SPEED = 3.2F;
    public static final float HARPOON_RETURN_SPEED = 8F;
    public static final float HARPOON_CATCH = 1.6F;
    /** Where, along the rope, the knot sits ahead of the shaft's end. */
    public static final float HARPOON_KNOT_AHEAD = 2.5F;
    public static final int HARPOON_CUT_HITS = 2;

    /**
     * REEL has no case in length either, and gripped holds it at 1 for its whole duration.
     */
    public static final int REEL_MOST = 90;
    public static final float REEL_HAUL = 10F;

    // --- nock ---

    public static final int NOCK_BRING = 14;
    /**
     * NOCK has no archery row, so drawn and gripped give it their own cases, and loosesAt is false
     * for it at every age.
     */
    public static final int NOCK_DRAWN = 40;
    public static final int NOCK_LOOSE = 46;
    public static final int NOCK_LENGTH = 66;
    public static final float NOCK_DISTANCE = 72F;
    public static final float LAUNCH_SPEED = 3.6F;
    public static final float LAUNCH_RANGE = 170F;
    public static final float LAUNCH_GROUND = 14F;
    public static final float LAUNCH_BORE = 1.5F;

    // --- the fall ---

    public static final float CRASH_CRATER = 6.5F;
    public static final float CRASH_SHOCK = 18F;

    // --- kick ---

    public static final int KICK_WIND = 11;
    public static final int KICK_FROM = 12;
    public static final int KICK_TO = 17;
    public static final int KICK_LENGTH = 32;
    public static final float KICK_RADIUS = 3.2F;
    public static final float KICK_PUSH = 3.4F;
    public static final float KICK_LIFT = 1.5F;
    public static final float KICK_NEAR = 4F;
    public static final float KICK_FAR = 14F;

    // --- sweep ---

    public static final int SWEEP_WIND = 14;
    public static final int SWEEP_FROM = 15;
    public static final int SWEEP_TO = 24;

    public static final int SWEEP_LENGTH = 40;
    public static final float SWEEP_REACH = 28F;
    public static final float SWEEP_THICK = 2.5F;
    public static final float SWEEP_HIGH = 7F;

    // --- heel: stamp on a close circle ---

    public static final int HEEL_RAISE = 14;
    public static final int HEEL_STAMP = 19;

    public static final int HEEL_LENGTH = 36;
    public static final float HEEL_SHOCK = 13F;
    public static final float HEEL_CRUSH = 4.5F;

    // --- grab ---

    public static final int GRAB_LOCK = 8;
    public static final int GRAB_CLOSE = 15;
    public static final int GRAB_LENGTH = 32;
    public static final float GRAB_CATCH = 6F;
    public static final float GRAB_REACH = 22F;
    public static final float GRAB_LOW = 13F;

    // --- hold ---

    public static final int HOLD_LIFT = 12;

    /**
     * gripped keeps HOLD at 1 through both slams and eases it to 0 between HOLD_THROW (68) and
     * tick 72.
     */
    public static final int HOLD_SLAM_1 = 24;
    public static final int HOLD_SLAM_2 = 44;

    public static final int HOLD_THROW = 68;
    public static final int HOLD_LENGTH = 84;

    public static final float THROW_SEEK = 220F;
    public static final float THROW_FAR = 120F;

    public static final float THROW_SPEED = 3.4F;
    public static final float THROW_ARC = 0.22F;

    // --- vault ---

    public static final int VAULT_LAUNCH = 12;

    /**
     * With VAULT_LOOSE 19, VAULT_EVERY 2 and VAULT_ARROWS 3, loosesAt fires at ticks 19, 21 and
     * 23, while loose(VAULT) returns 19.
     */
    public static final int VAULT_FLIGHT = 18;
    public static final int VAULT_LOOSE = 19;

    public static final float VAULT_DISTANCE = 32F;
    public static final float VAULT_ARC = 13F;

    /** Arrows loosed mid-vault, one every {@link #VAULT_EVERY} ticks from {@link #VAULT_LOOSE}. */
    public static final int VAULT_ARROWS = 3;

    public static final int VAULT_EVERY = 2;

    // --- land ---

    public static final int LAND_LENGTH = 24;
    public static final float LAND_RADIUS = 16F;

    // --- roar ---

    public static final int ROAR_CRY = 22;

    public static final int ROAR_LENGTH = 70;

    public static final float ROAR_GROUND = 40F;
    public static final float ROAR_RAGE = 120F;

    public static final int RAGE_TICKS = 300;

    public static final int ROAR_GIANTS = 3;

    public static final float ROAR_GIANTS_NEAR = 20F;

    public static final float ROAR_GIANTS_FAR = 32F;

    // --- pick ---

    public static final int PICK_GRAB = 16;
    /**
     * gripped ramps the pick hold in from tick 13 to 17 and lets go from PICK_THROW (44) to 48.
     */
    public static final int PICK_HELD = 28;
    public static final int PICK_LOCK = 40;
    public static final int PICK_THROW = 44;
    public static final int PICK_LENGTH = 60;
    public static final float PICK_REACH = 26F;
    public static final float PICK_RANGE = 220F;
    public static final float PICK_SPEED = 5F;

    // --- exhume ---

    public static final int EXHUME_PLUNGE = 18;
    /**
     * gripped ramps the exhume hold in from tick 30 to 34 and releases it from EXHUME_SET (66) to
     * 70.
     */
    public static final int EXHUME_PULL = 34;
    public static final int EXHUME_UP = 52;
    public static final int EXHUME_SET = 66;
    public static final int EXHUME_LENGTH = 80;

    public static final float EXHUME_AHEAD = 11F;
    public static final float EXHUME_SIDE = 7F;

    public static final int GIANTS_AT_ONCE = 4;

    public static final int GIANTS_AROUND = 10;

    public static final float GIANTS_AROUND_RADIUS = 120F;

    // --- stagger ---

    public static final int STAGGER_LENGTH = 40;

    // --- timing ---------------------------------------------------------------------------------

    /** Fixed length of a move in ticks; 0 for moves whose length is decided elsewhere. */
    public static int length(int action) {
        // VAULT, HARPOON, REEL, NONE and any unknown id reach the default and return 0.
        switch (action) {
            case SHOT:
                return SHOT_LENGTH;
            case FAN:
                return FAN_LENGTH;
            case RAIN:
                return RAIN_LENGTH;
            case SIEGE:
                return SIEGE_LENGTH;
            case SWEEP:
                return SWEEP_LENGTH;
            case HEEL:
                return HEEL_LENGTH;
            case GRAB:
                return GRAB_LENGTH;
            case HOLD:
                return HOLD_LENGTH;
            case LAND:
                return LAND_LENGTH;
            case ROAR:
                return ROAR_LENGTH;
            case PICK:
                return PICK_LENGTH;
            case EXHUME:
                return EXHUME_LENGTH;
            case NOCK:
                return NOCK_LENGTH;
            case STAGGER:
                return STAGGER_LENGTH;
            case VOLLEY:
                return VOLLEY_LENGTH;
            case BURST:
                return BURST_LENGTH;
            case KICK:
                return KICK_LENGTH;
            default:
                return 0;
        }
    }

    /** The take, nock, drawn and loose ticks of a bow move (the volley's first arrow), or null. */
    public static int[] archery(int action) {
        // A new array is built on each call, so a caller may change it freely; NOCK, VAULT and the
        // melee moves get null, and callers must handle them on their own.
        switch (action) {
            case SHOT:
                return new int[]{SHOT_TAKE, SHOT_NOCK, SHOT_DRAWN, SHOT_LOOSE};
            case FAN:
                return new int[]{FAN_TAKE, FAN_NOCK, FAN_DRAWN, FAN_LOOSE};
            case RAIN:
                return new int[]{RAIN_TAKE, RAIN_NOCK, RAIN_DRAWN, RAIN_LOOSE};
            case SIEGE:
                return new int[]{SIEGE_TAKE, SIEGE_NOCK, SIEGE_DRAWN, SIEGE_LOOSE};
            case VOLLEY:
                return new int[]{VOLLEY_TAKE, VOLLEY_NOCKS[0], VOLLEY_DRAWS[0], VOLLEY_LOOSES[0]};
            case BURST:
                return new int[]{BURST_TAKE, BURST_NOCK, BURST_DRAWN, BURST_LOOSE};
            case HARPOON:
                return new int[]{HARPOON_TAKE, HARPOON_NOCK, HARPOON_DRAWN, HARPOON_LOOSE};
            default:
                return null;
        }
    }

    /** The (last) loose tick of a move, or -1 if it looses nothing. */
    public static int loose(int action) {
        // For the volley this is the last of its three looses (33); VAULT returns VAULT_LOOSE
        // (19).
        switch (action) {
            case SHOT:
                return SHOT_LOOSE;
            case FAN:
                return FAN_LOOSE;
            case RAIN:
                return RAIN_LOOSE;
            case SIEGE:
                return SIEGE_LOOSE;
            case VAULT:
                return VAULT_LOOSE;
            case NOCK:
                return NOCK_LOOSE;
            case VOLLEY:
                return VOLLEY_LOOSES[VOLLEY_LOOSES.length - 1];
            case BURST:
                return BURST_LOOSE;
            case HARPOON:
                return HARPOON_LOOSE;
            default:
                return -1;
        }
    }

    /**
     * Returns true on exact integer ticks only. Vault example: ages 19, 21 and 23 pass the range
     * 19 <= age < 25 and the step check, while 20 fails (20 - 19) % 2. The remaining bow moves
     * fire at archery index 3, and ids without a row give false.
     */
    public static boolean loosesAt(int action, int age) {
        if (action == VOLLEY) {
            for (int l : VOLLEY_LOOSES) {
                if (age == l) {
                    return true;
                }
            }
            return false;
        }
        if (action == VAULT) {
            return age >= VAULT_LOOSE && age < VAULT_LOOSE + VAULT_ARROWS * VAULT_EVERY
                    && (age - VAULT_LOOSE) % VAULT_EVERY == 0;
        }
        int[] a = archery(action);
        return a != null && age == a[3];
    }

    /** How far the string is drawn, 0 to 1. */
    public static float drawn(int action, float age) {
        // Each bow move rises from its nock tick to its drawn tick, then drops to 0 within one
        // tick after the loose. SHOT example: age 12.5 is halfway from 10 to 15, so the value is
        // 0.5; at 17.5 it is 1 × (1 − 0.5) = 0.5, and at 18 it is 0.
        switch (action) {
            case SHOT:
            case FAN:
            case RAIN:
            case SIEGE:
            case BURST:
            case HARPOON: {
                int[] a = archery(action);
                return ramp(age, a[1], a[2]) * (1.0F - ramp(age, a[3], a[3] + 1.0F));
            }
            case VAULT:
                // The vault draw uses fixed ticks 12 to 17 and lets go between 23 and 24, after
                // its third loose at 23.
                return ramp(age, 12.0F, 17.0F) * (1.0F - ramp(age, 23.0F, 24.0F));
            case NOCK:
                return ramp(age, NOCK_BRING, NOCK_DRAWN) * (1.0F - ramp(age, NOCK_LOOSE, NOCK_LOOSE + 1.0F));
            case VOLLEY: {
                // Each arrow contributes its own draw window: roughly 11 to 18, 20 to 26 and 28 to
                // 34. The clamp keeps the sum at or below 1 if these windows are ever made to
                // overlap.
                float d = 0.0F;
                for (int i = 0; i < VOLLEY_LOOSES.length; i++) {
                    d += ramp(age, VOLLEY_NOCKS[i], VOLLEY_DRAWS[i])
                            * (1.0F - ramp(age, VOLLEY_LOOSES[i], VOLLEY_LOOSES[i] + 1.0F));
                }
                return Math.min(1.0F, d);
            }
            default:
                return 0.0F;
        }
    }

    /**
     * The volley scan finds the first loose not yet reached. At age 18 that is arrow two (18 <
     * 25), but 18 < 17 + 2, so the hand is still empty; at age 19 it holds the next arrow, and
     * from age 33 on it holds none.
     */
    public static boolean arrowInHand(int action, float age) {
        if (action == VOLLEY) {
            if (age < VOLLEY_TAKE) {
                return false;
            }
            for (int i = 0; i < VOLLEY_LOOSES.length; i++) {
                if (age < VOLLEY_LOOSES[i]) {
                    // a short empty gap after each loose before the next arrow is taken
                    return i == 0 || age >= VOLLEY_LOOSES[i - 1] + 2;
                }
            }
            return false;
        }
        // Other bow moves hold an arrow from the take tick up to, but not including, the loose
        // tick, e.g. 5 <= age < 17 for SHOT.
        int[] a = archery(action);
        if (a != null) {
            return age >= a[0] && age < a[3];
        }
        // The vault holds an arrow from tick 8 until its last loose at 23.
        return action == VAULT && age >= 8.0F && age < 23.0F;
    }

    /** How firmly the hands hold the weapon or prey, 0 to 1. */
    public static float gripped(int action, float age) {
        // Bow moves close the grip over the two ticks before the take and open it over the two
        // ticks after their last loose. VOLLEY example: the grip rises from tick 4 to 6 and falls
        // from 33 to 35.
        switch (action) {
            case SHOT:
            case FAN:
            case RAIN:
            case SIEGE:
            case VOLLEY:
            case BURST: {
                int[] a = archery(action);
                int last = loose(action);
                return ramp(age, a[0] - 2, a[0]) * (1.0F - ramp(age, last, last + 2));
            }
            case GRAB:
                // GRAB only ramps in, so the grip stays at 1 until the move ends.
                return ramp(age, 12.0F, 16.0F);
            case HOLD:
                return 1.0F - ramp(age, HOLD_THROW, 72.0F);
            case VAULT:
                return ramp(age, 6.0F, 8.0F) * (1.0F - ramp(age, loose(VAULT) + 4, loose(VAULT) + 4 + 2));
            case PICK:
                return ramp(age, 13.0F, 17.0F) * (1.0F - ramp(age, PICK_THROW, 48.0F));
            case EXHUME:
                return ramp(age, 30.0F, 34.0F) * (1.0F - ramp(age, EXHUME_SET, 70.0F));
            case NOCK:
                // NOCK starts fully gripped at tick 0 and lets go between 46 and 48.
                return 1.0F - ramp(age, NOCK_LOOSE, 48.0F);
            case HARPOON: {
                // With take 8 and loose 29, the grip rises over ticks 6 to 8, falls to 0 by 31,
                // and climbs back to 1 between 33 and 36.
                int[] a = archery(action);
                // lets go at the loose, then takes hold again for the reel
                return ramp(age, a[0] - 2, a[0]) * (1.0F - ramp(age, a[3], a[3] + 2) + ramp(age, a[3] + 4, a[3] + 7));
            }
            case REEL:
                // The reel keeps a full grip at every age.
                return 1.0F;
            default:
                return 0.0F;
        }
    }

    /** Smoothstep from 0 at {@code from} to 1 at {@code to}. */
    static float ramp(float t, float from, float to) {
        // The two early returns cover every t when from equals or exceeds to, so the division
        // below never sees a zero or negative span. Example: t halfway to a quarter, c = 0.25
        // gives 0.0625 × 2.5 = 0.15625.
        if (t <= from) {
            return 0.0F;
        }
        if (t >= to) {
            return 1.0F;
        }
        float c = (t - from) / (to - from);
        return c * c * (3.0F - 2.0F * c);
    }

    /** Point on a parabolic arc of height {@code arc} between two points, at progress {@code s}. */
    public static void vaultAt(double[] from, double[] to, double arc, double s, double[] out) {
        // s is clamped to 0 to 1. The lift term arc × 4c(1 − c) is 0 at both ends, so the
        // endpoints are exact, and it peaks at arc when c = 0.5. Example: arc 13 at s 0.25 lifts
        // the point 13 × 4 × 0.25 × 0.75 = 9.75 above the straight line. out needs at least three
        // slots.
        double c = Math.max(0.0, Math.min(1.0, s));
        out[0] = from[0] + (to[0] - from[0]) * c;
        out[1] = from[1] + (to[1] - from[1]) * c + arc * 4.0 * c * (1.0 - c);
        out[2] = from[2] + (to[2] - from[2]) * c;
    }

    /**
     * Unit launch direction that reaches the target at the given speed under gravity, taking the
     * low solution; falls back to a straight line when the target is out of reach.
     */
    public static void lob(double fx, double fy, double fz, double tx, double ty, double tz, double speed,
            double gravity, double[] out) {
        // disc is the discriminant of the projectile angle equation. Example with ARROW_SPEED 10
        // and ARROW_GRAVITY 0.03 at 100 blocks flat and equal height: v2 = 100, disc = 10000 −
        // 0.03 × 300 = 9991, and the low pitch is atan((100 − 99.955) / 3) ≈ 0.015 rad.
        double dx = tx - fx;
        double dz = tz - fz;
        double dy = ty - fy;
        double flat = Math.sqrt(dx * dx + dz * dz);
        double v2 = speed * speed;
        double disc = v2 * v2 - gravity * (gravity * flat * flat + 2.0 * dy * v2);
        double pitch;
        // A target almost straight above or below gets a vertical pitch, which avoids dividing by
        // a near-zero flat distance.
        if (flat < 0.001) {
            pitch = dy >= 0.0 ? Math.PI / 2 : -Math.PI / 2;
        } else if (!(disc < 0.0) && !(gravity <= 0.0)) {
            // This branch needs a non-negative discriminant and positive gravity, because the
            // formula takes the root of disc and divides by gravity; subtracting the root picks
            // the flatter of the two angles.
            pitch = Math.atan((v2 - Math.sqrt(disc)) / (gravity * flat));
        } else {
            // Out of reach, or without gravity, the direction aims straight at the target.
            pitch = Math.atan2(dy, flat);
        }
        double c = Math.cos(pitch);
        // The flat unit direction is scaled by cos(pitch) and the height is set to sin(pitch), so
        // out has unit length; its horizontal parts are 0 in the vertical case.
        out[0] = flat < 0.001 ? 0.0 : dx / flat * c;
        out[1] = Math.sin(pitch);
        out[2] = flat < 0.001 ? 0.0 : dz / flat * c;
    }

    public static void flungAt(double[] from, double[] to, double arc, double s, double[] out) {
        // Thrown bodies follow the same clamped parabolic arc as the vault.
        vaultAt(from, to, arc, s, out);
    }
}
