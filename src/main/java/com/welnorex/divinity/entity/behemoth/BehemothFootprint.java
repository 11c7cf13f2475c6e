package com.welnorex.divinity.entity.behemoth;

/**
 * The shape of a footprint: how deep the ground is pressed at a point under the foot.
 */
public final class BehemothFootprint {
    private BehemothFootprint() {}

    public static final double REACH = 95.0;

    /**
     * How deep the print is at a point in the foot's own coordinates, from 0 (untouched)
     * to 3. In the abyss the print is a cracked pattern instead of a pressed pad.
     */
    public static int depth(double fx, double fz, boolean abyss, int bx, int bz) {
        // An ellipse 34 across and 40 along, centred at fz 4. pad 1 is its edge.
        double px = fx / 34.0;
        double pz = (fz - 4.0) / 40.0;
        double pad = px * px + pz * pz;
        // Skipped only when both well outside the pad and outside the box, so toes and the rear
        // mark inside the box are still tested.
        if (pad > 6.0 && (fz < 0.0 || fz > 100.0 || Math.abs(fx) > 70.0)) {
            return 0;
        }

        // Distance to the nearest toe, in toe half-widths.
        double toe = Double.MAX_VALUE;
        for (int t = 0; t < 4; t++) {
            double ox = SPLAY[t] * 0.9;
            // The two middle toes are longer.
            double length = (t == 1 || t == 2) ? 56.0 : 48.0;
            double rx = fx - ox;
            double rz = fz - 28.0;
            // Each toe leans by 0.55 of its splay in degrees, so the outer toes at ±24 lean 13.2
            // degrees.
            double along = rx * TOE_SIN[t] + rz * TOE_COS[t];
            double across = rx * TOE_COS[t] - rz * TOE_SIN[t];
            if (along > -4.0 && along < length) {
                // A toe is 7 wide each side, so toe < 1 means on a toe.
                toe = Math.min(toe, Math.abs(across) / 7.0);
            }
        }
        boolean dew = fx > -10.0 && fx < 8.0 && fz > -58.0 && fz < -24.0;

        if (abyss) {
            if (pad > 1.4) {
                // Outside the pad only the toes and the rear mark leave a shallow print.
                return (toe < 1.0 || dew) ? 1 : 0;
            }
            double angle = Math.atan2(fz - 4.0, fx);
            double radius = Math.sqrt(pad);
            // bx and bz shift the wobble so that prints in different places crack differently.
            double wobble = Math.sin(radius * 9.0 + (bx * 31 + bz * 17) * 0.01) * 0.12;
            double lines = Math.abs(Math.sin((angle + wobble) * 3.5));
            return lines < 0.12 ? 2 : pad < 0.25 && lines < 0.3 ? 1 : 0;
        }

        if (pad <= 1.0) {
            // Rings inside the pad: depth 3 under 0.35, 2 under 0.75, otherwise 1.
            return pad < 0.35 ? 3 : pad < 0.75 ? 2 : 1;
        }
        return toe < 1.0 ? 2 : dew ? 1 : 0;
    }

    /** Toe offsets across the foot; they also set each toe's angle. */
    private static final float[] SPLAY = {-24.0F, -8.0F, 8.0F, 24.0F};
    private static final double[] TOE_SIN = new double[4];
    private static final double[] TOE_COS = new double[4];

    static {
        for (int t = 0; t < 4; t++) {
            double angle = Math.toRadians(SPLAY[t] * 0.55);
            TOE_SIN[t] = Math.sin(angle);
            TOE_COS[t] = Math.cos(angle);
        }
    }
}
