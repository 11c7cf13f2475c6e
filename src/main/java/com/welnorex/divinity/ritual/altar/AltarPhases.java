package com.welnorex.divinity.ritual.altar;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The timing and geometry of the Divine Altar rite, shared so the block, the entity and the
 * renderer stay in step. Timings are fractions of the ritual, so a recipe can change its length
 * without the phases changing with it.
 */
public final class AltarPhases {

    // Phase boundaries, in ritual fractions.
    public static final float INVOCATION_END = 0.14f;
    /**
     * Phases overlap rather than follow one another: the constellation (0.22 to 0.66) runs wholly
     * inside the oblation (0.18 to 0.80).
     */
    public static final float OBLATION_START = 0.18f;
    public static final float OBLATION_END = 0.80f;
    public static final float CONSTELLATION_START = 0.22f;
    public static final float CONSTELLATION_END = 0.66f;
    public static final float CONVERGENCE_START = 0.70f;
    public static final float REVELATION_START = 0.90f;

    /**
     * These counts are plain ticks, not ritual fractions, so they stay the same length whatever
     * the recipe's duration.
     */
    public static final int BURST_TICKS = 100;
    public static final int MANIFEST_TICKS = 34;
    public static final int FAIL_TICKS = 50;
    // The night held at full strength after completion, and the dawn that fades it.
    public static final int NIGHT_HOLD_TICKS = 40;
    public static final int DAWN_TICKS = 80;
    // The heart's resting height above the altar.
    public static final double SPHERE_HEIGHT = 2.55;
    // How far the heart rises during the rite.
    public static final double HEART_RISE = 1.55;

    public static final double[] RING_RADII = {0.84, 0.70, 0.56};

    public static final double STEP_TOP = 0.34375;
    public static final double BASIN_TOP = 1.39375;
    // Spire tips sit 1.28125 blocks out from centre on each diagonal, 1.625 up.
    public static final double SPIRE_OFFSET = -1.28125;
    public static final double SPIRE_TIP = 1.625;

    public static final double CONSTELLATION_HEIGHT = 17.0;
    public static final double CONSTELLATION_RADIUS = 8.5;

    // Heights above a pillar's centre.
    public static final double PILLAR_CHAMBER = 1.5;
    public static final double PILLAR_FOCUS = 3.90625;

    private AltarPhases() {
    }

    /**
     * One eased segment: 0 until {@code start}, eased 0..1 across {@code [start, end]}, then 1.
     * Smoothstep on both ends.
     */
    public static float smooth(float start, float end, float t) {
        // end must be greater than start. Example: smooth(0, 1, 0.25) gives x = 0.25, and 0.0625 *
        // 2.5 = 0.15625.
        float x = Mth.clamp((t - start) / (end - start), 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }

    /** Eased progress through the invocation phase. */
    public static float invocation(float t) {
        return smooth(0.0f, INVOCATION_END, t);
    }

    /** The ritual fraction at which a pillar starts to ignite, staggered by its order. */
    public static float pillarStart(int pillar) {
        // Pillar 0 starts at 0.015 and pillar 7 at 0.12, 0.015 apart.
        return 0.015f + 0.015f * pillar;
    }

    /** One pillar's ignition, in the rite's own clock — its slot in the sequence plus its flame-up. */
    public static float pillarIgnition(int pillar, float t) {
        float rise = pillarStart(pillar);
        return smooth(rise, rise + 0.035f, t);
    }

    /** The same slot in tick time, so the ignition fires in sequence. */
    public static int pillarIgnitionTick(int pillar, int duration) {
        // Points into the 0.035 flame-up. Pillar 2 over 200 ticks gives (0.045 + 0.015) * 200 =
        // 12. The floor of one keeps the first tick off 0.
        return Math.max(1, Math.round((pillarStart(pillar) + 0.015f) * duration));
    }

    /** One offering's rise off its pillar, staggered by order. */
    public static float offeringRise(int index, float t) {
        // For indices 0 to 7 the second term is always larger, so offerings rise from 0.10 on,
        // 0.012 apart, after their pillar has lit.
        float rise = Math.max(pillarStart(index) + 0.03f, 0.10000001f + 0.012f * index);
        return smooth(rise, rise + 0.09f, t);
    }

    /** Dusk: how far the sky has darkened. */
    public static float nightfall(float t) {
        return smooth(0.02f, 0.24f, t);
    }

    /** The oblation phase: eases in after its start and out before its end. */
    public static float oblation(float t) {
        return smooth(OBLATION_START, 0.26f, t)
                * (1.0f - smooth(0.74f, OBLATION_END, t));
    }

    /** When each star of the constellation kindles, spread in list order. */
    public static float starKindle(int index, int columns, float t) {
        // The first star kindles at 0.22 and the last at 0.61, which finishes at 0.66,
        // CONSTELLATION_END. With one column, every star starts at 0.22 and nothing divides by
        // zero.
        float start = CONSTELLATION_START +
                0.39000002f * index / Math.max(1, columns - 1);
        return smooth(start, start + 0.05f, t);
    }

    public static float starFall(int column, int columns, float t) {
        // Divides by columns, not columns - 1, so the last column starts before 0.83 and is done
        // before 0.90, REVELATION_START.
        float start = CONVERGENCE_START + 0.13f * column / Math.max(1, columns);
        return smooth(start, start + 0.07f, t);
    }

    public static float convergence(float t) {
        return smooth(CONVERGENCE_START, 0.78f, t);
    }

    public static float revelation(float t) {
        return smooth(REVELATION_START, 1f, t);
    }

    /** A phase fraction in tick time, at least one tick. */
    public static int tickAt(float fraction, int ritualTime) {
        return Math.max(1, Math.round(fraction * ritualTime));
    }

    /** How dark the night gets: full darkness for an eight-pillar circle. */
    public static float nightStrength(int outcomeTier) {
        return outcomeTier >= 8 ? 1f : 0.86f;
    }

    /** How much night remains after completion: held for {@link #NIGHT_HOLD_TICKS}, then faded
     *  over {@link #DAWN_TICKS}. */
    public static float nightAfterCompletion(double ticksSince) {
        // Without this, smooth would return 0 and the result would be full night before
        // completion.
        if (ticksSince < 0) {
            return 0f;
        }
        // Example: 80 ticks after completion, x = (80 - 40) / 80 = 0.5, so half the night remains.
        return 1f - smooth(NIGHT_HOLD_TICKS, NIGHT_HOLD_TICKS + DAWN_TICKS, (float) ticksSince);
    }

    public static double heartHeight(float t) {
        // The heart climbs from 2.55 to 4.10 between fractions 0.04 and 0.20, then stays there.
        return SPHERE_HEIGHT + HEART_RISE * smooth(0.04f, 0.20f, t);
    }

    /** Tip of a corner spire, relative to the altar block. */
    public static Vec3 spireTip(int corner) {
        double dx = (corner == 0 || corner == 3 ? 1.0 : -1.0) * SPIRE_OFFSET;
        // Corners 0 to 3 go round the altar: (-,-), (+,-), (+,+), (-,+) in x and z.
        double dz = (corner <= 1 ? 1.0 : -1.0) * SPIRE_OFFSET;
        return new Vec3(0.5 + dx, SPIRE_TIP, 0.5 + dz);
    }

    public static Vec3 pillarFocus(int pillar) {
        return AltarSanctuary.pillarCenter(pillar).add(0.0, PILLAR_FOCUS, 0.0);
    }

    public static Vec3 pillarChamber(int pillar) {
        return AltarSanctuary.pillarCenter(pillar).add(0.0, PILLAR_CHAMBER, 0.0);
    }
}
