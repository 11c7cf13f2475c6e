/*
 * Tracks wound state for eleven weak points of a behemoth: each point's life, a regrowth display
 * value and when it was last hit, plus one shared mood that moves CALM → WAKING → FIGHTING and
 * back to CALM, or to DOWN once every point is destroyed. wound() applies damage and may wake or
 * fell the creature. tick() advances moods, heals, regrows points while nobody is near and raises
 * a fallen creature after FALLEN_TICKS. near() must be called while someone is nearby, or tick()
 * counts the creature as alone. save() and load() store times as offsets from the current tick.
 */
package com.welnorex.divinity.entity.behemoth;

import java.util.Arrays;

public final class BehemothWounds {
    public static final int CALM = 0;
    public static final int WAKING = 1;
    public static final int FIGHTING = 2;
    public static final int DOWN = 3;
    public static final int DEAD = 4;

    public static final int WAKE_TICKS = 80;
    public static final int CALM_AFTER = 2400;
    public static final int HEAL_DELAY = 200;
    public static final double HEAL_CALM = 0.00075;
    /**
     * Fighting heals ten times slower: per tick a calm point regains 0.075% of its maximum, so
     * from zero it refills in about 1334 ticks, while a fighting one needs about 13334.
     */
    public static final double HEAL_FIGHTING = HEAL_CALM / 10;
    public static final int REGROW_TICKS = 3600;
    public static final double REGROW_LIFE = 0.30;
    public static final double ALONE_RANGE = 500.0;
    public static final int ALONE_BEFORE = 6000;

    public static final int DEAD_TICKS = 72000;
    public static final int STAGGER_TICKS = 60;
    public static final int FALLEN_TICKS = 12000;
    public static final int RISE_GROW_TICKS = 900;

    /**
     * Indexed by weak point 0..10; BehemothWeakPoints.max(p) gives each point's full life.
     */
    private final double[] life = new double[11];
    /**
     * 1 for an intact point; for a destroyed one, how far it has visibly grown back, 0..1.
     */
    private final float[] growth = new float[11];
    private final long[] lastWound = new long[11];
    private int mood = CALM;
    private long moodSince;
    /**
     * Half of Long.MIN_VALUE so "now - lastAny" stays clear of overflow and reads as a very long
     * time since any wound.
     */
    private long lastAny = Long.MIN_VALUE / 2;
    /**
     * Index of the destroyed point currently regrowing, or -1 for none.
     */
    private int growing = -1;
    /**
     * Long.MIN_VALUE marks "never seen"; tick() replaces it with the current tick.
     */
    private long lastNear = Long.MIN_VALUE;
    /**
     * Number of points regrown during the current spell of being alone; near() resets it to zero.
     */
    private int regrownAlone;

    public BehemothWounds() {
        heal();
    }

    /**
     * Restores every point to full, clears wound times and the regrowing point and sets CALM;
     * moodSince, lastAny, lastNear and regrownAlone keep their values.
     */
    public void heal() {
        for (int p = 0; p < life.length; p++) {
            life[p] = BehemothWeakPoints.max(p);
            growth[p] = 1f;
        }
        Arrays.fill(lastWound, Long.MIN_VALUE / 2);
        mood = CALM;
        growing = -1;
    }

    public int mood() {
        return mood;
    }

    /**
     * Long.MIN_VALUE means not fallen.
     */
    public long fellAt() {
        return mood == DOWN ? moodSince : Long.MIN_VALUE;
    }

    /**
     * Growth shown on destroyed points during the last RISE_GROW_TICKS of a fall: 0 until age
     * 11100, rising to 1 at 12000; age 11550 gives 0.5.
     */
    public static float risingGrowth(long age) {
        float t = (age - (long) (FALLEN_TICKS - RISE_GROW_TICKS)) / (float) RISE_GROW_TICKS;
        return java.lang.Math.max(0f, java.lang.Math.min(1f, t));
    }

    public double life(int point) {
        return life[point];
    }

    /**
     * Life as a fraction of the point's maximum, clamped to 0..1.
     */
    public float health(int point) {
        return (float) java.lang.Math.max(0.0, java.lang.Math.min(1.0, life[point] / BehemothWeakPoints.max(point)));
    }

    public float growth(int point) {
        return growth[point];
    }

    public boolean destroyed(int point) {
        return life[point] <= 0.0;
    }

    public int destroyedCount() {
        int n = 0;
        for (int p = 0; p < life.length; p++) {
            if (destroyed(p)) {
                n++;
            }
        }
        return n;
    }

    public int destroyedSacs() {
        int n = 0;
        // Only points 0..5 are counted here.
        for (int p = 0; p < 6; p++) {
            if (destroyed(p)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Point 8 cannot be hit while any other point still has life; with only points 3 and 8 alive,
     * 8 stays sealed until 3 is destroyed. Any other point, or a destroyed 8, is never sealed.
     */
    public boolean sealed(int point) {
        if (point != 8 || destroyed(point)) {
            return false;
        }
        for (int p = 0; p < life.length; p++) {
            if (p != point && !destroyed(p)) {
                return true;
            }
        }
        return false;
    }

    public static boolean sealed(int point, float[] health) {
        // The same rule worked from an array of health fractions; a null array counts as unsealed.
        if (point != 8 || health == null || health[point] <= 0f) {
            return false;
        }
        for (int p = 0; p < health.length; p++) {
            if (p != point && health[p] > 0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result of one wound() call; the caller passes in an instance that is overwritten.
     */
    public static final class Blow {
        public double taken;
        public boolean destroyed;
        public boolean woke;
        public boolean fell;
    }

    public Blow wound(int point, double amount, long now, Blow out) {
        out.taken = 0;
        // Cleared first, so a rejected blow reports nothing.
        out.destroyed = out.woke = out.fell = false;
        // Rejects hits on destroyed or sealed points, hits while down or dead, and amounts that
        // are zero, negative or NaN, since the negated comparison is false for NaN.
        if (destroyed(point) || mood == DOWN || mood == DEAD || !(amount > 0) || sealed(point)) {
            return out;
        }
        double before = life[point];
        // Damage is capped at the remaining life: 10 life hit for 25 leaves 0 and reports 10
        // taken.
        life[point] = java.lang.Math.max(0, before - amount);
        out.taken = before - life[point];
        lastWound[point] = now;
        lastAny = now;
        if (life[point] <= 0) {
            life[point] = 0;
            growth[point] = 0;
            if (growing == point) {
                growing = -1;
            }
            out.destroyed = true;
        }
        // A calm creature wakes when a point is destroyed or falls below half its life; a blow
        // that only chips it leaves it calm.
        if (mood == CALM && (out.destroyed || health(point) < 0.5f)) {
            setMood(WAKING, now);
            out.woke = true;
        }
        // This runs after the wake check, so one blow can both wake and fell the creature.
        if (destroyedCount() == life.length) {
            setMood(DOWN, now);
            growing = -1;
            out.fell = true;
        }
        return out;
    }

    /**
     * Returns true only on the tick the creature rises from DOWN.
     */
    public boolean tick(long now) {
        if (mood == DEAD) {
            return false;
        }
        if (mood == WAKING && now - moodSince >= WAKE_TICKS) {
            setMood(FIGHTING, now);
        }
        if (mood == FIGHTING && now - lastAny >= CALM_AFTER) {
            setMood(CALM, now);
        }
        boolean alive = mood == WAKING || mood == FIGHTING;

        // While down nothing heals; destroyed points only show growth, and at FALLEN_TICKS (12000)
        // rise() restores them.
        if (mood == DOWN) {
            long age = now - moodSince;
            if (age >= FALLEN_TICKS) {
                rise(now);
                return true;
            }
            float g = risingGrowth(age);
            for (int p = 0; p < life.length; p++) {
                if (destroyed(p)) {
                    growth[p] = g;
                }
            }
            return false;
        }

        // Starts the alone clock on the first tick, and restarts it if lastNear lies ahead of now.
        if (lastNear == Long.MIN_VALUE || lastNear > now) {
            lastNear = now;
        }
        double rate = alive ? HEAL_FIGHTING : HEAL_CALM;
        for (int p = 0; p < life.length; p++) {
            // A point heals only once HEAL_DELAY (200) ticks have passed since its own last wound;
            // destroyed points never heal here.
            if (!destroyed(p) && now - lastWound[p] >= HEAL_DELAY) {
                life[p] = java.lang.Math.min(BehemothWeakPoints.max(p), life[p] + BehemothWeakPoints.max(p) * rate);
            }
        }

        long alone = now - lastNear;
        // After the DOWN and DEAD returns, "not alive" means CALM. One point regrows every
        // REGROW_TICKS after the first ALONE_BEFORE ticks alone, and regrownAlone keeps each from
        // being done twice. Alone for 13300 ticks: since 7300, due 2, so two points regrow and the
        // next shows growth (7300 - 7200) / 3600 ≈ 0.03.
        if (!alive && alone >= ALONE_BEFORE) {
            long since = alone - ALONE_BEFORE;
            long due = since / REGROW_TICKS;
            while (regrownAlone < due) {
                // Prefers the point already growing, else the lowest-indexed destroyed one.
                int target = (growing >= 0 && destroyed(growing)) ? growing : nextDestroyed();
                if (target < 0) {
                    // Nothing destroyed remains; regrownAlone stays below due.
                    break;
                }
                regrow(target, now);
                regrownAlone++;
            }
            int target = (growing >= 0 && destroyed(growing)) ? growing : nextDestroyed();
            growing = target;
            if (target >= 0) {
                growth[target] = java.lang.Math.min(1f, (since - due * REGROW_TICKS) / (float) REGROW_TICKS);
            }
        } else if (growing >= 0) {
            growth[growing] = 0f;
            growing = -1;
        }
        return false;
    }

    private int nextDestroyed() {
        for (int p = 0; p < life.length; p++) {
            if (destroyed(p)) {
                return p;
            }
        }
        return -1;
    }

    /**
     * A regrown point returns at REGROW_LIFE (30%) of its maximum and counts as just wounded, so
     * it waits HEAL_DELAY before healing.
     */
    private void regrow(int point, long now) {
        life[point] = BehemothWeakPoints.max(point) * REGROW_LIFE;
        growth[point] = 1f;
        lastWound[point] = now;
        if (growing == point) {
            growing = -1;
        }
    }

    /**
     * Resets the alone clock and regrowth count and hides any partial regrowth.
     */
    public void near(long now) {
        lastNear = now;
        regrownAlone = 0;
        if (growing >= 0) {
            growth[growing] = 0f;
            growing = -1;
        }
    }

    public long lastNear() {
        return lastNear;
    }

    /**
     * Restores the alone clock and regrowth count, which save() does not store; a negative count
     * becomes 0.
     */
    public void lastNear(long tick, int regrown) {
        lastNear = tick;
        regrownAlone = java.lang.Math.max(0, regrown);
    }

    public int regrownAlone() {
        return regrownAlone;
    }

    /**
     * Only a DEAD creature revives, fully healed and CALM.
     */
    public boolean revive(long now) {
        if (mood != DEAD) {
            return false;
        }
        heal();
        moodSince = now;
        lastAny = now;
        return true;
    }

    /**
     * Every point comes back at 30% and the creature is FIGHTING, with the calm timer starting
     * now.
     */
    public boolean rise(long now) {
        if (mood != DOWN) {
            return false;
        }
        for (int p = 0; p < life.length; p++) {
            life[p] = BehemothWeakPoints.max(p) * REGROW_LIFE;
            growth[p] = 1f;
            lastWound[p] = now;
        }
        growing = -1;
        setMood(FIGHTING, now);
        lastAny = now;
        return true;
    }

    /**
     * Only a DOWN creature can be killed; all life and growth go to zero.
     */
    public boolean die(long now) {
        if (mood != DOWN) {
            return false;
        }
        for (int p = 0; p < life.length; p++) {
            life[p] = 0;
            growth[p] = 0f;
        }
        growing = -1;
        setMood(DEAD, now);
        return true;
    }

    public boolean dead() {
        return mood == DEAD;
    }

    private void setMood(int mood, long now) {
        this.mood = mood;
        this.moodSince = now;
    }

    /**
     * 0 with no sacs burst, 1 with all six.
     */
    public static float crouchFor(int sacsBurst) {
        return sacsBurst / 6f;
    }

    public static float downFor(int mood) {
        return mood == DOWN || mood == DEAD ? 1f : 0f;
    }

    public static float rageFor(int mood) {
        return mood == WAKING || mood == FIGHTING ? 1f : 0f;
    }

    /**
     * Moves value toward target by up per tick when rising or down per tick when falling, never
     * past target; negative ticks count as zero. From 0 toward 1 at CROUCH_RATE for 50 ticks gives
     * 0.2.
     */
    public static float follow(float value, float target, float up, float down, double ticks) {
        double t = java.lang.Math.max(0, ticks);
        if (target > value) {
            return (float) java.lang.Math.min(target, value + up * t);
        }
        return (float) java.lang.Math.max(target, value - down * t);
    }

    /**
     * Climbs linearly to 1 over 6 ticks, then eases down by smoothstep to 0 at STAGGER_TICKS (60);
     * at 33 ticks k is 0.5 and so is the result. Outside 0..60 it is 0.
     */
    public static float stagger(double since) {
        if (since < 0 || since >= STAGGER_TICKS) {
            return 0f;
        }
        if (since < 6) {
            return (float) (since / 6.0);
        }
        double k = 1.0 - (since - 6.0) / (STAGGER_TICKS - 6.0);
        return (float) (k * k * (3.0 - 2.0 * k));
    }

    public static final float CROUCH_RATE = 1f / 250f;
    public static final float FALL_RATE = 1f / 200f;
    public static final float RISE_RATE = 1f / 240f;
    public static final float ROUSE_RATE = 1f / 50f;
    public static final float SOOTHE_RATE = 1f / 200f;

    /**
     * For 11 points the layout is 37 doubles: life, growth and wound times, 11 each, then mood,
     * moodSince, lastAny and growing. Times are offsets from now clamped at -1.0E7, so the
     * far-past starting times are stored as large negative offsets.
     */
    public double[] save(long now) {
        int n = life.length;
        double[] out = new double[3 * n + 4];
        for (int p = 0; p < n; p++) {
            out[p] = life[p];
            out[n + p] = growth[p];
            out[2 * n + p] = java.lang.Math.max(-1.0E7, lastWound[p] - now);
        }
        out[3 * n] = mood;
        out[3 * n + 1] = java.lang.Math.max(-1.0E7, moodSince - now);
        out[3 * n + 2] = java.lang.Math.max(-1.0E7, lastAny - now);
        out[3 * n + 3] = growing;
        return out;
    }

    /**
     * Null, or any other length, resets to full health.
     */
    public void load(double[] in, long now) {
        int n = life.length;
        if (in == null || in.length != 3 * n + 4) {
            heal();
            return;
        }
        for (int p = 0; p < n; p++) {
            life[p] = java.lang.Math.max(0.0, java.lang.Math.min(BehemothWeakPoints.max(p), in[p]));
            // Intact points always load with growth 1.
            growth[p] = destroyed(p) ? (float) java.lang.Math.max(0.0, java.lang.Math.min(1.0, in[n + p])) : 1f;
            lastWound[p] = now + (long) in[2 * n + p];
        }
        int m = (int) in[3 * n];
        // Only DOWN or DEAD survive loading, and only with every point destroyed; WAKING and
        // FIGHTING reload as CALM.
        mood = (m == DOWN || m == DEAD) && destroyedCount() == n ? m : CALM;
        // All points destroyed but not marked down: treated as freshly fallen now, with nothing
        // growing. The array is cloned first so the caller's copy is left as it was.
        if (mood == CALM && destroyedCount() == n) {
            mood = DOWN;
            in = in.clone();
            in[3 * n + 1] = 0;
            in[3 * n + 3] = -1;
        }
        moodSince = now + (long) in[3 * n + 1];
        lastAny = now + (long) in[3 * n + 2];
        growing = (int) in[3 * n + 3];
        // A stored growing index is dropped unless it names a destroyed point.
        if (growing < 0 || growing >= n || !destroyed(growing)) {
            growing = -1;
        }
    }
}
