// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util;

/** Math helpers; behave for real. */
public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float TAU = TWO_PI;
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    public static final float RAD_TO_DEG = (float) (180 / Math.PI);
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2);

    private Mth() {
    }

    public static float abs(float v) { return Math.abs(v); }

    public static float square(float v) { return v * v; }

    public static double square(double v) { return v * v; }

    /** Between two angles in degrees, the short way round. */
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }

    /** Ints from min to max, both included. */
    public static int nextInt(RandomSource random, int min, int max) {
        return min >= max ? min : random.nextInt(max - min + 1) + min;
    }

    /** Scrambles the bits of a value (the finaliser of MurmurHash3). */
    public static long murmurHash3Mixer(long v) {
        v ^= v >>> 33;
        v *= 0xff51afd7ed558ccdL;
        v ^= v >>> 33;
        v *= 0xc4ceb9fe1a85ec53L;
        v ^= v >>> 33;
        return v;
    }

    /**
     * Exact here, unlike the game, whose sine reads a 65536-entry table and so rounds the angle to
     * a step.
     */
    public static float sin(float v) { return (float) Math.sin(v); }

    /**
     * Exact, as sin is, unlike the game's table lookup.
     */
    public static float cos(float v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float delta, float a, float b) { return a + delta * (b - a); }

    public static double lerp(double delta, double a, double b) { return a + delta * (b - a); }

    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static float frac(float v) { return v - floor(v); }

    public static float positiveModulo(float v, float m) { return (v % m + m) % m; }

    public static double positiveModulo(double v, double m) { return (v % m + m) % m; }

    public static int positiveModulo(int v, int m) { return Math.floorMod(v, m); }

    /** Wrapped into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float w = deg % 360.0F;
        if (w >= 180.0F) w -= 360.0F;
        if (w < -180.0F) w += 360.0F;
        return w;
    }

    public static double wrapDegrees(double deg) {
        double w = deg % 360.0;
        if (w >= 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }

    /** Moves from toward to by at most step. */
    public static float approach(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? clamp(from + step, from, to) : clamp(from - step, to, from);
    }

    public static float approachDegrees(float from, float to, float step) {
        return approach(from, from + wrapDegrees(to - from), step);
    }

    /** Hue, saturation, value in 0..1 to 0xRRGGBB. */
    public static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6.0F) % 6;
        float f = h * 6.0F - (int) (h * 6.0F);
        float p = v * (1.0F - s), q = v * (1.0F - f * s), t = v * (1.0F - (1.0F - f) * s);
        float r, g, b;
        // A negative sector is moved up by six here, so a hue of -0.5 gives sector 3, while the
        // game throws for any sector outside 0 to 5.
        switch (i < 0 ? i + 6 : i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return clamp((int) (r * 255.0F), 0, 255) << 16 | clamp((int) (g * 255.0F), 0, 255) << 8
                | clamp((int) (b * 255.0F), 0, 255);
    }
}
