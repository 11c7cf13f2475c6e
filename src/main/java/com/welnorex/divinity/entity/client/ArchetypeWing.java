package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.archetype.ArchetypeKind;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Procedural archetype wings, built in code. Each wing is a three-bone chain
 * (arm -&gt; forearm -&gt; hand) on a shoulder anchor, with flat feather and covert plates
 * hanging off each bone. Each kind differs only in its {@link Spec}.
 */
public final class ArchetypeWing {

    /** Texture offsets of the parts on the shared sheet. */
    static final int HAND_U = 64, HAND_V = 0;
    static final int FORE_U = 86, FORE_V = 0;
    static final int ARM_U = 106, ARM_V = 0;
    static final int COV_FORE_U = 106, COV_FORE_V = 6;
    static final int COV_HAND_U = 86, COV_HAND_V = 14;
    static final int BONE_U = 64, BONE_V = 20;
    static final int GOLD_U = 64, GOLD_V = 24;
    public static final int TEX_W = 128;
    public static final int TEX_H = 64;
    /** Default z offset of the left wing relative to the right one. */
    private static final float STAGGER = 0.7f;

    /** Z offsets of the plate layers, so overlapping plates keep a fixed draw order. */
    private static final float Z_COVERT = -0.25f;
    private static final float Z_ARM = 0f;
    private static final float Z_FORE = 0.12f;
    private static final float Z_HAND = 0.30f;

    /** One key pose of a wing: shoulder angles, joint angles and plate fold angles (radians). */
    public static final class Angles {
        final float twist, sweep, lift;          // shoulder rotation
        final float arm, fore, hand;             // bone bend around z
        final float foldArm, foldFore, foldHand; // plate fold

        public Angles(float twist, float sweep, float lift, float arm, float fore, float hand,
                      float foldArm, float foldFore, float foldHand) {
            this.twist = twist; this.sweep = sweep; this.lift = lift; this.arm = arm; this.fore = fore;
            this.hand = hand; this.foldArm = foldArm; this.foldFore = foldFore; this.foldHand = foldHand;
        }
    }

    /**
     * Wing shape: shoulder anchor, bone lengths, plate heights, the folded and spread key poses,
     * the flap strength and the extra anchor offset of the left wing.
     */
    public static final class Spec {
        final float x, y, z;
        final float arm, fore, hand;             // bone lengths (px)
        final float armH, foreH, handH, covH;    // plate heights (px)
        final Angles folded, spread;
        final float flap;
        final float staggerY, staggerZ;          // left wing anchor offset

        Spec(float x, float y, float z, float arm, float fore, float hand, float armH, float foreH,
             float handH, float covH, Angles folded, Angles spread, float flap) {
            // Uses the default left-wing offset: no y shift and STAGGER in z.
            this(x, y, z, arm, fore, hand, armH, foreH, handH, covH, folded, spread, flap, 0f, STAGGER);
        }

        Spec(float x, float y, float z, float arm, float fore, float hand, float armH, float foreH,
             float handH, float covH, Angles folded, Angles spread, float flap, float staggerY, float staggerZ) {
            this.staggerY = staggerY;
            this.staggerZ = staggerZ;
            this.x = x;
            this.y = y;
            this.z = z;
            this.arm = arm;
            this.fore = fore;
            this.hand = hand;
            this.armH = armH;
            this.foreH = foreH;
            this.handH = handH;
            this.covH = covH;
            this.folded = folded;
            this.spread = spread;
            this.flap = flap;
        }
    }

    private ArchetypeWing() {}

    /**
     * This switch expression has no default, so a new ArchetypeKind fails to compile until it gets
     * a case here.
     */
    public static Spec spec(ArchetypeKind kind) {
        return switch (kind) {
            case ZOMBIE, SKELETON -> new Spec(-2.6f, 0.30f, 3f, 6, 5, 6, 3, 9, 13, 4,
                    new Angles(0.12f, -0.30f, 0, 0.95f, -2.52f, 0.12f, 0.25f, 3.4f, 3.45f),
                    new Angles(0.70f, 0.22f, 0.22f, 0.05f, 0f, -0.06f, 0, 0, 0), 0.78f);
            case CREEPER -> new Spec(-2.2f, 1.0f, 3f, 4, 4, 5, 3, 6, 9, 3,
                    new Angles(0.12f, -0.30f, 0, 0.92f, -2.48f, 0.12f, 0.25f, 3.4f, 3.45f),
                    new Angles(0.70f, 0.22f, 0.24f, 0.05f, 0f, -0.06f, 0, 0, 0), 0.80f);
            case ENDERMAN -> new Spec(-2.6f, 0.50f, 3f, 6, 7, 8, 3, 6, 9, 3,
                    new Angles(0.12f, -0.30f, 0, 1.00f, -2.57f, 0.10f, 0.25f, 3.4f, 3.45f),
                    new Angles(0.70f, 0.22f, 0.20f, 0.05f, 0f, -0.06f, 0, 0, 0), 0.70f);
            // spider wings sit low and further back, and the left one drops slightly instead of staggering in z
            case SPIDER -> new Spec(-3.2f, -4.5f, -7f, 3, 5, 6, 3, 6, 8, 3,
                    new Angles(1.42f, 1.5f, 0, 0.12f, -0.06f, -0.04f, 0, 0, 0),
                    new Angles(0.95f, 0.18f, -0.04f, 0.05f, 0f, -0.06f, 0, 0, 0), 0.75f, -0.45f, 0f);
        };
    }

    /** Adds both wings as children of the given part. */
    public static void add(PartDefinition parent, Spec s) {
        for (int side = 0; side < 2; side++) {
            boolean left = side == 1;
            String n = left ? "left_wing" : "right_wing";
            // The left wing mirrors the anchor's x and adds the spec's stagger, which defaults to
            // 0.7 in z. The right wing sits exactly at (x, y, z).
            float px = left ? -s.x : s.x, py = s.y + (left ? s.staggerY : 0f), pz = s.z + (left ? s.staggerZ : 0f);

            // shoulder anchor: a small cube the wing pivots on
            PartDefinition shoulder = parent.addOrReplaceChild(n, CubeListBuilder.create()
                            .texOffs(BONE_U, BONE_V).mirror(left).addBox(-1, -1, -1, 2, 2, 2),
                    PartPose.offset(px, py, pz));
            // Bones grow toward -x on the right wing and +x on the left, so each child joint is
            // offset by the parent's length with the matching sign.
            PartDefinition arm = shoulder.addOrReplaceChild(n + "_arm", bone(s.arm, left, 1.2f),
                    PartPose.ZERO);
            arm.addOrReplaceChild(n + "_arm_feathers",
                    plate(ARM_U, ARM_V, s.arm + 1f, s.armH, Z_ARM, left), PartPose.ZERO);
            PartDefinition fore = arm.addOrReplaceChild(n + "_fore", bone(s.fore, left, 1.0f),
                    PartPose.offset(left ? s.arm : -s.arm, 0, 0));   // elbow sits on the arm's tip
            fore.addOrReplaceChild(n + "_fore_feathers",
                    plate(FORE_U, FORE_V, s.fore + 1f, s.foreH, Z_FORE, left), PartPose.ZERO);
            fore.addOrReplaceChild(n + "_fore_coverts",
                    plate(COV_FORE_U, COV_FORE_V, s.fore + 1f, s.covH, Z_COVERT, left), PartPose.ZERO);
            PartDefinition hand = fore.addOrReplaceChild(n + "_hand", bone(s.hand, left, 0.8f),
                    PartPose.offset(left ? s.fore : -s.fore, 0, 0)); // wrist sits on the forearm's tip
            hand.addOrReplaceChild(n + "_hand_feathers",
                    plate(HAND_U, HAND_V, s.hand + 2f, s.handH, Z_HAND, left), PartPose.ZERO);
            hand.addOrReplaceChild(n + "_hand_coverts",
                    plate(COV_HAND_U, COV_HAND_V, s.hand + 1f, s.covH + 1f, Z_COVERT, left), PartPose.ZERO);
        }
    }

    /** A bone box along x with a square cross-section of side {@code thick}. */
    private static CubeListBuilder bone(float length, boolean left, float thick) {
        float h = thick * 0.5f;
        return CubeListBuilder.create().texOffs(BONE_U, BONE_V).mirror(left)
                .addBox(left ? 0 : -length, -h, -h, length, thick, thick);
    }

    /** A flat single-faced plate hanging down from the bone, overlapping it by half a pixel. */
    private static CubeListBuilder plate(int u, int v, float width, float height, float z, boolean left) {
        // Right wing, width 7: x0 = -6.5, so the plate spans -6.5..0.5. Left wing: -0.5..6.5.
        float x0 = left ? -0.5f : -(width - 0.5f);
        return CubeListBuilder.create().texOffs(u, v).mirror(left)
                .addBox(x0, 0, z, width, height, 0.0f, ONE_FACE);
    }

    private static final Set<Direction> ONE_FACE = EnumSet.of(Direction.SOUTH);

    /** The baked wing parts (right at [0], left at [1]). */
    public static final class Parts {
        /**
         * Index 0 is the right wing and 1 the left, matching the side loop in add().
         */
        final ModelPart[] shoulder = new ModelPart[2];
        final ModelPart[] arm = new ModelPart[2];
        final ModelPart[] fore = new ModelPart[2];
        final ModelPart[] hand = new ModelPart[2];
        final ModelPart[] armPlate = new ModelPart[2];
        final ModelPart[] forePlate = new ModelPart[2];
        final ModelPart[] handPlate = new ModelPart[2];
        final ModelPart[] foreCovert = new ModelPart[2];
        final ModelPart[] handCovert = new ModelPart[2];

        public Parts(ModelPart parent) {
            for (int side = 0; side < 2; side++) {
                // These names must match the ones add() creates, or getChild fails.
                String n = side == 1 ? "left_wing" : "right_wing";
                shoulder[side] = parent.getChild(n);
                arm[side] = shoulder[side].getChild(n + "_arm");
                armPlate[side] = arm[side].getChild(n + "_arm_feathers");
                fore[side] = arm[side].getChild(n + "_fore");
                forePlate[side] = fore[side].getChild(n + "_fore_feathers");
                foreCovert[side] = fore[side].getChild(n + "_fore_coverts");
                hand[side] = fore[side].getChild(n + "_hand");
                handPlate[side] = hand[side].getChild(n + "_hand_feathers");
                handCovert[side] = hand[side].getChild(n + "_hand_coverts");
            }
        }

        /** Shows or hides both wings. */
        public void visible(boolean visible) {
            // Only the shoulders are toggled; every other wing part is a descendant of a shoulder.
            shoulder[0].visible = visible;
            shoulder[1].visible = visible;
        }
    }

    /**
     * The per-frame animation inputs: how far the wings are open, the flap stroke and its lag,
     * and extra bend, sweep, raise, tremor and breathing. {@link #reset()} zeroes them all.
     */
    public static final class Drive {
        public float open, stroke, lag, flex, sweep, raise, tremor, breathe;

        public Drive reset() { breathe = tremor = raise = sweep = flex = lag = stroke = open = 0f; return this; }
    }

    /**
     * Poses both wings by blending the folded and spread key poses by {@code d.open} and
     * adding the drive inputs on top; the right wing's angles are mirrored for the left one.
     */
    public static void pose(Parts w, Spec s, Drive d) {
        Angles f = s.folded, o = s.spread;
        // t is used as given, not clamped. At 0 the wing is folded and at 1 spread. Most drive
        // terms are scaled by t, so they act only when open. Breathe is scaled by (1 - t) and acts
        // only when folded. Tremor always applies.
        float t = d.open;
        float twist = Mth.lerp(t, f.twist, o.twist) - 0.55f * d.raise * t;
        float sweep = Mth.lerp(t, f.sweep, o.sweep) + 0.75f * d.sweep * t;
        float lift  = Mth.lerp(t, f.lift, o.lift) + d.breathe * (1 - t) + t * (s.flap * d.stroke + 0.85f * d.raise - 0.25f * d.sweep) + d.tremor;
        float arm   = Mth.lerp(t, f.arm, o.arm) + t * 0.18f * d.raise;
        float fore  = Mth.lerp(t, f.fore, o.fore) - t * (0.55f * d.flex + 0.85f * d.sweep) + t * 0.15f * d.raise;
        float hand  = Mth.lerp(t, f.hand, o.hand) - t * (0.35f * d.flex + 0.55f * d.sweep) - d.tremor * 0.5f;
        float foldArm = Mth.lerp(t, f.foldArm, o.foldArm);
        float foldFore = Mth.lerp(t, f.foldFore, o.foldFore) + t * (0.25f * d.flex + 0.5f * d.sweep);
        float foldHand = Mth.lerp(t, f.foldHand, o.foldHand) + t * (0.30f * d.flex + 0.6f * d.sweep);
        // outer segments trail the stroke while spread
        float bendFore = -t * s.flap * 0.30f * (d.lag - d.stroke);
        float bendHand = -t * s.flap * 0.45f * (d.lag - d.stroke);
        for (int i = 0; i < 2; i++) {
            boolean left = i == 1;
            // The left wing negates yRot and zRot. Twist (xRot) is shared by both sides.
            float m = left ? -1 : 1;
            ModelPart sh = w.shoulder[i];
            sh.xRot = twist;
            sh.yRot = sweep * m;
            sh.zRot = lift * m;
            w.arm[i].zRot = arm * m;
            w.fore[i].zRot = fore * m;
            w.fore[i].yRot = bendFore * m;
            w.hand[i].zRot = hand * m;
            w.hand[i].yRot = bendHand * m;
            fold(w.armPlate[i], foldArm, left);
            fold(w.forePlate[i], foldFore, left);
            fold(w.handPlate[i], foldHand, left);
            // Coverts fold to 94% of their feather layer's angle.
            fold(w.foreCovert[i], foldFore * 0.94f, left);
            fold(w.handCovert[i], foldHand * 0.94f, left);
        }
    }

    /**
     * Shared static scratch objects, so calls to fold must not run concurrently.
     */
    private static final Quaternionf FOLD = new Quaternionf();
    private static final Matrix3f R = new Matrix3f();
    private static final float INV_SQRT2 = 0.70710677f;

    /** Folds a plate about a diagonal axis and writes the rotation back as the part's Euler angles. */
    private static void fold(ModelPart plate, float a, boolean left) {
        // Angles below 1e-4 write zero rotation directly and skip the matrix round trip.
        if (Math.abs(a) < 1.0E-4f) { plate.xRot = plate.yRot = plate.zRot = 0; return; }
        float x = left ? -a : a;                              // mirrored for the left wing
        // The axis is (∓1/√2, 1/√2, 0), a unit diagonal in the xy plane. Its x component flips
        // with the side.
        FOLD.identity().rotateAxis(x, left ? INV_SQRT2 : -INV_SQRT2, INV_SQRT2, 0);
        R.set(FOLD);
        // The clamp keeps asin defined when rounding pushes the matrix entry just outside [-1, 1].
        plate.yRot = (float) Math.asin(Mth.clamp(-R.m02, -1, 1));
        plate.xRot = (float) Mth.atan2(R.m12, R.m22);
        plate.zRot = (float) Mth.atan2(R.m01, R.m00);
    }
}
