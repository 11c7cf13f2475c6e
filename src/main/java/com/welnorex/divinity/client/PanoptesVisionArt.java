package com.welnorex.divinity.client;

/**
 * The vision's picture, computed per pixel: a folded fractal background, an
 * eye whose lid opens and shuts with a Julia set in the iris, a spiralling
 * collapse toward the centre and a final flash.
 */
public final class PanoptesVisionArt {

    /** Length of the piece in seconds. */
    public static final float DURATION = 9.0f;

    private PanoptesVisionArt() {}

    private static double smooth(double edge0, double edge1, double x) {
        // Hermite smoothstep: 0 at or below edge0, 1 at or above edge1. Halfway between them it
        // gives 0.5.
        double t = Math.max(0.0, Math.min(1.0, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Overall opacity: fades in and out over the piece, held up by the flash. */
    public static float alpha(double t) {
        // Fades in over 0–1.2 s and out over 8.1–9 s, capped at 0.94.
        double envelope = smooth(0.0, 1.2, t) * (1.0 - smooth(8.1, 9.0, t));
        return (float) Math.max(envelope * 0.94, flash(t) * 0.85);
    }

    /** A short bright pulse centred at 7.95 seconds. */
    private static double flash(double t) {
        // At ±0.13 s from the peak the pulse is 1/e, about 0.37.
        double d = (t - 7.95) / 0.130;
        return Math.exp(-d * d);
    }

    /** How far the eye is open: opens between 1.0 and 2.6 s, closes between
     *  6.7 and 7.7 s. */
    public static double openness(double t) {
        return smooth(1.0, 2.6, t) * (1.0 - smooth(6.7, 7.7, t));
    }

    /** Colour of one pixel as 0xRRGGBB; origin at the centre, y in [-1, 1]. */
    public static int rgb(double x, double y, double t) {
        // The collapse: the whole frame is zoomed out and twisted toward the
        // centre, more strongly near the middle.
        double collapse = smooth(6.4, 7.9, t);
        double r0 = Math.sqrt(x * x + y * y);
        // Zoom runs from 1 to 7 at full collapse.
        double zoom = 1.0 + 6.0 * collapse * collapse;
        // The +0.25 keeps the twist finite at the centre. At full collapse it is 20 rad at the
        // centre and 4 rad at radius 1.
        double twist = collapse * 5.0 / (0.25 + r0);
        double cs = Math.cos(twist);
        double sn = Math.sin(twist);
        double px = (x * cs - y * sn) / zoom;
        double py = (x * sn + y * cs) / zoom;

        double[] c = background(px, py, t);
        double vignette = 1.0;
        double open = openness(t);

        // The background is revealed from the outside in during the first
        // seconds.
        double reveal = smooth(0.0, 0.5, (r0 / 1.9) - (1.0 - smooth(0.0, 1.6, t)) + 0.15);
        c[0] *= reveal;
        c[1] *= reveal;
        c[2] *= reveal;

        double ew = 0.95;
        // The eye's half-height is 0.43 when fully open and 0 when shut.
        double eh = 0.43 * open;
        if (open > 0.001 && Math.abs(px) < ew) {
            // The lid is a parabola: eh tall at px = 0 and closing to 0 at ±0.95.
            double lid = eh * (1.0 - (px / ew) * (px / ew));
            double inside = lid - Math.abs(py);
            if (inside > 0.0) {
                eye(px, py, t, open, inside, c);
            } else {
                // The lid's edge and the rays pushing past it.
                double out = -inside;
                double theta = Math.atan2(py, px);
                // |sin(34θ)| has 68 peaks around the circle, and the power of 18 narrows them into
                // thin rays.
                double rays = Math.pow(Math.abs(Math.sin(theta * 34.0 + t * 0.6)), 18.0)
                        * Math.exp(-out * 9.0) * open;
                // The rim falls to 1/e within 1/90 of the lid line.
                double rim = Math.exp(-out * 90.0) * open;
                c[0] += rays * 0.9 + rim * 1.00;
                c[1] += rays * 0.7 + rim * 0.85;
                c[2] += rays * 0.35 + rim * 0.55;
            }
        }

        // Darken toward the edges of the frame.
        vignette *= 1.0 - 0.55 * smooth(0.6, 1.9, r0);

        // The flash, last of all, washing everything toward white.
        double f = flash(t) * 0.85;
        // f is at most 0.85, so some of the picture always shows through the flash.
        c[0] = c[0] * vignette * (1.0 - f) + f * 0.90;
        c[1] = c[1] * vignette * (1.0 - f) + f * 0.82;
        c[2] = c[2] * vignette * (1.0 - f) + f;

        int r = clamp(c[0]);
        int g = clamp(c[1]);
        int b = clamp(c[2]);
        return (r << 16) | (g << 8) | b;
    }

    /** Slowly rotating background: an eightfold-mirrored fold fractal with an
     *  orbit trap, coloured from the dark palette. */
    private static double[] background(double x, double y, double t) {
        double angle = t * 0.12;
        double qx = x * Math.cos(angle) - y * Math.sin(angle);
        double qy = x * Math.sin(angle) + y * Math.cos(angle);
        double r = Math.sqrt(qx * qx + qy * qy);
        double th = Math.atan2(qy, qx);
        double wedge = Math.PI / 4.0;
        // Folds the angle into a π/4 wedge and mirrors it about the wedge middle, which gives
        // eightfold symmetry. The double modulo maps negative atan2 results into the wedge too.
        th = Math.abs(((th % wedge) + wedge) % wedge - wedge * 0.5);
        double zx = r * Math.cos(th) * 0.6;
        double zy = r * Math.sin(th) * 0.6;
        double kx = 0.55 + 0.05 * Math.sin(t * 0.5);
        double ky = 0.45 + 0.05 * Math.cos(t * 0.4);
        double trap = 1e9;
        double acc = 0.0;
        for (int i = 0; i < 6; i++) {
            // The 1e-6 keeps the division finite at the origin.
            double d = zx * zx + zy * zy + 1e-6;
            zx = Math.abs(zx) / d - kx;
            zy = Math.abs(zy) / d - ky;
            trap = Math.min(trap, Math.abs(zx * zy));
            acc += Math.exp(-Math.abs(Math.sqrt(zx * zx + zy * zy) - 1.0) * 8.0);
        }
        double[] base = dark(acc * 0.10 + t * 0.04 + r * 0.30);
        double dim = 0.05 + 0.2 * Math.exp(-trap * 9.0);
        // The 1e-3 keeps the log finite when the trap reaches 0.
        double[] fil = dark(Math.log(trap + 1e-3) * 0.08 + t * 0.05 + 0.3);
        double burn = Math.pow(Math.min(1.0, acc / 2.2), 1.7);
        return new double[]{
                base[0] * dim + fil[0] * burn,
                base[1] * dim + fil[1] * burn,
                base[2] * dim + fil[2] * burn};
    }

    /** Colours a pixel inside the lid: sclera, Julia-set iris and slit pupil. */
    private static void eye(double x, double y, double t, double open,
                            double inside, double[] c) {
        double r = Math.sqrt(x * x + y * y);
        double iris = 0.36;

        // Width swings between 0.015 and 0.075 and narrows to 70% as the eye closes.
        double pupilW = (0.045 + 0.030 * Math.sin(t * 1.7)) * (0.7 + 0.3 * open);

        // The sclera: a dimmed, purple-shifted copy of the background.
        double sr = c[0] * 0.35 + 0.04;
        double sg = c[1] * 0.15 + 0.01;
        double sb = c[2] * 0.35 + 0.06;
        double[] col = {sr, sg, sb};

        if (r < iris) {
            // The iris: a rotating Julia set whose constant circles over time.
            double angle = t * 0.30;
            double zx = (x * Math.cos(angle) - y * Math.sin(angle)) / iris * 1.6;
            double zy = (x * Math.sin(angle) + y * Math.cos(angle)) / iris * 1.6;
            // The Julia constant travels a circle of radius 0.7885.
            double ca = 1.1 + t * 0.21;
            double cx = 0.7885 * Math.cos(ca);
            double cy = 0.7885 * Math.sin(ca);
            int n = 0;
            int max = 30;
            double m2 = 0.0;
            while (n < max) {
                double nx = zx * zx - zy * zy + cx;
                zy = 2 * zx * zy + cy;
                zx = nx;
                m2 = zx * zx + zy * zy;
                // m2 > 16 means |z| > 4. That keeps log(log|z|) below positive and finite.
                if (m2 > 16) break;
                n++;
            }
            // Smooth escape count; reaching max marks the point as inside the set.
            double mu = n >= max ? max
                    : n + 1 - Math.log(Math.log(Math.sqrt(m2))) / Math.log(2.0);
            if (n >= max) {
                col = new double[]{0.10, 0.03, 0.16};
            } else {
                double[] p = gold(mu * 0.09 + t * 0.12);
                double band = 0.5 + 0.5 * Math.sin(mu * 1.3 - t * 4.0);
                double bright = 0.25 + 0.85 * band * Math.min(1.0, 0.35 + mu / 12.0);
                col = new double[]{p[0] * bright, p[1] * bright, p[2] * bright};
            }
            // The iris rim, in gold.
            double ring = Math.exp(-Math.abs(r - iris) * 120.0);
            col[0] += ring * 1.0;
            col[1] += ring * 0.78;
            col[2] += ring * 0.35;

            // The pupil: a vertical slit with a bright rim.
            double half = iris * 0.92;
            if (Math.abs(y) < half) {
                // The slit tapers elliptically to zero width at ±half, which is 0.3312.
                double w = pupilW * Math.sqrt(1.0 - (y / half) * (y / half));
                double d = Math.abs(x) - w;
                if (d < 0) {
                    col = new double[]{0, 0, 0};
                } else {
                    double rim = Math.exp(-d * 70.0);
                    col[0] = col[0] * (1.0 - rim) + rim * 1.00;
                    col[1] = col[1] * (1.0 - rim) + rim * 0.92;
                    col[2] = col[2] * (1.0 - rim) + rim * 0.75;
                }
            }
        } else {
            // Outside the iris: a soft halo fading into the sclera.
            double halo = Math.exp(-(r - iris) * 14.0) * 0.25;
            col[0] += halo * 0.80;
            col[1] += halo * 0.40;
            col[2] += halo;
        }

        // Brightens the last ~1/70 inside the lid into a warm edge.
        double edge = Math.exp(-inside * 70.0);
        c[0] = col[0] * (1.0 - edge) + edge * 1.00;
        c[1] = col[1] * (1.0 - edge) + edge * 0.85;
        c[2] = col[2] * (1.0 - edge) + edge * 0.60;
    }

    private static double[] dark(double s) {
        // Cosine palette: each channel oscillates with period 1.25 in s.
        double tau = Math.PI * 2.0;
        return new double[]{
                0.55 + 0.45 * Math.cos(tau * (s * 0.8 + 0.05)),
                0.25 + 0.30 * Math.cos(tau * (s * 0.8 + 0.45)),
                0.65 + 0.35 * Math.cos(tau * (s * 0.8 + 0.75))};
    }

    private static double[] gold(double s) {
        double tau = Math.PI * 2.0;
        return new double[]{
                0.85 + 0.15 * Math.cos(tau * s),
                0.55 + 0.35 * Math.cos(tau * (s + 0.15)),
                0.35 + 0.35 * Math.cos(tau * (s + 0.55))};
    }

    private static int clamp(double v) {
        // Maps [0, 1] to 0–255, rounding and clamping anything outside.
        int i = (int) Math.round(v * 255.0);
        return i < 0 ? 0 : Math.min(255, i);
    }
}
