package com.welnorex.divinity.ritual.forge;

import net.minecraft.util.Mth;

/**
 * The phases of the Celestial Forge as functions of the ritual's progress
 * t &isin; [0,1], plus the forge's timing and geometry constants.
 *
 * <pre>
 * awakening   [0, .18]                 rises
 * pylons      [.025 + .038·i, +.03]    each pylon ignites in turn
 * channel     [.16, .25] up, [.94, 1] down
 * convergence [.72, .80]               rises
 * release     [.94, 1]                 rises
 * </pre>
 */
public final class ForgePhases {
    private ForgePhases() {}

    /** Hermite smoothstep. */
    public static float smooth(float edge0, float edge1, float x) {
        // edge1 must differ from edge0; every caller shown passes a rising pair. For example,
        // smooth(0, 1, 0.25) = 0.15625.
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * The sequential ignition: pylon {@code index} starts at
     * 0.025 + 0.038·index of t and ramps up over 0.03.
     */
    public static float pylonIgnition(int index, float t) {
        // Pylon 3 ramps over 0.139..0.169, so all four pylons are lit before AWAKENING_END at
        // 0.18.
        float start = 0.025f + 0.038f * index;
        return smooth(start, start + 0.03f, t);
    }

    /** The tick at the middle of a pylon's ignition ramp. */
    public static int pylonIgnitionTick(int index, int durationTicks) {
        float start = 0.025f + 0.038f * index;
        // This is the ramp midpoint, start + 0.015. For pylon 1 over 200 ticks: (0.063 + 0.015) ×
        // 200 = 15.6, which rounds to 16.
        return Math.round((start + 0.015f) * durationTicks);
    }

    /** End of the awakening phase. */
    public static final float AWAKENING_END = 0.18f;

    /** Start of the channel phase. */
    public static final float CHANNEL_START = 0.18f;

    /** Start of the convergence phase. */
    public static final float CONVERGENCE_START = 0.72f;

    /** Start of the release phase. */
    public static final float RELEASE_START = 0.94f;

    /** The burst, in ticks (absolute, not of t). */
    public static final int BURST_TICKS = 60;

    /** The descent of the sphere, in ticks (absolute, not of t). */
    public static final int DESCENT_TICKS = 34;

    /** A failed ritual, in ticks (absolute, not of t). */
    public static final int FAIL_TICKS = 34;

    // Forge geometry, in blocks from the centre of the forge.

    /** Height of the sphere. */
    public static final double SPHERE_HEIGHT = 3.6;

    /** Height of the core. */
    public static final double CORE_HEIGHT = 1.32;

    /** Height of the pylon head. */
    public static final double PYLON_HEAD_HEIGHT = 2.05;

    /** Height of the pylon chamber. */
    public static final double PYLON_CHAMBER_HEIGHT = 0.475;

    /** Distance of the pylons from the centre. */
    public static final int PYLON_DISTANCE = 3;

    /** The awakening: rises up to {@link #AWAKENING_END}. */
    public static float awakening(float t) {
        return smooth(0f, AWAKENING_END, t);
    }

    /** The convergence: rises from {@link #CONVERGENCE_START}. */
    public static float convergence(float t) {
        // Ramps over 0.72..0.80.
        return smooth(CONVERGENCE_START, CONVERGENCE_START + 0.08f, t);
    }

    /** The release: rises from {@link #RELEASE_START} to the end. */
    public static float release(float t) {
        return smooth(RELEASE_START, RELEASE_START + 0.06f, t);
    }

    /** The channel: rises early in the ritual and fades out during the release. */
    public static float channel(float t) {
        // The product is 1 from 0.25 to 0.94 and 0 outside 0.16..1.
        return smooth(0.16000001f, 0.25f, t) * (1f - smooth(0.94f, 1f, t));
    }

    /** The tick at which a phase boundary falls for this duration (at least 1). */
    public static int tickAt(float fraction, int durationTicks) {
        // The floor of 1 keeps a boundary from landing on tick 0. For example, 0.72 × 200 = 144.
        return Math.max(1, Math.round(fraction * durationTicks));
    }
}
