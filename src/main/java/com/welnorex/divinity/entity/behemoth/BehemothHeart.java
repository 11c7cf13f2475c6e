package com.welnorex.divinity.entity.behemoth;

/**
 * Curves for the heart: the throat opening, the squeeze, the beat, and its death and
 * revival.
 */
public final class BehemothHeart {
    private BehemothHeart() {}

    /** The throat starts opening 40 ticks before the cry ends. */
    public static final int OPEN_AT = BehemothFall.CRY_AT + BehemothFall.CRY_LENGTH - 40;

    /** Ticks the throat takes to open. */
    public static final int OPEN_TICKS = 60;

    public static final int SQUEEZE_TICKS = 140;

    public static final float OPEN_ENOUGH = 0.5F;

    /** Beat rate at the start, rising to BPM_LAST. */
    public static final float BPM_FIRST = 30.0F;

    public static final float BPM_LAST = 120.0F;

    public static final int TEAR_TICKS = 100;

    public static final float TEAR_DECAY = 0.0033333334F;

    public static final int HOLD_GRACE = 7;

    public static final float REACH = 9.0F;

    public static final int SPIT_AT = 20;

    public static final int SHUT_AFTER = 30;

    /** Ticks after the tear at which the death cry starts. */
    public static final int DEATH_CRY_AT = 50;

    /** Ticks after the tear at which the collapse starts. */
    public static final int COLLAPSE_AT = 270;

    public static final int COLLAPSE_TICKS = 120;

    /** Ticks the revival takes. */
    public static final int REVIVE_TICKS = 240;

    /** How open the throat is: it opens after OPEN_AT and shuts again as the squeeze passes 0.6. */
    public static float throat(double age, float squeeze) {
        float open = smooth((float) ((age - OPEN_AT) / (double) OPEN_TICKS));
        // Shut entirely once squeeze reaches 1. A squeeze of 0.8 halves the opening.
        return open * (1.0F - smooth((squeeze - 0.6F) / 0.4F));
    }

    /** Squeeze progress, complete at tick 12000. */
    public static float squeeze(double age) {
        // Runs from tick 11,860 to 12,000.
        return smooth((float) ((age - 11860.0) / (double) SQUEEZE_TICKS));
    }

    /** How open the throat is after the tear: it shuts between 30 and 90 ticks. */
    public static float throatTorn(double sinceTorn) {
        return 1.0F - smooth((float) ((sinceTorn - SHUT_AFTER) / 60.0));
    }

    /** Beat rate, rising linearly over the first 12000 ticks. */
    public static float bpm(double age) {
        // 30 at tick 0, 75 at 6,000, and 120 from 12,000 onwards.
        float k = (float) Math.max(0.0, Math.min(1.0, age / (6.0 * 2000.0)));
        return BPM_FIRST + (BPM_LAST - BPM_FIRST) * k;
    }

    /** Time integral of {@link #bpm(double)}, in beats. */
    public static double beats(double age) {
        // By tick 12,000 (600 seconds) this is (30 × 600 + 90 × 600² / 1200) / 60 = 750 beats.
        // After that it adds 0.1 a tick at 120 bpm.
        double t = Math.max(0.0, Math.min(age, 6.0 * 2000.0)) / 20.0;
        double total = 6.0 * 2000.0 / 20.0;
        double beats = (BPM_FIRST * t + (BPM_LAST - BPM_FIRST)
            * t * t / (2.0 * total)) / 60.0;
        if (age > 6.0 * 2000.0) {
            beats += (age - 6.0 * 2000.0) / 20.0 * BPM_LAST / 60.0;
        }
        return beats;
    }

    /** Swelling of the heart across one beat's phase: a strong pulse, then a weaker one. */
    public static float swell(double phase) {
        double p = phase - Math.floor(phase);
        // The first peak is at phase 0.04 and the 0.65 one at 0.2. Their sum is capped at 1.
        double lub = Math.exp(-Math.pow((p - 0.04) / 0.045, 2.0));
        double dub = 0.65 * Math.exp(-Math.pow((p - 0.2) / 0.045, 2.0));
        return (float) Math.min(1.0, lub + dub);
    }

    /** Number of snapped parts, from 0 to 6, for a tear amount. */
    public static int snapped(float tear) {
        // A tear of 0.5 gives 3. A tear of 1 gives 7, held to 6.
        return Math.max(0, Math.min(7 - 1, (int) Math.floor(tear * 7)));
    }

    /** The fall's cry curve, started DEATH_CRY_AT ticks after the tear. */
    public static float deathCry(double sinceTorn) {
        // Shifted so the cry starts at sinceTorn 50 and runs to 329. Its fade, from 240, overlaps
        // the collapse from 270.
        return BehemothFall.cry(sinceTorn - DEATH_CRY_AT + BehemothFall.CRY_AT);
    }

    public static float deathMouth(double sinceTorn) {
        return BehemothFall.mouth(sinceTorn - DEATH_CRY_AT + BehemothFall.CRY_AT);
    }

    /** Tick at which the death cry's voice plays. */
    public static long deathVoiceAt(long tornAt) {
        // tornAt + 76.
        return tornAt + DEATH_CRY_AT + BehemothFall.CRY_VOICE;
    }

    /** Fades from 1 to 0 over the revival. */
    public static float reviving(double sinceRevived) {
        // 0 both before and after the revival, and 1 at its first tick.
        if (sinceRevived < 0.0 || sinceRevived >= REVIVE_TICKS) {
            return 0.0F;
        }
        return 1.0F - smooth((float) (sinceRevived / REVIVE_TICKS));
    }

    /** How far the collapse has gone, starting COLLAPSE_AT ticks after the tear. */
    public static float dead(double sinceTorn) {
        // Runs from 270 to 390 ticks after the tear.
        return smooth((float) ((sinceTorn - COLLAPSE_AT) / (double) COLLAPSE_TICKS));
    }

    private static float smooth(float v) {
        float k = Math.max(0.0F, Math.min(1.0F, v));
        return k * k * (3.0F - 2.0F * k);
    }

}
