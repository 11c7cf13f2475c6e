package com.welnorex.divinity.entity.behemoth;

/**
 * The behemoth's shading model: diffuse light from two directions, height
 * darkening, a cool tint in shadow and mud near the ground, plus distance
 * haze.
 */
public final class BehemothShade {

    private BehemothShade() {}

    // Unit light directions (+Y up).
    private static final float[] L0 = normalize(0.20f, 1.0f, -0.70f);
    private static final float[] L1 = normalize(-0.20f, 1.0f, 0.70f);

    /** Mud colour, multiplied into the base colour where mud applies. */
    private static final float MUD_R = 0.58f, MUD_G = 0.52f, MUD_B = 0.45f;

    /**
     * Colour at a surface: {@code out = {r,g,b}}. {@code (nx,ny,nz)} the unit
     * normal, {@code y} the height in px, {@code material} decides whether mud
     * applies.
     */
    public static void shade(float nx, float ny, float nz, float y,
                             BehemothSkeleton.Material material, float[] out) {
        // Diffuse from two lights over an ambient floor.
        float d0 = nx * L0[0] + ny * L0[1] + nz * L0[2];
        float d1 = nx * L1[0] + ny * L1[1] + nz * L1[2];
        float sky = Math.max(0.0f, d0) + Math.max(0.0f, d1);
        // A normal straight up gets about 0.81 from each light, so it caps at 1. A face neither
        // light reaches gets the 0.42 floor.
        float light = Math.min(1.0f, 0.42f + 0.58f * sky);
        // Downward faces darken.
        if (ny < 0f) light *= 1f + 0.22f * ny;
        // Height: parts near the ground are darker, and a band between
        // heights 300 and 560 is slightly darker too.
        float lowness = smooth(0f, 300f, y);
        // The band is fully 16% darker between heights 420 and 470, fading in from 300 and out by
        // 560.
        float under = 1f - 0.16f * smooth(560f, 470f, y) * smooth(300f, 420f, y);
        // Height 0 keeps 0.78 of the light, and heights of 300 and above keep all of it.
        light *= (0.78f + 0.22f * lowness) * under;

        // Shadowed parts shift toward blue.
        float shade = 1f - light;
        // Blue keeps the full light, while red and green lose up to 9% and 5% as light falls.
        float r = light * (1f - 0.09f * shade);
        float g = light * (1f - 0.05f * shade);
        float b = light;

        // Mud near the ground, fading out by height 170; teeth and maw stay clean.
        float mud = (material == BehemothSkeleton.Material.TEETH || material == BehemothSkeleton.Material.MAW) ? 0f
                : 0.85f * smooth(170f, 10f, y);
        // At height 10 or below, mud is 0.85, so red is scaled by about 0.64.
        r *= 1f + (MUD_R - 1f) * mud;
        g *= 1f + (MUD_G - 1f) * mud;
        b *= 1f + (MUD_B - 1f) * mud;

        out[0] = r;
        out[1] = g;
        out[2] = b;
    }

    /** Smoothstep 0->1 as {@code v} goes edge0->edge1 (descending edges ok). */
    public static float smooth(float edge0, float edge1, float v) {
        float t = (v - edge0) / (edge1 - edge0);
        t = t < 0f ? 0f : Math.min(1f, t);
        return t * t * (3f - 2f * t);
    }

    /**
     * Haze fraction: 0 up to {@code start}, rising to 1 at {@code end}.
     */
    public static float fog(double distance, double start, double end) {
        if (distance <= start) return 0f;
        if (distance >= end) return 1f;
        float t = (float) ((distance - start) / (end - start));
        // This mixes an ease-out (60%) with a smoothstep (40%): t = 0.5 gives 0.45 + 0.20 = 0.65.
        // It runs only when start < distance < end, so the divisor is positive.
        return t * (2f - t) * 0.60f + t * t * (3f - 2f * t) * 0.40f;
    }

    private static float[] normalize(float x, float y, float z) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[] {x / l, y / l, z / l};
    }
}
