package com.welnorex.divinity.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A hand-built sky for the Abyss: a vertex-coloured gradient dome, stars, soft nebulae, nested
 * squares at the zenith, occasional meteors and a dark sun with a corona. Everything is drawn
 * around the player in the frame of the given model-view matrix.
 *
 * <p>All of it is generated once from fixed seeds, so the sky is identical every time: stars at
 * uniformly distributed directions with per-star size, brightness, twinkle phase and a little
 * colour; nebulae as large soft blobs clustered along one band. The dome's gradient is refreshed
 * only when the blend factor {@code upper} actually changes.
 */
final class AbyssSky {
    /** Dome radius. */
    private static final float R = 100f;
    private static final float DEG = (float) (Math.PI / 180);
    /** Gradient above the horizon: zenith, mid-sky and horizon colours. */
    static final float[] ZENITH = {0.020f, 0.022f, 0.060f};
    static final float[] MID = {0.120f, 0.100f, 0.220f};
    static final float[] HORIZON = {0.300f, 0.255f, 0.360f};
    /** Glow added along the horizon, strongest toward the sun's azimuth. */
    static final float[] GLOW = {0.620f, 0.480f, 0.580f};
    /** Below the horizon — a deep blue-violet floor, never dead black. */
    static final float[] BELOW = {0.090f, 0.080f, 0.115f};
    /** The void gradient, bottom to top, that the sky fades to as {@code upper} drops to zero. */
    static final float[] VOID_TOP = {0.004f, 0.005f, 0.012f};
    static final float[] VOID_BOTTOM = {0.006f, 0.014f, 0.022f};
    /** The sun's place in the dome: azimuth 0, a little above the horizon. */
    static final float SUN_AZIMUTH = 0f;
    static final float SUN_ELEVATION = 10f * DEG;
    /** The sun disc's angular radius (4.5°). */
    static final float SUN_RADIUS = 4.5f * DEG;

    /** Elevations (degrees) of the dome's strips, denser near the horizon where the gradient changes fastest. */
    private static final float[] ELEVATIONS = {
            -90f, -45f, -20f, -8f, -3f, -1f, 0f, 0.6f, 1.5f, 3f, 5f, 8f, 12f, 18f, 26f, 36f, 50f, 66f, 80f, 90f};
    private static final int AZIMUTHS = 48;

    /** Stars: fixed-seed directions with per-star size, brightness, twinkle phase and tint. */
    private static final int STAR_COUNT = 1600;
    private static final float[][] STAR_DIR = new float[STAR_COUNT][];
    private static final float[][] STAR_U = new float[STAR_COUNT][];
    private static final float[][] STAR_V = new float[STAR_COUNT][];
    private static final float[] STAR_SIZE = new float[STAR_COUNT];
    private static final float[] STAR_BRIGHT = new float[STAR_COUNT];
    private static final float[] STAR_PHASE = new float[STAR_COUNT];
    private static final float[][] STAR_TINT = new float[STAR_COUNT][];

    /**
     * Nebulae: fixed-seed large soft blobs clustered along one broad band, each a filled disc whose
     * rim is vertex-faded to zero, so overlapping blobs melt into the sky and into each other.
     */
    private static final int BLOBS = 46;
    private static final float[][] BLOB_DIR = new float[BLOBS][];
    private static final float[] BLOB_RADIUS = new float[BLOBS];
    private static final float[][] BLOB_COLOUR = new float[BLOBS][];

    /** The dome's grid directions (fixed) and colours (recomputed when {@code upper} changes). */
    private static final float[][][] DOME_DIR;
    private static final float[][][] DOME_COLOUR;
    /**
     * NaN forces the first dome() call to fill DOME_COLOUR.
     */
    private static float domeUpper = Float.NaN;

    /** Each blob's fixed rim points around its centre: directions at angular radius {@code BLOB_RADIUS}. */
    private static final int BLOB_SEGMENTS = 14;
    private static final float[][][] BLOB_RIM;

    /** The sun's centre direction and an orthonormal side frame. */
    private static final float[] SUN_DIR;
    private static final float[][] SUN_BASIS;

    private static final int RING_SEGMENTS = 72;
    /** Corona stations in sun radii, centre out: disc edge, white core → pale ring → lavender haze → transparent wisps. */
    private static final float[] RING_RADII = {1f, 0.99f, 1.07f, 1.7f, 4.6f};
    private static final float[][][] RING_POINTS;
    private static final float[] WHITE = {1f, 0.95f, 1f};
    private static final float[] PALE = {1f, 0.84f, 0.97f};
    private static final float[] VIOLET = {0.82f, 0.55f, 0.92f};

    static {
        // Stars and then blobs draw from this one generator in order, so changing STAR_COUNT or
        // the number of calls per star moves every blob as well.
        Random random = new Random(0x000AB155L);
        for (int i = 0; i < STAR_COUNT; i++) {
            float z = random.nextFloat() * 2f - 1f;          // uniform over the whole sphere
            float azimuth = random.nextFloat() * Mth.TWO_PI;
            float horizontal = (float) Math.sqrt(1f - z * z);
            float[] d = {horizontal * Mth.cos(azimuth), z, horizontal * Mth.sin(azimuth)};
            STAR_DIR[i] = d;
            float[][] basis = basis(d);
            STAR_U[i] = basis[0];
            STAR_V[i] = basis[1];
            float s = random.nextFloat();                    // most stars are small; a few are large
            // Cubing skews sizes small: the range is 0.10 to 0.42, and the median is 0.14.
            STAR_SIZE[i] = 0.10f + 0.32f * s * s * s;
            STAR_BRIGHT[i] = 0.25f + 0.75f * random.nextFloat();
            STAR_PHASE[i] = random.nextFloat() * 100f;
            float tint = random.nextFloat();
            STAR_TINT[i] = tint < 0.60f ? new float[]{1f, 1f, 1f}
                    : tint < 0.82f ? new float[]{0.78f, 0.86f, 1f}   // cool blue-white
                    : new float[]{1f, 0.82f, 0.92f};                 // warm rose
        }

        // One broad band (a great circle around a fixed axis) carrying the blobs loosely along it.
        float[] centre = normalize(new float[]{0.32f, 0.55f, 0.77f});
        float[][] along = basis(centre);
        for (int i = 0; i < BLOBS; i++) {
            // Blobs are spaced evenly around the band and jittered by ±0.06 radians.
            float azimuth = i * Mth.TWO_PI / BLOBS + (random.nextFloat() - 0.5f) * 0.12f;
            // Moving along the axis by up to ±0.175 before normalising lifts blobs a little off
            // the great circle.
            float offset = (random.nextFloat() - 0.5f) * 0.35f;          // how far off the band's spine
            float[] d = normalize(new float[]{
                    along[0][0] * Mth.cos(azimuth) + along[1][0] * Mth.sin(azimuth) + centre[0] * offset,
                    along[0][1] * Mth.cos(azimuth) + along[1][1] * Mth.sin(azimuth) + centre[1] * offset,
                    along[0][2] * Mth.cos(azimuth) + along[1][2] * Mth.sin(azimuth) + centre[2] * offset});
            BLOB_DIR[i] = d;
            // Angular radius is 0.10 to 0.26 radians.
            BLOB_RADIUS[i] = 0.10f + 0.16f * random.nextFloat();
            float hue = random.nextFloat();
            BLOB_COLOUR[i] = hue < 0.45f ? new float[]{0.42f, 0.24f, 0.70f}      // violet
                    : hue < 0.80f ? new float[]{0.12f, 0.42f, 0.55f}          // sea-teal
                    : new float[]{0.62f, 0.24f, 0.44f};                       // rose
        }

        DOME_DIR = new float[ELEVATIONS.length][AZIMUTHS + 1][];
        DOME_COLOUR = new float[ELEVATIONS.length][AZIMUTHS + 1][3];
        domeUpper = Float.NaN;
        for (int e = 0; e < ELEVATIONS.length; e++) {
            // AZIMUTHS + 1 columns: the last, at 2π, repeats the first direction so each strip
            // closes without wrapping the index.
            for (int a = 0; a <= AZIMUTHS; a++) {
                DOME_DIR[e][a] = dir(a * Mth.TWO_PI / AZIMUTHS, ELEVATIONS[e] * DEG);
            }
        }

        // Blob rims: fixed points around each blob's centre at its angular radius.
        BLOB_RIM = new float[BLOBS][BLOB_SEGMENTS + 1][];
        for (int i = 0; i < BLOBS; i++) {
            float[][] tangent = basis(BLOB_DIR[i]);
            for (int k = 0; k <= BLOB_SEGMENTS; k++) {
                float around = k * Mth.TWO_PI / BLOB_SEGMENTS;
                BLOB_RIM[i][k] = rim(BLOB_DIR[i], tangent, BLOB_RADIUS[i], around);
            }
        }

        SUN_DIR = dir(SUN_AZIMUTH, SUN_ELEVATION);
        SUN_BASIS = basis(SUN_DIR);

        RING_POINTS = new float[RING_RADII.length][RING_SEGMENTS + 1][];
        for (int station = 0; station < RING_RADII.length; station++) {
            for (int k = 0; k <= RING_SEGMENTS; k++) {
                RING_POINTS[station][k] = sunPoint(SUN_DIR, SUN_BASIS, SUN_RADIUS * RING_RADII[station],
                        k * Mth.TWO_PI / RING_SEGMENTS);
            }
        }

    }

    private AbyssSky() {
    }

    /**
     * A zero vector gives NaN components.
     */
    private static float[] normalize(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new float[]{v[0] / l, v[1] / l, v[2] / l};
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Orthonormal frame perpendicular to {@code d}, fixed in sky space by {@code d} alone, so it
     * does not tumble as the player turns.
     */
    private static float[][] basis(float[] d) {
        // Falls back to the x axis near the poles, where d crossed with the y axis would be close
        // to zero and normalising would blow up.
        float[] up = Math.abs(d[1]) < 0.95f ? new float[]{0, 1, 0} : new float[]{1, 0, 0};
        float[] u = normalize(cross(d, up));
        // u is a unit vector perpendicular to d, so u × d is already unit length and needs no
        // normalising.
        float[] v = cross(u, d);
        return new float[][]{u, v};
    }

    /**
     * Azimuth 0 with elevation 0 gives (0, 0, -1); azimuth grows toward +x.
     */
    private static float[] dir(float azimuth, float elevation) {
        float c = Mth.cos(elevation);
        return new float[]{Mth.sin(azimuth) * c, Mth.sin(elevation), -Mth.cos(azimuth) * c};
    }

    /**
     * Hermite smoothstep. edge0 must differ from edge1 or the division yields infinity or NaN.
     */
    private static float smooth(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    /**
     * t comes first: t = 0 gives a and t = 1 gives b.
     */
    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    /**
     * The sky gradient: zenith → mid → horizon above, the glow toward the sun near the horizon,
     * the floor below, all blended by {@code upper} against the void gradient. Reused by
     * {@link #horizonColour}.
     */
    static void skyColour(float azimuth, float elevation, float upper, float[] out) {
        float elevDeg = elevation / DEG;
        float upT = Math.max(0f, elevDeg) / 90f;
        float rr, gg, bb;
        if (elevDeg >= 0f) {
            // The lowest 18% of the rise, 0° to 16.2°, goes from horizon to mid.
            if (upT < 0.18f) {
                float t = upT / 0.18f;
                rr = lerp(t, HORIZON[0], MID[0]);
                gg = lerp(t, HORIZON[1], MID[1]);
                bb = lerp(t, HORIZON[2], MID[2]);
            } else {
                // For example, at 45° upT is 0.5 and t = (0.32 / 0.82)^0.6 ≈ 0.57, already past
                // halfway to the zenith colour.
                float t = (float) Math.pow((upT - 0.18f) / 0.82f, 0.6f);  // ease into deep space
                rr = lerp(t, MID[0], ZENITH[0]);
                gg = lerp(t, MID[1], ZENITH[1]);
                bb = lerp(t, MID[2], ZENITH[2]);
            }
        } else {
            // The floor colour is reached at 12° below the horizon and held from there down.
            float t = Math.min(1f, -elevDeg / 12f);
            rr = lerp(t, HORIZON[0], BELOW[0]);
            gg = lerp(t, HORIZON[1], BELOW[1]);
            bb = lerp(t, HORIZON[2], BELOW[2]);
        }
        // a glow band hugging the horizon, narrower below it, strongest toward the sun's azimuth
        float towardSun = Math.max(0f, Mth.cos(azimuth - SUN_AZIMUTH));
        float reach = elevDeg >= 0f ? 3f : 1.2f;
        // The glow falls to 1/e at 3° above or 1.2° below the horizon. Away from the sun it keeps
        // a 0.25 floor.
        float sky = (float) Math.exp(-Math.abs(elevDeg) / reach) * (0.25f + 0.75f * towardSun * towardSun * towardSun);
        rr += GLOW[0] * sky * 0.80f;
        gg += GLOW[1] * sky * 0.80f;
        bb += GLOW[2] * sky * 0.80f;

        // the void gradient runs linearly from straight down to straight up
        float v = (elevDeg + 90f) / 180f;
        float vr = lerp(v, VOID_BOTTOM[0], VOID_TOP[0]);
        float vg = lerp(v, VOID_BOTTOM[1], VOID_TOP[1]);
        float vb = lerp(v, VOID_BOTTOM[2], VOID_TOP[2]);
        // Nothing clamps upper: 0 gives the void, 1 the full sky, and values outside 0..1
        // extrapolate.
        out[0] = lerp(upper, vr, rr);
        out[1] = lerp(upper, vg, gg);
        out[2] = lerp(upper, vb, bb);
    }

    private static void vertex(BufferBuilder b, Matrix4f pose, float[] d, float scale, float r, float g, float bl, float a) {
        b.addVertex(pose, d[0] * scale, d[1] * scale, d[2] * scale).setColor(r, g, bl, a);
    }

    /**
     * build gives null when no vertex was added, for example when every star and blob was skipped,
     * so nothing is uploaded then.
     */
    private static void draw(BufferBuilder builder) {
        MeshData mesh = builder.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    /** Draws the whole sky, with the depth test off. */
    static void render(ClientLevel level, float partialTick, Matrix4f modelView, float upper) {
        render(level, partialTick, modelView, upper, false);
    }

    static void render(ClientLevel level, float partialTick, Matrix4f modelView, float upper, boolean overPack) {
        Matrix4f pose = new Matrix4f(modelView);
        // Wrapping keeps the float small enough for partialTick to still register; near 1,200,000
        // a float steps in 0.125. Twinkle, shimmer and spin phases jump once per wrap.
        float time = level.getGameTime() % 1_200_000L + partialTick;
        // Cull off, so the dome seen from inside and every quad draw whatever their winding.
        RenderSystem.disableCull();
        // The sky writes no depth, so world geometry drawn later is never hidden by it.
        RenderSystem.depthMask(false);
        if (overPack) {
            // depth test on without writing, so geometry already drawn stays in front
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);   // GL_LEQUAL
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // The dome is opaque and drawn first, so everything after it only adds light on top.
        RenderSystem.disableBlend();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        dome(b, pose, upper);
        draw(b);

        RenderSystem.enableBlend();
        // Additive: a vertex with alpha 0 adds nothing, which is what lets blob rims, corona edges
        // and ray tips fade out.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        nebulae(b, pose, upper, time);
        stars(b, pose, upper, time);
        if (upper > 0.01f) {
            zenithSquares(b, pose, upper, time);   // after the stars so it crosshatches over them
        }
        // Meteors get the unwrapped game time so their epoch seeds do not repeat after the wrap.
        meteors(b, pose, upper, level.getGameTime(), partialTick);
        draw(b);

        if (upper > 0.01f) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            corona(b, pose, upper, time);
            draw(b);
            // Alpha blending, not additive, so the near-black disc darkens the corona behind it;
            // added black would change nothing. The disc must come after the corona because the
            // depth test does not order them.
            RenderSystem.defaultBlendFunc();
            b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            sunDisc(b, pose, upper);
            draw(b);
        }

        // This ends with depth test, depth writes and culling on and blending off, whatever the
        // state was before the call.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    private static void dome(BufferBuilder b, Matrix4f pose, float upper) {
        // Both checks are needed: any comparison with NaN is false, so the difference test alone
        // would never build the colours the first time. The difference is measured against the
        // last rebuilt value, so slow drifts below 0.002 per frame still trigger a rebuild once
        // they add up.
        if (Math.abs(upper - domeUpper) > 0.002f || Float.isNaN(domeUpper)) {
            domeUpper = upper;
            for (int e = 0; e < ELEVATIONS.length; e++) {
                for (int a = 0; a <= AZIMUTHS; a++) {
                    skyColour(a * Mth.TWO_PI / AZIMUTHS, ELEVATIONS[e] * DEG, upper, DOME_COLOUR[e][a]);
                }
            }
        }
        // two triangles per grid cell, colours interpolated between the grid points
        for (int e = 0; e < ELEVATIONS.length - 1; e++) {
            for (int a = 0; a < AZIMUTHS; a++) {
                float[] c00 = DOME_COLOUR[e][a];
                float[] c10 = DOME_COLOUR[e][a + 1];
                float[] c01 = DOME_COLOUR[e + 1][a];
                float[] c11 = DOME_COLOUR[e + 1][a + 1];
                float[] p00 = DOME_DIR[e][a];
                float[] p10 = DOME_DIR[e][a + 1];
                float[] p01 = DOME_DIR[e + 1][a];
                float[] p11 = DOME_DIR[e + 1][a + 1];
                vertex(b, pose, p00, R, c00[0], c00[1], c00[2], 1f);
                vertex(b, pose, p10, R, c10[0], c10[1], c10[2], 1f);
                vertex(b, pose, p11, R, c11[0], c11[1], c11[2], 1f);
                vertex(b, pose, p00, R, c00[0], c00[1], c00[2], 1f);
                vertex(b, pose, p11, R, c11[0], c11[1], c11[2], 1f);
                vertex(b, pose, p01, R, c01[0], c01[1], c01[2], 1f);
            }
        }
    }

    private static void nebulae(BufferBuilder b, Matrix4f pose, float upper, float time) {
        // Nebula alpha falls from 0.11 at upper 0 to 0.03 at 1.
        float base = lerp(upper, 0.11f, 0.030f);
        for (int i = 0; i < BLOBS; i++) {
            float[] d = BLOB_DIR[i];
            // at full upper only blobs high in the sky remain visible
            float vis = lerp(upper, 1f, smooth(0.25f, 0.70f, d[1]));
            float shimmer = 0.85f + 0.15f * Mth.sin(time * 0.002f + i);
            float centre = base * vis * shimmer;
            // Blobs too faint to see add no triangles.
            if (centre < 0.004f) {
                continue;
            }
            float[] colour = BLOB_COLOUR[i];
            // A triangle fan from the centre. The rim holds BLOB_SEGMENTS + 1 points, the last
            // equal to the first, so k + 1 stays in range.
            for (int k = 0; k < BLOB_SEGMENTS; k++) {
                vertex(b, pose, d, R - 2f, colour[0], colour[1], colour[2], centre);
                vertex(b, pose, BLOB_RIM[i][k], R - 2f, colour[0], colour[1], colour[2], 0f);
                vertex(b, pose, BLOB_RIM[i][k + 1], R - 2f, colour[0], colour[1], colour[2], 0f);
            }
        }
    }

    /** One rim point: the direction at angular {@code radius} from {@code d}, at angle {@code around} in its tangent frame. */
    private static float[] rim(float[] d, float[][] tangent, float radius, float around) {
        float across = Mth.cos(radius);
        float along = Mth.sin(radius);
        float cos = Mth.cos(around);
        float sin = Mth.sin(around);
        return new float[]{
                d[0] * across + (tangent[0][0] * cos + tangent[1][0] * sin) * along,
                d[1] * across + (tangent[0][1] * cos + tangent[1][1] * sin) * along,
                d[2] * across + (tangent[0][2] * cos + tangent[1][2] * sin) * along};
    }

    private static void stars(BufferBuilder b, Matrix4f pose, float upper, float time) {
        float[] sun = SUN_DIR;
        float r = R - 5;   // inside the nebulae
        for (int i = 0; i < STAR_COUNT; i++) {
            float[] d = STAR_DIR[i];
            float above = d[1];
            float brightness = smooth(0.12f, 0.50f, above);
            // stars fade out close to the sun
            float cosAngle = d[0] * sun[0] + d[1] * sun[1] + d[2] * sun[2];
            brightness *= 1f - smooth(0.93f, 0.99f, cosAngle);
            // At upper 0 every star is fully visible. At 1, stars with y below 0.12 or within
            // about 8° of the sun vanish.
            float visibility = lerp(upper, 1f, brightness * 0.75f);
            // i % 7 gives seven twinkle speeds, from 0.03 to 0.096 radians per tick.
            float twinkle = 0.7f + 0.3f * Mth.sin(time * (0.03f + (i % 7) * 0.011f) + STAR_PHASE[i]);
            float a = STAR_BRIGHT[i] * twinkle * visibility;
            // Faint stars are skipped, so the buffer holds only visible quads.
            if (a < 0.02f) {
                continue;
            }
            float s = STAR_SIZE[i];
            float[] u = STAR_U[i];
            float[] v = STAR_V[i];
            float[] t = STAR_TINT[i];
            float cx = d[0] * r, cy = d[1] * r, cz = d[2] * r;
            // two triangles of a quad facing the centre, half-size s
            float ux = u[0] * s, uy = u[1] * s, uz = u[2] * s;
            float vx = v[0] * s, vy = v[1] * s, vz = v[2] * s;
            b.addVertex(pose, cx - ux - vx, cy - uy - vy, cz - uz - vz).setColor(t[0], t[1], t[2], a);
            b.addVertex(pose, cx + ux - vx, cy + uy - vy, cz + uz - vz).setColor(t[0], t[1], t[2], a);
            b.addVertex(pose, cx + ux + vx, cy + uy + vy, cz + uz + vz).setColor(t[0], t[1], t[2], a);
            b.addVertex(pose, cx - ux - vx, cy - uy - vy, cz - uz - vz).setColor(t[0], t[1], t[2], a);
            b.addVertex(pose, cx + ux + vx, cy + uy + vy, cz + uz + vz).setColor(t[0], t[1], t[2], a);
            b.addVertex(pose, cx - ux + vx, cy - uy + vy, cz - uz + vz).setColor(t[0], t[1], t[2], a);
        }
    }

    /** A direction roughly {@code x}/{@code z} degrees off the zenith. */
    private static float[] zenithPoint(float x, float z) {
        // Offsets in degrees are taken as a tangent, so the true angle falls short for large
        // values. The outer square's corner, 3 × 1.55⁶ × √2 ≈ 58.8°, lands near 45.8° off the
        // zenith.
        return normalize(new float[]{x * DEG, 1, z * DEG});
    }

    /** One hairline: a quad of half-width {@code width} degrees between two directions. */
    private static void line(BufferBuilder b, Matrix4f pose, float[] p, float[] q, float width,
                             float r, float g, float bl, float a, float radius) {
        float[] d = {q[0] - p[0], q[1] - p[1], q[2] - p[2]};
        // p and q must differ and not be opposite, or the cross product is zero and normalising
        // gives NaN.
        float[] mid = normalize(new float[]{p[0] + q[0], p[1] + q[1], p[2] + q[2]});
        float[] side = normalize(cross(d, mid));
        // Degrees to radians, used as an offset on unit directions, so the width is roughly
        // angular.
        float w = width * DEG;
        float[] p0 = {p[0] - side[0] * w, p[1] - side[1] * w, p[2] - side[2] * w};
        float[] p1 = {p[0] + side[0] * w, p[1] + side[1] * w, p[2] + side[2] * w};
        float[] q0 = {q[0] - side[0] * w, q[1] - side[1] * w, q[2] - side[2] * w};
        float[] q1 = {q[0] + side[0] * w, q[1] + side[1] * w, q[2] + side[2] * w};
        vertex(b, pose, p0, radius, r, g, bl, a);
        vertex(b, pose, p1, radius, r, g, bl, a);
        vertex(b, pose, q1, radius, r, g, bl, a);
        vertex(b, pose, p0, radius, r, g, bl, a);
        vertex(b, pose, q1, radius, r, g, bl, a);
        vertex(b, pose, q0, radius, r, g, bl, a);
    }

    /**
     * Seven nested squares around the zenith, each 1.55 times the previous, turning slowly in
     * alternating directions and breathing at their own phase.
     */
    private static void zenithSquares(BufferBuilder b, Matrix4f pose, float upper, float time) {
        float half = 3.0f;
        int rings = 7;
        for (int ring = 0; ring < rings; ring++) {
            // Outer rings turn slower, and neighbouring rings turn opposite ways.
            float spin = ring * 0.21f + time * 0.00045f * (ring % 2 == 0 ? 1 : -1) / (1f + ring * 0.35f);
            // Alpha shrinks by ring: ring 0 peaks at 0.075 × upper, ring 6 at 0.039 × upper.
            float a = upper * (0.075f - ring * 0.006f) * (0.8f + 0.2f * Mth.sin(time * 0.004f + ring));
            float[][] corners = new float[4][];
            for (int k = 0; k < 4; k++) {
                float angle = spin + k * (float) (Math.PI / 2);
                // Corners sit at half × √2, so each edge's midpoint is about half degrees from the
                // zenith.
                corners[k] = zenithPoint(Mth.cos(angle) * half * Mth.SQRT_OF_TWO,
                        Mth.sin(angle) * half * Mth.SQRT_OF_TWO);
            }
            for (int k = 0; k < 4; k++) {
                line(b, pose, corners[k], corners[(k + 1) % 4], 0.09f, 0.78f, 0.70f, 1f, a, R - 3);
            }
            half *= 1.55f;
        }
    }

    /**
     * Occasional shooting stars, derived from the game time alone: each 300-tick window seeds its
     * own candidate, so every client sees the same sky and nothing has to be stored.
     */
    private static void meteors(BufferBuilder b, Matrix4f pose, float upper, long gameTime, float partialTick) {
        long epoch = gameTime / 300L;   // one candidate per 300 ticks, a bit under half of them fire
        for (long e = epoch - 1; e <= epoch; e++) {
            // A fresh generator per epoch means each frame replays the same draws. The order of
            // the nextFloat and nextInt calls below fixes each meteor's position, timing and
            // heading, so reordering them changes every meteor.
            Random random = new Random(e * 0x9E3779B97F4A7C15L ^ 0x0005A5A5AL);
            // About 45% of epochs produce a meteor.
            if (random.nextFloat() > 0.45f) {
                continue;
            }
            long born = e * 300L + random.nextInt(270);
            float age = (gameTime - born) + partialTick;
            // Each meteor lives 26 ticks from its birth tick.
            if (age < 0 || age > 26f) {
                continue;
            }
            float azimuth = random.nextFloat() * Mth.TWO_PI;
            // Both random arguments are evaluated whatever upper is, so the draws stay aligned.
            // With upper at 0 the start is -0.6 to 0.8 radians; at 1 it is 25° to 65°.
            float elevation = lerp(upper, -0.6f + random.nextFloat() * 1.4f,
                    (25f + random.nextFloat() * 40f) * DEG);
            float heading = random.nextFloat() * Mth.TWO_PI;
            float span = 0.012f;
            // head and tail travel the same way, the tail five ticks behind: a streak
            float[] head = dir(azimuth + Mth.cos(heading) * span * age,
                    elevation + Mth.sin(heading) * span * age - 0.004f * age);
            float[] tail = dir(azimuth + Mth.cos(heading) * span * (age - 5f),
                    elevation + Mth.sin(heading) * span * (age - 5f) - 0.004f * (age - 5f));
            // Alpha rises from 0 to 0.8 at 13 ticks and back to 0 at death.
            float life = 0.8f * Mth.sin(age / 26f * Mth.PI);
            line(b, pose, tail, head, 0.07f, 0.95f, 0.92f, 1f, life, R - 4f);
        }
    }

    /** One point at angular {@code radius} (radians) from the sun, at angle {@code theta} in its frame. */
    private static float[] sunPoint(float[] sun, float[][] basis, float radius, float theta) {
        float c = Mth.cos(radius);
        float s = Mth.sin(radius);
        float ct = Mth.cos(theta);
        float st = Mth.sin(theta);
        return new float[]{
                sun[0] * c + (basis[0][0] * ct + basis[1][0] * st) * s,
                sun[1] * c + (basis[0][1] * ct + basis[1][1] * st) * s,
                sun[2] * c + (basis[0][2] * ct + basis[1][2] * st) * s};
    }

    /**
     * Fills the band between two RING_POINTS stations, fading colour and alpha from the inner to
     * the outer one.
     */
    private static void ring(BufferBuilder b, Matrix4f pose, int station, int outer, float[] cA, float aA, float[] cB, float aB) {
        float r = R - 10f;
        for (int k = 0; k < RING_SEGMENTS; k++) {
            float[] iA = RING_POINTS[station][k];
            float[] iB = RING_POINTS[station][k + 1];
            float[] oA = RING_POINTS[outer][k];
            float[] oB = RING_POINTS[outer][k + 1];
            vertex(b, pose, iA, r, cA[0], cA[1], cA[2], aA);
            vertex(b, pose, iB, r, cA[0], cA[1], cA[2], aA);
            vertex(b, pose, oB, r, cB[0], cB[1], cB[2], aB);
            vertex(b, pose, iA, r, cA[0], cA[1], cA[2], aA);
            vertex(b, pose, oB, r, cB[0], cB[1], cB[2], aB);
            vertex(b, pose, oA, r, cB[0], cB[1], cB[2], aB);
        }
    }

    /**
     * The sun's corona: concentric rings that fade to transparent outward (additive blending makes
     * transparent mean invisible), so it dissolves into the sky instead of ending in a hard circle.
     * Rays are thin soft slivers fanning out through the outer rings. Breathes and turns slowly.
     */
    private static void corona(BufferBuilder b, Matrix4f pose, float upper, float time) {
        float alive = 0.92f + 0.08f * Mth.sin(time * 0.01f);
        // Station 1 at 0.99 radii starts just inside the disc edge, so no gap shows between disc
        // and core.
        ring(b, pose, 1, 2, WHITE, upper * alive, WHITE, upper * 0.9f * alive);   // the core glows flat
        ring(b, pose, 2, 3, PALE, upper * 0.85f * alive, VIOLET, upper * 0.20f * alive);
        ring(b, pose, 3, 4, VIOLET, upper * 0.20f * alive, VIOLET, 0f);   // wisps dissolve away

        // rays: thin soft slivers from the disc's edge out into the corona
        Random random = new Random(0x00C0201AL);
        float r = R - 10f;
        for (int i = 0; i < 16; i++) {
            float theta = i * Mth.TWO_PI / 16 + (random.nextFloat() - 0.5f) * 0.30f + time * 0.00035f * (i % 2 == 0 ? 1 : -1);
            // 1.9 to 3.7 sun radii, breathing by ±0.25.
            float length = SUN_RADIUS * (1.9f + random.nextFloat() * 1.8f + 0.25f * Mth.sin(time * 0.006f + i));
            float width = 0.05f + random.nextFloat() * 0.05f;
            float a = upper * (0.25f + 0.20f * random.nextFloat()) * alive;
            // Bases start just outside the disc edge. width is an angle in radians either side of
            // theta.
            float[] base0 = sunPoint(SUN_DIR, SUN_BASIS, SUN_RADIUS * 1.02f, theta - width);
            float[] base1 = sunPoint(SUN_DIR, SUN_BASIS, SUN_RADIUS * 1.02f, theta + width);
            float[] tip = sunPoint(SUN_DIR, SUN_BASIS, length, theta);
            vertex(b, pose, base0, r, PALE[0], PALE[1], PALE[2], a);
            vertex(b, pose, base1, r, PALE[0], PALE[1], PALE[2], a);
            vertex(b, pose, tip, r, VIOLET[0], VIOLET[1], VIOLET[2], 0f);
        }
    }

    private static void sunDisc(BufferBuilder b, Matrix4f pose, float upper) {
        float r = R - 11f;   // just in front of the corona ring
        float[] core = {0.006f, 0.003f, 0.010f};   // near-black disc, opaque as upper reaches 1
        for (int i = 0; i < RING_SEGMENTS; i++) {
            // Disc opacity follows upper directly.
            vertex(b, pose, SUN_DIR, r, core[0], core[1], core[2], upper);
            vertex(b, pose, RING_POINTS[0][i], r, core[0], core[1], core[2], upper);
            vertex(b, pose, RING_POINTS[0][i + 1], r, core[0], core[1], core[2], upper);
        }
    }

    /** The sky colour at the horizon, facing away from the sun. */
    static Vector3f horizonColour(float upper) {
        float[] c = new float[3];
        skyColour(Mth.PI, 0f, upper, c);
        return new Vector3f(c[0], c[1], c[2]);
    }
}
