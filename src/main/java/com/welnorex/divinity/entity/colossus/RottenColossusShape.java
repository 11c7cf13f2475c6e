/*
 * Builds two part trees when the class loads: the colossus in SHAPE and, apart from it, the
 * tendon's cord and claw in TENDON_SHAPE. The static block adds each part by name under a parent,
 * which is null for a root, and chains box and grown calls on it. It then copies each part's index
 * into public finals and arrays, so other code can reach a part by number. A single loop builds
 * the right side and then the left, each as arm, forearm and hand, with three fingers, their tips
 * and a thumb.
 */
package com.welnorex.divinity.entity.colossus;

import static com.welnorex.divinity.entity.colossus.ColossusShape.FromVanilla.whole;

import com.welnorex.divinity.entity.colossus.ColossusShape.Band;
import com.welnorex.divinity.entity.colossus.ColossusShape.FromVanilla;
import com.welnorex.divinity.entity.colossus.ColossusShape.Paint;
import com.welnorex.divinity.entity.colossus.ColossusShape.Painted;
import com.welnorex.divinity.entity.colossus.ColossusShape.Part;

/**
 * The Rotting Colossus, parts and all: the boss itself and the tendon it shoots.
 */
public final class RottenColossusShape {

    /** The model's overall scale. */
    public static final float SCALE = 16.5f;

    /**
     * Each FromVanilla here goes in as the last argument of the box, grown and mirrored calls
     * below, the slot where Painted values also go. Several share the same leading numbers and
     * differ only in their Band arrays and in the value given to capped.
     */
    private static final FromVanilla HEAD = whole(0, 0, 8, 8, 8);
    private static final FromVanilla BODY = new FromVanilla(16, 16, 8, 12, 4,
        new Band[] { new Band(12, 0, 12) });
    private static final FromVanilla UPPER_ARM = new FromVanilla(40, 16, 4, 12, 4,
        new Band[] { new Band(4, 0, 4), new Band(9, 4, 12) });
    private static final FromVanilla FOREARM = new FromVanilla(40, 16, 4, 12, 4,
        new Band[] { new Band(11, 4, 12) }).capped(6);
    private static final FromVanilla THIGH = new FromVanilla(0, 16, 4, 12, 4,
        new Band[] { new Band(7, 0, 6) });
    private static final FromVanilla SHIN = new FromVanilla(0, 16, 4, 12, 4,
        new Band[] { new Band(4, 6, 9), new Band(3, 9, 12) });
    private static final FromVanilla SKIN_4 = new FromVanilla(40, 16, 4, 12, 4,
        new Band[] { new Band(4, 5, 11) }).capped(6);
    private static final FromVanilla SKIN_3 = new FromVanilla(40, 16, 4, 12, 4,
        new Band[] { new Band(3, 6, 11) }).capped(8);
    private static final FromVanilla SKIN_2 = new FromVanilla(40, 16, 4, 12, 4,
        new Band[] { new Band(2, 8, 12) }).capped(9);

    /**
     * TENDON_SHAPE is built with the same two numbers.
     */
    public static final ColossusShape SHAPE = new ColossusShape(128, 64);

    /**
     * These are blank finals, so Java requires the static block to assign each exactly once. They
     * hold nothing to read until class initialisation has finished.
     */
    public static final int BODY_PART, HEAD_PART, RIGHT_ARM, RIGHT_FOREARM, RIGHT_HAND,
            LEFT_ARM, LEFT_FOREARM, LEFT_HAND, RIGHT_THIGH, RIGHT_SHIN, LEFT_THIGH, LEFT_SHIN;

    /** [side][finger], side 0 = right, 1 = left. */
    public static final int[][] FINGERS = new int[2][3];
    /**
     * Same [side][finger] layout as FINGERS; THUMBS is indexed by side alone.
     */
    public static final int[][] FINGERTIPS = new int[2][3];
    public static final int[] THUMBS = new int[2];

    /**
     * LEG equals the thigh's 7 plus the shin's box height of 7, and HIPS_Y is the y at which both
     * the body and the thighs are placed. UPPER_ARM_LENGTH and FOREARM_LENGTH are the offsets at
     * which the forearm and the hand hang, and HAND_GAP is the y of the hand's box.
     */
    public static final float HIPS_Y = 10.0f;
    public static final float LEG = 14.0f;
    public static final float UPPER_ARM_LENGTH = 11.0f;
    public static final float FOREARM_LENGTH = 11.0f;
    public static final float HAND_GAP = 1.2f;
    public static final float HAND_LENGTH = 9.5f;
    public static final float GRIP_Y = 4.5f;
    public static final float GRIP_Z = -1.6f;

    private RottenColossusShape() {
    }

    /**
     * Turns a side flag into its part index, with true meaning left, as forearm and hand also do.
     */
    public static int arm(boolean left) {
        return left ? LEFT_ARM : RIGHT_ARM;
    }

    public static int forearm(boolean left) {
        return left ? LEFT_FOREARM : RIGHT_FOREARM;
    }

    public static int hand(boolean left) {
        return left ? LEFT_HAND : RIGHT_HAND;
    }

    /**
     * The cord the tendon is shot on, and the claw at its end. A shape of its own, apart from the
     * colossus.
     */
    public static final ColossusShape TENDON_SHAPE;
    /**
     * Assigned at the end of the static block, after the cord and claw are added.
     */
    public static final int TENDON_CORD, TENDON_CLAW;

    /** Length of one cord segment. */
    public static final float CORD_LENGTH = 8.0f;

    static {
        Part body = SHAPE.add("body", null, 0.0f, 10.0f, 0.0f)
                .box(-6.0f, -12.0f, -3.0f, 12, 12, 6, 0, 16, BODY)
                .grown3(-6.0f, 0.0f, -3.0f, 12, 4, 6, 60, 44, -0.04f, 0.1f, -0.04f, false, THIGH)
                .grown3(-3.0f, -15.0f, -3.5f, 6, 3, 6, 96, 44, -0.2f, 0.1f, -0.2f, false, SKIN_4);
        // The head hangs at y -12, the top of the body's 12-tall box, which runs from -12 to 0.
        Part head = SHAPE.add("head", body, 0.0f, -12.0f, -0.5f)
                .box(-4.0f, -8.0f, -4.0f, 8, 8, 8, 0, 0, HEAD);
        SHAPE.horns(head, 4.0f, -6.6f, -0.5f, 80, 0, 11);

        // Index 0 is the right side, 1 the left; the left side is mirrored.
        Part[] arm = new Part[2];
        Part[] fore = new Part[2];
        Part[] hand = new Part[2];
        for (int i = 0; i < 2; i++) {
            boolean left = i == 1;
            // s is -1 on the right and +1 on the left and multiplies the x offsets, so the arms
            // sit at x -9 and +9.
            float s = left ? 1.0f : -1.0f;
            String side = left ? "left" : "right";
            arm[i] = SHAPE.add(side + "_arm", body, 9.0f * s, -10.0f, 0.0f);
            fore[i] = SHAPE.add(side + "_forearm", arm[i], 0.0f, UPPER_ARM_LENGTH, 0.0f);
            // Both sides pass the same numbers; only the call differs, mirrored on the left and
            // box on the right. The boolean passed to grown and grown3 tracks the same side.
            if (left) {
                arm[i].mirrored(-3.0f, -2.0f, -3.0f, 6, 13, 6, 36, 16, UPPER_ARM);
                fore[i].mirrored(-2.5f, 0.0f, -2.5f, 5, 11, 5, 60, 16, FOREARM);
            } else {
                arm[i].box(-3.0f, -2.0f, -3.0f, 6, 13, 6, 36, 16, UPPER_ARM);
                fore[i].box(-2.5f, 0.0f, -2.5f, 5, 11, 5, 60, 16, FOREARM);
            }
            fore[i].grown3(-2.5f, -3.0f, -2.5f, 5, 3, 5, 16, 44, -0.04f, 0.1f, -0.04f, left, FOREARM);
            arm[i].grown3(-2.5f, 11.0f, -2.5f, 5, 4, 5, 16, 54, -0.04f, 0.1f, -0.04f, left, FOREARM);
            // The painted ids keep the sides apart: bone 30 or 31, sinew strands 33+3i+k, giving
            // 33 to 35 on the right and 36 to 38 on the left. Claws use 50+f on both sides.
            fore[i].grown(0.6f * s - 0.5f, 10.0f, 0.4f, 1, 2, 1, 122, 16, 0.05f, left,
                    new Painted(Paint.BONE, 30 + i));
            hand[i] = SHAPE.add(side + "_hand", fore[i], 0.0f, FOREARM_LENGTH, 0.0f)
                    .grown(-2.5f, HAND_GAP, -1.0f, 5, 4, 2, 80, 16, 0.15f, left, SKIN_4);

            // Sinew strands at the wrist.
            float[] strandX = {-1.6f, 0.1f, 1.5f};
            for (int k = 0; k < 3; k++) {
                // Subtracting 0.5 centres each 1-wide strand on its x. On the right, k=0 gives
                // 1.6*-1-0.5 = -2.1. The z steps run -0.8, -0.5 and -0.2.
                hand[i].grown(strandX[k] * s - 0.5f, -0.6f, -0.5f + 0.3f * k - 0.3f, 1, 2, 1, 114, 20,
                        k == 1 ? -0.1f : -0.25f, left,
                        new Painted(Paint.SINEW, 33 + 3 * i + k));
            }

            // Three fingers, each with a clawed tip, fanned slightly apart.
            float[] fingerX = {-1.7f, 0.0f, 1.7f};
            // Multiplying by s flips each outer finger's angle on the other side; the middle
            // finger stays at 0.
            float[] spread = {0.12f, 0.0f, -0.12f};
            for (int f = 0; f < 3; f++) {
                Part finger = SHAPE.add(side + "_finger_" + f, hand[i], fingerX[f] * s, 5.2f, -0.1f, 0.0f,
                        0.0f, spread[f] * s)
                        .grown3(-1.0f, 0.0f, -1.0f, 2, 3, 2, 98, 16, -0.3f, 0.3f, -0.3f, left, SKIN_3)
                        .grown(-1.0f, -1.0f, -1.0f, 2, 2, 2, 0, 44, -0.05f, left, SKIN_3);
                // The tip hangs at y 3, the height of the finger's first box.
                Part tip = SHAPE.add(side + "_fingertip_" + f, finger, 0.0f, 3.0f, 0.0f)
                        .grown3(-1.0f, 0.0f, -1.0f, 2, 2, 2, 106, 16, -0.38f, 0.0f, -0.38f, left, SKIN_2)
                        .grown(-1.0f, -1.0f, -1.0f, 2, 2, 2, 8, 44, -0.22f, left, SKIN_2)
                        .grown(-1.0f, 1.3f, -0.45f, 2, 2, 1, 114, 16, -0.25f, left,
                        new Painted(Paint.CLAW, 50 + f));
                FINGERS[i][f] = finger.index;
                FINGERTIPS[i][f] = tip.index;
            }

            // The thumb sits on the inner side of the hand, angled inward.
            Part thumb = SHAPE.add(side + "_thumb", hand[i], 2.6f * -s, 2.2f, -0.6f, 0.0f, 0.0f,
                    0.55f * -s).grown3(-1.0f, 0.0f, -1.0f, 2, 3, 2, 98, 22, -0.3f, 0.3f, -0.3f, left, SKIN_3)
                    .grown(-1.0f, -1.0f, -1.0f, 2, 2, 2, 0, 44, -0.05f, left, SKIN_3);
            // The thumb's x and angle use -s, the opposite sign to the arm: x +2.6 on the right
            // and -2.6 on the left.
            THUMBS[i] = thumb.index;
        }

        // The thighs are added with a null parent, not under the body, at x -3 and +3.
        Part rightThigh = SHAPE.add("right_thigh", null, -3.0f, 10.0f, 0.0f)
                .box(-3.0f, 0.0f, -3.0f, 6, 7, 6, 32, 0, THIGH);
        // The shin hangs 7 down, at the bottom of the thigh's 7-tall box.
        Part rightShin = SHAPE.add("right_shin", rightThigh, 0.0f, 7.0f, 0.0f)
                .box(-3.0f, 0.0f, -3.0f, 6, 7, 6, 56, 0, SHIN)
                .grown3(-3.0f, -3.0f, -3.0f, 6, 3, 6, 36, 44, -0.1f, 0.1f, -0.1f, false, SHIN);
        Part leftThigh = SHAPE.add("left_thigh", null, 3.0f, 10.0f, 0.0f)
                .mirrored(-3.0f, 0.0f, -3.0f, 6, 7, 6, 32, 0, THIGH);
        Part leftShin = SHAPE.add("left_shin", leftThigh, 0.0f, 7.0f, 0.0f)
                .mirrored(-3.0f, 0.0f, -3.0f, 6, 7, 6, 56, 0, SHIN)
                .grown3(-3.0f, -3.0f, -3.0f, 6, 3, 6, 36, 44, -0.1f, 0.1f, -0.1f, true, SHIN);

        BODY_PART = body.index;
        HEAD_PART = head.index;
        RIGHT_ARM = arm[0].index;
        RIGHT_FOREARM = fore[0].index;
        RIGHT_HAND = hand[0].index;
        LEFT_ARM = arm[1].index;
        LEFT_FOREARM = fore[1].index;
        LEFT_HAND = hand[1].index;
        RIGHT_THIGH = rightThigh.index;
        RIGHT_SHIN = rightShin.index;
        LEFT_THIGH = leftThigh.index;
        LEFT_SHIN = leftShin.index;

        // The cord's 8-tall box matches CORD_LENGTH. Both tendon parts are roots at the origin.
        TENDON_SHAPE = new ColossusShape(128, 64);
        Part cord = TENDON_SHAPE.add("cord", null, 0.0f, 0.0f, 0.0f)
                .box(-1.0f, 0.0f, -1.0f, 2, 8, 2, 80, 34, new Painted(Paint.SINEW, 70));
        // The two 1-wide prongs span x -2.5 to -1.5 and 1.5 to 2.5, evenly either side of the
        // claw's 3-wide box, with the second passed true.
        Part claw = TENDON_SHAPE.add("claw", null, 0.0f, 0.0f, 0.0f)
                .box(-1.5f, -1.5f, -2.5f, 3, 3, 5, 90, 34, new Painted(Paint.CLAW, 71))
                .grown(-2.5f, -0.5f, -3.5f, 1, 1, 3, 70, 38, 0.0f, false,
                new Painted(Paint.CLAW, 72))
                .grown(1.5f, -0.5f, -3.5f, 1, 1, 3, 70, 38, 0.0f, true,
                new Painted(Paint.CLAW, 72));
        TENDON_CORD = cord.index;
        TENDON_CLAW = claw.index;
    }
}
