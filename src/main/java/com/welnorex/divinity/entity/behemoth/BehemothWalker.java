package com.welnorex.divinity.entity.behemoth;

/**
 * Where his body sits on his legs, from the feet themselves.
 *
 * The body's rise, pitch and roll follow the ground under the four feet, and the
 * neck lifts for the ground ahead of him. This is presentation: the feet
 * themselves come from {@link BehemothFeet}.
 */
public final class BehemothWalker
{
    /** How far the body may sit above the ground of its lowest foot. */
    private static final float REACH_DOWN = 20.0F;

    /** How far below the ground of its highest foot the body may sit; also the clamp on ground heights. */
    private static final float REACH_UP = 260.0F;

    /** How far ahead of him the ground is sampled for the neck. */
    private static final float HEAD_AHEAD = 700.0F;

    private static final float HEAD_LOW = 180.0F;

    /** Every ankle in the body frame. */
    private final float[][] ankles = new float[4][3];

    private final float[] lifts = new float[4];
    private final float[] landed = new float[4];
    private final float[] ground = new float[4];
    private final double[] foot = new double[3];

    private float rise;
    private float pitch;
    private float roll;
    private float neck;
    /**
     * False after reset, so the next apply or follow takes the wanted stance at once instead of
     * easing.
     */
    private boolean primed;

    public interface Ground
    {
        /** The floor's y in this column: NaN where it is unknown. */
        double at(double x, double z);
    }

    public void reset()
    {
        primed = false;
    }

    public float rise()
    {
        return rise;
    }

    public float pitch()
    {
        return pitch;
    }

    public float roll()
    {
        return roll;
    }

    public float neck()
    {
        return neck;
    }

    public void apply(BehemothPose pose, BehemothFeet feet, double t,
        double x, double y, double z, float yaw, double scale, Ground world, float dt)
    {
        reach(pose, feet, t, x, y, z, yaw, scale);

        /* Ease towards the wanted stance; until primed it is taken at once. */
        float slow = primed ? (float) (1.0 - Math.exp(-Math.max(0.0F, dt) / 1.2)) : 1.0F;

        // The feet are taken as 0 and 1 in front, 2 and 3 behind, 0 and 2 on the left, matching
        // the pairs below.
        float mean = (ground[0] + ground[1] + ground[2] + ground[3]) * 0.25F;
        float lowest = Math.min(Math.min(ground[0], ground[1]), Math.min(ground[2], ground[3]));
        float highest = Math.max(Math.max(ground[0], ground[1]), Math.max(ground[2], ground[3]));

        // The max is applied last, so when the feet spread too far it wins. Grounds 0, 0, 0, 260
        // give a mean of 65 and 48.75 from the 0.75 factor. That is cut to 20 by the lowest foot
        // and held at 20, because 260 - 260 = 0.
        float wantedRise = mean * 0.75F;
        wantedRise = Math.min(wantedRise, lowest + REACH_DOWN);
        wantedRise = Math.max(wantedRise, highest - REACH_UP);

        /* Pitch and roll from the mean ground under the fore/hind and left/right
         * pairs, over the spans between the leg sockets. */
        float front = (ground[0] + ground[1]) * 0.5F;
        float hind = (ground[2] + ground[3]) * 0.5F;
        float left = (ground[0] + ground[2]) * 0.5F;
        float right = (ground[1] + ground[3]) * 0.5F;

        // From the second coordinate of sockets 0 and 2. The width is twice socket 0's first
        // coordinate plus 80.
        float span = BehemothSkeleton.SOCKETS[0][1] - BehemothSkeleton.SOCKETS[2][1];
        float width = 2.0F * (BehemothSkeleton.SOCKETS[0][0] + 80.0F);

        // Only 0.75 of the ground slope is followed for pitch and 0.6 for roll, within ±14° and
        // ±8°.
        float wantedPitch = clamp((float) Math.toDegrees(Math.atan2(front - hind, span)) * 0.75F, -14.0F, 14.0F);
        float wantedRoll = clamp((float) Math.toDegrees(Math.atan2(left - right, width)) * 0.6F, -8.0F, 8.0F);

        // With yaw 0 the sample point lies HEAD_AHEAD * scale along +z.
        double a = -Math.toRadians(yaw);
        double hx = x + Math.sin(a) * HEAD_AHEAD * scale;
        double hz = z + Math.cos(a) * HEAD_AHEAD * scale;
        double g = world == null ? Double.NaN : world.at(hx, hz);
        // A null world or unknown ground is taken as level with y.
        float head = Double.isNaN(g) ? 0.0F : clamp((float) ((g - y) / scale), -REACH_UP, REACH_UP);
        // Held between 0 and 40. With head 200 and rise 0: (200 + 180 - 300) * 0.12 = 9.6. Level
        // ground gives -14.4, which becomes 0.
        float wantedNeck = clamp((head - wantedRise + HEAD_LOW - 300.0F) * 0.12F, 0.0F, 40.0F);

        rise += (wantedRise - rise) * slow;
        pitch += (wantedPitch - pitch) * slow;
        roll += (wantedRoll - roll) * slow;
        neck += (wantedNeck - neck) * slow;

        finish(pose, lowest, highest);
    }

    /**
     * Like {@link #apply}, but with the wanted stance given rather than worked out
     * from the ground, and eased much faster.
     */
    public void follow(BehemothPose pose, BehemothFeet feet, double t,
        double x, double y, double z, float yaw, double scale, float wantedRise,
        float wantedPitch, float wantedRoll, float wantedNeck, float dt)
    {
        reach(pose, feet, t, x, y, z, yaw, scale);

        // Time constant 0.08 against apply's 1.2, so this eases 15 times faster. A negative dt
        // moves nothing.
        float slow = primed ? (float) (1.0 - Math.exp(-Math.max(0.0F, dt) / 0.08)) : 1.0F;
        float lowest = Math.min(Math.min(ground[0], ground[1]), Math.min(ground[2], ground[3]));
        float highest = Math.max(Math.max(ground[0], ground[1]), Math.max(ground[2], ground[3]));

        rise += (wantedRise - rise) * slow;
        pitch += (wantedPitch - pitch) * slow;
        roll += (wantedRoll - roll) * slow;
        neck += (wantedNeck - neck) * slow;

        finish(pose, lowest, highest);
    }

    private void reach(BehemothPose pose, BehemothFeet feet, double t,
        double x, double y, double z, float yaw, double scale)
    {
        double a = -Math.toRadians(yaw);
        double ca = Math.cos(a);
        double sa = Math.sin(a);

        /* Height of the ankle above the foot. */
        float ankle = 94.0F;

        // Foot positions are rotated by -yaw about (x, z), taken relative to y, and divided by
        // scale into the body frame. scale must not be zero.
        for (int leg = 0; leg < 4; leg++)
        {
            lifts[leg] = feet.at(leg, t, scale, foot);

            double dx = foot[0] - x;
            double dz = foot[2] - z;

            float[] out = ankles[leg];
            out[0] = (float) ((dx * ca - dz * sa) / scale);
            out[1] = (float) ((foot[1] - y) / scale) + ankle;
            out[2] = (float) ((dx * sa + dz * ca) / scale);

            this.ground[leg] = clamp((float) ((feet.ground(leg, t) - y) / scale), -REACH_UP, REACH_UP);
            landed[leg] = (float) (feet.landedAgo(leg, t) / 20.0);
        }

        // The pose holds these arrays themselves, and every reach overwrites them.
        pose.ankles = ankles;
        pose.lifts = lifts;
        pose.landed = landed;
    }

    /** Keep the rise within reach of the feet, then write the stance to the pose. */
    private void finish(BehemothPose pose, float lowest, float highest)
    {
        // The same reach clamp as the wanted rise, with max last, so even an eased rise stays
        // within the feet's reach.
        rise = Math.max(Math.min(rise, lowest + REACH_DOWN), highest - REACH_UP);
        primed = true;

        pose.bodyRise = rise;
        pose.bodyPitch = pitch;
        pose.bodyRoll = roll;
        pose.neckLift = neck;
    }

    private static float clamp(float v, float lo, float hi)
    {
        // A NaN v fails the first test and passes through Math.min unchanged.
        return v < lo ? lo : Math.min(hi, v);
    }
}
