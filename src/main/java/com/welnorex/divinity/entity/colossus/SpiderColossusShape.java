package com.welnorex.divinity.entity.colossus;

/**
 * The spider colossus model: a thorax, a head with its eyes, fangs and palps, a broad abdomen
 * with spinnerets, and eight jointed legs, plus the egg sac it lays.
 */
public final class SpiderColossusShape {

    private SpiderColossusShape() {}

    public static final float SCALE = 16.5F;

    private static final ColossusShape.FromVanilla HEAD_SKIN =
            ColossusShape.FromVanilla.whole(32, 4, 8, 8, 8);
    /** Skin for the thorax, spinnerets and chelicerae. */
    private static final ColossusShape.FromVanilla THORAX =
            ColossusShape.FromVanilla.whole(0, 0, 6, 6, 6);
    private static final ColossusShape.FromVanilla ABDOMEN_SKIN =
            ColossusShape.FromVanilla.whole(0, 12, 10, 8, 12);
    private static final ColossusShape.FromVanilla LEG =
            ColossusShape.FromVanilla.whole(18, 0, 16, 2, 2);
    /** Banded leg skin for the joint knobs. */
    private static final ColossusShape.FromVanilla KNOB =
            new ColossusShape.FromVanilla(18, 0, 16, 2, 2,
                    new ColossusShape.Band[]{new ColossusShape.Band(4, 0, 2)});
    /** Turned leg skin for the palps and leg segments. */
    private static final ColossusShape.Turned LEG_LONG =
            new ColossusShape.Turned(LEG);

    public static final ColossusShape SHAPE = new ColossusShape(128, 64);

    /**
     * Part indices, assigned once the model is built in the static block below.
     */
    public static final int BODY;
    public static final int HEAD;
    public static final int ABDOMEN;
    public static final int SPINNERETS;

    /** Right then left: chelicerae, fangs, and pedipalps. */
    public static final int[] CHELICERAE = new int[2];
    public static final int[] FANGS = new int[2];
    public static final int[] PALPS = new int[2];
    public static final int[] PALP_TIPS = new int[2];
    /** Legs 0-3 on the right, 4-7 on the left, frontmost first on each side. */
    public static final int[] LEG_ROOTS = new int[8];
    public static final int[] FEMURS = new int[8];
    public static final int[] TIBIAS = new int[8];
    public static final int[] TARSI = new int[8];

    /** Height of the body pivot. */
    public static final float BODY_Y = 12F;

    /** Leg segment lengths. */
    public static final float FEMUR = 17F, TIBIA = 17F, TARSUS = 13F;

    /** Hip offset sideways from the centre line, and its height. */
    public static final float HIP_X = 5.6F, HIP_Y = 0.6F;

    /** Hip Z per leg pair, front to back. */
    public static final float[] HIP_Z = {-5F, -1.8F, 1.6F, 5F};

    /** Hip yaw away from straight out to the side, per pair, radians. */
    public static final float[] REST_TURN = {0.95F, 0.32F, -0.3F, -0.9F};

    /** Resting reach of a foot from its hip, and the least reach. */
    public static final float REST_REACH = 27F, MIN_REACH = 7F;

    static {
        // Static initializers run in source order. SHAPE, the index arrays and HIP_Z are declared
        // above, so they are already set when this block runs. Placed before them, the array
        // writes would hit null.
        ColossusShape.Part body = SHAPE.add("body", null, 0F, BODY_Y, 0F)
                .grown(-6F, -3.5F, -7F, 12, 7, 14, 72, 0, 0F, false, THORAX);
        ColossusShape.Part head = SHAPE.add("head", body, 0F, -0.5F, -7F)
                .grown(-5F, -5F, -9F, 10, 9, 9, 72, 21, 0F, false, HEAD_SKIN);
        SHAPE.horns(head, 5F, -3.6F, -4.5F, 60, 39, 140);
        eyes(head);

        ColossusShape.Part abdomen = SHAPE.add("abdomen", body, 0F, -1.6F, 6F, -0.22F, 0F, 0F)
                .grown(-8F, -9F, -0.5F, 16, 13, 20, 0, 0, 0F, false, ABDOMEN_SKIN);
        ColossusShape.Part spinnerets = SHAPE.add("spinnerets", abdomen, 0F, 1.5F, 19F)
                .grown(-2.2F, -1F, -0.5F, 2, 3, 2, 44, 53, 0F, false, THORAX)
                .grown(0.2F, -1F, -0.5F, 2, 3, 2, 44, 53, 0F, true, THORAX);

        for (int i = 0; i < 2; i++) {
            boolean left = i == 1;
            // Left parts sit at positive X and right parts at negative X, the same sign hipX and
            // restX use.
            float s = left ? 1F : -1F;
            String side = left ? "left" : "right";

            ColossusShape.Part chelicera = SHAPE.add(side + "_chelicera", head, s * 1.7F, 3.2F, -7.8F)
                    .grown(-1.5F, -0.5F, -1.5F, 3, 4, 3, 12, 55, 0F, left, THORAX);
            // its own part so it can pivot on the chelicera
            ColossusShape.Part fang = SHAPE.add(side + "_fang", chelicera, 0F, 3.3F, -0.4F, 0.45F, 0F, 0F)
                    .grown(-0.5F, -0.2F, -0.5F, 1, 4, 1, 24, 55, 0F, left,
                            new ColossusShape.Painted(ColossusShape.Paint.FANG, 150 + i));
            ColossusShape.Part palp = SHAPE.add(side + "_palp", head, s * 4.2F, 3F, -6F,
                    -0.9F, 0F, s * 0.25F)
                    .grown(-1F, -0.3F, -1F, 2, 5, 2, 28, 48, -0.1F, left, LEG_LONG);
            ColossusShape.Part palpTip = SHAPE.add(side + "_palp_tip", palp, 0F, 4.6F, 0F,
                    0.7F, 0F, 0F)
                    .grown(-1F, -0.3F, -1F, 2, 5, 2, 28, 55, -0.25F, left, LEG_LONG);

            CHELICERAE[i] = chelicera.index;
            FANGS[i] = fang.index;
            PALPS[i] = palp.index;
            PALP_TIPS[i] = palpTip.index;
        }

        // Legs 0 to 3 are right and 4 to 7 left. n picks the pair, so leg 5 is named left_leg_1
        // and takes HIP_Z[1].
        for (int l = 0; l < 8; l++) {
            boolean left = l >= 4;
            float s = left ? 1F : -1F;
            int n = l % 4;
            String name = (left ? "left" : "right") + "_leg_" + n;

            ColossusShape.Part root = SHAPE.add(name, body, s * HIP_X, HIP_Y, HIP_Z[n])
                    .grown(-2.5F, -2.5F, -2.5F, 5, 5, 5, 36, 43, -0.3F, left, KNOB);
            // The femur box runs 17 along the segment, matching FEMUR. Its 5-wide knob starts at
            // 14.5 and centres on the knee at 17, where the tibia hangs.
            ColossusShape.Part femur = SHAPE.add(name + "_femur", root, 0F, 0F, 0F)
                    .grown3(-2F, 0F, -2F, 4, 17, 4, 0, 33, -0.2F, 0.3F, -0.2F, left, LEG_LONG)
                    .grown(-2.5F, FEMUR - 2.5F, -2.5F, 5, 5, 5, 36, 33, -0.4F, left, KNOB);
            // Hung at FEMUR down the femur. Its 3-wide knob starts at 15.5 and centres on the
            // joint at TIBIA, 17.
            ColossusShape.Part tibia = SHAPE.add(name + "_tibia", femur, 0F, FEMUR, 0F)
                    .grown3(-1.5F, 0F, -1.5F, 3, 17, 3, 16, 33, -0.2F, 0.3F, -0.2F, left, LEG_LONG)
                    .grown(-1.5F, TIBIA - 1.5F, -1.5F, 3, 3, 3, 0, 55, -0.1F, left, KNOB);
            // The claw starts at TARSUS less 1.6, which is 11.4, and runs 2 to 13.4, just past the
            // tarsus end at 13.
            ColossusShape.Part tarsus = SHAPE.add(name + "_tarsus", tibia, 0F, TIBIA, 0F)
                    .grown3(-1F, 0F, -1F, 2, 12, 2, 28, 33, -0.1F, 0.3F, -0.1F, left, LEG_LONG)
                    .grown3(-0.5F, TARSUS - 1.6F, -0.5F, 1, 2, 1, 52, 53, 0.05F, 0F, 0.05F, left,
                            new ColossusShape.Painted(ColossusShape.Paint.CLAW, 160 + l));

            // Indices are stored by leg number, so the arrays share the leg order: right 0-3, left
            // 4-7.
            LEG_ROOTS[l] = root.index;
            FEMURS[l] = femur.index;
            TIBIAS[l] = tibia.index;
            TARSI[l] = tarsus.index;
        }

        // Each blank final is assigned exactly once here, after all parts exist.
        BODY = body.index;
        HEAD = head.index;
        ABDOMEN = abdomen.index;
        SPINNERETS = spinnerets.index;
    }

    /**
     * The eyes: a large front pair with a small one beside each, two rows of four across the
     * face, and six more on the crown.
     */
    private static void eyes(ColossusShape.Part head) {
        // Each eye takes the next seed. The 4 + 8 + 6 eyes use 120 to 137, below the fangs' 150.
        int seed = 120;
        // Just in front of the head's front face at -9, so a 1-deep eye from -9.55 stands 0.55
        // proud.
        float face = -9.55F;
        // the large front pair and the small eye beside each
        head.grown(-2.6F, -2.4F, face, 2, 2, 1, 94, 39, 0F, false,
                        new ColossusShape.Painted(ColossusShape.Paint.EYE, seed++))
                .grown(0.6F, -2.4F, face, 2, 2, 1, 94, 39, 0F, true,
                        new ColossusShape.Painted(ColossusShape.Paint.EYE, seed++))
                .grown(-4.3F, -1.6F, face + 0.15F, 1, 1, 1, 100, 39, 0.2F, false,
                        new ColossusShape.Painted(ColossusShape.Paint.EYE, seed++))
                .grown(3.3F, -1.6F, face + 0.15F, 1, 1, 1, 100, 39, 0.2F, true,
                        new ColossusShape.Painted(ColossusShape.Paint.EYE, seed++));
        // two rows of four small eyes across the face
        float[] across = {-3.4F, -1.4F, 0.4F, 2.4F};
        for (float x : across) {
            head.grown(x, -4.2F, face + 0.2F, 1, 1, 1, 104, 39, 0.05F, false,
                            new ColossusShape.Painted(ColossusShape.Paint.EYE, seed++))
                    .grown(x, 0.4F, face + 0.2F, 1, 1, 1, 104, 39, 0F, false,
                            new ColossusShape.Painted(ColossusShape.Paint.EYE, seed++));
        }
        // the eyes on the crown
        float[][] crown = {{-2.8F, -7.6F}, {1.8F, -7.6F}, {-1.5F, -6.2F}, {0.5F, -6.2F},
                {-3.6F, -5.0F}, {2.6F, -5.0F}};
        for (float[] c : crown) {
            // At -5.6 a 1-tall eye pokes 0.6 above the head's top at -5.
            head.grown(c[0], -5.6F, c[1], 1, 1, 1, 108, 39, 0.1F, false,
                    new ColossusShape.Painted(ColossusShape.Paint.EYE, seed++));
        }
    }

    // --------------------------------------------------------------- geometry

    /** Unit direction from a hip to its resting foot. */
    public static float restX(int l) {
        // A unit vector, since cos squared plus sin squared is 1. Pair 0 at 0.95 rad gives X about
        // 0.58 outward and Z about -0.81, toward the head.
        float a = REST_TURN[l % 4];
        return (left(l) ? 1F : -1F) * (float) Math.cos(a);
    }

    public static float restZ(int l) {
        // Z does not depend on side, so both legs of a pair point the same way fore and aft.
        return -(float) Math.sin(REST_TURN[l % 4]);
    }

    public static boolean left(int l) {
        return l >= 4;
    }

    /**
     * Matches the root offsets in the static block, with the left side at +HIP_X.
     */
    public static float hipX(int l) {
        return left(l) ? HIP_X : -HIP_X;
    }

    public static float hipZ(int l) {
        return HIP_Z[l % 4];
    }

    // -------------------------------------------------------------- the egg

    public static final ColossusShape EGG = new ColossusShape(128, 64);

    /** The egg sac, four crossed boxes. */
    public static final int SAC;

    static {
        // A model separate from SHAPE, built in its own block once EGG is set.
        ColossusShape.Part sac = EGG.add("sac", null, 0F, 18F, 0F)
                .grown(-6F, -6F, -6F, 12, 12, 12, 0, 0, 0F, false,
                        new ColossusShape.Painted(ColossusShape.Paint.SILK, 301))
                .grown(-7F, -4F, -4F, 14, 8, 8, 48, 0, 0F, false,
                        new ColossusShape.Painted(ColossusShape.Paint.SILK, 302))
                .grown(-4F, -4F, -7F, 8, 8, 14, 0, 24, 0F, false,
                        new ColossusShape.Painted(ColossusShape.Paint.SILK, 303))
                .grown(-4F, -7F, -4F, 8, 14, 8, 48, 16, 0F, false,
                        new ColossusShape.Painted(ColossusShape.Paint.SILK, 304));
        SAC = sac.index;
    }

    public static final float EGG_SCALE = 4F;
}
