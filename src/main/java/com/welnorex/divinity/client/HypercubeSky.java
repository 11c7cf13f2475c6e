package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.PanoptesEntity;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * A custom sky: a gradient dome, twinkling stars, a slowly turning tesseract wireframe, shafts of
 * light at the horizon, rifts that tear open during the fight and an eye that opens overhead.
 */
final class HypercubeSky {

    /** Sky radius the geometry is pushed out to. */
    private static final float R = 100f;

    // A fixed star set: direction on the sphere, an orthonormal basis at it, half-size, base
    // brightness, twinkle phase, a per-star "death" roll (stars are culled as night deepens), and a
    // tint (mostly white, the odd warm or cold one).
    private static final int STAR_COUNT = 2200;
    private static final float[][] STAR_DIR = new float[STAR_COUNT][];
    private static final float[][] STAR_U = new float[STAR_COUNT][];
    private static final float[][] STAR_V = new float[STAR_COUNT][];
    private static final float[] STAR_SIZE = new float[STAR_COUNT];
    private static final float[] STAR_BRIGHT = new float[STAR_COUNT];
    private static final float[] STAR_PHASE = new float[STAR_COUNT];
    private static final float[] STAR_DEATH = new float[STAR_COUNT];
    private static final float[][] STAR_TINT = new float[STAR_COUNT][];

    // Dome tessellation: elevation rings and azimuth segments.
    private static final int RINGS = 18;
    private static final int AZIMUTHS = 40;

    static {
        // The fixed seed gives every run and every client the same stars. Each star draws from the
        // generator in a set order, so adding, removing or reordering a draw reshuffles every star
        // after it.
        Random rng = new Random(0x7E55E4A1);
        for (int i = 0; i < STAR_COUNT; i++) {
            // Uniform on the sphere.
            float z = rng.nextFloat() * 2f - 1f;
            float a = rng.nextFloat() * Mth.TWO_PI;
            float s = (float) Math.sqrt(1f - z * z);
            float[] d = {s * Mth.cos(a), z, s * Mth.sin(a)};
            STAR_DIR[i] = d;
            float[][] b = basis(d);
            STAR_U[i] = b[0];
            STAR_V[i] = b[1];
            // Cubed roll: mostly small, a few large.
            float k = rng.nextFloat();
            // Sizes range from 0.10 to 0.46. A middle roll of 0.5 gives about 0.145, because
            // cubing keeps most stars small.
            STAR_SIZE[i] = 0.10f + 0.36f * k * k * k;
            STAR_BRIGHT[i] = 0.25f + 0.75f * rng.nextFloat();
            STAR_PHASE[i] = rng.nextFloat() * 100f;
            STAR_DEATH[i] = rng.nextFloat();
            // Mostly white; a sprinkling of warm and cold.
            float t = rng.nextFloat();
            STAR_TINT[i] = t < 0.55f ? new float[]{1f, 1f, 1f}
                    : t < 0.80f ? new float[]{1f, 0.86f, 0.62f} : new float[]{0.82f, 0.70f, 1f};
        }
    }

    /**
     * One rift: a path of sky directions with, per point, its half-width, the opening amount at
     * which that point appears, and the heading the path was grown along.
     */
    private record Rift(float[][] path, float[] width, float[] open, float[] heading) {}

    /**
     * Static initialisers run in source order, so this list has to be declared above the block
     * that fills it. The star arrays above the first block follow the same rule.
     */
    private static final List<Rift> RIFTS = new ArrayList<>();

    private static Rift rift(Random rng, float az, float el0, float dir0, int pts, float widthScale,
                             float openBase, float openSpan) {
        float[][] path = new float[pts][];
        float[] width = new float[pts];
        float[] open = new float[pts];
        float[] heading = new float[pts];
        float az0 = az;
        float el = el0;
        // The heading drifts only a little per step, so each rift keeps a general direction.
        float dir = dir0;
        for (int j = 0; j < pts; j++) {
            path[j] = dir(az0, el);
            heading[j] = dir;
            // pts is always at least 5 here, so pts - 1 is never zero.
            float t = (float) j / (pts - 1);
            // Wide in the middle, pointed at the ends.
            width[j] = 0.08f + widthScale * (float) Math.pow(
                    Math.sin(Math.PI * Math.min(1f, 0.10f + 0.9f * t)), 0.6);
            open[j] = openBase + openSpan * t;
            // Small drift of the heading plus an alternating zig-zag for a jagged line.
            dir += (rng.nextFloat() - 0.5f) * 0.30f;
            float swerve = (j % 2 == 0 ? 1f : -1f) * (0.22f + rng.nextFloat() * 0.38f);
            float step = (1.8f + rng.nextFloat() * 1.8f) * Mth.DEG_TO_RAD;
            // Dividing by cos(el) keeps the angular step roughly even on the sphere. The 0.2 floor
            // bounds the azimuth jump near the top, where cos(86°) is about 0.07.
            az0 += Mth.cos(dir + swerve) * step / Math.max(0.2f, Mth.cos(el));
            // Keep the path between 6° and 86° of elevation.
            el = Mth.clamp(el + Mth.sin(dir + swerve) * step, 0.10471976f, 1.5009831f);
        }
        return new Rift(path, width, open, heading);
    }

    static {
        // Nine main rifts, each with two forks. Their opening thresholds are staggered so they tear
        // open one after another.
        Random rng = new Random(0x5C1E7A4B);
        int rifts = 9;
        for (int i = 0; i < rifts; i++) {
            float az0 = rng.nextFloat() * Mth.TWO_PI;
            // The first five sit high in the sky, the rest lower.
            float el0 = (i < rifts * 5 / 9
                    ? 56f + rng.nextFloat() * 14f
                    : 22f + rng.nextFloat() * 34f) * Mth.DEG_TO_RAD;
            // The high ones share a bearing near -90° with some spread; the rest head anywhere.
            float dir0 = i < rifts * 5 / 9
                    ? -Mth.HALF_PI + (rng.nextFloat() - 0.5f) * 1.4f
                    : rng.nextFloat() * Mth.TWO_PI;
            float dir1 = dir0;
            // Main rifts start opening at 0, 0.05, ... up to 0.40, and each finishes at start +
            // 0.55. The last is fully open at 0.95. A fork opens from its branch point's threshold
            // over 0.25, so a fork on a late rift can need more than 1 at its tip, and those
            // points then stay shut.
            float openBase = i / (float) rifts * 0.45f;
            Rift main = rift(rng, az0, el0, dir1, 13 + rng.nextInt(8), 1.3f + rng.nextFloat() * 1.1f,
                    openBase, 0.55f);
            RIFTS.add(main);
            // Forks: short, narrower branches off the main run that start opening when the parent
            // reaches the branch point.
            for (int f = 0; f < 2; f++) {
                // This gives at in 3 .. length - 4, so every fork leaves a main run (13 to 20
                // points) at least three points from either end. With 13 points, at is 3..9.
                int at = 3 + rng.nextInt(Math.max(1, main.path.length - 6));
                float[] p = main.path[at];
                float fel = (float) Math.asin(Mth.clamp(p[1], -1f, 1f));
                // This inverts dir(), where x = sin(az)·cos(el) and z = -cos(az)·cos(el). So
                // atan2(x, -z) returns az, and asin(y) returns el. The clamp guards asin against
                // rounding just past ±1.
                float faz = (float) Math.atan2(p[0], -p[2]);
                float spread = (rng.nextBoolean() ? 1 : -1) * (0.6f + rng.nextFloat() * 0.6f);
                RIFTS.add(rift(rng, faz, fel, main.heading[at] + spread, 5 + rng.nextInt(4),
                        main.width[at] * 0.55f, main.open[at], 0.25f));
            }
        }
    }

    private HypercubeSky() {}

    // --- shared math / emission ----------------------------------------------------------------

    private static float[] normalize(float[] v) {
        // A zero-length vector divides by zero here and yields NaN components, so callers must
        // pass non-zero vectors.
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new float[]{v[0] / l, v[1] / l, v[2] / l};
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static float[][] basis(float[] d) {
        // The helper axis switches near the poles so the cross product with d doesn't vanish. For
        // a unit d, u and v come out unit length and perpendicular to d and to each other.
        float[] up = Math.abs(d[1]) < 0.95f ? new float[]{0, 1, 0} : new float[]{1, 0, 0};
        float[] u = normalize(cross(d, up));
        float[] v = cross(u, d);
        return new float[][]{u, v};
    }

    private static float[] dir(float azimuth, float elevation) {
        float c = Mth.cos(elevation);
        // Azimuth 0 points toward -z and turns toward +x. Elevation π/2 points straight up.
        return new float[]{Mth.sin(azimuth) * c, Mth.sin(elevation), -Mth.cos(azimuth) * c};
    }

    private static void vertex(BufferBuilder b, Matrix4f pose, float x, float y, float z,
                               float r, float g, float bl, float a) {
        // Every sky vertex passes through here, so setting weight before render() fades the whole
        // sky at once.
        b.addVertex(pose, x, y, z).setColor(r, g, bl, a * weight);
    }

    private static void draw(BufferBuilder builder) {
        MeshData mesh = builder.build();
        // An empty buffer builds to null, for example when every star is culled. That draw is
        // skipped.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    // --- the dawn ------------------------------------------------------------------------------
    //
    // dawn(pt): 0 when no dawn has started; a smooth rise over the first 40% of its length, held at
    // 1 until the end, then fading down to a floor of 0.25.

    static float dawn(float pt) {
        long ds = PanoptesClient.dawnStart;
        if (ds < 0L) return 0f;
        // The max(1, ...) guards against a zero length.
        float x = (PanoptesClient.now() - ds + pt) / Math.max(1, PanoptesClient.dawnTicks);
        if (x < 0.4f) { float k = x / 0.4f; return k * k * (3f - 2f * k); }           // ease in
        if (x < 1f) return 1f;                                                         // hold
        // The fade takes one more dawn length to reach the floor. At x = 1.5 it gives 0.625, and
        // from x = 2 on it stays at 0.25.
        return Math.max(0.25f, 1f - (x - 1f) * 0.75f);                                 // fade
    }

    // --- the eye in the sky --------------------------------------------------------------------
    //
    // skyEye(pt): 0..1, how far the eye overhead is open, from the boss's pose and form.

    /** Global alpha multiplier applied to every sky vertex. */
    static float weight = 1f;
    private static float skyEye(float pt) {
        PanoptesEntity s = PanoptesClient.boss();
        if (s == null) return 0f;
        int pose = s.pose();
        if (pose == 0 || pose == 9) return 0f;
        // In pose 8 the eye closes linearly over 200 ticks.
        if (pose == 8) return Mth.clamp(1f - s.poseAge(pt) / 200f, 0f, 1f);
        if (s.form() == 4)
            return pose == 6
                    ? Mth.clamp((s.morph(pt) - 0.40f) / 0.60f, 0f, 1f) : 1f;
        return 0f;
    }

    /** How far the rifts have torn open (0..1), from the boss's pose, form and act. */
    static float rift(float pt) {
        PanoptesEntity s = PanoptesClient.boss();
        if (s == null) return 0f;
        int pose = s.pose();
        if (pose == 0 || pose == 9) return 0f;
        if (pose == 8) return s.act() >= 3 ? Mth.clamp(1f - s.poseAge(pt) / 200f, 0f, 1f) : 0f;
        if (pose == 6) {
            if (s.form() != 4) return 0f;
            // This smoothstep runs from pose age 84 to 124 ticks.
            float t = Mth.clamp((s.poseAge(pt) - 84f) / 40f, 0f, 1f);
            return t * t * (3f - 2f * t);
        }
        return s.act() >= 3 ? 1f : 0f;
    }

    // --- rendering -----------------------------------------------------------------------------

    static void render(ClientLevel level, float pt, Matrix4f modelView, Camera camera) {
        render(level, pt, modelView, camera, false);
    }

    static void render(ClientLevel level, float pt, Matrix4f modelView, Camera camera, boolean overPack) {
        Matrix4f pose = new Matrix4f(modelView);
        // Wrapping the game time keeps it below about 1.2 million. There the float spacing is
        // 0.125, so the partial tick still moves the animations between ticks.
        float time = level.getGameTime() % 1200000L + pt;
        float night = PanoptesClient.night(pt);
        float eye = skyEye(pt);
        float dawn = dawn(pt);
        // The dome is seen from inside, so face culling is off and triangle winding doesn't
        // matter.
        RenderSystem.disableCull();
        // Depth writes stay off in both modes. With overPack the depth test only hides the sky
        // behind nearer geometry.
        RenderSystem.depthMask(false);
        if (overPack) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);   // GL_LEQUAL
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        dome(b, pose, night, dawn);
        draw(b);
        // Additive pass: stars, tesseract and the horizon light.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        stars(b, pose, time, night, eye);
        tesseract(b, pose, time, night, eye);
        beyondLight(b, pose, time, night, dawn);
        draw(b);
        float rift = rift(pt);
        if (rift > 0.01f) {
            // The rift interior uses normal blending, so its dark body covers the stars drawn
            // under it. The rift light then goes on top additively.
            RenderSystem.defaultBlendFunc();
            b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            riftDepths(b, pose, rift);
            draw(b);
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            riftLight(b, pose, time, rift);
            draw(b);
        }
        if (eye > 0.01f) {
            // The eye is drawn last with normal blending, so it sits over everything else in the
            // sky.
            RenderSystem.defaultBlendFunc();
            b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            theEye(b, pose, time, eye, camera);
            draw(b);
        }
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        // These calls leave depth test, depth writes, culling and default blending on, whatever
        // the state was before.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /** Dome colour at an elevation: dark gradient with a glow at the horizon, dimmed by night and
     *  blended toward a pale dawn colour. */
    private static void domeColour(float el, float night, float dawn, float[] out) {
        // t runs from 0 at -0.15 rad to 1 at 1.55 rad of elevation.
        float t = Mth.clamp((el + 0.15f) / 1.7f, 0f, 1f);
        // The glow is 1 at the horizon and about 0.05 at 0.5 rad.
        float horizon = (float) Math.exp(-Math.abs(el) * 6f);
        float r = Mth.lerp(t, 0.05f, 0.004f) + 0.06f * horizon;
        float g = Mth.lerp(t, 0.022f, 0.003f) + 0.03f * horizon;
        float bl = Mth.lerp(t, 0.09f, 0.012f) + 0.08f * horizon;
        // Full night dims the base gradient to a quarter.
        float k = 1f - 0.75f * night;
        r *= k;
        g *= k;
        bl *= k;
        out[0] = Mth.lerp(dawn, r, 0.95f - 0.35f * t);
        out[1] = Mth.lerp(dawn, g, 0.86f - 0.3f * t);
        out[2] = Mth.lerp(dawn, bl, 0.7f - 0.1f * t);
    }

    private static void dome(BufferBuilder b, Matrix4f pose, float night, float dawn) {
        float[] c0 = new float[3];
        float[] c1 = new float[3];
        for (int i = 0; i < RINGS; i++) {
            // The rings cover the full sphere from -90° to 90° in 10° steps.
            float e0 = -Mth.HALF_PI + Mth.PI * i / RINGS;
            float e1 = -Mth.HALF_PI + Mth.PI * (i + 1) / RINGS;
            domeColour(e0, night, dawn, c0);
            domeColour(e1, night, dawn, c1);
            for (int j = 0; j < AZIMUTHS; j++) {
                float a0 = Mth.TWO_PI * j / AZIMUTHS;
                float a1 = Mth.TWO_PI * (j + 1) / AZIMUTHS;
                float[] p00 = dir(a0, e0);
                float[] p10 = dir(a1, e0);
                float[] p01 = dir(a0, e1);
                float[] p11 = dir(a1, e1);
                vertex(b, pose, p00[0] * R, p00[1] * R, p00[2] * R, c0[0], c0[1], c0[2], 1f);
                vertex(b, pose, p10[0] * R, p10[1] * R, p10[2] * R, c0[0], c0[1], c0[2], 1f);
                vertex(b, pose, p11[0] * R, p11[1] * R, p11[2] * R, c1[0], c1[1], c1[2], 1f);
                vertex(b, pose, p00[0] * R, p00[1] * R, p00[2] * R, c0[0], c0[1], c0[2], 1f);
                vertex(b, pose, p11[0] * R, p11[1] * R, p11[2] * R, c1[0], c1[1], c1[2], 1f);
                vertex(b, pose, p01[0] * R, p01[1] * R, p01[2] * R, c1[0], c1[1], c1[2], 1f);
            }
        }
    }

    private static void stars(BufferBuilder b, Matrix4f pose, float time, float night, float eye) {
        float swirl = eye * eye;
        for (int i = 0; i < STAR_COUNT; i++) {
            // At night 0 every star shows. At full night about 92% of them go out.
            if (STAR_DEATH[i] < night * 0.92f) continue;   // this star has gone out
            float[] d = STAR_DIR[i];
            float[] u = STAR_U[i];
            float[] v = STAR_V[i];
            float x = d[0];
            float y = d[1];
            float z = d[2];
            // While the eye is open the stars wheel around the vertical, faster lower down.
            if (swirl > 0f) {
                // At the horizon (y = 0) the spin is 1.5 times the base rate, and at the zenith
                // 0.5 times.
                float ang = swirl * time * 0.004f * (1.5f - y);
                float c = Mth.cos(ang);
                float s = Mth.sin(ang);
                float nx = x * c - z * s;
                float nz = x * s + z * c;
                x = nx;
                z = nz;
                u = new float[]{u[0] * c - u[2] * s, u[1], u[0] * s + u[2] * c};
                v = new float[]{v[0] * c - v[2] * s, v[1], v[0] * s + v[2] * c};
            }
            // Twinkle scales brightness between 0.2 and 1.0.
            float tw = 0.6f + 0.4f * Mth.sin(time * 0.05f + STAR_PHASE[i]);
            float a = STAR_BRIGHT[i] * tw;
            float size = STAR_SIZE[i];
            float[] tint = STAR_TINT[i];
            float cx = x * R;
            float cy = y * R;
            float cz = z * R;
            float ux = u[0] * size;
            float uy = u[1] * size;
            float uz = u[2] * size;
            float vx = v[0] * size;
            float vy = v[1] * size;
            float vz = v[2] * size;
            vertex(b, pose, cx - ux - vx, cy - uy - vy, cz - uz - vz, tint[0], tint[1], tint[2], a);
            vertex(b, pose, cx + ux - vx, cy + uy - vy, cz + uz - vz, tint[0], tint[1], tint[2], a);
            vertex(b, pose, cx + ux + vx, cy + uy + vy, cz + uz + vz, tint[0], tint[1], tint[2], a);
            vertex(b, pose, cx - ux - vx, cy - uy - vy, cz - uz - vz, tint[0], tint[1], tint[2], a);
            vertex(b, pose, cx + ux + vx, cy + uy + vy, cz + uz + vz, tint[0], tint[1], tint[2], a);
            vertex(b, pose, cx - ux + vx, cy - uy + vy, cz - uz + vz, tint[0], tint[1], tint[2], a);
        }
    }

    /** A 4D hypercube rotated in the xw and yw planes, projected to 3D and drawn as sky lines. */
    private static void tesseract(BufferBuilder b, Matrix4f pose, float time, float night, float eye) {
        float alpha = 0.22f * (1f - 0.6f * night) * (1f - eye);
        if (alpha < 0.01f) return;
        float[][] p = new float[16][];
        float aw = time * 0.0011f;
        float bw = time * 0.0007f;
        for (int i = 0; i < 16; i++) {
            float x = (i & 1) == 0 ? -1f : 1f;
            float y = (i & 2) == 0 ? -1f : 1f;
            float z = (i & 4) == 0 ? -1f : 1f;
            float w = (i & 8) == 0 ? -1f : 1f;
            float x1 = x * Mth.cos(aw) - w * Mth.sin(aw);
            float w1 = x * Mth.sin(aw) + w * Mth.cos(aw);
            float y1 = y * Mth.cos(bw) - w1 * Mth.sin(bw);
            float w2 = y * Mth.sin(bw) + w1 * Mth.cos(bw);
            // After the two rotations |w2| is at most sqrt(3), about 1.73. The divisor therefore
            // stays at least 0.87 and never reaches zero.
            float k = 1f / (2.6f - w2);
            // Raising y by 0.55 centres the figure above the horizon. skyLine normalises the
            // points onto the sphere, so only their directions count.
            p[i] = new float[]{x1 * k, y1 * k + 0.55f, z * k};
        }
        // Edges join vertices differing in exactly one bit.
        for (int i = 0; i < 16; i++) {
            for (int bit = 1; bit < 16; bit <<= 1) {
                int j = i ^ bit;
                // Here j never equals i, so each of the 32 edges is drawn once.
                if (j >= i) {
                    skyLine(b, pose, p[i], p[j], 1f, 0.82f, 0.45f, alpha, 0.1f);
                }
            }
        }
    }

    /** A thin band between two directions, subdivided so it follows the sky sphere. */
    private static void skyLine(BufferBuilder b, Matrix4f pose, float[] a, float[] c, float r, float g, float bl,
                                float alpha, float width) {
        int n = 12;
        float[] prev = null;
        for (int s = 0; s <= n; s++) {
            float t = (float) s / n;
            float[] q = normalize(new float[]{Mth.lerp(t, a[0], c[0]), Mth.lerp(t, a[1], c[1]),
                    Mth.lerp(t, a[2], c[2])});
            if (prev != null) {
                float[] seg = {q[0] - prev[0], q[1] - prev[1], q[2] - prev[2]};
                // The side vector is perpendicular to both the radius and the segment, so the band
                // lies flat against the sphere.
                float[] side = cross(prev, seg);
                float len = (float) Math.sqrt(side[0] * side[0] + side[1] * side[1] + side[2] * side[2]);
                if (len > 1e-6f) {
                    float k = width / len;
                    side = new float[]{side[0] * k, side[1] * k, side[2] * k};
                    float[] p0 = {prev[0] * R - side[0], prev[1] * R - side[1], prev[2] * R - side[2]};
                    float[] p1 = {prev[0] * R + side[0], prev[1] * R + side[1], prev[2] * R + side[2]};
                    float[] p2 = {q[0] * R + side[0], q[1] * R + side[1], q[2] * R + side[2]};
                    float[] p3 = {q[0] * R - side[0], q[1] * R - side[1], q[2] * R - side[2]};
                    vertex(b, pose, p0[0], p0[1], p0[2], r, g, bl, alpha);
                    vertex(b, pose, p1[0], p1[1], p1[2], r, g, bl, alpha);
                    vertex(b, pose, p2[0], p2[1], p2[2], r, g, bl, alpha);
                    vertex(b, pose, p0[0], p0[1], p0[2], r, g, bl, alpha);
                    vertex(b, pose, p2[0], p2[1], p2[2], r, g, bl, alpha);
                    vertex(b, pose, p3[0], p3[1], p3[2], r, g, bl, alpha);
                }
            }
            prev = q;
        }
    }

    /** Swaying shafts of light rising from the horizon, brighter toward the middle and at dawn. */
    private static void beyondLight(BufferBuilder b, Matrix4f pose, float time, float night, float dawn) {
        float strength = 0.3f * (1f - 0.5f * night) + dawn * 0.6f;
        int strips = 22;
        for (int i = 0; i < strips; i++) {
            // The 22 strips span about ±0.385 rad of azimuth around 0.
            float az = (i - strips / 2f) * 0.035f;
            float sway = 0.5f + 0.5f * Mth.sin(time * 0.01f + i * 0.7f);
            float h = (16f + 22f * sway) * Mth.DEG_TO_RAD;
            // The centre strip gets full weight and the outermost gets 1/12.
            float a = strength * (0.35f + 0.65f * sway) * (1f - Math.abs(i - strips / 2f) / (strips / 2f + 1f));
            // The base sits just below the horizon. The narrower tops, which have zero alpha, make
            // each shaft taper and fade out.
            float[] b0 = dir(az - 0.018f, -0.02f);
            float[] b1 = dir(az + 0.018f, -0.02f);
            float[] t0 = dir(az - 0.012f, h);
            float[] t1 = dir(az + 0.012f, h);
            vertex(b, pose, b0[0] * R, b0[1] * R, b0[2] * R, 1f, 0.97f, 0.88f, a);
            vertex(b, pose, b1[0] * R, b1[1] * R, b1[2] * R, 1f, 0.97f, 0.88f, a);
            vertex(b, pose, t1[0] * R, t1[1] * R, t1[2] * R, 0.8f, 0.85f, 1f, 0f);
            vertex(b, pose, b0[0] * R, b0[1] * R, b0[2] * R, 1f, 0.97f, 0.88f, a);
            vertex(b, pose, t1[0] * R, t1[1] * R, t1[2] * R, 0.8f, 0.85f, 1f, 0f);
            vertex(b, pose, t0[0] * R, t0[1] * R, t0[2] * R, 0.8f, 0.85f, 1f, 0f);
        }
    }

    // --- the rifts -----------------------------------------------------------------------------
    //
    // riftFrame gives the cross-sections of a rift at an opening amount: per point the direction,
    // a unit side vector and the half-width. The last point is interpolated toward the opening
    // front. Null when fewer than two sections are open. All rift passes share it.
    private static float[][][] riftFrame(Rift r, float amount) {
        int n = r.path.length;
        // Points open in order, because open[] rises along the path (openSpan is always positive).
        // Returning here when the first point is still shut means the front is found at j >= 1, so
        // open[j - 1] and path[j - 1] below are always valid.
        if (amount <= r.open[0]) return null;
        List<float[][]> out = new ArrayList<>();
        for (int j = 0; j < n; j++) {
            float[] pt = r.path[j];
            float v = r.open[j];
            if (amount < v) {
                float f = (amount - r.open[j - 1]) / Math.max(1e-4f, v - r.open[j - 1]);
                float[] q = r.path[j - 1];
                pt = normalize(new float[]{Mth.lerp(f, q[0], pt[0]), Mth.lerp(f, q[1], pt[1]),
                        Mth.lerp(f, q[2], pt[2])});
            }
            float[] pv = r.path[Math.max(0, j - 1)];
            float[] nx = r.path[Math.min(n - 1, j + 1)];
            float[] tan = new float[]{nx[0] - pv[0], nx[1] - pv[1], nx[2] - pv[2]};
            float[] side = cross(pt, tan);
            float l = (float) Math.sqrt(side[0] * side[0] + side[1] * side[1] + side[2] * side[2]);
            // A section whose side vector vanishes is dropped. Fewer than two kept sections makes
            // the frame null.
            if (l < 1e-6f) continue;
            side = new float[]{side[0] / l, side[1] / l, side[2] / l};
            // Widen at corners so the band keeps its width through bends.
            float miter = 1f;
            if (j > 0 && j < n - 1) {
                float[] a = normalize(new float[]{pt[0] - pv[0], pt[1] - pv[1], pt[2] - pv[2]});
                float[] c = normalize(new float[]{nx[0] - pt[0], nx[1] - pt[1], nx[2] - pt[2]});
                float cos = a[0] * c[0] + a[1] * c[1] + a[2] * c[2];
                // On a straight run cos = 1 and the miter is 1. At a right angle cos = 0, giving
                // sqrt(2), about 1.41. Sharper bends are capped at 1.8, and the 0.2 floor keeps
                // the division finite on reversals.
                miter = Math.min(1.8f, (float) Math.sqrt(2f / Math.max(0.2f, 1f + cos)));
            }
            float half = r.width[j] * miter
                    * (amount < v ? 0.25f : Math.min(1f, 0.25f + (amount - v) * 4f));
            out.add(new float[][]{pt, side, {half}});
            if (amount < v) break;
        }
        return out.size() < 2 ? null : out.toArray(new float[0][][]);
    }

    /** A point offset sideways by u from a frame, projected back onto the sky sphere. */
    private static float[] across(float[][] f, float u) {
        float[] pt = f[0];
        float[] side = f[1];
        // The offset is divided by R because the point is on the unit sphere. After rescaling, u
        // is roughly in world units at the sky radius, and the result stays on the sphere.
        float off = u / R;
        return scale(normalize(new float[]{pt[0] + side[0] * off, pt[1] + side[1] * off,
                pt[2] + side[2] * off}), R);
    }

    private static float[] scale(float[] v, float s) {
        return new float[]{v[0] * s, v[1] * s, v[2] * s};
    }

    private static void tri(BufferBuilder b, Matrix4f pose, float[] a, float[] ca, float aa,
                            float[] c, float[] cc, float ac, float[] e, float[] ce, float ae) {
        vertex(b, pose, a[0], a[1], a[2], ca[0], ca[1], ca[2], aa);
        vertex(b, pose, c[0], c[1], c[2], cc[0], cc[1], cc[2], ac);
        vertex(b, pose, e[0], e[1], e[2], ce[0], ce[1], ce[2], ae);
    }

    /** A ribbon from offset u0 to u1 along the frames, coloured c0/a0 at u0 and c1/a1 at u1; with
     *  rel the offsets are scaled by each frame's half-width. */
    private static void band(BufferBuilder b, Matrix4f pose, float[][][] f, float u0, float u1,
                             float[] c0, float a0, float[] c1, float a1, boolean rel) {
        for (int i = 0; i + 1 < f.length; i++) {
            float s0 = rel ? f[i][2][0] : 1f;
            float s1 = rel ? f[i + 1][2][0] : 1f;
            float[] pa = across(f[i], u0 * s0);
            float[] pb = across(f[i], u1 * s0);
            float[] qa = across(f[i + 1], u0 * s1);
            float[] qb = across(f[i + 1], u1 * s1);
            tri(b, pose, pa, c0, a0, qa, c0, a0, qb, c1, a1);
            tri(b, pose, pa, c0, a0, qb, c1, a1, pb, c1, a1);
        }
    }

    /** A ribbon on one side of the rift, with offsets u0..u1 measured outward from its edge. */
    private static void lipBand(BufferBuilder b, Matrix4f pose, float[][][] f, int side,
                                float u0, float u1, float[] c0, float a0, float[] c1, float a1) {
        for (int i = 0; i + 1 < f.length; i++) {
            float ra = f[i][2][0];
            float rb = f[i + 1][2][0];
            float[] pa = across(f[i], side * (ra + u0));
            float[] pb = across(f[i], side * (ra + u1));
            float[] qa = across(f[i + 1], side * (rb + u0));
            float[] qb = across(f[i + 1], side * (rb + u1));
            tri(b, pose, pa, c0, a0, qa, c0, a0, qb, c1, a1);
            tri(b, pose, pa, c0, a0, qb, c1, a1, pb, c1, a1);
        }
    }

    /** The dark inside of each rift: from the lip colour at the edges to deep at the centre line. */
    private static void riftDepths(BufferBuilder b, Matrix4f pose, float amount) {
        float[] lip = {0.07f, 0.020f, 0.12f};
        float[] deep = {0.012f, 0.008f, 0.05f};
        for (Rift r : RIFTS) {
            float[][][] f = riftFrame(r, amount);
            if (f == null) continue;
            // The two halves meet at the centre line, giving a gradient from lip to deep on both
            // sides.
            band(b, pose, f, -1f, 0f, lip, 0.92f, deep, 0.97f, true);
            band(b, pose, f, 1f, 0f, lip, 0.92f, deep, 0.97f, true);
        }
    }

    /** Additive light for the rifts: flickering bright edges with a wide glow, a faint nebula
     *  fill, and small twinkling specks inside. */
    private static void riftLight(BufferBuilder b, Matrix4f pose, float time, float amount) {
        float[] white = {0.95f, 0.86f, 1.00f};
        float[] glow = {0.62f, 0.38f, 1.00f};
        float[] neb = {0.20f, 0.12f, 0.60f};
        int id = 0;
        for (Rift r : RIFTS) {
            // The id is bumped before the null check, so each rift keeps the same flicker phase
            // and speck hashes whether or not the rifts before it are open.
            id++;
            float[][][] f = riftFrame(r, amount);
            if (f == null) continue;
            float flick = 0.82f + 0.18f * Mth.sin(time * 0.21f + id * 1.7f);
            // Edge line fading both ways from the lip, plus a broad glow outside it.
            for (int side = -1; side <= 1; side += 2) {
                // A negative offset reaches into the rift, so the edge line fades both inward and
                // outward from the lip.
                lipBand(b, pose, f, side, -0.12f, 0f, white, 0f, white, 0.95f * flick);
                lipBand(b, pose, f, side, 0f, 0.10f, white, 0.95f * flick, white, 0f);
                lipBand(b, pose, f, side, 0f, 1.10f, glow, 0.30f * flick, glow, 0f);
            }
            // Nebula fill, stronger toward the centre line.
            band(b, pose, f, -1f, 0f, neb, 0.15f, neb, 0.62f, true);
            band(b, pose, f, 1f, 0f, neb, 0.15f, neb, 0.62f, true);
            // Specks: three per segment at hashed positions inside the rift.
            for (int i = 0; i + 1 < f.length; i++) {
                // Frames under 0.30 half-width get no specks.
                if (f[i][2][0] < 0.30f) continue;   // too narrow for specks
                for (int k = 0; k < 3; k++) {
                    float fa = hash(id * 97 + i * 7 + k * 31);
                    // Specks land within ±0.6 of the half-width across the rift, and fa places
                    // them along the segment. Both are hashed from id, segment and index, so they
                    // stay put from frame to frame.
                    float fw = (hash(id * 131 + i * 5 + k * 17) - 0.5f) * 1.2f * f[i][2][0];
                    float[] c0 = across(f[i], fw);
                    float[] c1 = across(f[i + 1], fw);
                    float[] at = {Mth.lerp(fa, c0[0], c1[0]), Mth.lerp(fa, c0[1], c1[1]),
                            Mth.lerp(fa, c0[2], c1[2])};
                    float size = 0.06f + 0.08f * hash(id * 17 + i * 3 + k * 7);
                    float tw = 0.6f + 0.4f * Mth.sin(time * 0.09f + i * 2.1f + k * 2.6f);
                    float[] tint = (i + k) % 2 == 0 ? new float[]{0.85f, 0.90f, 1f}
                            : new float[]{1f, 0.85f, 0.95f};
                    float[][] bb = basis(normalize(at));
                    float[] u = scale(bb[0], size);
                    float[] v = scale(bb[1], size);
                    float[] p0 = {at[0] - u[0] - v[0], at[1] - u[1] - v[1], at[2] - u[2] - v[2]};
                    float[] p1 = {at[0] + u[0] - v[0], at[1] + u[1] - v[1], at[2] + u[2] - v[2]};
                    float[] p2 = {at[0] + u[0] + v[0], at[1] + u[1] + v[1], at[2] + u[2] + v[2]};
                    float[] p3 = {at[0] - u[0] + v[0], at[1] - u[1] + v[1], at[2] - u[2] + v[2]};
                    tri(b, pose, p0, tint, tw, p1, tint, tw, p2, tint, tw);
                    tri(b, pose, p0, tint, tw, p2, tint, tw, p3, tint, tw);
                }
            }
        }
    }

    /** Integer hash to a float in [0, 1). */
    private static float hash(int i) {
        // Integer multiplication wraps in Java. The overflow is part of the mixing.
        int x = i * 0x9E3779B1 + 0x7F4A7C15;
        x ^= x >>> 15;
        x *= 0x2C1B3C6D;
        x ^= x >>> 12;
        x *= 0x297A2D39;
        x ^= x >>> 15;
        // The top 24 bits divided by 2^24 give a value in [0, 1) at float precision.
        return ((x >>> 8) / 16777216f);
    }

    // --- the eye -------------------------------------------------------------------------------

    private static void theEye(BufferBuilder b, Matrix4f pose, float time, float eye, Camera camera) {
        // The eye reaches full height once eye is about 0.83.
        float open = Mth.clamp(eye * 1.2f, 0f, 1f);
        float span = 62f, height = 30f * open, lift = 96f;
        int n = 48;
        // The almond-shaped eye white, flat overhead.
        for (int i = 0; i < n; i++) {
            float x0 = Mth.lerp(i / (float) n, -span, span);
            float x1 = Mth.lerp((i + 1) / (float) n, -span, span);
            // Each edge follows an ellipse with semi-axes span (62) and height (30 when fully
            // open).
            float h0 = height * (float) Math.sqrt(Math.max(0, 1 - x0 / span * (x0 / span)));
            float h1 = height * (float) Math.sqrt(Math.max(0, 1 - x1 / span * (x1 / span)));
            float a = 0.55f * eye;
            vertex(b, pose, x0, lift, -h0, 0.86f, 0.82f, 0.92f, a);
            vertex(b, pose, x1, lift, -h1, 0.86f, 0.82f, 0.92f, a);
            vertex(b, pose, x1, lift, h1, 0.86f, 0.82f, 0.92f, a);
            vertex(b, pose, x0, lift, -h0, 0.86f, 0.82f, 0.92f, a);
            vertex(b, pose, x1, lift, h1, 0.86f, 0.82f, 0.92f, a);
            vertex(b, pose, x0, lift, h0, 0.86f, 0.82f, 0.92f, a);
        }
        // Iris and pupil are shifted toward the camera's position.
        double ex = camera.getPosition().x, ez = camera.getPosition().z;
        // The iris offset saturates 48 blocks from the world origin, at ±14 in x and ±10·open in
        // z.
        float ox = (float) Mth.clamp(ex / 48.0, -1.0, 1.0) * 14f;
        float oz = (float) Mth.clamp(ez / 48.0, -1.0, 1.0) * 10f * open;
        // The iris: a spinning ring of coloured fibres with slowly drifting hues, darker toward the
        // centre and faded out where it leaves the almond.
        float iris = Math.min(26f, height * 0.95f + 1f);
        int fibres = 72;
        float spin = time * 0.004f;
        for (int i = 0; i < fibres; i++) {
            float a0 = spin + Mth.TWO_PI * i / fibres;
            float a1 = spin + Mth.TWO_PI * (i + 1) / fibres;
            float hueT = ((i / (float) fibres) + time * 0.0015f) % 1f;
            int rgb = Mth.hsvToRgb(hueT, 0.65f, 1f);
            float fi = ((rgb >> 16) & 0xFF) / 255f;
            float fg = ((rgb >> 8) & 0xFF) / 255f;
            float fb = (rgb & 0xFF) / 255f;
            float rr = iris * (0.92f + 0.08f * Mth.sin(i * 1.7f + time * 0.02f));
            float e0x = ox + Mth.cos(a0) * rr, e0z = oz + Mth.sin(a0) * rr * 0.98f;
            float e1x = ox + Mth.cos(a1) * rr, e1z = oz + Mth.sin(a1) * rr * 0.98f;
            float p0x = ox + Mth.cos(a0) * rr * 0.32f, p0z = oz + Mth.sin(a0) * rr * 0.32f;
            float p1x = ox + Mth.cos(a1) * rr * 0.32f, p1z = oz + Mth.sin(a1) * rr * 0.32f;
            float t0 = almond(e0x, e0z, span, height);
            float t1 = almond(e1x, e1z, span, height);
            float a = eye * 0.9f;
            vertex(b, pose, p0x, lift - 0.2f, p0z, fi * 0.5f, fg * 0.4f, fb * 0.6f, a);
            // Only the outer fibre ends are masked by the almond, so fibres fade where they cross
            // the outline.
            vertex(b, pose, e0x, lift - 0.2f, e0z, fi, fg, fb, a * t0);
            vertex(b, pose, e1x, lift - 0.2f, e1z, fi, fg, fb, a * t1);
            vertex(b, pose, p0x, lift - 0.2f, p0z, fi * 0.5f, fg * 0.4f, fb * 0.6f, a);
            vertex(b, pose, e1x, lift - 0.2f, e1z, fi, fg, fb, a * t1);
            vertex(b, pose, p1x, lift - 0.2f, p1z, fi * 0.5f, fg * 0.4f, fb * 0.6f, a);
        }
        // the vertical pupil, inside the socket
        float pw = iris * 0.16f, ph = iris * 0.9f;
        int m = 16;
        for (int i = 0; i < m; i++) {
            float t0 = -1 + 2 * i / (float) m, t1 = -1 + 2 * (i + 1) / (float) m;
            float w0 = pw * (float) Math.sqrt(Math.max(0, 1 - t0 * t0));
            float w1 = pw * (float) Math.sqrt(Math.max(0, 1 - t1 * t1));
            vertex(b, pose, ox - w0, lift - 0.4f, oz + t0 * ph, 0, 0, 0, eye);
            vertex(b, pose, ox + w0, lift - 0.4f, oz + t0 * ph, 0, 0, 0, eye);
            vertex(b, pose, ox + w1, lift - 0.4f, oz + t1 * ph, 0, 0, 0, eye);
            vertex(b, pose, ox - w0, lift - 0.4f, oz + t0 * ph, 0, 0, 0, eye);
            vertex(b, pose, ox + w1, lift - 0.4f, oz + t1 * ph, 0, 0, 0, eye);
            vertex(b, pose, ox - w1, lift - 0.4f, oz + t1 * ph, 0, 0, 0, eye);
        }
    }

    /** 0..1: how far inside the almond outline a point lies, softened over 3 blocks at the edge. */
    private static float almond(float px, float pz, float span, float height) {
        // A closed eye gives no visible iris.
        if (height <= 0.01f) return 0f;
        float edge = height * (float) Math.sqrt(Math.max(0, 1 - px / span * (px / span)));
        return Mth.clamp((edge - Math.abs(pz)) / 3f, 0f, 1f);
    }
}
