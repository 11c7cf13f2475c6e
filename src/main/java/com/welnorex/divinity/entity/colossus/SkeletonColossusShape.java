/*
 * Builds the Skeleton Colossus rig once, at class load, as two meshes: SHAPE holds the skeleton,
 * bow, quiver and nocked arrow, and ARROW_SHAPE holds a standalone arrow and cord. The static
 * block adds each part under a parent that has already been added and chains cube calls onto it,
 * using the texture sources and painted panels declared above. It then copies each part's index
 * into public constants, which callers use instead of names to find parts. The helpers vertebra,
 * knob, arrow, bulb and hook take a freshly added part, add their cubes and return that part.
 */
package com.welnorex.divinity.entity.colossus;

/**
 * The Skeleton Colossus's bones, built in code on top of the shared
 * {@link ColossusShape}, plus the arrow and its bowstring cord (a separate mesh).
 */
public final class SkeletonColossusShape {

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private SkeletonColossusShape() {}

    /** Scale of the giant body over the small vanilla parts. */
    public static final float SCALE = 16.5F;

    // Vanilla texture sources for the cubes.
    private static final ColossusShape.FromVanilla CRANIUM = new ColossusShape.FromVanilla(0, 0, 8, 8, 8,
            new ColossusShape.Band[]{new ColossusShape.Band(6, 0, 6)});
    /**
     * Uses the same source region as CRANIUM but a different band, and is then capped.
     */
    private static final ColossusShape.FromVanilla JAW_SKIN = new ColossusShape.FromVanilla(0, 0, 8, 8, 8,
            new ColossusShape.Band[]{new ColossusShape.Band(2, 6, 8)}).capped(6);
    private static final ColossusShape.FromVanilla BONE = ColossusShape.FromVanilla.whole(40, 16, 2, 12, 2);
    /**
     * THIGH, SHIN and KNEE all draw on one source region and differ only in the band they take
     * from it.
     */
    private static final ColossusShape.FromVanilla THIGH = new ColossusShape.FromVanilla(0, 16, 2, 12, 2,
            new ColossusShape.Band[]{new ColossusShape.Band(8, 0, 5)});
    private static final ColossusShape.FromVanilla SHIN = new ColossusShape.FromVanilla(0, 16, 2, 12, 2,
            new ColossusShape.Band[]{new ColossusShape.Band(7, 6, 12)});
    private static final ColossusShape.FromVanilla KNEE = new ColossusShape.FromVanilla(0, 16, 2, 12, 2,
            new ColossusShape.Band[]{new ColossusShape.Band(1, 4, 6)});
    private static final ColossusShape.FromVanilla PELVIS = new ColossusShape.FromVanilla(16, 16, 8, 12, 4,
            new ColossusShape.Band[]{new ColossusShape.Band(2, 10, 12)});
    /**
     * Shares BONE's source region, but takes a single band instead of the whole of it.
     */
    private static final ColossusShape.FromVanilla KNOB = new ColossusShape.FromVanilla(40, 16, 2, 12, 2,
            new ColossusShape.Band[]{new ColossusShape.Band(3, 0, 3)});

    // Painted panels.
    private static final ColossusShape.Painted SOUL_BARB = new ColossusShape.Painted(ColossusShape.Paint.SOUL, 91);
    /**
     * Used for the bowstring ends, both quiver straps, the cord and the hook's lower cube.
     */
    private static final ColossusShape.Painted SINEW = new ColossusShape.Painted(ColossusShape.Paint.SINEW, 80);
    private static final ColossusShape.Painted OLD_BONE = new ColossusShape.Painted(ColossusShape.Paint.BONE, 93);

    /**
     * The main mesh; every part in the static block except those of ARROW_SHAPE is added here.
     */
    public static final ColossusShape SHAPE = new ColossusShape(128, 64);

    // Part indices, fixed at class init, for the model and its animator.
    public static final int BODY_PART, SPINE_LOW, SPINE_MID, CHEST, HEAD_PART, JAW;
    public static final int RIGHT_ARM, RIGHT_FOREARM, RIGHT_HAND;
    public static final int LEFT_ARM, LEFT_FOREARM, LEFT_HAND;
    /** Finger, fingertip and thumb parts per side (0 = right, 1 = left). */
    public static final int[] FINGERS = new int[2], FINGERTIPS = new int[2], THUMBS = new int[2];
    public static final int RIGHT_THIGH, RIGHT_SHIN, LEFT_THIGH, LEFT_SHIN;
    /** [side: 0 = right, 1 = left][rib: 0 top .. 3 bottom]. */
    public static final int[][] RIB_PARTS = new int[2][4];
    /**
     * BOW_UPPER and BOW_LOWER hold the three limb pieces on each side of the grip, index 0 nearest
     * the grip.
     */
    public static final int BOW;
    public static final int[] BOW_UPPER = new int[3], BOW_LOWER = new int[3];
    public static final int STRING_UPPER, STRING_LOWER;
    public static final int QUIVER;
    /**
     * All five nocked-arrow parts hang off the right hand's grip.
     */
    public static final int NOCKED, NOCKED_LEFT, NOCKED_RIGHT, NOCKED_BULB, NOCKED_HOOK;

    // Rig dimensions.
    public static final float HIPS_Y = 9.5F;
    /**
     * Also sets the head's height (CHEST_Y - 3 = -9.0) and SHOULDER_Y (-7.0).
     */
    public static final float CHEST_Y = -6.0F;
    public static final float CHEST_Z = 1.5F;
    public static final float VERTEBRA = 2.0F;
    public static final float THIGH_LENGTH = 7.5F;
    public static final float SHIN_LENGTH = 7.0F;
    public static final float UPPER_ARM_LENGTH = 9.0F;
    public static final float FOREARM_LENGTH = 9.0F;
    /** Grip offset from a hand part's origin. */
    public static final float GRIP_Y = 2.2F;
    /**
     * GRIP_Y and GRIP_Z place both the bow on the left hand and the nocked arrow on the right
     * hand, so changing them moves both.
     */
    public static final float GRIP_Z = -0.7F;
    public static final float SHOULDER_X = 5.5F;
    public static final float SHOULDER_Y = CHEST_Y - 1.0F;
    public static final float SHOULDER_Z = -1.5F;

    // Bow limb dimensions.
    public static final float BOW_PIECE = 4.2F;
    /**
     * Offset of the first limb piece from the bow's grip; each later piece is BOW_PIECE further
     * out from the piece before it.
     */
    public static final float BOW_GRIP = 0.9F;

    // Rib cage: four ribs a side, top to bottom, as children of the chest.
    public static final float[] RIB_Y = {-6.8F, -5.3F, -3.8F, -2.3F};
    /**
     * A rib's outer reach is RIB_OUT minus its narrowing, e.g. 4.0 - 0.5 = 3.5 for the top rib.
     */
    public static final float RIB_OUT = 4.0F;
    public static final float RIB_DEEP = 4.5F;
    /**
     * Passed as the first angle of every rib part, on both sides.
     */
    public static final float RIB_SLOPE = 0.2F;

    // Quiver placement on the back.
    public static final float QUIVER_X = -3.6F;
    /**
     * These quiver values go into the quiver part's placement in the static block.
     */
    public static final float QUIVER_Y = -9.8F;
    public static final float QUIVER_Z = 3.1F;
    public static final float QUIVER_TILT = -0.62F;
    public static final float QUIVER_LENGTH = 9.6F;
    public static final float QUIVER_TAKE_Y = -1.2F;

    // Arrow dimensions and the offsets of the arrows in the quiver.
    public static final float ARROW_LENGTH = 9.4F;
    public static final float ARROW_FLIGHT = 7.5F;
    public static final float ARROW_FLIGHT_THICK = 1.6F;
    public static final float[][] QUIVERED = {{-0.6F, -2.8F, -0.5F}, {0.6F, -2.3F, -0.2F}, {-0.1F, -1.8F, 0.7F}};
    public static final float QUIVERED_IN = 1.5F;

    /** Separate mesh for the arrow and its cord. */
    public static final ColossusShape ARROW_SHAPE;
    /**
     * These indices, and CORD_PART, refer to parts of ARROW_SHAPE, not SHAPE.
     */
    public static final int ARROW_PART, ARROW_BULB, ARROW_HOOK;
    public static final int CORD_PART;

    /**
     * Matches the cord cube's 4-pixel height below.
     */
    public static final float CORD_LENGTH = 4.0F;

    static {
        // Added with a null parent, so it is a root of SHAPE.
        ColossusShape.Part body = SHAPE.add("body", null, 0.0F, HIPS_Y, 0.0F)
                .grown(-3.5F, -1.2F, -1.5F, 7, 2, 3, 66, 0, -0.1F, false, PELVIS)          // iliac crests, flaring
                .bone(-1.0F, -2.0F, 0.5F, 2, 2, 2, 24, 36, -0.15F, -0.15F, false, BONE);   // sacrum wedge

        // Vertebra, lumbar (low) and thoracic (mid): knob, shield, spine.
        ColossusShape.Part spineLow = vertebra(SHAPE.add("spine_low", body, 0.0F, -VERTEBRA, CHEST_Z));
        ColossusShape.Part spineMid = vertebra(SHAPE.add("spine_mid", spineLow, 0.0F, -VERTEBRA, 0.0F));

        // Cubes here reach up to about -10.6, above the chest origin, covering the neck and
        // shoulder blades.
        ColossusShape.Part chest = SHAPE.add("chest", spineMid, 0.0F, -VERTEBRA, 0.0F)
                .bone(-1.0F, -8.0F, -1.0F, 2, 8, 2, 94, 0, -0.25F, 0.15F, false, BONE)            // spine above the cage
                .grown3(-1.5F, -0.5F, -1.5F, 3, 1, 3, 12, 36, -0.2F, -0.15F, -0.2F, false, BONE)  // shield
                .bone(-0.5F, -6.6F, -5.0F, 1, 5, 1, 102, 0, -0.05F, 0.1F, false, BONE)    // breastbone column
                .bone(-1.0F, -10.6F, -2.0F, 2, 3, 2, 32, 46, -0.2F, 0.1F, false, BONE)
                .grown(-4.6F, -7.4F, 0.4F, 3, 4, 1, 106, 2, -0.15F, false, BONE)             // right shoulder
                .grown(1.6F, -7.4F, 0.4F, 3, 4, 1, 106, 2, -0.15F, true, BONE);             // left shoulder

        // Collarbones, each turned in toward the breastbone.
        SHAPE.add("right_collarbone", chest, -0.4F, -6.9F, -4.6F, 0.0F, 0.54F, 0.0F)
                .bone(-5.6F, -0.5F, -0.5F, 6, 1, 1, 106, 0, -0.15F, 0.1F, false, BONE);
        // Mirrors the right collarbone: the x offset and the turn angle change sign, and its cube
        // runs from -0.4 outward instead of ending at +0.4.
        SHAPE.add("left_collarbone", chest, 0.4F, -6.9F, -4.6F, 0.0F, -0.54F, 0.0F)
                .bone(-0.4F, -0.5F, -0.5F, 6, 1, 1, 106, 0, -0.15F, 0.1F, true, BONE);

        // Four ribs a side, top to bottom: back ribs spring from the spine,
        // breast ribs run flat to the breastbone; the top and bottom ribs are
        // narrower.
        for (int side = 0; side < 2; side++) {
            boolean left = side == 1;
            float s = left ? 1.0F : -1.0F;
            for (int level = 0; level < 4; level++) {
                // Top rib narrows by 0.5, bottom rib by 0.3, the two middle ribs not at all.
                float narrow = level == 0 ? 0.5F : level == 3 ? 0.3F : 0.0F;
                ColossusShape.Part rib = SHAPE.add((left ? "left" : "right") + "_rib_" + level, chest,
                        s * 0.8F, RIB_Y[level], 0.0F, RIB_SLOPE, 0.0F, 0.0F);
                // Example, right top rib: out = 3.5, so the long 1x1x5 piece runs from x -3.5 to
                // -2.5 and starts at z = -4.5 + 0.5 = -4.0.
                float out = RIB_OUT - narrow;
                // Left ribs mirror the right ones piece by piece: spring [0,3] against [-3,0],
                // long piece [out-1,out] against [-out,-out+1], breast piece [out-3,out-1] against
                // [-out+1,-out+3].
                if (left) {
                    rib.bone(0.0F, -0.5F, -0.5F, 3, 1, 1, 120, 0, -0.18F, 0.12F, true, BONE)   // spring
                            .bone(out - 1.0F, -0.5F, -RIB_DEEP + narrow, 1, 1, 5, 44, 36, -0.18F, 0.0F, true, BONE)
                            .bone(out - 3.0F, -0.5F, -RIB_DEEP + narrow, 2, 1, 1, 122, 2, -0.18F, 0.12F, true, BONE);
                } else {
                    rib.bone(-3.0F, -0.5F, -0.5F, 3, 1, 1, 120, 0, -0.18F, 0.12F, false, BONE)
                            .bone(-out, -0.5F, -RIB_DEEP + narrow, 1, 1, 5, 44, 36, -0.18F, 0.0F, false, BONE)
                            .bone(-out + 1.0F, -0.5F, -RIB_DEEP + narrow, 2, 1, 1, 122, 2, -0.18F, 0.12F, false, BONE);
                }
                // Each rib is a separate part so the animator can move it by
                // RIB_PARTS[side][level].
                RIB_PARTS[side][level] = rib.index;
            }
        }

        ColossusShape.Part head = SHAPE.add("head", chest, 0.0F, CHEST_Y - 3.0F, -1.0F)
                .box(-4.0F, -8.0F, -4.0F, 8, 6, 8, 0, 0, CRANIUM);
        // Hinged on the head, 3.5 forward of it and 2 below the head's origin.
        ColossusShape.Part jaw = SHAPE.add("jaw", head, 0.0F, -2.0F, 3.5F)
                .grown(-4.0F, 0.0F, -7.5F, 8, 2, 7, 0, 14, -0.05F, false, JAW_SKIN);
        SHAPE.horns(head, 4.0F, -6.6F, -0.5F, 32, 0, 21);

        // Arms.
        ColossusShape.Part[] arm = new ColossusShape.Part[2];
        ColossusShape.Part[] fore = new ColossusShape.Part[2];
        ColossusShape.Part[] hand = new ColossusShape.Part[2];
        for (int i = 0; i < 2; i++) {
            boolean left = i == 1;
            float s = left ? 1.0F : -1.0F;
            String side = left ? "left" : "right";

            // Shoulders sit at x = s * 5.5, so -5.5 on the right and +5.5 on the left, at y -7.0;
            // the side flag is passed on to every cube.
            arm[i] = knob(SHAPE.add(side + "_arm", chest, s * SHOULDER_X, SHOULDER_Y, SHOULDER_Z), 0.3F)
                    .bone(-1.0F, -1.0F, -1.0F, 2, 10, 2, 0, 23, -0.2F, 0.1F, left, BONE);
            // The forearm starts UPPER_ARM_LENGTH below the arm's origin, and the hand
            // FOREARM_LENGTH below the forearm's.
            fore[i] = knob(SHAPE.add(side + "_forearm", arm[i], 0.0F, UPPER_ARM_LENGTH, 0.0F), 0.35F)
                    .bone(-1.2F, 0.0F, -0.5F, 1, 9, 1, 8, 23, -0.08F, 0.1F, left, BONE)  // two forearm
                    .bone(0.2F, 0.0F, -0.5F, 1, 9, 1, 8, 23, -0.12F, 0.1F, left, BONE);  // bones

            // Skeleton hands: fist and knuckle plate, with three fingers,
            // their tips and a thumb as separate parts.
            hand[i] = SHAPE.add(side + "_hand", fore[i], 0.0F, FOREARM_LENGTH, 0.0F)
                    .grown3(-1.5F, 0.0F, -0.5F, 3, 2, 1, 12, 23, -0.15F, -0.05F, -0.2F, left, BONE)
                    .grown3(-1.5F, -1.0F, -1.0F, 3, 2, 2, 80, 36, -0.08F, -0.05F, -0.22F, left, KNOB);
            // Fingers hang 1.8 below the hand, and tips 2.6 below the fingers, so each segment can
            // bend on its own.
            ColossusShape.Part fingers = SHAPE.add(side + "_fingers", hand[i], 0.0F, 1.8F, -0.1F)
                    .grown3(-1.5F, -0.5F, -0.5F, 3, 1, 1, 56, 36, -0.25F, -0.1F, -0.05F, left, BONE);
            ColossusShape.Part tips = SHAPE.add(side + "_fingertips", fingers, 0.0F, 2.6F, 0.0F)
                    .grown3(-1.5F, -0.5F, -0.5F, 3, 1, 1, 56, 36, -0.25F, -0.1F, -0.05F, left, BONE);
            // Three fingers with x = (f - 1) * 0.95 - 0.5, giving -1.45, -0.5 and 0.45; tips reuse
            // the same x so each tip lines up with its finger.
            for (int f = 0; f < 3; f++) {
                float x = (f - 1) * 0.95F - 0.5F;
                fingers.bone(x, 0.0F, -0.5F, 1, 3, 1, 20, 23, -0.3F, 0.12F, left, BONE);
                tips.bone(x, 0.0F, -0.5F, 1, 2, 1, 24, 23, -0.33F, 0.1F, left, BONE);
            }
            // The thumb's x offset is +1.5 on the right and -1.5 on the left, and its last angle
            // is +0.5 and -0.5.
            ColossusShape.Part thumb = SHAPE.add(side + "_thumb", hand[i], -s * 1.5F, 0.4F, -0.3F, 0.0F, 0.0F, -s * 0.5F)
                    .bone(-0.5F, 0.0F, -0.5F, 1, 3, 1, 28, 23, -0.3F, 0.12F, left, BONE);
            FINGERS[i] = fingers.index;
            FINGERTIPS[i] = tips.index;
            THUMBS[i] = thumb.index;
        }

        // The bow, held at the left hand's grip: three limb pieces each way
        // from the grip, each with a tip roll, and a string part at both ends.
        ColossusShape.Part bow = SHAPE.add("bow", hand[1], 0.0F, GRIP_Y, GRIP_Z)
                .grown(-1.0F, -1.0F, -1.5F, 2, 2, 3, 74, 14, -0.1F, false, BONE);
        // Both chains start at the bow; each pass reparents to the piece just made, so after the
        // loop these hold the outermost pieces.
        ColossusShape.Part bowUpper = bow, bowLower = bow;
        for (int k = 0; k < 3; k++) {
            // Each piece is thinner than the last: -0.2, -0.32, -0.44 for k = 0, 1, 2.
            float thin = -0.2F - 0.12F * k;
            // Upper pieces grow toward -z and lower pieces toward +z; their cubes and tip rolls
            // are z mirrors of each other (-4.1..-0.1 against 0.1..4.1).
            bowUpper = SHAPE.add("bow_upper_" + k, bowUpper, 0.0F, 0.0F, k == 0 ? -BOW_GRIP : -BOW_PIECE)
                    .grown3(-1.0F, -1.0F, -4.1F, 2, 2, 4, 58, 14, thin, thin, 0.25F, false, BONE)
                    .grown3(-1.5F, -1.5F, -0.5F, 3, 3, 1, 36, 36, thin - 0.05F, thin - 0.05F, -0.15F, false, BONE) // attachment knot
                    // Tip roll curling over the string: two tiny cubes.
                    .grown(-0.5F, 0.6F, -2.52F, 1, 1, 1, 70, 14, -0.15F, false, BONE)
                    .grown(-0.5F, 0.6F, -1.63F, 1, 1, 1, 70, 14, -0.2F, false, BONE);
            bowLower = SHAPE.add("bow_lower_" + k, bowLower, 0.0F, 0.0F, k == 0 ? BOW_GRIP : BOW_PIECE)
                    .grown3(-1.0F, -1.0F, 0.1F, 2, 2, 4, 58, 14, thin, thin, 0.25F, false, BONE)
                    .grown3(-1.5F, -1.5F, -0.5F, 3, 3, 1, 36, 36, thin - 0.05F, thin - 0.05F, -0.15F, false, BONE)
                    .grown(-0.5F, 0.6F, 1.52F, 1, 1, 1, 70, 14, -0.15F, false, BONE)
                    .grown(-0.5F, 0.6F, 0.63F, 1, 1, 1, 70, 14, -0.2F, false, BONE);
            // Index 2 is the outermost piece on each side.
            BOW_UPPER[k] = bowUpper.index;
            BOW_LOWER[k] = bowLower.index;
        }
        // Both string ends hang off the outermost pieces, BOW_PIECE further out and 0.6 up.
        ColossusShape.Part stringUpper = SHAPE.add("string_upper", bowUpper, 0.0F, -0.6F, -BOW_PIECE)
                .box(-0.5F, 0.0F, -0.5F, 1, 1, 1, 70, 16, SINEW);
        ColossusShape.Part stringLower = SHAPE.add("string_lower", bowLower, 0.0F, -0.6F, BOW_PIECE)
                .box(-0.5F, 0.0F, -0.5F, 1, 1, 1, 70, 16, SINEW);

        // The quiver on the back, with its straps.
        ColossusShape.Part quiver = SHAPE.add("quiver", chest, QUIVER_X, QUIVER_Y, QUIVER_Z, 0.0F, 0.0F, QUIVER_TILT)
                .grown(-2.0F, -0.2F, -2.0F, 4, 1, 1, 64, 36, -0.1F, false, OLD_BONE)
                .grown(-2.0F, -0.2F, 1.0F, 4, 1, 1, 64, 36, -0.1F, false, OLD_BONE)
                .grown(-2.0F, -0.2F, -1.0F, 1, 1, 2, 74, 36, -0.1F, false, OLD_BONE)
                .grown(1.0F, -0.2F, -1.0F, 1, 1, 2, 74, 36, -0.1F, false, OLD_BONE)
                .bone(-1.5F, 0.6F, -1.5F, 3, 7, 3, 0, 42, -0.1F, 0.15F, false, OLD_BONE) // the long taper
                .grown(-2.0F, 7.4000006F, -2.0F, 4, 2, 4, 12, 42, -0.2F, false, OLD_BONE); // bound end
        SHAPE.add("strap_over", chest, 0.0F, 0.0F, 0.0F)
                .grown3(-4.7F, -9.3F, -5.3F, 1, 1, 8, 90, 48, 0.05F, 0.05F, 0.2F, false, SINEW);
        SHAPE.add("strap", chest, -4.4F, -8.6F, -5.0F, 0.0F, 0.0F, -0.74F)
                .grown3(-0.5F, 0.0F, -0.5F, 1, 12, 1, 110, 42, 0.1F, 0.0F, -0.15F, false, SINEW);

        // The nocked arrow, held at the right hand's grip.
        ColossusShape.Part nocked = arrow(SHAPE.add("nocked", hand[0], 0.0F, GRIP_Y, GRIP_Z));
        // The left and right copies share nocked's origin and differ only in a last angle of +0.2
        // or -0.2.
        ColossusShape.Part nockedLeft = arrow(SHAPE.add("nocked_left", nocked, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.2F));
        ColossusShape.Part nockedRight = arrow(SHAPE.add("nocked_right", nocked, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.2F));
        ColossusShape.Part nockedBulb = bulb(SHAPE.add("nocked_bulb", nocked, 0.0F, 0.0F, 0.0F));
        ColossusShape.Part nockedHook = hook(SHAPE.add("nocked_hook", nocked, 0.0F, 0.0F, 0.0F));

        // Legs: knob-knee columns.
        ColossusShape.Part rightThigh = knob(SHAPE.add("right_thigh", null, -2.2F, HIPS_Y, 0.5F), 0.35F)
                .bone(-1.0F, -0.2F, -1.0F, 2, 8, 2, 32, 14, -0.25F, 0.1F, false, THIGH);
        // Shins start THIGH_LENGTH below their thigh; the shin knob is shrunk 0.3 against the
        // thigh's 0.35.
        ColossusShape.Part rightShin = knob(SHAPE.add("right_shin", rightThigh, 0.0F, THIGH_LENGTH, 0.0F), 0.3F);
        ColossusShape.Part leftThigh = knob(SHAPE.add("left_thigh", null, 2.2F, HIPS_Y, 0.5F), 0.35F)
                .bone(-1.0F, -0.2F, -1.0F, 2, 8, 2, 32, 14, -0.25F, 0.1F, true, THIGH);
        ColossusShape.Part leftShin = knob(SHAPE.add("left_shin", leftThigh, 0.0F, THIGH_LENGTH, 0.0F), 0.3F);
        // Shins: two shafts under a kneecap, and the foot set forward.
        for (ColossusShape.Part shin : new ColossusShape.Part[]{rightShin, leftShin}) {
            // The side is found by comparing references with leftShin, so it only works while the
            // array holds these two exact parts.
            boolean left = shin == leftShin;
            shin.grown3(-1.1F, 0.0F, -0.6F, 1, 7, 1, 40, 14, -0.08F, 0.0F, -0.08F, left, SHIN)
                    .grown3(0.2F, 0.0F, -0.4F, 1, 7, 1, 40, 14, -0.18F, 0.0F, -0.18F, left, SHIN)
                    .grown(-1.0F, -0.6F, -1.4F, 2, 1, 1, 44, 14, -0.1F, left, KNEE)          // patella
                    .grown(-1.5F, 6.2F, -3.0F, 3, 1, 4, 44, 16, -0.2F, left, BONE);          // the foot
        }

        // Exports are read from the parts after every add, so all parent links above are already
        // in place.
        BODY_PART = body.index;
        SPINE_LOW = spineLow.index;
        SPINE_MID = spineMid.index;
        CHEST = chest.index;
        HEAD_PART = head.index;
        JAW = jaw.index;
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
        BOW = bow.index;
        STRING_UPPER = stringUpper.index;
        STRING_LOWER = stringLower.index;
        QUIVER = quiver.index;
        NOCKED = nocked.index;
        NOCKED_LEFT = nockedLeft.index;
        NOCKED_RIGHT = nockedRight.index;
        NOCKED_BULB = nockedBulb.index;
        NOCKED_HOOK = nockedHook.index;

        // The standalone arrow mesh: shaft, bulb and hook parts, plus the cord.
        ARROW_SHAPE = new ColossusShape(128, 64);
        ColossusShape.Part arrowPart = arrow(ARROW_SHAPE.add("arrow", null, 0.0F, 0.0F, 0.0F));
        ARROW_PART = arrowPart.index;
        ARROW_BULB = bulb(ARROW_SHAPE.add("bulb", arrowPart, 0.0F, 0.0F, 0.0F)).index;
        ARROW_HOOK = hook(ARROW_SHAPE.add("hook", arrowPart, 0.0F, 0.0F, 0.0F)).index;
        // Bowstring cord, one pixel square.
        CORD_PART = ARROW_SHAPE.add("cord", null, 0.0F, 0.0F, 0.0F)
                .grown3(-0.5F, 0.0F, -0.5F, 1, 4, 1, 102, 42, -0.1F, 0.02F, -0.1F, false, SINEW).index;
    }

    /** A vertebra: body, shield and knob. */
    private static ColossusShape.Part vertebra(ColossusShape.Part p) {
        // The body cube spans y -VERTEBRA to 0, filling the gap to the next link; the small knob
        // cube sits 0.7 back at y -1.6.
        return p.bone(-1.0F, -VERTEBRA, -1.0F, 2, 2, 2, 24, 36, -0.15F, -0.15F, false, BONE)
                .grown3(-1.5F, -0.5F, -1.5F, 3, 1, 3, 12, 36, -0.2F, -0.15F, -0.2F, false, BONE)
                .grown(-0.5F, -VERTEBRA + 0.4F, 0.7F, 1, 1, 1, 32, 36, -0.1F, false, BONE);
    }

    /** The joint knob at a part's origin, shrunk by the given amount. */
    private static ColossusShape.Part knob(ColossusShape.Part p, float shrink) {
        // A 3x3x3 cube centred on the origin; the shrink is negated so a positive argument makes
        // the knob smaller.
        return p.grown(-1.5F, -1.5F, -1.5F, 3, 3, 3, 0, 36, -shrink, false, KNOB);
    }

    /** The arrow shaft part; adds no cubes. */
    static ColossusShape.Part arrow(ColossusShape.Part part) {
        // Returns its argument unchanged, so both meshes' arrow parts stay cubeless.
        return part;
    }

    /** The bulb part; adds no cubes. */
    static ColossusShape.Part bulb(ColossusShape.Part part) {
        return part;
    }

    /** The barbed hook at the tip. */
    static ColossusShape.Part hook(ColossusShape.Part part) {
        // Both the nocked hook and the standalone hook use these cubes, so a change here shows in
        // both meshes; the two crossed barbs sit at the same height, with a sinew cube lower down.
        return part.grown3(-1.5F, 6.9999995F, -0.5F, 3, 1, 1, 78, 42, 0.0F, -0.15F, -0.2F, false, SOUL_BARB)
                .grown3(-0.5F, 6.9999995F, -1.5F, 1, 1, 3, 86, 42, -0.2F, -0.15F, 0.0F, false, SOUL_BARB)
                .grown(-1.0F, 4.3999996F, -1.0F, 2, 1, 2, 94, 42, -0.1F, false, SINEW);
    }

    /**
     * Returns LEFT_ARM when left is true, otherwise RIGHT_ARM.
     */
    public static int arm(boolean left) {
        return left ? LEFT_ARM : RIGHT_ARM;
    }

    /**
     * Same side choice as arm(), for the forearm indices.
     */
    public static int forearm(boolean left) {
        return left ? LEFT_FOREARM : RIGHT_FOREARM;
    }
}
