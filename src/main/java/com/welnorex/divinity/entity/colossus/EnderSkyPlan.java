package com.welnorex.divinity.entity.colossus;

/**
 * Flight planning for the colossus, as plain numbers: quadratic curves between points, their
 * length and timing, and clearance checks against a {@link Solid} test.
 */
public final class EnderSkyPlan {
   private EnderSkyPlan() {}

   /** Height above which a body near the boss counts as aloft. */
   public static final double HIGH = 40.0;

   public static final double NEAR = 150.0;

   public static final int SPARE = 300;

   public static final int RETRY = 40;

   public static final double KEEP = 55.0;

   /** Flight speed along a throw's curve, in blocks per tick. */
   public static final double THROW_SPEED = 9.0;

   /** Bounds on a throw's flight time, in ticks. */
   public static final int THROW_MIN = 24, THROW_MAX = 120;

   public static final double CLEAR = 6.0;

   public static final double BESIDE_MIN = 16.0;

   public static final double BESIDE_MAX = 30.0;

   public static final double THROW_FAR = 900.0;

   /** Distance between samples when checking a path for solids. */
   private static final double STEP = 5.0;

   /** Aloft when on the boss, or high enough while near its body. */
   public static boolean aloft(boolean onIt, double high, boolean nearBody) {
      return onIt || (high > HIGH && nearBody);
   }

   /** Whether the straight segment from {@code a} to {@code b}, endpoints included, keeps the margin from solids. */
   public static boolean clear(double[] a, double[] b, double margin, Solid solid) {
      double dx = b[0] - a[0];
      double dy = b[1] - a[1];
      double dz = b[2] - a[2];
      double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // n intervals give n + 1 samples with both ends included, and at least 3 even for a
      // zero-length segment. A 12-block segment gives ceil(2.4) = 3 intervals, so 4 samples 4
      // blocks apart.
      int n = Math.max(2, (int) Math.ceil(l / STEP));
      for (int i = 0; i <= n; i++) {
         double u = (double) i / n;
         if (solid.near(a[0] + dx * u, a[1] + dy * u, a[2] + dz * u, margin)) return false;
      }
      return true;
   }

   /** The straight line as a curve whose control point is the midpoint, or null if it is blocked. */
   public static double[] straight(double[] from, double[] at, double margin, Solid solid) {
      // With the midpoint as control, the quadratic reduces to from + t(at - from), a straight
      // line travelled at even speed.
      double[] ctrl = {(from[0] + at[0]) * 0.5, (from[1] + at[1]) * 0.5, (from[2] + at[2]) * 0.5};
      return clearWay(from, ctrl, at, margin, solid) ? ctrl : null;
   }

   /** How far off the straight line a bent curve's control point may reach. */
   public static double detour(double[] from, double[] at) {
      double dx = at[0] - from[0];
      double dy = at[1] - from[1];
      double dz = at[2] - from[2];
      double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // The floor is 80: a 100-block flight may bend 80 out, and a 200-block one 120.
      return Math.max(80.0, 0.6 * dist);
   }

   /**
    * A control point for a clear curve from {@code from} to {@code at}: the straight line if it is
    * clear, else the first control point found by turning the horizontal {@code drop} direction
    * through a set of angles and distances. Null when none is clear.
    */
   public static double[] bend(double[] from, double[] at, double[] drop, double margin,
                               Solid solid) {
      double[] straight = straight(from, at, margin, solid);
      if (straight != null) return straight;
      // Only a descent lowers the control point, by 15% of the drop. Going from y 100 down to 60
      // puts it at 94.
      double sag = Math.max(0.0, from[1] - at[1]);
      double dist = detour(from, at);
      // The drop direction is tried first, then alternating sides widening to 1.9 rad. Each swing
      // tries the shortest bulge first, for at most 28 tries.
      double[][] swings = {{0.0}, {0.6}, {-0.6}, {1.2}, {-1.2}, {1.9}, {-1.9}};
      double[][] bulges = {{0.35}, {0.6}, {0.8}, {1.0}};
      double[] ctrl = new double[3];

      for (double[] swing : swings) {
         // This rotates (drop[0], drop[1]) in the horizontal plane, with drop[1] as the z
         // component.
         double dx = drop[0] * Math.cos(swing[0]) - drop[1] * Math.sin(swing[0]);
         double dz = drop[0] * Math.sin(swing[0]) + drop[1] * Math.cos(swing[0]);

         for (double[] bulge : bulges) {
            ctrl[0] = from[0] + dx * dist * bulge[0];
            ctrl[1] = from[1] - 0.15 * sag;
            ctrl[2] = from[2] + dz * dist * bulge[0];
            // ctrl is reused across tries, so the returned point must be a copy.
            if (clearWay(from, ctrl, at, margin, solid)) return ctrl.clone();
         }
      }

      return null;
   }

   public interface Solid {
      boolean near(double x, double y, double z, double margin);
   }

   /** One point of the quadratic Bezier curve at parameter {@code t}. */
   public static void at(double[] from, double[] c, double[] to, double t, double[] out) {
      double s = 1.0 - t;
      for (int i = 0; i < 3; i++) {
         out[i] = s * s * from[i] + 2.0 * s * t * c[i] + t * t * to[i];
      }
   }

   /** Easing of flight progress, clamped to [0, 1]: starts slower and speeds up toward the end. */
   public static double ease(double u) {
      u = Math.max(0.0, Math.min(1.0, u));
      // ease(0) = 0, ease(1) = 1 and ease(0.5) = 0.3875. The slope rises from 0.55 to 1.45.
      return u * (0.55 + 0.45 * u);
   }

   /** Length of the curve, approximated by 32 chords. */
   public static double length(double[] from, double[] c, double[] to) {
      double sum = 0.0;
      // The clone keeps from intact while a is overwritten each chord.
      double[] a = from.clone();
      double[] b = new double[3];

      for (int i = 1; i <= 32; i++) {
         at(from, c, to, (double) i / 32.0, b);
         double dx = b[0] - a[0];
         double dy = b[1] - a[1];
         double dz = b[2] - a[2];
         sum += Math.sqrt(dx * dx + dy * dy + dz * dz);
         System.arraycopy(b, 0, a, 0, 3);
      }

      return sum;
   }

   /** Flight ticks for a given curve length at {@link #THROW_SPEED}. */
   public static int ticks(double len) {
      // 450 blocks give 50 ticks. 100 give 11, raised to 24. 2000 give 222, cut to 120.
      return (int) Math.max(THROW_MIN, Math.min(THROW_MAX, Math.round(len / THROW_SPEED)));
   }

   /** Whether every sample along the curve after its start keeps the margin from solids. */
   public static boolean clearWay(double[] from, double[] c, double[] to, double margin, Solid solid) {
      // There are at most 400 samples, so past 2000 blocks the spacing grows beyond STEP.
      int steps = Math.max(8, Math.min(400, (int) Math.ceil(length(from, c, to) / STEP)));
      double[] sample = new double[3];

      // The loop starts at i = 1, so a start point within the margin never blocks the curve.
      for (int i = 1; i <= steps; i++) {
         at(from, c, to, (double) i / steps, sample);
         if (solid.near(sample[0], sample[1], sample[2], margin)) return false;
      }

      return true;
   }
}
