package com.welnorex.divinity.entity.colossus;

import com.welnorex.divinity.entity.colossus.ColossusShape.Band;
import com.welnorex.divinity.entity.colossus.ColossusShape.Face;
import com.welnorex.divinity.entity.colossus.ColossusShape.FromVanilla;
import com.welnorex.divinity.entity.colossus.ColossusShape.Paint;
import com.welnorex.divinity.entity.colossus.ColossusShape.Painted;
import com.welnorex.divinity.entity.colossus.ColossusShape.Part;

// The creeper colossus model: a body, a head with a hinged jaw, and four
// legs of thigh, shin and foot.
public final class CreeperColossusShape {

    /**
     * SCALE is not used by the model built here, so changing it leaves the parts below untouched.
     */
    public static final float SCALE = 14.0F;

    // The vanilla head is split between the skull (rows 0-6) and the jaw
    // (rows 6-8)
    private static final Face SKULL = new Face(
            new FromVanilla(0, 0, 8, 8, 8, new Band[] { new Band(9, 0, 6) }), 0, 6);

    /**
     * The jaw takes rows 6-8, the same split as the skull's rows 0-6; the two faces must stay
     * adjacent or the head's front seam will show.
     */
    private static final Face JAW = new Face(
            new FromVanilla(0, 0, 8, 8, 8, new Band[] { new Band(3, 6, 8) }), 6, 8);

    // The body wears the vanilla body texture whole
    private static final FromVanilla BODY = FromVanilla.whole(16, 16, 8, 12, 4);

    // The leg pieces each take a band of the vanilla leg texture
    private static final FromVanilla THIGH_SKIN = new FromVanilla(
            0, 16, 4, 6, 4, new Band[] { new Band(7, 0, 3) });
    private static final FromVanilla SHIN_SKIN = new FromVanilla(
            0, 16, 4, 6, 4, new Band[] { new Band(7, 2, 5) });
    private static final FromVanilla FOOT_SKIN = new FromVanilla(
            0, 16, 4, 6, 4, new Band[] { new Band(2, 4, 6) });
    private static final FromVanilla PLUG = new FromVanilla(
            0, 16, 4, 6, 4, new Band[] { new Band(3, 2, 4) });

    /**
     * SHAPE and VENTS are declared above the static block because static initializers run in
     * textual order; declared below it, they would be unusable there.
     */
    public static final ColossusShape SHAPE = new ColossusShape(128, 64);

    // Texture regions that are drawn glowing
    public static final int[][] GLOWING_FACES = {
            {52, 12, 12, 9},
            {52, 34, 12, 3},
    };
    public static final int GLOW = 0xFF7CFF1E;   // the creeper's backdrop green, ABGR

    // Part indices for the animator
    public static final int BODY_PART;
    public static final int HEAD_PART;
    public static final int JAW_PART;
    public static final int[] THIGHS = new int[4];
    public static final int[] SHINS = new int[4];
    public static final int[] FEET = new int[4];

    public static final float HIPS_Y = 12.0F;
    public static final float BODY_HEIGHT = 16.0F;
    public static final float HEAD = 12.0F;
    public static final float JAW_HEIGHT = 3.0F;
    public static final float HIP_X = 3.5F;
    public static final float HIP_Z = 5.0F;
    public static final float THIGH = 7.0F;
    public static final float SHIN = 6.0F;
    public static final float FOOT_HEIGHT = 2.0F;
    public static final float FOOT_X = 4.5F;
    public static final float FOOT_Z = 5.5F;
    public static final float GROUND_Y = 24.0F;
    /**
     * The hinge sits at the jaw's top edge. The skull box spans y -12 to -3 and the jaw box spans
     * -3 to 0 from this pivot, so the two stack to HEAD = 12.
     */
    public static final float JAW_HINGE_Y = -JAW_HEIGHT;
    /**
     * A hinge at z = 6 is the back edge of the 12-deep head. The jaw box runs forward from it, z 0
     * to -12, so it lines up with the skull's -6 to 6.
     */
    public static final float JAW_HINGE_Z = 6.0F;
    public static final float MAW_Y = -2.5F;
    public static final float MAW_Z = -5.0F;

    // The vents {x, y, z}, in model pixels
    public static final float[][] VENTS = { {-3.0F, -14.5F, 3.8F}, {3.0F, -14.5F, 3.8F},
            {-2.0F, -9.0F, 3.8F}, {2.0F, -9.0F, 3.8F} };

    static {
        // The body's pivot sits at the hips; the legs hang from it
        Part body = SHAPE.add("body", null, 0.0F, HIPS_Y, 0.0F)
                .box(-6.0F, -BODY_HEIGHT, -3.5F, 12, 16, 7, 0, 0, BODY);
        // the vents: dark slots set into the back
        for (int i = 0; i < VENTS.length; i++) {
            // The offsets centre the 3x2 slot on its vent point, so x = -3 spans -4.5 to -1.5.
            // Vents with positive x are mirrored, and each vent gets its own paint id, 410 to 413.
            body.grown(VENTS[i][0] - 1.5F, VENTS[i][1] - 1.0F, 3.1F,
                    3, 2, 1, 76, 40, -0.05F, VENTS[i][0] > 0,
                    new Painted(Paint.MAW, 410 + i));
        }

        // The head pivots on the body's top face, 16 above the hips, where the body box ends.
        Part head = SHAPE.add("head", body, 0.0F, -BODY_HEIGHT, 0.0F)
                .box(-6.0F, -12.0F, -6.0F, 12, 9, 12, 40, 0, SKULL)
                // the roof of the mouth
                .grown(-5.0F, -3.0F, -5.0F, 10, 2, 10, 88, 12, -0.05F, false,
                        new Painted(Paint.MAW, 401));
        // the fangs along the upper edge of the mouth
        float[] fangX = { -4.0F, -1.5F, 1.5F, 4.0F };
        for (int i = 0; i < fangX.length; i++) {
            // Subtracting 0.5 centres each 1-wide fang on its x. The two fangs with positive x are
            // mirrored, and the ids run 405 to 408.
            head.grown(fangX[i] - 0.5F, -3.0F, -5.6F, 1, 2, 1, 72, 40, -0.1F, i >= 2,
                    new Painted(Paint.FANG, 405 + i));
        }
        SHAPE.horns(head, 6.0F, -10.2F, -0.5F, 88, 0, 21);
        Part jaw = SHAPE.add("jaw", head, 0.0F, JAW_HINGE_Y, JAW_HINGE_Z)
                .box(-6.0F, 0.0F, -12.0F, 12, 3, 12, 40, 22, JAW)
                // the floor of the mouth
                .grown(-5.0F, -0.4F, -11.0F, 10, 1, 10, 88, 12, -0.1F, false,
                        new Painted(Paint.MAW, 402));
        // Each leg chains thigh under the hip, shin under the thigh and foot
        // under the shin
        String[] legName = { "right_front", "left_front", "right_hind", "left_hind" };
        for (int i = 0; i < 4; i++) {
            boolean left = leftLeg(i);
            float sx = left ? 1 : -1;
            boolean front = frontLeg(i);
            // Front legs sit at negative z and left legs at positive x, both taken from the leg
            // order.
            Part thigh = SHAPE.add(legName[i] + "_thigh", body, HIP_X * sx, 0.0F, front ? -HIP_Z : HIP_Z);
            // The shin pivot is THIGH below the hip, matching the 7-high thigh box. The foot
            // likewise hangs SHIN below, matching the 6-high shin box.
            Part shin = SHAPE.add(legName[i] + "_shin", thigh, 0.0F, THIGH, 0.0F);
            Part foot = SHAPE.add(legName[i] + "_foot", shin, 0.0F, SHIN, 0.0F);
            // Left legs use mirrored boxes so the texture faces the same way as on the right. The
            // plugs below get the same flag for the same reason.
            if (left) {
                thigh.mirrored(-3.0F, 0.0F, -3.0F, 6, 7, 6, 0, 24, THIGH_SKIN);
                shin.mirrored(-3.0F, 0.0F, -3.0F, 6, 6, 6, 0, 40, SHIN_SKIN);
                foot.mirrored(-3.5F, 0.0F, -4.5F, 7, 2, 8, 88, 28, FOOT_SKIN);
            } else {
                thigh.box(-3.0F, 0.0F, -3.0F, 6, 7, 6, 0, 24, THIGH_SKIN);
                shin.box(-3.0F, 0.0F, -3.0F, 6, 6, 6, 0, 40, SHIN_SKIN);
                foot.box(-3.5F, 0.0F, -4.5F, 7, 2, 8, 88, 28, FOOT_SKIN);
            }
            // plugs covering the joints
            thigh.grown3(-3.0F, -3.0F, -3.0F, 6, 3, 6, 24, 40, -0.15F, 0.1F, -0.15F, left, PLUG);
            shin.grown3(-3.0F, -3.0F, -3.0F, 6, 3, 6, 24, 40, -0.25F, 0.1F, -0.25F, left, PLUG);
            shin.grown3(-3.0F, 5.5F, -3.0F, 6, 2, 6, 48, 40, -0.35F, 0, -0.35F, left, PLUG);
            // These arrays are indexed in legName order, so leftLeg and frontLeg apply to them
            // directly.
            THIGHS[i] = thigh.index;
            SHINS[i] = shin.index;
            FEET[i] = foot.index;
        }

        // These blank finals must be assigned exactly once, so they can only be set here after
        // every part has been added.
        BODY_PART = body.index;
        HEAD_PART = head.index;
        JAW_PART = jaw.index;
    }

    // Odd legs are on the left, in leg order: right_front, left_front,
    // right_hind, left_hind
    public static boolean leftLeg(int leg) {
        return (leg & 1) == 1;
    }

    // Legs 0-1 are the fronts (right_front, left_front)
    public static boolean frontLeg(int leg) {
        return leg < 2;
    }

    private CreeperColossusShape() {
    }
}
