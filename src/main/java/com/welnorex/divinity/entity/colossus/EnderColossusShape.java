package com.welnorex.divinity.entity.colossus;

/**
 * Geometry of the Ender colossus: its boxes, their texture placement on a 128x128 sheet, and the
 * rig landmarks the pose and render code read.
 */
public final class EnderColossusShape {
   /** Render scale of the model. */
   public static final float SCALE = 12.0F;

   /** Torso boxes, each taking one band of the vanilla body texture. */
   private static final ColossusShape.FromVanilla CHEST = new ColossusShape.FromVanilla(32, 16, 8, 12, 4, new ColossusShape.Band[]{new ColossusShape.Band(7, 0, 5)});
   private static final ColossusShape.FromVanilla RIBS = new ColossusShape.FromVanilla(32, 16, 8, 12, 4, new ColossusShape.Band[]{new ColossusShape.Band(6, 5, 9)});
   private static final ColossusShape.FromVanilla WAIST = new ColossusShape.FromVanilla(32, 16, 8, 12, 4, new ColossusShape.Band[]{new ColossusShape.Band(5, 9, 12)});

   /** Skull and jaw, split from the vanilla head texture. */
   private static final ColossusShape.Face SKULL = new ColossusShape.Face(new ColossusShape.FromVanilla(0, 0, 8, 8, 8, new ColossusShape.Band[]{new ColossusShape.Band(9, 0, 6)}), 0, 6);
   private static final ColossusShape.Face JAW = new ColossusShape.Face(new ColossusShape.FromVanilla(0, 16, 8, 8, 8, new ColossusShape.Band[]{new ColossusShape.Band(3, 6, 8)}), 6, 8);

   /** Limb boxes and their joint plugs and claws, all from the vanilla limb texture. */
   private static final ColossusShape.FromVanilla LIMB = ColossusShape.FromVanilla.whole(56, 0, 2, 30, 2);
   private static final ColossusShape.FromVanilla PLUG = new ColossusShape.FromVanilla(56, 0, 2, 30, 2, new ColossusShape.Band[]{new ColossusShape.Band(2, 12, 16)});
   private static final ColossusShape.FromVanilla CLAW = new ColossusShape.FromVanilla(56, 0, 2, 30, 2, new ColossusShape.Band[]{new ColossusShape.Band(6, 24, 30)});

   public static final ColossusShape SHAPE = new ColossusShape(128, 128);

   /** Texture regions of the glowing faces. */
   public static final int[][] GLOWING_FACES = {{48, 28, 12, 9}, {73, 39, 2, 3}};

   /** Colours of the eye's core and rim. */
   public static final int EYE_CORE = 0xFFF4ECFF;
   public static final int EYE_RIM = 0xFFC24BFF;
   public static final float EYE_HALO = 1.5F;

   public static final int BODY_PART;
   public static final int HEAD_PART;
   public static final int JAW_PART;
   /** Part indices per side, [right, left]. */
   public static final int[] UPPER_ARMS = new int[2];
   public static final int[] FOREARMS = new int[2];
   public static final int[] THIGHS = new int[2];
   public static final int[] SHINS = new int[2];
   /** Claw part indices per side, three claws per forearm. */
   public static final int[][] CLAW_PARTS = new int[2][3];

   // --- rig landmarks read by the pose and render code ---
   public static final float HIPS_Y = -24.0F;
   public static final float BODY_HEIGHT = 18.0F, CHEST_HALF_WIDTH = 11.0F, CHEST_HALF_DEPTH = 4.0F;
   public static final float WAIST_HALF_WIDTH = 6.0F, WAIST_HALF_DEPTH = 3.0F, HEAD = 12.0F;
   public static final float JAW_HEIGHT = 3.0F, JAW_HINGE_Y = -3.0F, JAW_HINGE_Z = 6.0F;
   public static final float HIP_X = 3.5F, THIGH = 24.0F, SHIN = 24.0F;
   public static final float SHOULDER_X = 12.5F, SHOULDER_Y = -16.0F, UPPER_ARM = 26.0F, FOREARM = 26.0F;
   /**
    * -24 at the hips plus 24 of thigh plus 24 of shin gives 24, where the shin ends when the legs
    * hang straight.
    */
   public static final float CLAW_LENGTH = 6.0F, GROUND_Y = 24.0F;
   public static final float MAW_Y = -2.5F, MAW_Z = -5.0F;

   static {
      // Torso: chest, ribs and waist stacked down to the hips.
      ColossusShape.Part body = SHAPE.add("body", null, 0.0F, HIPS_Y, 0.0F)
         .box(-11.0F, -18.0F, -4.0F, 22, 7, 8, 0, 0, CHEST)
         .box(-8.5F, -11.0F, -3.5F, 17, 6, 7, 60, 0, RIBS)
         .box(-WAIST_HALF_WIDTH, -5.0F, -WAIST_HALF_DEPTH, 12, 5, 6, 0, 16, WAIST);
      // The head pivot sits 18 above the body pivot, at the top of the chest box, so BODY_HEIGHT
      // must equal this offset. The skull box spans head y -12 to -3.
      ColossusShape.Part head = SHAPE.add("head", body, 0.0F, -18.0F, 0.0F).box(-6.0F, -HEAD, -6.0F, 12, 9, 12, 36, 16, SKULL)
         .grown(-5.0F, -3.0F, -5.0F, 10, 2, 10, 84, 16, -0.05F, false, new ColossusShape.Painted(ColossusShape.Paint.VOID, 501))
         .box(-1.0F, -10.5F, -6.6F, 2, 3, 1, 72, 38, new ColossusShape.Painted(ColossusShape.Paint.THIRD_EYE, 503)); // third eye on the brow
      // Horn pieces take texture spots (0,76), (24,76), (0,84) and (16,84), with seeds 511 to 514;
      // both horns share them.
      crown(head, 0, 76, 511);
      // The jaw is hinged at JAW_HINGE_Y and JAW_HINGE_Z. Its box runs z -12 to 0, so it spans
      // head z -6 to 6 under the skull, from y -3 to 0, which is JAW_HEIGHT tall.
      ColossusShape.Part jaw = SHAPE.add("jaw", head, 0.0F, -3.0F, 6.0F).box(-6.0F, 0.0F, -12.0F, 12, 3, 12, 64, 76, JAW)
         .grown(-5.0F, -0.4F, -11.0F, 10, 1, 10, 84, 16, -0.1F, false, new ColossusShape.Painted(ColossusShape.Paint.VOID, 502));
      String[] sides = {"right", "left"};
      for (int i = 0; i < 2; i++) {
         boolean left = i == 1;
         // Index 0 is the right side with s = -1. This matches the [right, left] order of the
         // index arrays and the side sign in crown.
         float s = left ? 1.0F : -1.0F;
         // These pivot literals repeat SHOULDER_X, SHOULDER_Y, UPPER_ARM, HIP_X and THIGH. Keep
         // both in step when changing either.
         ColossusShape.Part upper = SHAPE.add(sides[i] + "_arm", body, 12.5F * s, -16.0F, 0.0F);
         // The upper-arm box ends at 25.5, half a unit short of this elbow pivot at 26. The
         // forearm's plug at y -2 to 0 covers that gap.
         ColossusShape.Part fore = SHAPE.add(sides[i] + "_forearm", upper, 0.0F, 26.0F, 0.0F);
         ColossusShape.Part thigh = SHAPE.add(sides[i] + "_thigh", body, 3.5F * s, 0.0F, 0.0F);
         // The thigh box runs 0 to 24, so the knee pivot meets its end exactly.
         ColossusShape.Part shin = SHAPE.add(sides[i] + "_shin", thigh, 0.0F, 24.0F, 0.0F);
         if (left) {
            /* left limbs are mirrored boxes on their own texture spots */
            upper.mirrored(-2.5F, -2.5F, -2.5F, 5, 28, 5, 72, 42, LIMB);
            fore.mirrored(-2.0F, 0.0F, -2.0F, 4, 26, 4, 92, 42, LIMB);
            thigh.mirrored(-2.0F, 0.0F, -2.0F, 4, 24, 4, 108, 42, LIMB);
            shin.mirrored(-2.0F, 0.0F, -2.0F, 4, 24, 4, 0, 96, LIMB);
         } else {
            upper.box(-2.5F, -2.5F, -2.5F, 5, 28, 5, 0, 38, LIMB);
            fore.box(-2.0F, 0.0F, -2.0F, 4, 26, 4, 20, 38, LIMB);
            thigh.box(-2.0F, 0.0F, -2.0F, 4, 24, 4, 36, 38, LIMB);
            shin.box(-2.0F, 0.0F, -2.0F, 4, 24, 4, 52, 44, LIMB);
         }

         /* joint plugs at the elbow and the knee */
         fore.grown3(-2.0F, -2.0F, -2.0F, 4, 2, 4, 52, 38, -0.1F, 0.1F, -0.1F, left, PLUG);
         shin.grown3(-2.0F, -2.0F, -2.0F, 4, 2, 4, 52, 38, -0.1F, 0.1F, -0.1F, left, PLUG);
         float[] cx = {-1.0F, 0.0F, 1.0F};

         /* three claws fanned across the end of the forearm, the middle one set forward */
         for (int c = 0; c < 3; c++) {
            // Claw pivots sit at y 25.5, inside the 26-long forearm. The outer claws at x -1.4 and
            // 1.4 take opposite last values of -0.16 and 0.16 so they splay apart, and the middle
            // claw gets 0.
            ColossusShape.Part claw = SHAPE.add(sides[i] + "_claw_" + c, fore, cx[c] * 1.4F, 25.5F, c == 1 ? -0.6F : 0.4F, c == 1 ? -0.12F : 0.06F, 0.0F, cx[c] * 0.16F);
            claw.grown(-0.5F, 0.0F, -0.5F, 1, 6, 1, 68, 38, -0.05F, left, CLAW);
            CLAW_PARTS[i][c] = claw.index;
         }

         UPPER_ARMS[i] = upper.index;
         FOREARMS[i] = fore.index;
         THIGHS[i] = thigh.index;
         SHINS[i] = shin.index;
      }

      // These are blank finals, so each must be assigned exactly once in this block.
      BODY_PART = body.index;
      HEAD_PART = head.index;
      JAW_PART = jaw.index;
   }

   /**
    * The two horns on the head. Each is a chain of four parts: a root bar, a prong bent up from the
    * bar's end, a tip on the prong, and an inner spur branching off the bar.
    */
   private static void crown(ColossusShape.Part head, int u, int v, int seed) {
      // This is a quarter turn. The prong and spur are bent by it less 0.5 and less 0.12, about
      // 1.07 and 1.45.
      float bend = (float) (Math.PI / 2);

      for (int i = 0; i < 2; i++) {
         // i = 0 is the right side, as in the limb loop.
         float s = i == 0 ? -1.0F : 1.0F;
         boolean left = s > 0.0F;
         String side = left ? "left" : "right";

         // The root sits 5.6 off centre at y -10, inside the skull's y range. Both tilt values
         // flip with s so the horns mirror.
         ColossusShape.Part bar = SHAPE.add(side + "_horn", head, 5.6F * s, -10.0F, -0.5F, 0.0F, 0.1F * s, -0.22F * s);
         // The pivot is at 7 along the 8-long bar, so the prong overlaps the bar's end by 1.
         ColossusShape.Part prong = SHAPE.add(side + "_horn_prong", bar, 7.0F * s, 0.0F, 0.0F, 0.0F, 0.0F, -s * (bend - 0.5F));
         // The pivot is at 11.4 along the 12-long prong, overlapping it by 0.6.
         ColossusShape.Part tip = SHAPE.add(side + "_horn_tip", prong, 11.4F * s, 0.0F, 0.0F, 0.0F, 0.0F, 0.22F * s);
         ColossusShape.Part inner = SHAPE.add(side + "_horn_inner", bar, 2.0F * s, 0.0F, 0.0F, 0.0F, 0.0F, -s * (bend - 0.12F));

         // Left boxes extend toward +x from their pivots and right ones toward -x, so both horns
         // grow outward from the head.
         if (left) {
            bar.mirrored(0.0F, -2.0F, -2.0F, 8, 4, 4, u, v, new ColossusShape.Painted(ColossusShape.Paint.DARK_HORN_ROOT, seed));
            prong.grown(0.0F, -2.0F, -2.0F, 12, 4, 4, u + 24, v, -0.35F, true, new ColossusShape.Painted(ColossusShape.Paint.DARK_HORN_MIDDLE, seed + 1));
            tip.grown(0.0F, -1.5F, -1.5F, 5, 3, 3, u, v + 8, -0.05F, true, new ColossusShape.Painted(ColossusShape.Paint.DARK_HORN_TIP, seed + 2));
            inner.grown(0.0F, -1.5F, -1.5F, 5, 3, 3, u + 16, v + 8, -0.1F, true, new ColossusShape.Painted(ColossusShape.Paint.DARK_HORN_MIDDLE, seed + 3));
         } else {
            bar.box(-8.0F, -2.0F, -2.0F, 8, 4, 4, u, v, new ColossusShape.Painted(ColossusShape.Paint.DARK_HORN_ROOT, seed));
            prong.grown(-12.0F, -2.0F, -2.0F, 12, 4, 4, u + 24, v, -0.35F, false, new ColossusShape.Painted(ColossusShape.Paint.DARK_HORN_MIDDLE, seed + 1));
            tip.grown(-5.0F, -1.5F, -1.5F, 5, 3, 3, u, v + 8, -0.05F, false, new ColossusShape.Painted(ColossusShape.Paint.DARK_HORN_TIP, seed + 2));
            inner.grown(-5.0F, -1.5F, -1.5F, 5, 3, 3, u + 16, v + 8, -0.1F, false, new ColossusShape.Painted(ColossusShape.Paint.DARK_HORN_MIDDLE, seed + 3));
         }
      }
   }

   private EnderColossusShape() {
   }
}
