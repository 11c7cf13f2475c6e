package com.welnorex.divinity.entity.behemoth;

/**
 * The Behemoth's walking cycle.
 */
public final class BehemothGait {
    private BehemothGait() {}

    /** Phase offset of each leg within the cycle. */
    public static final float[] LEG_OFFSETS = {0.25F, 0.75F, 0.0F, 0.5F};

    /** Seconds per walk cycle. */
    public static final float CYCLE_SECONDS = 28.0F;

    /** Distance covered in one cycle at a height of 1100. */
    public static final float CYCLE_DISTANCE = 200.0F;

    public static final float STANCE = 0.75F;

    /** How high a foot is lifted during a step. */
    public static final float LIFT = 64.0F;

    /** How far the feet stand out sideways from their sockets. */
    public static final float FOOT_SPREAD = 80.0F;

    /** Distance covered per cycle, scaled by height. */
    public static double stridePerCycle(double height) {
        // A height of 2200 gives 400 per cycle.
        return CYCLE_DISTANCE * height / BehemothSkeleton.REFERENCE_HEIGHT;
    }

    public static double walkSpeed(double height) {
        // Per second: at height 1100, 200 / 28, about 7.14.
        return stridePerCycle(height) / CYCLE_SECONDS;
    }
}
