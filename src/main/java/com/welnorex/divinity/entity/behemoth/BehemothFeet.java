package com.welnorex.divinity.entity.behemoth;

/**
 * Steps four feet one at a time in a fixed order, stepping a foot once it has drifted
 * far enough from where it should stand.
 */
public final class BehemothFeet {
    public static final class Foot {
        public double fromX, fromY, fromZ, toX, toY, toZ;
        public long start;
        public int duration;
        /**
         * True until a step starts, so a foot that was only placed never reports a landing.
         */
        boolean landedTold = true;

        /** Whether this step is a stomp rather than a walking step. */
        public boolean stomp;

        public long landing() {

            return start + duration;
        }

        void set(double x, double y, double z, long tick) {
            toX = x;
            fromX = x;
            toY = y;
            fromY = y;
            toZ = z;
            fromZ = z;
            start = tick;
            duration = 0;
            landedTold = true;
            stomp = false;
        }
    }

    /**
     * Indexed by leg, which is also the bit in update's result.
     */
    public final Foot[] feet = {new Foot(), new Foot(), new Foot(), new Foot()};
    public float spread;

    /** Order in which the legs take their turn. */
    private static final int[] ORDER = {2, 0, 3, 1};

    /**
     * An index into ORDER, not a leg number.
     */
    private int next;
    private boolean primed;

    /** Scratch output of homeAt: x in [0], z in [2]. */
    private final double[] home = new double[3];

    public void reset() {
        primed = false;
    }

    public boolean primed() {
        return primed;
    }

    /** Drift past which the leg whose turn it is steps. */
    private static final float MIN_STEP = 22.0F;
    /** Drift past which another leg may step out of turn. */
    private static final float URGENT = 190.0F;

    /** Past this a resting foot is put straight back at its home. */
    private static final float LOST = 600.0F;

    /** Fraction of a walking step after which the next step may start. */
    private static final float OVERLAP = 0.9F;

    /** How far the feet move out sideways per unit of spread. */
    public static final float SPREAD_OUT = 170.0F;

    /** How far the feet move lengthwise per unit of spread. */
    public static final float SPREAD_ALONG = 110.0F;

    /**
     * Advances the plan, and lands what is due.
     * Returns a bit per foot that has landed since the last call, for the caller to sound.
     */
    public int update(
        long tick,
        double x,
        double y,
        double z,
        float yaw,
        double vx,
        double vz,
        float turn,
        double scale,
        int swing,
        BehemothWalker.Ground ground
    ) {
        // The first call puts every foot at its home on the ground and reports nothing.
        if (!primed) {
            for (int leg = 0; leg < 4; leg++) {
                homeAt(leg, x, z, yaw, scale);
                feet[leg].set(home[0], groundAt(ground, home[0], home[2], y), home[2], tick);
            }
            next = 0;
            primed = true;
            return 0;
        }

        int landed = 0;
        Foot airborne = null;
        for (int leg = 0; leg < 4; leg++) {
            Foot f = feet[leg];
            // Each step is reported once. landedTold stays false until the tick of the call that
            // reports it.
            if (f.duration > 0 && tick >= f.landing() && !f.landedTold) {
                f.landedTold = true;
                landed |= 1 << leg;
            }
            // The latest step still in the air.
            if (f.duration > 0 && tick < f.landing() && (airborne == null || f.start > airborne.start)) {
                airborne = f;
            }
        }
        // No new step starts on a tick that reports a landing. Planning waits for the next call.
        if (landed != 0) {
            // Report landings before planning a new step.
            return landed;
        }

        // Plan against where the body will be after the lookahead.
        int horizon = swing * 5 / 2;
        double px = x + vx * horizon;
        double pz = z + vz * horizon;
        float pyaw = yaw + turn * horizon;

        for (int leg = 0; leg < 4; leg++) {
            Foot f = feet[leg];
            if (f.duration > 0 && tick < f.landing()) {
                continue;
            }
            // This check uses the current pose, not the lookahead.
            homeAt(leg, x, z, yaw, scale);
            if (distance(f.toX, f.toZ, home[0], home[2]) > LOST * scale) {
                f.set(home[0], groundAt(ground, home[0], home[2], y), home[2], tick);
            }
        }

        // A walking step lets the next one start at 90% of its duration; with a swing of 40 that
        // is 36 ticks in. A stomp blocks until it lands.
        if (airborne != null && tick < airborne.start + (long) (airborne.duration * (airborne.stomp ? 1.0F : OVERLAP))) {
            return landed;
        }

        int leg = ORDER[next];
        Foot f = feet[leg];
        homeAt(leg, px, pz, pyaw, scale);
        double error = distance(f.toX, f.toZ, home[0], home[2]);
        int chosen = -1;
        if (error > MIN_STEP * scale) {
            chosen = next;
        } else {
            // Otherwise the other leg furthest from its home steps, if it is past URGENT.
            double worst = URGENT * scale;
            for (int i = 1; i < 4; i++) {
                int other = ORDER[(next + i) % 4];
                homeAt(other, px, pz, pyaw, scale);
                double e = distance(feet[other].toX, feet[other].toZ, home[0], home[2]);
                if (e > worst) {
                    worst = e;
                    // A position in ORDER, so the turn carries on after the leg that stepped out
                    // of turn.
                    chosen = (next + i) % 4;
                }
            }
        }

        if (chosen >= 0) {
            int which = ORDER[chosen];
            Foot step = feet[which];
            homeAt(which, px, pz, pyaw, scale);
            step.fromX = step.toX;
            step.fromY = step.toY;
            step.fromZ = step.toZ;
            step.toX = home[0];
            step.toZ = home[2];
            step.toY = groundAt(ground, home[0], home[2], y);
            step.start = tick;
            step.duration = swing;
            step.landedTold = false;
            step.stomp = false;
            next = (chosen + 1) % 4;
        }
        return landed;
    }

    /** Starts a stomp of one foot to the given point, unless a foot is still in the air. */
    public boolean stomp(int leg, long tick, double x, double y, double z) {
        // Also refused while a landing has not yet been reported by update.
        if (!primed || inAir(tick)) {
            return false;
        }
        Foot f = feet[leg];
        f.fromX = f.toX;
        f.fromY = f.toY;
        f.fromZ = f.toZ;
        f.toX = x;
        f.toY = y;
        f.toZ = z;
        f.start = tick;
        f.duration = 70;
        f.landedTold = false;
        f.stomp = true;
        return true;
    }

    public boolean inAir(long tick) {
        for (Foot f : feet) {
            // Also true for a foot that has landed but whose landing is still unreported.
            if (f.duration > 0 && (tick < f.landing() || !f.landedTold)) {
                return true;
            }
        }
        return false;
    }

    /** Where a foot rests for the given pose; out gets x in [0] and z in [1]. */
    public void home(int leg, double x, double z, float yaw, double scale, double[] out) {
        homeAt(leg, x, z, yaw, scale);
        out[0] = home[0];
        out[1] = home[2];
    }

    /** Where a foot is at a moment, returning how far it is lifted. */
    public float at(int leg, double t, double scale, double[] out) {
        Foot f = feet[leg];
        if (f.duration <= 0 || t >= f.landing()) {
            out[0] = f.toX;
            out[1] = f.toY;
            out[2] = f.toZ;
            return 0.0F;
        }
        // q is clamped only below. A t at or past the landing returned above, so q stays under 1.
        double q = Math.max(0.0, (t - f.start) / (double) f.duration);
        if (f.stomp) {
            double along = BehemothStomp.along(q);
            double high = BehemothStomp.height(q);
            out[0] = f.fromX + (f.toX - f.fromX) * along;
            out[2] = f.fromZ + (f.toZ - f.fromZ) * along;
            out[1] = f.fromY + (f.toY - f.fromY) * along + BehemothStomp.LIFT * scale * high;

            return (float) high;
        }
        // Eased along the ground with a sine arc, lifted highest (64 times scale) halfway through.
        double along = q * q * (3.0 - 2.0 * q);
        double lift = Math.sin(Math.PI * q);
        out[0] = f.fromX + (f.toX - f.fromX) * along;
        out[2] = f.fromZ + (f.toZ - f.fromZ) * along;
        out[1] = f.fromY + (f.toY - f.fromY) * along + BehemothGait.LIFT * scale * lift;
        return (float) lift;
    }

    /** Ground height under a foot at a moment, without its lift. */
    public double ground(int leg, double t) {
        Foot f = feet[leg];
        if (f.duration <= 0 || t >= f.landing()) {
            return f.toY;
        }
        double q = Math.max(0.0, (t - f.start) / (double) f.duration);
        if (f.stomp) {
            return f.fromY + (f.toY - f.fromY) * BehemothStomp.along(q);
        }
        return f.fromY + (f.toY - f.fromY) * q * q * (3.0 - 2.0 * q);
    }

    /** Ticks since a foot landed; a very large value while it is in the air. */
    public double landedAgo(int leg, double t) {
        Foot f = feet[leg];
        // A foot that was only placed counts from the tick it was placed.
        return f.duration > 0 && t < f.landing() ? 1.0e6 : t - f.landing();
    }

    /**
     * Writes only home[0] and home[2]. The leg's offset is rotated by -yaw and scaled.
     */
    private void homeAt(int leg, double x, double z, float yaw, double scale) {
        double a = -Math.toRadians(yaw);
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        double cx = spreadX(leg, spread);
        double cz = spreadZ(leg, spread);
        home[0] = x + (cx * ca + cz * sa) * scale;
        home[2] = z + (-cx * sa + cz * ca) * scale;
    }

    private static double groundAt(BehemothWalker.Ground ground, double x, double z, double otherwise) {
        // NaN from the ground, or no ground at all, falls back to the given height.
        double g = ground == null ? Double.NaN : ground.at(x, z);
        return Double.isNaN(g) ? otherwise : g;
    }

    private static double distance(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Rest position of a leg, pushed out sideways from its socket. */
    public static float restX(int leg) {
        float x = BehemothSkeleton.SOCKETS[leg][0];
        // A socket at x 0 counts as the -x side.
        return x + (x > 0 ? 1.0F : -1.0F) * BehemothGait.FOOT_SPREAD;
    }

    public static float restZ(int leg) {
        return BehemothSkeleton.SOCKETS[leg][1];
    }

    public static float spreadX(int leg, float spread) {
        float x = restX(leg);
        return x + (x > 0 ? 1.0F : -1.0F) * SPREAD_OUT * spread;
    }

    public static float spreadZ(int leg, float spread) {
        // Legs 0 and 1 move towards +z with spread, and legs 2 and 3 towards -z.
        return restZ(leg) + (leg < 2 ? 1.0F : -1.0F) * SPREAD_ALONG * spread;
    }
}
