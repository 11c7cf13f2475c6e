/*
 * Builds a fixed set of keyframe animations for one model as public static AnimationDefinition
 * constants, using Minecraft's client animation builder. Small private factories turn a time in
 * seconds and three values into rotation, position or scale keyframes, and they choose Catmull-Rom
 * or linear interpolation. The rot, pos and scale helpers wrap those keyframes into channels that
 * are attached to named bones. The wings helper takes a partly built builder plus compact float
 * frames and adds mirrored rotation channels for six wing bones before build() is called. All
 * fourteen definitions are built once, in declaration order, during class initialization; IDLE and
 * GLIDE are marked looping and the rest are not.
 */
package com.welnorex.divinity.entity.client;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Has only static members, so the first read of any animation constant initializes the class and
 * builds every definition at once.
 */
public final class AbyssWatcherAnimations {
    /**
     * Private, so the holder cannot be instantiated; nothing here needs an instance.
     */
    private AbyssWatcherAnimations() {}

    /**
     * Static fields initialize from top to bottom, so these two must stay above the animation
     * constants. The factories read them while IDLE and the rest are being built, and a constant
     * declared above them would get null interpolations. The Catmull-Rom spline also reads the
     * keyframes on either side of a segment, so a smooth segment can bend or slightly overshoot
     * between two keyframes instead of running straight.
     */
    private static final AnimationChannel.Interpolation SMOOTH = AnimationChannel.Interpolations.CATMULLROM;
    /**
     * Moves in a straight line at constant speed between two keyframes. It is used for sudden
     * snaps, for spins that must turn at an even rate, and for every scale keyframe.
     */
    private static final AnimationChannel.Interpolation LINEAR = AnimationChannel.Interpolations.LINEAR;

    /**
     * Rotation keyframe given in degrees, which degreeVec converts to radians. The interpolation
     * stored on a keyframe governs the segment that ends at it, so an r frame makes the approach
     * to its time smooth. For example, r(1.0F, 4.0F, 0.0F, 2.0F) tilts x by 4 degrees and z by 2
     * degrees at one second.
     */
    private static Keyframe r(final float t, final float x, final float y, final float z) {
        return new Keyframe(t, KeyframeAnimations.degreeVec(x, y, z), SMOOTH);
    }

    /**
     * Same as r but linear, so the segment arriving at this time runs at a constant angular speed.
     * ATTACK uses it for arm_r going from -160 at 0.42 s to -45 at 0.5 s. That is 115 degrees in
     * 0.08 s, a steady 1437.5 degrees per second with no easing.
     */
    private static Keyframe rl(final float t, final float x, final float y, final float z) {
        return new Keyframe(t, KeyframeAnimations.degreeVec(x, y, z), LINEAR);
    }

    /**
     * Position keyframe whose values are offsets added to the part's pose, so a 0, 0, 0 frame
     * means no offset. posVec negates y, so each y value written here reaches the part with the
     * opposite sign.
     */
    private static Keyframe p(final float t, final float x, final float y, final float z) {
        return new Keyframe(t, KeyframeAnimations.posVec(x, y, z), SMOOTH);
    }

    /**
     * Linear position keyframe for sudden shifts. In SENTENCE, body y goes in a straight line from
     * 3.5 at 3.2 s to 1.0 at 3.3 s, which is 25 units per second.
     */
    private static Keyframe pl(final float t, final float x, final float y, final float z) {
        return new Keyframe(t, KeyframeAnimations.posVec(x, y, z), LINEAR);
    }

    /**
     * Scale keyframe that takes absolute factors, where 1 leaves an axis unchanged and 0 collapses
     * it; the rest frames s(t, 1, 1, 1) in this file use that convention. It is always linear, so
     * factors change at a steady rate between frames, and there is no smooth variant.
     */
    private static Keyframe s(final float t, final float x, final float y, final float z) {
        return new Keyframe(t, KeyframeAnimations.scaleVec(x, y, z), LINEAR);
    }

    /**
     * Wraps keyframes into a rotation channel in exactly the order given, with no sorting. Callers
     * therefore list frames by ascending time, which the library's timestamp lookup relies on.
     */
    private static AnimationChannel rot(final Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.ROTATION, keyframes);
    }

    /**
     * Position channel, with the same ordering rule as rot. A bone can have both a position and a
     * rotation channel, as body does in GLIDE, because each addAnimation call appends to that
     * bone's channel list instead of replacing it.
     */
    private static AnimationChannel pos(final Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.POSITION, keyframes);
    }

    /**
     * Scale channel, with the same ordering rule as rot. Factors always change linearly between
     * two frames, because s() builds only linear keyframes.
     */
    private static AnimationChannel scale(final Keyframe... keyframes) {
        return new AnimationChannel(AnimationChannel.Targets.SCALE, keyframes);
    }

    // Adds the same rotation frames to all three wing segments; the right side mirrors y and z.
    // A frame with a fifth positive element is interpolated linearly.
    private static AnimationDefinition.Builder wings(
            final AnimationDefinition.Builder builder,
            final float[]... frames) {
        // Runs once for each base name, so the loop adds six channels: wing_l, wing_r, wing_up_l,
        // wing_up_r, wing_low_l and wing_low_r. Every segment gets the same frame times and
        // values, differing only by side.
        for (final String pair : new String[]{"wing", "wing_up", "wing_low"}) {
            // Builds fresh arrays for each base name, sized to the frame count, so no two channels
            // share a Keyframe array even though all of them read the same frames.
            final Keyframe[] left = new Keyframe[frames.length];
            final Keyframe[] right = new Keyframe[frames.length];
            for (int i = 0; i < frames.length; i++) {
                final float[] f = frames[i];
                // The length test short-circuits, so a four-element frame from w() never reads
                // f[4]; only wl() frames, whose fifth element is 1, become linear. A frame with
                // fewer than four elements would throw on f[3] below.
                final boolean linear = f.length > 4 && f[4] > 0.0F;
                left[i] = linear ? rl(f[0], f[1], f[2], f[3]) : r(f[0], f[1], f[2], f[3]);
                // Keeps x and negates y and z, so both sides pitch together while yaw and roll
                // mirror. For example, DEATH's w(1.2F, 10.0F, 8.0F, 30.0F) gives (10, 8, 30)
                // degrees on the left and (10, -8, -30) on the right.
                right[i] = linear ? rl(f[0], f[1], -f[2], -f[3]) : r(f[0], f[1], -f[2], -f[3]);
            }
            // Bone names are built by adding a suffix to the base name, so they must match the
            // model's bone names exactly.
            builder.addAnimation(pair + "_l", rot(left))
                    .addAnimation(pair + "_r", rot(right));
        }
        // Returns the builder it was given, so the caller can chain build(). The wing channels are
        // therefore added after the other channels of that definition; this order does not matter
        // because no other channel targets a wing bone.
        return builder;
    }

    /**
     * Compact wing frame holding the time and then the left side's x, y and z rotation in degrees.
     * With only four elements, wings() builds a smooth keyframe from it.
     */
    private static float[] w(final float t, final float x, final float y, final float z) {
        return new float[]{t, x, y, z};
    }

    /**
     * Wing frame whose fifth element, 1, marks it as linear for wings(), so the wing segments
     * arriving at this time run at constant speed.
     */
    private static float[] wl(final float t, final float x, final float y, final float z) {
        return new float[]{t, x, y, z, 1.0F};
    }

    /**
     * Four-second looping rest motion, built without wings(), so it adds no wing rotations. Every
     * channel starts and ends on the same value at 0 s and 4 s, so one cycle joins the next
     * without a jump; veil_tip, for instance, begins and ends at 4 degrees, not 0. The veil layers
     * reach their extremes at staggered times (veil at 1.0 s and 3.0 s, veil_low at 1.4 s and 3.4
     * s, veil_tip at 1.8 s), so each layer lags the one above. pauldron_l runs half a cycle out of
     * phase with pauldron_r: it sits at y 0.6 where pauldron_r sits at 0, and the two swap at the
     * 2 s midpoint.
     */
    public static final AnimationDefinition IDLE = AnimationDefinition.Builder.withLength(4.0F).looping()
            .addAnimation("body", pos(
                    p(0.0F, 0.0F, 0.0F, 0.0F),
                    p(2.0F, 0.0F, 1.2F, 0.0F),
                    p(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("veil", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(1.0F, 4.0F, 0.0F, 2.0F),
                    r(2.0F, 0.0F, 0.0F, 0.0F),
                    r(3.0F, -3.0F, 0.0F, -2.0F),
                    r(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("veil_low", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(1.4F, -5.0F, 0.0F, -3.0F),
                    r(2.4F, 0.0F, 0.0F, 0.0F),
                    r(3.4F, 4.0F, 0.0F, 3.0F),
                    r(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("veil_tip", rot(
                    r(0.0F, 4.0F, 0.0F, 0.0F),
                    r(1.8F, -6.0F, 0.0F, 4.0F),
                    r(2.8F, 0.0F, 0.0F, 0.0F),
                    r(4.0F, 4.0F, 0.0F, 0.0F)))
            .addAnimation("head", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(1.5F, 0.0F, 0.0F, 8.0F),
                    r(2.5F, 0.0F, 0.0F, 0.0F),
                    r(3.3F, 0.0F, 0.0F, -6.0F),
                    r(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("eye", pos(
                    p(0.0F, 0.0F, 0.0F, 0.0F),
                    p(0.8F, -0.7F, 0.0F, 0.0F),
                    p(1.6F, -0.7F, 0.0F, 0.0F),
                    p(2.2F, 0.6F, 0.5F, 0.0F),
                    p(3.0F, 0.6F, 0.5F, 0.0F),
                    p(3.6F, 0.0F, 0.0F, 0.0F),
                    p(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("arm_r", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(2.0F, -4.0F, 0.0F, 3.0F),
                    r(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("arm_l", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(2.0F, -4.0F, 0.0F, -3.0F),
                    r(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("forearm_r", pos(
                    p(0.0F, 0.0F, 0.0F, 0.0F),
                    p(1.3F, 0.0F, -0.8F, 0.0F),
                    p(2.6F, 0.0F, 0.3F, 0.0F),
                    p(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("forearm_l", pos(
                    p(0.0F, 0.0F, 0.0F, 0.0F),
                    p(1.0F, 0.0F, 0.4F, 0.0F),
                    p(2.3F, 0.0F, -0.8F, 0.0F),
                    p(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("hand_r", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(1.2F, -10.0F, 0.0F, 0.0F),
                    r(2.6F, 6.0F, 0.0F, 0.0F),
                    r(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("hand_l", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(1.6F, 8.0F, 0.0F, 0.0F),
                    r(3.0F, -8.0F, 0.0F, 0.0F),
                    r(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("pauldron_r", pos(
                    p(0.0F, 0.0F, 0.0F, 0.0F),
                    p(2.0F, 0.0F, 0.6F, 0.0F),
                    p(4.0F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("pauldron_l", pos(
                    p(0.0F, 0.0F, 0.6F, 0.0F),
                    p(2.0F, 0.0F, 0.0F, 0.0F),
                    p(4.0F, 0.0F, 0.6F, 0.0F)))
            .build();

    /**
     * Two-second looping pose in which body carries both a rotation and a position channel. Every
     * channel, the wings included, ends at 2 s on its starting value, so cycles join without a
     * jump. arm_r and arm_l swing in opposite phase (25 to 30 and back, against 30 to 25 and
     * back), and veil_tip reaches 18 degrees twice per cycle, at 0.5 s and 1.5 s. At the midpoint,
     * the wing frame w(1.0, 0, -18, -6) becomes (0, -18, -6) on the left bones and (0, 18, 6) on
     * the right.
     */
    public static final AnimationDefinition GLIDE = wings(
            AnimationDefinition.Builder.withLength(2.0F).looping()
                    .addAnimation("body", rot(
                            r(0.0F, 12.0F, 0.0F, 0.0F),
                            r(1.0F, 16.0F, 0.0F, 0.0F),
                            r(2.0F, 12.0F, 0.0F, 0.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.0F, 0.0F, 0.8F, 0.0F),
                            p(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("veil", rot(
                            r(0.0F, 10.0F, 0.0F, 0.0F),
                            r(1.0F, 14.0F, 0.0F, 0.0F),
                            r(2.0F, 10.0F, 0.0F, 0.0F)))
                    .addAnimation("veil_low", rot(
                            r(0.0F, 12.0F, 0.0F, 0.0F),
                            r(1.0F, 8.0F, 0.0F, 0.0F),
                            r(2.0F, 12.0F, 0.0F, 0.0F)))
                    .addAnimation("veil_tip", rot(
                            r(0.0F, 10.0F, 0.0F, 0.0F),
                            r(0.5F, 18.0F, 0.0F, 0.0F),
                            r(1.0F, 10.0F, 0.0F, 0.0F),
                            r(1.5F, 18.0F, 0.0F, 0.0F),
                            r(2.0F, 10.0F, 0.0F, 0.0F)))
                    .addAnimation("head", rot(
                            r(0.0F, -12.0F, 0.0F, 0.0F),
                            r(1.0F, -15.0F, 0.0F, 0.0F),
                            r(2.0F, -12.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 25.0F, 0.0F, 4.0F),
                            r(1.0F, 30.0F, 0.0F, 4.0F),
                            r(2.0F, 25.0F, 0.0F, 4.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 30.0F, 0.0F, -4.0F),
                            r(1.0F, 25.0F, 0.0F, -4.0F),
                            r(2.0F, 30.0F, 0.0F, -4.0F)))
                    .addAnimation("forearm_r", rot(
                            r(0.0F, 15.0F, 0.0F, 0.0F),
                            r(1.0F, 20.0F, 0.0F, 0.0F),
                            r(2.0F, 15.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_l", rot(
                            r(0.0F, 20.0F, 0.0F, 0.0F),
                            r(1.0F, 15.0F, 0.0F, 0.0F),
                            r(2.0F, 20.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, -14.0F, -4.0F),
            w(1.0F, 0.0F, -18.0F, -6.0F),
            w(2.0F, 0.0F, -14.0F, -4.0F))
            .build();

    /**
     * One-second non-looping motion centred on 0.5 s. arm_r, forearm_r, hand_r and chest reach
     * their extremes between 0.3 s and 0.42 s, then switch through linear rl frames at 0.5 s. Over
     * the same 0.08 s, forearm_r y swings from 1.5 to -3.0, hand_r y from 1.0 to -4.0, and body z
     * from 1.0 to -3.0. The wl frame at 0.5 s takes the left wings linearly from (0, -10, -14) at
     * 0.4 s to (0, 8, 12), and the right wings from (0, 10, 14) to (0, -8, -12). The eye scale
     * channel ends at 0.8 s, before the 1 s length, already back at 1.
     */
    public static final AnimationDefinition ATTACK = wings(
            AnimationDefinition.Builder.withLength(1.0F)
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, -150.0F, 0.0F, 12.0F),
                            r(0.42F, -160.0F, 0.0F, 12.0F),
                            rl(0.5F, -45.0F, 0.0F, 0.0F),
                            r(0.7F, -35.0F, 0.0F, 0.0F),
                            r(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, 35.0F, 0.0F, 0.0F),
                            r(0.42F, 40.0F, 0.0F, 0.0F),
                            rl(0.5F, 0.0F, 0.0F, 0.0F),
                            r(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.42F, 0.0F, 1.5F, 0.0F),
                            p(0.5F, 0.0F, -3.0F, 0.0F),
                            p(0.75F, 0.0F, -2.0F, 0.0F),
                            p(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("hand_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.42F, 0.0F, 1.0F, 0.0F),
                            p(0.5F, 0.0F, -4.0F, 0.0F),
                            p(0.75F, 0.0F, -3.0F, 0.0F),
                            p(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("hand_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.42F, 40.0F, 0.0F, 0.0F),
                            rl(0.5F, -30.0F, 0.0F, 0.0F),
                            r(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("chest", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, -15.0F, 15.0F, 0.0F),
                            rl(0.5F, 20.0F, -15.0F, 0.0F),
                            r(0.75F, 10.0F, -5.0F, 0.0F),
                            r(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, -10.0F, 0.0F, 0.0F),
                            r(0.5F, 12.0F, 0.0F, 0.0F),
                            r(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.35F, 1.25F, 1.25F, 1.0F),
                            s(0.55F, 1.25F, 1.25F, 1.0F),
                            s(0.8F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, 20.0F, 0.0F, -20.0F),
                            r(0.5F, -25.0F, 0.0F, -5.0F),
                            r(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.42F, 0.0F, 0.5F, 1.0F),
                            p(0.5F, 0.0F, 0.0F, -3.0F),
                            p(0.7F, 0.0F, 0.0F, -2.0F),
                            p(1.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("veil", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.42F, -8.0F, 0.0F, 0.0F),
                            r(0.5F, 18.0F, 0.0F, 0.0F),
                            r(1.0F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.4F, 0.0F, -10.0F, -14.0F),
            wl(0.5F, 0.0F, 8.0F, 12.0F),
            w(1.0F, 0.0F, 0.0F, 0.0F)).build();

    /**
     * Motion lasting 1.2 s, non-looping, built without wings(), so it adds no wing rotations. The
     * tendril scale channel holds y at 0 until 0.2 s, so the part starts flat along y. It then
     * grows linearly to an overshoot of 1.4 at 0.42 s, settles at 1.2 from 0.5 s to 0.9 s, and
     * collapses back to 0 by 1.1 s; x and z reach 1.2 only around 0.42 s. arm_l, forearm_l and
     * chest each switch through a linear segment arriving at 0.45 s, so arm_l goes from 30 to -92
     * degrees pitch in 0.15 s, about 813 degrees per second, while hand_l holds a 90-degree yaw
     * from 0.45 s to 0.9 s.
     */
    public static final AnimationDefinition TENDRIL = AnimationDefinition.Builder.withLength(1.2F)
            .addAnimation("arm_l", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(0.3F, 30.0F, 0.0F, -25.0F),
                    rl(0.45F, -92.0F, 0.0F, 8.0F),
                    r(0.9F, -85.0F, 0.0F, 5.0F),
                    r(1.2F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("forearm_l", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(0.3F, -35.0F, 0.0F, 0.0F),
                    rl(0.45F, 0.0F, 0.0F, 0.0F),
                    r(0.9F, 0.0F, 0.0F, 0.0F),
                    r(1.2F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("hand_l", pos(
                    p(0.0F, 0.0F, 0.0F, 0.0F),
                    p(0.3F, 0.0F, 1.0F, 0.0F),
                    p(0.45F, 0.0F, -3.0F, 0.0F),
                    p(0.9F, 0.0F, -2.5F, 0.0F),
                    p(1.2F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("hand_l", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(0.45F, 0.0F, 90.0F, 0.0F),
                    r(0.9F, 0.0F, 90.0F, 0.0F),
                    r(1.2F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("tendril", scale(
                    s(0.0F, 1.0F, 0.0F, 1.0F),
                    s(0.2F, 1.0F, 0.0F, 1.0F),
                    s(0.42F, 1.2F, 1.4F, 1.2F),
                    s(0.5F, 1.0F, 1.2F, 1.0F),
                    s(0.9F, 1.0F, 1.2F, 1.0F),
                    s(1.1F, 1.0F, 0.0F, 1.0F),
                    s(1.2F, 1.0F, 0.0F, 1.0F)))
            .addAnimation("chest", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(0.3F, 0.0F, 20.0F, 0.0F),
                    rl(0.45F, 8.0F, -22.0F, 0.0F),
                    r(1.2F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("head", rot(
                    r(0.0F, 0.0F, 0.0F, 0.0F),
                    r(0.45F, 0.0F, -10.0F, 0.0F),
                    r(1.2F, 0.0F, 0.0F, 0.0F)))
            .addAnimation("eye", scale(
                    s(0.0F, 1.0F, 1.0F, 1.0F),
                    s(0.4F, 1.3F, 1.3F, 1.0F),
                    s(0.95F, 1.3F, 1.3F, 1.0F),
                    s(1.2F, 1.0F, 1.0F, 1.0F)))
            .addAnimation("halo", scale(
                    s(0.0F, 1.0F, 1.0F, 1.0F),
                    s(0.45F, 1.25F, 1.25F, 1.0F),
                    s(1.2F, 1.0F, 1.0F, 1.0F)))
            .build();

    /**
     * Motion lasting 1.6 s, non-looping, in which both arms move together. arm_r and arm_l rise to
     * -165 degrees pitch at 0.6 s with opposite 15-degree rolls, then drop linearly to -15 at 0.8
     * s (150 degrees in 0.2 s, or 750 degrees per second). They hold until 1.2 s and return to
     * rest at 1.6 s, and the paired forearm and hand position channels carry the same values on
     * both sides. The explicit halo frame at 0.8 s keeps its scale at 1; without it, the linear
     * segment from 0 s to 0.9 s would start growing at once, so the swell to 1.8 happens only
     * between 0.8 s and 0.9 s. The wl frame at 0.8 s switches the left wings linearly from (0,
     * -10, -24) to (0, 12, 28), mirrored on the right.
     */
    public static final AnimationDefinition SLAM = wings(
            AnimationDefinition.Builder.withLength(1.6F)
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, -165.0F, 0.0F, 15.0F),
                            rl(0.8F, -15.0F, 0.0F, 0.0F),
                            r(1.2F, -15.0F, 0.0F, 0.0F),
                            r(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, -165.0F, 0.0F, -15.0F),
                            rl(0.8F, -15.0F, 0.0F, 0.0F),
                            r(1.2F, -15.0F, 0.0F, 0.0F),
                            r(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.6F, 0.0F, 2.0F, 0.0F),
                            p(0.8F, 0.0F, -4.0F, 0.0F),
                            p(1.2F, 0.0F, -4.0F, 0.0F),
                            p(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.6F, 0.0F, 2.0F, 0.0F),
                            p(0.8F, 0.0F, -4.0F, 0.0F),
                            p(1.2F, 0.0F, -4.0F, 0.0F),
                            p(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("hand_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.6F, 0.0F, 1.0F, 0.0F),
                            p(0.8F, 0.0F, -5.0F, 0.0F),
                            p(1.2F, 0.0F, -5.0F, 0.0F),
                            p(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("hand_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.6F, 0.0F, 1.0F, 0.0F),
                            p(0.8F, 0.0F, -5.0F, 0.0F),
                            p(1.2F, 0.0F, -5.0F, 0.0F),
                            p(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("chest", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, -25.0F, 0.0F, 0.0F),
                            rl(0.8F, 35.0F, 0.0F, 0.0F),
                            r(1.2F, 30.0F, 0.0F, 0.0F),
                            r(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.5F, 0.0F, 2.5F, 0.0F),
                            p(0.8F, 0.0F, -3.0F, 0.0F),
                            p(1.2F, 0.0F, -2.5F, 0.0F),
                            p(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, -25.0F, 0.0F, 0.0F),
                            r(0.8F, 20.0F, 0.0F, 0.0F),
                            r(1.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("halo", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.8F, 1.0F, 1.0F, 1.0F),
                            s(0.9F, 1.8F, 1.8F, 1.0F),
                            s(1.3F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("veil", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, -12.0F, 0.0F, 0.0F),
                            r(0.8F, 20.0F, 0.0F, 0.0F),
                            r(1.6F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.6F, 0.0F, -10.0F, -24.0F),
            wl(0.8F, 0.0F, 12.0F, 28.0F),
            w(1.2F, 0.0F, 10.0F, 24.0F),
            w(1.6F, 0.0F, 0.0F, 0.0F))
            .build();

    /**
     * Two-second non-looping motion that holds a pose from 0.4 s to 1.6 s and is back at rest at 2
     * s. During the hold, head keeps -42 degrees pitch while its roll alternates 5, -5 and 5
     * degrees at 0.7 s, 1.0 s and 1.3 s. halo has two channels: its scale swells to 1.9, 1.9, 1.4
     * by 0.4 s, and a two-frame linear rotation turns it 540 degrees on z over the full 2 s, one
     * and a half turns at a steady 270 degrees per second. All wing frames are smooth; the wings
     * reach 22 degrees yaw at 1.0 s on the left and -22 on the right.
     */
    public static final AnimationDefinition CALL = wings(
            AnimationDefinition.Builder.withLength(2.0F)
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.4F, -42.0F, 0.0F, 0.0F),
                            r(0.7F, -42.0F, 0.0F, 5.0F),
                            r(1.0F, -42.0F, 0.0F, -5.0F),
                            r(1.3F, -42.0F, 0.0F, 5.0F),
                            r(1.6F, -42.0F, 0.0F, 0.0F),
                            r(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("chest", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.4F, -22.0F, 0.0F, 0.0F),
                            r(1.6F, -22.0F, 0.0F, 0.0F),
                            r(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.4F, -40.0F, 0.0F, 60.0F),
                            r(1.6F, -40.0F, 0.0F, 60.0F),
                            r(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.4F, -40.0F, 0.0F, -60.0F),
                            r(1.6F, -40.0F, 0.0F, -60.0F),
                            r(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.4F, 0.0F, -3.0F, 0.0F),
                            p(1.6F, 0.0F, -3.0F, 0.0F),
                            p(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.4F, 0.0F, -3.0F, 0.0F),
                            p(1.6F, 0.0F, -3.0F, 0.0F),
                            p(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.4F, 0.0F, 2.5F, 0.0F),
                            p(1.6F, 0.0F, 2.5F, 0.0F),
                            p(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("halo", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.4F, 1.9F, 1.9F, 1.4F),
                            s(1.6F, 1.7F, 1.7F, 1.3F),
                            s(2.0F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("halo", rot(
                            rl(0.0F, 0.0F, 0.0F, 0.0F),
                            rl(2.0F, 0.0F, 0.0F, 540.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.4F, 1.35F, 1.35F, 1.0F),
                            s(1.6F, 1.35F, 1.35F, 1.0F),
                            s(2.0F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("veil", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.4F, 15.0F, 0.0F, 0.0F),
                            r(1.6F, 18.0F, 0.0F, 0.0F),
                            r(2.0F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.4F, 0.0F, 18.0F, 10.0F),
            w(1.0F, 0.0F, 22.0F, 14.0F),
            w(1.6F, 0.0F, 18.0F, 10.0F),
            w(2.0F, 0.0F, 0.0F, 0.0F))
            .build();

    /**
     * Motion lasting 1.5 s, non-looping, with two matched pulses at 0.4 s and 0.9 s. eye scale
     * jumps from 1 at 0.35 s to 1.5 at 0.4 s and to 1.5 again at 0.9 s. halo scale peaks at 1.5 at
     * the same two times, and hand_r yaws to 30 and then -30 degrees at them. ring_b spins on x
     * with mixed interpolation: 180 degrees in the first 0.4 s (450 per second), 360 more by 0.9 s
     * (720 per second), then a smooth final 180 to reach 720 degrees, two full turns, at 1.5 s.
     * The wing frames hold at zero until 0.35 s and reach (0, 10, -14) at 0.42 s and 0.9 s, which
     * is (0, -10, 14) on the right bones.
     */
    public static final AnimationDefinition SIGNAL = wings(
            AnimationDefinition.Builder.withLength(1.5F)
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, -24.0F, 0.0F, 0.0F),
                            r(0.6F, -26.0F, 0.0F, 5.0F),
                            r(0.9F, -26.0F, 0.0F, -5.0F),
                            r(1.15F, -22.0F, 0.0F, 0.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.35F, 1.0F, 1.0F, 1.0F),
                            s(0.4F, 1.5F, 1.5F, 1.2F),
                            s(0.55F, 1.1F, 1.1F, 1.0F),
                            s(0.85F, 1.1F, 1.1F, 1.0F),
                            s(0.9F, 1.5F, 1.5F, 1.2F),
                            s(1.05F, 1.1F, 1.1F, 1.0F),
                            s(1.5F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("ring_b", rot(
                            rl(0.0F, 0.0F, 0.0F, 0.0F),
                            rl(0.4F, 180.0F, 0.0F, 0.0F),
                            rl(0.9F, 540.0F, 0.0F, 0.0F),
                            r(1.5F, 720.0F, 0.0F, 0.0F)))
                    .addAnimation("halo", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.4F, 1.5F, 1.5F, 1.0F),
                            s(0.55F, 1.15F, 1.15F, 1.0F),
                            s(0.9F, 1.5F, 1.5F, 1.0F),
                            s(1.05F, 1.15F, 1.15F, 1.0F),
                            s(1.5F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, -165.0F, 0.0F, 8.0F),
                            r(1.15F, -165.0F, 0.0F, 8.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.3F, 0.0F, -2.0F, 0.0F),
                            p(1.15F, 0.0F, -2.0F, 0.0F),
                            p(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("hand_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, 0.0F, 0.0F, 0.0F),
                            r(0.4F, 0.0F, 30.0F, 0.0F),
                            r(0.9F, 0.0F, -30.0F, 0.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("chest", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, -12.0F, -8.0F, 0.0F),
                            r(1.15F, -12.0F, -8.0F, 0.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.3F, -30.0F, 0.0F, -40.0F),
                            r(1.15F, -30.0F, 0.0F, -40.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.3F, 0.0F, 1.5F, 0.0F),
                            p(1.15F, 0.0F, 1.5F, 0.0F),
                            p(1.5F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.35F, 0.0F, 0.0F, 0.0F),
            w(0.42F, 0.0F, 10.0F, -14.0F),
            w(0.8F, 0.0F, 4.0F, -4.0F),
            w(0.9F, 0.0F, 10.0F, -14.0F),
            w(1.5F, 0.0F, 0.0F, 0.0F))
            .build();

    /**
     * Motion lasting 1.8 s, non-looping, holding a pose from 0.2 s to 1.55 s. halo gets three
     * channels: during the hold it moves to z -11 and scales to 1.6, 1.6, 1.2, while a linear
     * rotation adds 360 degrees on z every 0.6 s, three turns in all at a constant 600 degrees per
     * second. arm_r and arm_l mirror each other through explicit opposite rolls (-12 against 12),
     * and both forearms pitch -30 together. The wings open to 48 degrees yaw on the left and -48
     * on the right, holding from 0.25 s to 1.55 s.
     */
    public static final AnimationDefinition GUARD = wings(
            AnimationDefinition.Builder.withLength(1.8F)
                    .addAnimation("halo", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.2F, 0.0F, 0.0F, -11.0F),
                            p(1.55F, 0.0F, 0.0F, -11.0F),
                            p(1.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("halo", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.2F, 1.6F, 1.6F, 1.2F),
                            s(1.55F, 1.6F, 1.6F, 1.2F),
                            s(1.8F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("halo", rot(
                            rl(0.0F, 0.0F, 0.0F, 0.0F),
                            rl(0.6F, 0.0F, 0.0F, 360.0F),
                            rl(1.2F, 0.0F, 0.0F, 720.0F),
                            rl(1.8F, 0.0F, 0.0F, 1080.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.2F, -55.0F, 0.0F, -12.0F),
                            r(1.55F, -55.0F, 0.0F, -12.0F),
                            r(1.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.2F, -55.0F, 0.0F, 12.0F),
                            r(1.55F, -55.0F, 0.0F, 12.0F),
                            r(1.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.2F, -30.0F, 0.0F, 0.0F),
                            r(1.55F, -30.0F, 0.0F, 0.0F),
                            r(1.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.2F, -30.0F, 0.0F, 0.0F),
                            r(1.55F, -30.0F, 0.0F, 0.0F),
                            r(1.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("chest", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.2F, -6.0F, 0.0F, 0.0F),
                            r(1.55F, -6.0F, 0.0F, 0.0F),
                            r(1.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.2F, 6.0F, 0.0F, 0.0F),
                            r(1.55F, 6.0F, 0.0F, 0.0F),
                            r(1.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.2F, 0.0F, 0.0F, 1.0F),
                            p(1.55F, 0.0F, 0.0F, 1.0F),
                            p(1.8F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.25F, 0.0F, 48.0F, 8.0F),
            w(1.55F, 0.0F, 48.0F, 8.0F),
            w(1.8F, 0.0F, 0.0F, 0.0F))
            .build();

    /**
     * Motion lasting 0.8 s, non-looping, in which body is collapsed to scale 0 between 0.35 s and
     * 0.45 s. Its linear rotation turns y from 0 to 180 degrees by 0.35 s and from -180 back to 0
     * after 0.45 s, both in the positive direction. The jump from 180 to -180, a 360-degree
     * rewind, happens entirely while the scale is 0. body also rises to y 3 over that window, and
     * eye scale pulses to 1.6, 1.6, 1.2 at 0.25 s and 0.6 s, on either side of the collapse. The
     * wings fold to (0, -30, -30) on the left and (0, 30, 30) on the right by 0.3 s and stay there
     * until 0.45 s.
     */
    public static final AnimationDefinition BLINK = wings(
            AnimationDefinition.Builder.withLength(0.8F)
                    .addAnimation("body", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.1F, 1.1F, 0.9F, 1.1F),
                            s(0.35F, 0.0F, 0.0F, 0.0F),
                            s(0.45F, 0.0F, 0.0F, 0.0F),
                            s(0.7F, 1.1F, 0.9F, 1.1F),
                            s(0.8F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.35F, 0.0F, 3.0F, 0.0F),
                            p(0.45F, 0.0F, 3.0F, 0.0F),
                            p(0.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", rot(
                            rl(0.0F, 0.0F, 0.0F, 0.0F),
                            rl(0.35F, 0.0F, 180.0F, 0.0F),
                            rl(0.45F, 0.0F, -180.0F, 0.0F),
                            rl(0.8F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.25F, 1.6F, 1.6F, 1.2F),
                            s(0.35F, 1.0F, 1.0F, 1.0F),
                            s(0.45F, 1.0F, 1.0F, 1.0F),
                            s(0.6F, 1.6F, 1.6F, 1.2F),
                            s(0.8F, 1.0F, 1.0F, 1.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.3F, 0.0F, -30.0F, -30.0F),
            w(0.45F, 0.0F, -30.0F, -30.0F),
            w(0.8F, 0.0F, 0.0F, 0.0F))
            .build();

    /**
     * Two-second non-looping motion whose channels end away from rest instead of returning to it:
     * eye scale ends at 0.2, halo scale at 2, 2, 1.3, and body scale at 0 from 1.85 s on. body's
     * linear rotation stays at 0 until 1.3 s, then turns y by 270 degrees while its scale falls
     * from 1 to 0 over the same 0.55 s, about 491 degrees per second. arm_r and arm_l, like
     * pauldron_r and pauldron_l, mirror each other through explicit opposite x offsets, and the
     * arms also roll in opposite directions. The forearm and hand channels are identical on both
     * sides. These are the only wing frames in the file with a non-zero x, which wings() does not
     * negate, so both sides pitch by 10 and then 12 degrees while yaw and roll mirror.
     */
    public static final AnimationDefinition DEATH = wings(
            AnimationDefinition.Builder.withLength(2.0F)
                    .addAnimation("arm_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, -5.0F, 2.0F, 0.0F),
                            p(2.0F, -6.0F, 2.5F, 0.0F)))
                    .addAnimation("arm_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 5.0F, 2.0F, 0.0F),
                            p(2.0F, 6.0F, 2.5F, 0.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(1.2F, -20.0F, 0.0F, 35.0F),
                            r(2.0F, -25.0F, 0.0F, 40.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(1.2F, -20.0F, 0.0F, -35.0F),
                            r(2.0F, -25.0F, 0.0F, -40.0F)))
                    .addAnimation("forearm_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 0.0F, -4.0F, 0.0F),
                            p(2.0F, 0.0F, -5.0F, 0.0F)))
                    .addAnimation("forearm_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 0.0F, -4.0F, 0.0F),
                            p(2.0F, 0.0F, -5.0F, 0.0F)))
                    .addAnimation("hand_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 0.0F, -3.0F, 0.0F),
                            p(2.0F, 0.0F, -4.0F, 0.0F)))
                    .addAnimation("hand_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 0.0F, -3.0F, 0.0F),
                            p(2.0F, 0.0F, -4.0F, 0.0F)))
                    .addAnimation("pauldron_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, -2.0F, 3.0F, 0.0F),
                            p(2.0F, -3.0F, 4.0F, 0.0F)))
                    .addAnimation("pauldron_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 2.0F, 3.0F, 0.0F),
                            p(2.0F, 3.0F, 4.0F, 0.0F)))
                    .addAnimation("head", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 0.0F, 5.0F, 0.0F),
                            p(2.0F, 0.0F, 6.0F, 0.0F)))
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(1.2F, -20.0F, 0.0F, 10.0F),
                            r(2.0F, -25.0F, 0.0F, 12.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.6F, 1.6F, 1.6F, 1.3F),
                            s(1.3F, 1.6F, 1.6F, 1.3F),
                            s(1.6F, 0.2F, 0.2F, 0.2F),
                            s(2.0F, 0.2F, 0.2F, 0.2F)))
                    .addAnimation("veil_low", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 0.0F, -3.0F, 0.0F),
                            p(2.0F, 0.0F, -3.5F, 0.0F)))
                    .addAnimation("veil_tip", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(1.2F, 0.0F, -4.0F, 0.0F),
                            p(2.0F, 0.0F, -5.0F, 0.0F)))
                    .addAnimation("halo", rot(
                            rl(0.0F, 0.0F, 0.0F, 0.0F),
                            rl(2.0F, 0.0F, 0.0F, 720.0F)))
                    .addAnimation("halo", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(1.2F, 1.8F, 1.8F, 1.3F),
                            s(2.0F, 2.0F, 2.0F, 1.3F)))
                    .addAnimation("body", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(1.3F, 1.0F, 1.0F, 1.0F),
                            s(1.85F, 0.0F, 0.0F, 0.0F),
                            s(2.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", rot(
                            rl(0.0F, 0.0F, 0.0F, 0.0F),
                            rl(1.3F, 0.0F, 0.0F, 0.0F),
                            rl(1.85F, 0.0F, 270.0F, 0.0F),
                            rl(2.0F, 0.0F, 270.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(1.2F, 10.0F, 8.0F, 30.0F),
            w(2.0F, 12.0F, 10.0F, 36.0F))
            .build();

    /**
     * Motion lasting 1.5 s, non-looping, with a contraction at 0.65 s and a flare around 0.8 s:
     * eye scale drops to 0.7, then jumps to 1.9 within 0.15 s. ring_a and ring_b follow the same
     * 0.75-then-1.35 pattern on different axes, ring_a on x and y and ring_b on y and z, with the
     * remaining axis held at 1. sunburst lags slightly, reaching its low at 0.75 s and peaking at
     * 1.8 at 0.85 s. The wings move smoothly to (0, -12, -10) at 0.65 s, then the wl frame at 0.8
     * s carries them linearly to (0, 26, 16), mirrored on the right.
     */
    public static final AnimationDefinition STARE = wings(
            AnimationDefinition.Builder.withLength(1.5F)
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, -6.0F, 0.0F, 0.0F),
                            r(0.8F, 5.0F, 0.0F, 0.0F),
                            r(1.2F, 4.0F, 0.0F, 0.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.65F, 0.7F, 0.7F, 1.0F),
                            s(0.8F, 1.9F, 1.9F, 1.4F),
                            s(1.1F, 1.5F, 1.5F, 1.2F),
                            s(1.5F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("ring_a", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.65F, 0.75F, 0.75F, 1.0F),
                            s(0.8F, 1.35F, 1.35F, 1.0F),
                            s(1.5F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("ring_b", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.65F, 1.0F, 0.75F, 0.75F),
                            s(0.8F, 1.0F, 1.35F, 1.35F),
                            s(1.5F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("sunburst", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.75F, 0.9F, 0.9F, 1.0F),
                            s(0.85F, 1.8F, 1.8F, 1.0F),
                            s(1.5F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("chest", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, -6.0F, 0.0F, 0.0F),
                            r(0.8F, 4.0F, 0.0F, 0.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, -15.0F, 0.0F, 20.0F),
                            r(0.8F, -25.0F, 0.0F, 40.0F),
                            r(1.2F, -20.0F, 0.0F, 35.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, -15.0F, 0.0F, -20.0F),
                            r(0.8F, -25.0F, 0.0F, -40.0F),
                            r(1.2F, -20.0F, 0.0F, -35.0F),
                            r(1.5F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.6F, 0.0F, 1.0F, 0.0F),
                            p(0.8F, 0.0F, 2.0F, 0.0F),
                            p(1.5F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.65F, 0.0F, -12.0F, -10.0F),
            wl(0.8F, 0.0F, 26.0F, 16.0F),
            w(1.2F, 0.0F, 20.0F, 12.0F),
            w(1.5F, 0.0F, 0.0F, 0.0F))
            .build();

    /**
     * Motion lasting 1.2 s, non-looping, that opens with a side-to-side shake: body x alternates
     * -1, 1, -1.5, 1.5, -1 every 0.1 s up to 0.5 s, then body rises to y 1 at 0.6 s. body scale
     * squeezes to 0.9, 1.05, 0.9 at 0.55 s and stretches to 1.15, 0.95, 1.15 at 0.62 s, while head
     * rolls plus or minus 8 degrees every 0.15 s. head, body scale and eye end before the 1.2 s
     * length (at 0.6 s, 0.8 s and 0.9 s), each on its rest value. Between 0.5 s and 0.65 s, arm_r
     * rolls from -10 to 45 and arm_l from 10 to -45. The wl frame at 0.62 s swings the left wings
     * linearly from (0, -28, -16) to (0, 12, 18), mirrored on the right.
     */
    public static final AnimationDefinition MIRROR = wings(
            AnimationDefinition.Builder.withLength(1.2F)
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.1F, -1.0F, 0.0F, 0.0F),
                            p(0.2F, 1.0F, 0.0F, 0.0F),
                            p(0.3F, -1.5F, 0.0F, 0.0F),
                            p(0.4F, 1.5F, 0.0F, 0.0F),
                            p(0.5F, -1.0F, 0.0F, 0.0F),
                            p(0.6F, 0.0F, 1.0F, 0.0F),
                            p(1.2F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("body", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.55F, 0.9F, 1.05F, 0.9F),
                            s(0.62F, 1.15F, 0.95F, 1.15F),
                            s(0.8F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.15F, 0.0F, 0.0F, 8.0F),
                            r(0.3F, 0.0F, 0.0F, -8.0F),
                            r(0.45F, 0.0F, 0.0F, 8.0F),
                            r(0.6F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.55F, 1.0F, 1.0F, 1.0F),
                            s(0.6F, 1.6F, 1.6F, 1.2F),
                            s(0.9F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("halo", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.55F, 0.8F, 0.8F, 1.0F),
                            s(0.65F, 1.9F, 1.9F, 1.0F),
                            s(1.2F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, -20.0F, 0.0F, -10.0F),
                            r(0.65F, -30.0F, 0.0F, 45.0F),
                            r(1.2F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, -20.0F, 0.0F, 10.0F),
                            r(0.65F, -30.0F, 0.0F, -45.0F),
                            r(1.2F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.5F, 0.0F, -28.0F, -16.0F),
            wl(0.62F, 0.0F, 12.0F, 18.0F),
            w(1.2F, 0.0F, 0.0F, 0.0F))
            .build();

    /**
     * Four-second non-looping motion that holds a raised pose from about 0.5 s to 3.2 s and
     * releases it in the 0.1 s up to 3.3 s. arm_r keeps about -170 degrees pitch until 3.15 s,
     * then drops linearly to -40 by 3.3 s (132 degrees in 0.15 s, or 880 degrees per second), and
     * chest, head and body also switch through linear frames at 3.3 s. hand_r yaws 180 degrees
     * between 0.5 s and 2.1 s. eye, sunburst and crown scale up in stages to their largest values
     * at 3.3 s; crown scales only on x and z, and halo peaks at 3.4 s. The wl frame at 3.3 s moves
     * the left wings from (0, 22, -20) to (0, -6, 24), mirrored on the right.
     */
    public static final AnimationDefinition SENTENCE = wings(
            AnimationDefinition.Builder.withLength(4.0F)
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.6F, 0.0F, 3.0F, 0.0F),
                            p(3.2F, 0.0F, 3.5F, 0.0F),
                            pl(3.3F, 0.0F, 1.0F, 0.0F),
                            p(4.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, -170.0F, 0.0F, 10.0F),
                            r(3.15F, -172.0F, 0.0F, 10.0F),
                            rl(3.3F, -40.0F, 0.0F, 0.0F),
                            r(3.7F, -30.0F, 0.0F, 0.0F),
                            r(4.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.5F, 0.0F, -2.5F, 0.0F),
                            p(3.15F, 0.0F, -3.0F, 0.0F),
                            p(3.3F, 0.0F, -4.0F, 0.0F),
                            p(4.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("hand_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, 0.0F, 0.0F, 0.0F),
                            r(2.1F, 0.0F, 180.0F, 0.0F),
                            r(3.15F, 0.0F, 180.0F, 0.0F),
                            r(4.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, -30.0F, 0.0F, -45.0F),
                            r(3.2F, -30.0F, 0.0F, -45.0F),
                            r(4.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.5F, 0.0F, -2.0F, 0.0F),
                            p(3.2F, 0.0F, -2.0F, 0.0F),
                            p(4.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("chest", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, -14.0F, 0.0F, 0.0F),
                            r(3.2F, -16.0F, 0.0F, 0.0F),
                            rl(3.3F, 12.0F, 0.0F, 0.0F),
                            r(4.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, -26.0F, 0.0F, 0.0F),
                            r(3.2F, -28.0F, 0.0F, 0.0F),
                            rl(3.3F, 16.0F, 0.0F, 0.0F),
                            r(4.0F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(2.0F, 1.3F, 1.3F, 1.1F),
                            s(2.1F, 1.7F, 1.7F, 1.3F),
                            s(3.2F, 1.7F, 1.7F, 1.3F),
                            s(3.3F, 2.0F, 2.0F, 1.4F),
                            s(3.8F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("sunburst", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(2.1F, 1.6F, 1.6F, 1.0F),
                            s(3.2F, 1.7F, 1.7F, 1.0F),
                            s(3.3F, 2.4F, 2.4F, 1.0F),
                            s(3.7F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("crown", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(2.1F, 1.4F, 1.0F, 1.4F),
                            s(3.2F, 1.5F, 1.0F, 1.5F),
                            s(3.3F, 1.8F, 1.0F, 1.8F),
                            s(3.8F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("halo", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(0.6F, 1.5F, 1.5F, 1.0F),
                            s(3.2F, 1.5F, 1.5F, 1.0F),
                            s(3.4F, 2.0F, 2.0F, 1.0F),
                            s(4.0F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("veil", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.6F, 10.0F, 0.0F, 0.0F),
                            r(3.2F, 12.0F, 0.0F, 0.0F),
                            r(3.3F, -10.0F, 0.0F, 0.0F),
                            r(4.0F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.6F, 0.0F, 18.0F, -16.0F),
            w(2.1F, 0.0F, 22.0F, -20.0F),
            w(3.2F, 0.0F, 22.0F, -20.0F),
            wl(3.3F, 0.0F, -6.0F, 24.0F),
            w(4.0F, 0.0F, 0.0F, 0.0F))
            .build();

    /**
     * Motion lasting 3.1 s, non-looping, with a long hold from about 0.5 s to 2.45 s and a sharp
     * change over the 0.1 s up to 2.55 s. head and chest make that change through linear frames:
     * head goes from 6 to -6 degrees pitch and chest from 12 to -6. body's pl frame moves its z
     * from -0.5 to 1.5, 20 units per second. ring_a and ring_b shrink to 0.6 by 2.45 s, again on
     * different axis pairs, and widen to 1.45 at 2.55 s, while sunburst jumps from 1.3 to 2.1 and
     * eye peaks at 2.2, 2.2, 1.5 at 2.5 s. The wl frame at 2.55 s takes the left wings from (0,
     * -26, 10) to (0, -34, 18) and the right from (0, 26, -10) to (0, 34, -18).
     */
    public static final AnimationDefinition GAZE = wings(
            AnimationDefinition.Builder.withLength(3.1F)
                    .addAnimation("head", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.4F, 6.0F, 0.0F, 0.0F),
                            r(2.45F, 6.0F, 0.0F, 0.0F),
                            rl(2.55F, -6.0F, 0.0F, 0.0F),
                            r(2.85F, -6.0F, 0.0F, 0.0F),
                            r(3.1F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("chest", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, 10.0F, 0.0F, 0.0F),
                            r(2.45F, 12.0F, 0.0F, 0.0F),
                            rl(2.55F, -6.0F, 0.0F, 0.0F),
                            r(3.1F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_r", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, 25.0F, 0.0F, 55.0F),
                            r(2.45F, 30.0F, 0.0F, 60.0F),
                            r(2.85F, 35.0F, 0.0F, 70.0F),
                            r(3.1F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("arm_l", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, 25.0F, 0.0F, -55.0F),
                            r(2.45F, 30.0F, 0.0F, -60.0F),
                            r(2.85F, 35.0F, 0.0F, -70.0F),
                            r(3.1F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_r", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.5F, 0.0F, -2.0F, 0.0F),
                            p(2.85F, 0.0F, -2.0F, 0.0F),
                            p(3.1F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("forearm_l", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.5F, 0.0F, -2.0F, 0.0F),
                            p(2.85F, 0.0F, -2.0F, 0.0F),
                            p(3.1F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("eye", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(1.6F, 1.35F, 1.35F, 1.2F),
                            s(1.7F, 1.7F, 1.7F, 1.3F),
                            s(2.45F, 1.7F, 1.7F, 1.3F),
                            s(2.5F, 2.2F, 2.2F, 1.5F),
                            s(2.85F, 2.0F, 2.0F, 1.4F),
                            s(3.1F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("ring_a", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(1.7F, 0.7F, 0.7F, 1.0F),
                            s(2.45F, 0.6F, 0.6F, 1.0F),
                            s(2.55F, 1.45F, 1.45F, 1.0F),
                            s(3.1F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("ring_b", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(1.7F, 1.0F, 0.7F, 0.7F),
                            s(2.45F, 1.0F, 0.6F, 0.6F),
                            s(2.55F, 1.0F, 1.45F, 1.45F),
                            s(3.1F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("sunburst", scale(
                            s(0.0F, 1.0F, 1.0F, 1.0F),
                            s(1.7F, 1.3F, 1.3F, 1.0F),
                            s(2.45F, 1.3F, 1.3F, 1.0F),
                            s(2.55F, 2.1F, 2.1F, 1.0F),
                            s(3.1F, 1.0F, 1.0F, 1.0F)))
                    .addAnimation("body", pos(
                            p(0.0F, 0.0F, 0.0F, 0.0F),
                            p(0.5F, 0.0F, 1.0F, -0.5F),
                            p(2.45F, 0.0F, 1.0F, -0.5F),
                            pl(2.55F, 0.0F, 1.0F, 1.5F),
                            p(2.85F, 0.0F, 1.0F, 1.5F),
                            p(3.1F, 0.0F, 0.0F, 0.0F)))
                    .addAnimation("veil", rot(
                            r(0.0F, 0.0F, 0.0F, 0.0F),
                            r(0.5F, -10.0F, 0.0F, 0.0F),
                            r(2.45F, -12.0F, 0.0F, 0.0F),
                            r(2.55F, 10.0F, 0.0F, 0.0F),
                            r(3.1F, 0.0F, 0.0F, 0.0F))),
            w(0.0F, 0.0F, 0.0F, 0.0F),
            w(0.5F, 0.0F, -24.0F, 8.0F),
            w(2.45F, 0.0F, -26.0F, 10.0F),
            wl(2.55F, 0.0F, -34.0F, 18.0F),
            w(2.85F, 0.0F, -32.0F, 16.0F),
            w(3.1F, 0.0F, 0.0F, 0.0F))
            .build();
}
