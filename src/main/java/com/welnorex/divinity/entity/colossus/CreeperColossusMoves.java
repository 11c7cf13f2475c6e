/*
 * Holds the creeper colossus's move ids, the tick timings, ranges and powers of each move, and
 * pure static functions of a move id and its age in ticks. These functions give the animation
 * curves (swell, flash, jaw), the pounce arc, the shockwave ring fronts and the cataclysm salvo
 * timing. Each result depends only on its arguments, so any caller passing the same move and age
 * gets the same value. ramp is the smoothstep underneath most curves. phase, pulseEvery, pulse and
 * salvo all split the cataclysm charge window at the same two ticks.
 */
package com.welnorex.divinity.entity.colossus;

/** Move-set timing and the shared formulas that keep the client's animation
 *  and the server's effects in step. */
public final class CreeperColossusMoves {

    private CreeperColossusMoves() {}

    // ---- the moves ---------------------------------------------------------

    public static final int NONE     = 0;
    public static final int HISS     = 1;
    public static final int LEAP     = 2; // pounce
    public static final int LAND     = 3;
    public static final int BARRAGE  = 4;
    public static final int INHALE   = 5;
    public static final int BROOD    = 6;
    public static final int TOSS     = 7;
    public static final int NOVA     = 8;
    public static final int ROAR     = 9;
    public static final int CATACLYSM = 10;

    /** Length in ticks of a move's animation, or 0 when it has no fixed length. */
    public static int length(int action) {
        // NONE, LEAP and CATACLYSM fall to the default and report 0. The pose's weight() treats a
        // 0 length as having no fade-out, so those moves hold full weight until the action
        // changes.
        return switch (action) {
            case HISS -> HISS_LENGTH;
            case LAND -> LAND_LENGTH;
            case BARRAGE -> BARRAGE_LENGTH;
            case INHALE -> INHALE_LENGTH;
            case BROOD -> BROOD_LENGTH;
            case TOSS -> TOSS_LENGTH;
            case NOVA -> NOVA_LENGTH;
            case ROAR -> ROAR_LENGTH;
            default -> 0;
        };
    }

    // ---- hiss --------------------------------------------------------------

    public static final int HISS_BLAST = 26;
    /**
     * The swell builds from tick 4 to the blast at 26 and drops to zero there. That leaves 18
     * ticks of recovery before the move ends at 44.
     */
    public static final int HISS_LENGTH = 44;
    public static final float HISS_NEAR = 22.0F;
    public static final float HISS_HIGH = 26.0F;
    public static final float HISS_RADIUS = 22.0F;
    public static final float HISS_SHOCK_SPEED = 2.6F;
    public static final float HISS_SHOCK = 30.0F;
    public static final float HISS_POWER = 6.0F;
    public static final int HISS_RING = 6;
    public static final float HISS_RING_RADIUS = 10.0F;
    public static final float HISS_RING_POWER = 4.0F;

    // ---- pounce ------------------------------------------------------------

    public static final int LEAP_LOCK = 12;
    /**
     * The pose starts its airborne nose-down ramp at LEAP_LAUNCH and runs it to tick 40.
     */
    public static final int LEAP_LAUNCH = 18;
    public static final int LEAP_MAX_FLIGHT = 40;
    public static final float LEAP_RANGE = 120.0F;
    public static final float LEAP_HEIGHT = 100.0F;
    public static final float AIR_BLAST_NEAR = 16.0F;
    public static final float AIR_BLAST_RADIUS = 18.0F;
    /**
     * LAND is a separate action from LEAP. length() gives it this value, and the pose skips its
     * fade-in so it starts at full weight.
     */
    public static final int LAND_LENGTH = 24;
    public static final float LAND_RADIUS = 22.0F;
    public static final float LAND_WAVE = 40.0F;
    public static final float LAUNCH_POWER = 5.0F;
    public static final float AIR_BLAST_POWER = 6.0F;
    public static final float LAND_POWER = 7.0F;
    public static final int LAND_RING = 8;
    public static final float LAND_RING_RADIUS = 13.0F;
    public static final float LAND_RING_POWER = 4.5F;

    // ---- barrage -----------------------------------------------------------

    public static final int BARRAGE_REAR = 18;
    public static final int BARRAGE_EVERY = 4;
    public static final int BARRAGE_SHELLS = 7;
    public static final int BARRAGE_SHELLS_ENRAGED = 10;
    public static final int BARRAGE_LENGTH = 70;
    public static final float BARRAGE_NEAR = 26.0F;
    public static final float BARRAGE_RANGE = 170.0F;
    public static final float SHELL_SPEED = 3.2F;
    public static final float SHELL_RADIUS = 7.0F;
    public static final float SHELL_POWER = 4.0F;
    public static final float BIG_SHELL_POWER = 5.0F;

    /** Tick at which shell {@code i} is fired. */
    public static int barrageShot(int i) {
        // Shells go out every 4 ticks from tick 18. Shell 6, the last of 7, fires at 42, and shell
        // 9, the last of 10 when enraged, fires at 54. The pose's rear-up starts easing out at 54
        // and is done by BARRAGE_LENGTH 70.
        return BARRAGE_REAR + i * BARRAGE_EVERY;
    }

    // ---- breath ------------------------------------------------------------

    public static final int INHALE_OPEN = 16;
    /**
     * Through the inhale the jaw opens over ticks 0 to 16. It holds wide from the exhale at 76 for
     * 10 ticks and closes by tick 96.
     */
    public static final int INHALE_EXHALE = 76;
    public static final int INHALE_LENGTH = 96;
    public static final float INHALE_RANGE = 90.0F;
    public static final float INHALE_PULL_FAR = 0.12F;
    public static final float INHALE_PULL_NEAR = 0.32F;
    public static final float INHALE_PULL_MOST = 1.6F;
    public static final float MOUTH_CATCH = 6.0F;
    public static final int MOUTH_MOST = 6;
    public static final float SPIT_POWER = 6.0F;
    public static final float EXHALE_RANGE = 48.0F;
    public static final float EXHALE_CONE = 50.0F;
    public static final float EXHALE_SPEED = 3.4F;
    public static final float SPIT_SPEED = 4.2F;
    public static final float SPIT_IMPACT_DAMAGE = 1200.0F;
    public static final float SPIT_IMPACT_POWER = 6.0F;

    // ---- brood toss --------------------------------------------------------

    public static final int BROOD_SWELL = 26;
    public static final int BROOD_LENGTH = 48;
    public static final int TOSS_BLAST = 20;
    public static final int TOSS_LENGTH = 40;
    public static final float TOSS_REACH = 26.0F;
    public static final float TOSS_RANGE = 220.0F;
    public static final float TOSS_SPEED = 5.0F;
    public static final float TOSS_POWER = 4.5F;
    public static final float BROOD_POWER = 3.5F;

    // ---- nova --------------------------------------------------------------

    public static final int NOVA_BLAST = 36;
    public static final int NOVA_LENGTH = 80;
    public static final float NOVA_RADIUS = 24.0F;
    /** Ring wave start ticks and radii. */
    public static final int[] NOVA_WAVES = {36, 44, 52};
    /**
     * These are paired by index with NOVA_WAVES. Traced through wave(), the 30-block ring started
     * at 36 ends once its front passes 34.4, near tick 51.6. The 60-block ring started at 52 lasts
     * until about tick 81.
     */
    public static final float[] NOVA_RADII = {30.0F, 45.0F, 60.0F};
    public static final float NOVA_SHOCK = 64.0F;
    public static final float NOVA_SHOCK_SPEED = 3.4F;
    public static final float NOVA_POWER = 9.0F;
    public static final float NOVA_RING_POWER = 5.0F;
    public static final float NOVA_WAVE_POWER = 4.0F;

    // ---- roar --------------------------------------------------------------

    public static final int ROAR_CRY = 22;
    public static final int ROAR_LENGTH = 52;
    public static final float ROAR_RAGE = 120.0F;
    public static final float ROAR_GROUND = 40.0F;
    public static final int RAGE_TICKS = 300;
    public static final int ROAR_RING = 8;
    public static final float ROAR_RING_POWER = 3.5F;

    // ---- cataclysm ---------------------------------------------------------

    public static final int CATACLYSM_ANCHOR = 40;
    /**
     * The cataclysm timeline runs as follows: brace until 40, charge from 40 to 560, blow from 560
     * to 620. Inside the charge, ticks 213 and 387 split it into three phases of about 173 ticks
     * each.
     */
    public static final int CATACLYSM_CHARGE = 560;
    public static final int CATACLYSM_BLOW = 620;
    public static final int CATACLYSM_PHASE_2 = 213;
    public static final int CATACLYSM_PHASE_3 = 387;
    /** Per charge phase: salvo interval in ticks, salvo size and ring radius. */
    public static final int[] SALVO_EVERY = {20, 12, 6};
    /**
     * These are indexed by phase(), so the salvos get more frequent and larger in each phase: 2
     * shells every 20 ticks, then 4 every 12, then 8 every 6.
     */
    public static final int[] SALVO_SIZE = {2, 4, 8};
    public static final float[] SALVO_RING = {30.0F, 45.0F, 60.0F};
    /** Reach of the breath. */
    public static final float BREATH_RANGE = 160.0F;
    public static final float CATACLYSM_LETHAL = 100.0F;
    public static final float CATACLYSM_REACH = 200.0F;
    public static final float CATACLYSM_CRATER = 96.0F;
    public static final float CATACLYSM_DEPTH = 36.0F;
    public static final float CATACLYSM_DOME = 60.0F;
    public static final float CATACLYSM_FRONT = 5.5F;
    public static final float CATACLYSM_SHOCK = 300.0F;
    public static final float WAVE_SPEED = 2.2F;
    public static final float WAVE_THICKNESS = 4.4F;
    public static final float WAVE_HIGH = 2.5F;
    public static final int GIANTS_AT_ONCE = 4;
    public static final int GIANTS_AROUND = 10;
    public static final double GIANTS_AROUND_RADIUS = 120.0;

    /** Body swell of a move (0..1): rises toward the blast, and during the
     *  cataclysm grows with the charge and beats with its pulse. */
    public static float swell(int action, float age) {
        return switch (action) {
            case HISS -> age < HISS_BLAST ? ramp(age, 4.0F, HISS_BLAST) : 0.0F;
            case NOVA -> age < NOVA_BLAST ? ramp(age, 2.0F, NOVA_BLAST) : 0.0F;
            case CATACLYSM -> {
                if (age >= CATACLYSM_BLOW) {
                    yield 1.0F;
                }
                if (age >= CATACLYSM_CHARGE) {
                    // Just before the charge ends the charge term is near 1, so the swell peaks at
                    // about 0.49 with a full beat. At 560 it restarts from 0.55 and reaches 1.0 at
                    // 620.
                    yield 0.55F + 0.45F * ramp(age, CATACLYSM_CHARGE, CATACLYSM_BLOW);
                }
                // Before the anchor, both the charge and the pulse are 0, so the body rests at a
                // swell of 0.12.
                float charge = ramp(age, CATACLYSM_ANCHOR, CATACLYSM_CHARGE);
                float beat = pulse(age);
                yield 0.12F + 0.25F * charge + 0.12F * beat;
            }
            default -> 0.0F;
        };
    }

    /** Flash riding on top of the swell, blinking faster toward the blast. */
    public static float flash(int action, float age) {
        return switch (action) {
            // The blink period shortens from 6 to 2 ticks over the swell, and its brightness rises
            // from 0.35 to 1.0.
            case HISS -> age < HISS_BLAST ? blink(age, 4.0F, HISS_BLAST, 6.0F, 2.0F)
                    : 0.0F;
            case NOVA -> age < NOVA_BLAST ? blink(age, 2.0F, NOVA_BLAST, 7.0F, 2.0F)
                    : 0.0F;
            case CATACLYSM -> {
                // This test comes first, so ages of 560 and over never reach the anchor test. From
                // 620 on, ramp clamps and the flash holds at 1.0.
                if (age >= CATACLYSM_CHARGE) {
                    yield 0.4F + 0.6F * ramp(age, CATACLYSM_CHARGE, CATACLYSM_BLOW);
                }
                if (age < CATACLYSM_ANCHOR) {
                    yield 0.0F;
                }
                yield pulse(age) * 0.7F;
            }
            default -> 0.0F;
        };
    }

    /** Cataclysm charge heartbeat (0..1): a quick rise and a slower fall,
     *  beating faster in each phase; 0 outside the charge. */
    public static float pulse(float age) {
        if (age < CATACLYSM_ANCHOR || age >= CATACLYSM_CHARGE) {
            return 0.0F;
        }
        float period = pulseEvery(age);
        // The beat is measured from the anchor, even in later phases, so it does not restart at a
        // phase boundary. At age 213 with an 18-tick period, p is (173 % 18) / 18, which is about
        // 0.61, partway down the fall.
        float p = ((age - CATACLYSM_ANCHOR) % period) / period;
        // Each beat rises over the first quarter, falls over the next half, and sits at 0 for the
        // last quarter. With a period of 30, age 47.5 gives p 0.25 and peaks at 1. Age 55 gives p
        // 0.5 and returns 0.5.
        return p < 0.25F ? p / 0.25F : Math.max(0.0F, 1.0F - (p - 0.25F) / 0.5F);
    }

    /**
     * This uses the same boundaries as phase() but does not check the charge window; pulse() does
     * that before calling it.
     */
    public static float pulseEvery(float age) {
        return age < CATACLYSM_PHASE_2 ? 30.0F : age < CATACLYSM_PHASE_3 ? 18.0F : 10.0F;
    }

    /** Charge phase of the cataclysm (0, 1 or 2). */
    public static int phase(float age) {
        return age < CATACLYSM_PHASE_2 ? 0 : age < CATACLYSM_PHASE_3 ? 1 : 2;
    }

    /** Jaw opening per move. */
    public static float jaw(int action, float age) {
        return switch (action) {
            case HISS -> 0.18F * swell(action, age);
            case INHALE -> age < INHALE_EXHALE ? 0.75F * ramp(age, 0.0F, INHALE_OPEN)
                    : age < INHALE_EXHALE + 10 ? 0.95F
                    : 0.95F * (1.0F - ramp(age, INHALE_EXHALE + 10.0F, INHALE_LENGTH));
            case NOVA -> 0.25F * swell(action, age);
            // The jaw eases to 0.25 by the cry at 22. Since ramp(age, 36, 52) is still 0 there,
            // the jaw jumps to 0.9, holds until 36, then closes by 52.
            case ROAR -> age < ROAR_CRY ? 0.25F * ramp(age, 0.0F, ROAR_CRY)
                    : 0.9F * (1.0F - ramp(age, 36.0F, ROAR_LENGTH));
            // The jaw sits between 0.2 and 0.35 as the pulse beats, and gapes to 0.95 at the blow.
            case CATACLYSM -> age >= CATACLYSM_BLOW ? 0.95F : 0.2F + 0.15F * pulse(age);
            case BARRAGE -> 0.12F; // held slightly open all barrage long
            default -> 0.0F;
        };
    }

    // ---- leap flight -------------------------------------------------------

    /** Airtime of a pounce in ticks, from its horizontal distance. */
    public static int leapFlight(double distance) {
        // The clamp is applied before truncating. Distance 100 gives 23.8, so 23 ticks. Distance
        // 30 gives 7.1, raised to 14. Distance 150 gives 35.7, capped at 34.
        return (int) Math.max(14.0, Math.min(34.0, distance / 4.2));
    }

    /** Apex height of the leap arc — scales with how far it jumps. */
    public static double leapArc(double horizontal) {
        // A 120-block jump peaks 10 + 16.8 = 26.8 blocks above the straight line between its ends.
        return 10.0 + 0.14 * horizontal;
    }

    /** Absolute position {@code s} (0..1) along the shared leap arc. */
    public static void leapAt(double[] from, double[] to, double arc, double s, double[] out) {
        // Clamping s keeps out on the segment's ends when callers step past the flight time.
        s = Math.max(0.0, Math.min(1.0, s));
        out[0] = from[0] + (to[0] - from[0]) * s;
        // The term 4s(1 - s) is 0 at both ends and 1 at s = 0.5, so arc is the extra height at
        // mid-flight. Only y gets it; x and z move linearly.
        out[1] = from[1] + (to[1] - from[1]) * s + arc * 4.0 * s * (1.0 - s);
        out[2] = from[2] + (to[2] - from[2]) * s;
    }

    // ---- shockwave rings ---------------------------------------------------

    /** Front radius of a ring begun at {@code start}, or -1 before it starts
     *  and once it has run past its radius. */
    public static float wave(float start, float radius, float age) {
        // The front grows 2.2 blocks per tick from start. For start 36 and radius 30, age 46 gives
        // a front of 22. Age 52 gives 35.2, which is past 34.4, so -1 is returned.
        float since = age - start;
        if (since < 0.0F) {
            return -1.0F;
        }
        float r = since * WAVE_SPEED;
        return r > radius + WAVE_THICKNESS ? -1.0F : r;
    }

    /** Is a point at {@code distance} on the ring's front right now? */
    public static boolean inWave(float r, float distance, float radius) {
        // half the ring's thickness on either side of the front
        return r >= 0.0F && distance <= radius && Math.abs(distance - r) <= WAVE_THICKNESS / 2.0F;
    }

    /** Is a breath salvo launching on this tick? Salvos escalate per phase. */
    public static boolean salvo(int age) {
        // The age is an int, so a salvo lands only on exact grid ticks. Each phase counts from its
        // own first tick. Phase 0 fires at 40, 60 and so on up to 200. Phase 1 fires at 213, 225
        // and onward. Phase 2 fires every 6 ticks from 387 up to 555.
        if (age < CATACLYSM_ANCHOR || age >= CATACLYSM_CHARGE) {
            return false;
        }
        int phase = phase(age);
        int start = phase == 0 ? CATACLYSM_ANCHOR : phase == 1 ? CATACLYSM_PHASE_2 : CATACLYSM_PHASE_3;
        return (age - start) % SALVO_EVERY[phase] == 0;
    }

    /**
     * This is a smoothstep of t over [from, to]. ramp(15, 4, 26) gives x = 0.5, which returns 0.5.
     * An empty or inverted span turns into a hard step at to.
     */
    static float ramp(float t, float from, float to) {
        if (to <= from) {
            return t >= to ? 1.0F : 0.0F;
        }
        float x = Math.max(0.0F, Math.min(1.0F, (t - from) / (to - from)));
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * This is a square wave, on for the first half of each period. The period slides linearly from
     * slow to fast as k goes from 0 to 1. At hiss tick 15, k is 0.5 and the period is 4, so p is
     * (11 % 4) / 4 = 0.75, which gives 0. Callers pass to greater than from.
     */
    static float blink(float t, float from, float to, float slow, float fast) {
        if (t < from) {
            return 0.0F;
        }
        float k = Math.min(1.0F, (t - from) / (to - from));
        float period = slow + (fast - slow) * k;
        float p = ((t - from) % period) / period;
        return (p < 0.5F ? 1.0F : 0.0F) * (0.35F + 0.65F * k);
    }
}
