package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.PanoptesOculusEntity;
import com.welnorex.divinity.entity.PanoptesView;

import java.util.Arrays;

import org.joml.Vector3f;

/**
 * The Panoptes and its parts as meshes, built each frame around the entity's centre and then
 * drained into a {@link Sink}. Three layers are collected, every one of them quads: the void (the
 * body, drawn as the starfield of the end portal), textured quads (the iris, the sun and the moon)
 * and additive light. Everything is seen from {@code eye}, the camera relative to the centre, with
 * the camera's {@code up}; billboards turn to it.
 *
 * <p>One mesh is reused for every entity a renderer draws: each build starts with {@link #begin}.
 */
public final class PanoptesMesh {

    /** Where a drained mesh goes. Vertices come in fours, one quad each. */
    public interface Sink {
        void voidVertex(float x, float y, float z);

        /** {@code t} picks the texture: 0 the iris, 1 the sun, 2 the moon. */
        void texVertex(int t, float x, float y, float z, float u, float v, float r, float g, float b, float a);

        void lightVertex(float x, float y, float z, float r, float g, float b, float a);
    }

    /** What a boss's mesh keeps between frames: how many of its oculi still stand. */
    public static final class State {
        /** Ticks a count is trusted for. */
        private static final int FRESH = 10;
        private int faces, vertices, countedAt;
        private boolean counted;

        public void oculi(int faces, int vertices, int tick) {
            this.faces = faces;
            this.vertices = vertices;
            this.countedAt = tick;
            this.counted = true;
        }

        /** Whether the counts are missing, older than {@link #FRESH} ticks or from a tick ahead of this one. */
        public boolean oculiStale(int tick) {
            return !counted || tick < countedAt || tick - countedAt >= FRESH;
        }
    }

    /** One oculus as its renderer reads it, relative to the oculus's centre. */
    public static final class Oculus {
        public int kind, state, hits, index, linkCount;
        public float age, flash, time, lookX, lookY, lookZ, reopen, bossX, bossY, bossZ;
        public boolean bossKnown, allShut;
        /** Offsets to up to three linked eyes, three floats each. */
        public final float[] links = new float[9];
        public final boolean[] linkShut = new boolean[3];
    }

    private static final float[] GOLD = {1f, 0.83f, 0.48f};
    private static final float[] PALE = {0.92f, 0.86f, 1f};
    private static final float[] RED = {1f, 0.45f, 0.32f};
    /** The faces of a box as corner indices; bit 0, 1 and 2 of an index pick max x, y and z. */
    private static final int[][] FACES = {{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}};

    private float[] voids = new float[3 * 1024];
    private float[] texs = new float[10 * 64];
    private float[] lights = new float[7 * 4096];
    private int voidCount, texCount, lightCount;

    private float time;
    /** The camera, relative to the centre, and its up. */
    private float ex, ey, ez, ux, uy, uz;
    /** The screen's right and up at the last point {@link #face} was asked about. */
    private float rx, ry, rz, vx, vy, vz;
    /** The body's turn (yaw, then pitch) and its offset, applied by {@link #at}. */
    private float cYaw = 1f, sYaw, cPitch = 1f, sPitch, shiftX, shiftY, shiftZ;

    /** Clears the mesh for a new build seen from {@code eye} with the camera's {@code up}. */
    public void begin(float time, float ex, float ey, float ez, float ux, float uy, float uz) {
        this.time = time;
        this.ex = ex;
        this.ey = ey;
        this.ez = ez;
        this.ux = ux;
        this.uy = uy;
        this.uz = uz;
        voidCount = texCount = lightCount = 0;
        turn(0f, 0f);
        shiftX = shiftY = shiftZ = 0f;
    }

    /** Hands the mesh over, void first, then the textures, then the light. */
    public void drain(Sink sink) {
        for (int i = 0; i < voidCount; i++) {
            sink.voidVertex(voids[i * 3], voids[i * 3 + 1], voids[i * 3 + 2]);
        }
        for (int i = 0; i < texCount; i++) {
            int o = i * 10;
            sink.texVertex((int) texs[o], texs[o + 1], texs[o + 2], texs[o + 3], texs[o + 4], texs[o + 5],
                    texs[o + 6], texs[o + 7], texs[o + 8], texs[o + 9]);
        }
        for (int i = 0; i < lightCount; i++) {
            int o = i * 7;
            sink.lightVertex(lights[o], lights[o + 1], lights[o + 2], lights[o + 3], lights[o + 4], lights[o + 5],
                    lights[o + 6]);
        }
    }

    public void voidVertex(float x, float y, float z) {
        if ((voidCount + 1) * 3 > voids.length) voids = Arrays.copyOf(voids, voids.length * 2);
        int o = voidCount++ * 3;
        voids[o] = x;
        voids[o + 1] = y;
        voids[o + 2] = z;
    }

    public void lightVertex(float x, float y, float z, float r, float g, float b, float a) {
        if ((lightCount + 1) * 7 > lights.length) lights = Arrays.copyOf(lights, lights.length * 2);
        int o = lightCount++ * 7;
        lights[o] = x;
        lights[o + 1] = y;
        lights[o + 2] = z;
        lights[o + 3] = r;
        lights[o + 4] = g;
        lights[o + 5] = b;
        lights[o + 6] = Math.max(0f, a);
    }

    private void texVertex(int t, float x, float y, float z, float u, float v, float r, float g, float b, float a) {
        if ((texCount + 1) * 10 > texs.length) texs = Arrays.copyOf(texs, texs.length * 2);
        int o = texCount++ * 10;
        texs[o] = t;
        texs[o + 1] = x;
        texs[o + 2] = y;
        texs[o + 3] = z;
        texs[o + 4] = u;
        texs[o + 5] = v;
        texs[o + 6] = r;
        texs[o + 7] = g;
        texs[o + 8] = b;
        texs[o + 9] = a;
    }

    // ---------------------------------------------------------------- the boss

    /** The boss in its current form, morphing out of the last one, with its eye, seals and guard. */
    public void build(PanoptesEntity boss, float partialTick, float ex, float ey, float ez,
                      float ux, float uy, float uz, State state) {
        begin(boss.time(partialTick), ex, ey, ez, ux, uy, uz);
        int form = boss.form();
        int previous = boss.previousForm();
        float morph = smooth(boss.morph(partialTick));
        boolean dying = boss.pose() == PanoptesView.POSE_DYING;
        float death = dying ? clamp(boss.poseAge(partialTick) / PanoptesView.DYING_TICKS) : 0f;

        // A glitch jolts the whole body to a new offset four times a second.
        float glitch = boss.glitch(partialTick) + death * 0.5f;
        if (glitch > 0.01f) {
            int step = (int) Math.floor(time * 0.2f);
            shiftX = glitch * 0.8f * (hash(step * 3) - 0.5f);
            shiftY = glitch * 0.8f * (hash(step * 3 + 1) - 0.5f);
            shiftZ = glitch * 0.8f * (hash(step * 3 + 2) - 0.5f);
        }
        turn(time * 0.006f, 0.3f * (float) Math.sin(time * 0.004f));

        float keep = 1f - 0.7f * death;
        float edge = boss.vulnerable() ? 1f : 0.8f;
        // Wounds make the edges falter.
        edge *= 1f - 0.5f * boss.wounds() * (0.5f + 0.5f * (float) Math.sin(time * 0.9f));
        if (previous != form && morph < 1f) form(boss, partialTick, previous, (1f - morph) * keep, edge);
        form(boss, partialTick, form, (previous != form ? morph : 1f) * keep, edge);

        float h = PanoptesEntity.boxSize(form) * 0.5f;
        turn(0f, 0f);
        if (previous != form && morph > 0f && morph < 1f) {
            disc(0f, 0f, 0f, h * 1.2f, 1f, 0.95f, 0.85f, 0.6f * (float) Math.sin(Math.PI * morph), 24);
        }
        if (death > 0f) disc(0f, 0f, 0f, h * (0.5f + 2f * death), 1f, 0.95f, 0.85f, 0.8f * death, 24);
        if (boss.guarded()) ring(0f, 0f, 0f, h * 1.6f, h * 1.75f, PALE, 0.35f, 0f, 40);

        // The seals: one glint circling the body for every oculus still standing.
        int seals = state.faces + state.vertices;
        for (int i = 0; i < seals; i++) {
            double a = time * 0.03 + Math.PI * 2.0 * i / seals;
            glint((float) Math.cos(a) * h * 1.7f, (float) Math.sin(time * 0.05f + i) * h * 0.2f,
                    (float) Math.sin(a) * h * 1.7f, 0.6f, i < state.vertices ? 1f : 0.7f);
        }
    }

    /** One form, scaled by {@code k}; nothing below a sliver. */
    private void form(PanoptesView boss, float partialTick, int form, float k, float edge) {
        float h = PanoptesEntity.boxSize(form) * 0.5f * k;
        if (h < 0.05f) return;
        Vector3f look = boss.look(partialTick);
        float open = boss.open(partialTick);
        switch (form) {
            case PanoptesView.FORM_CUBE -> cube(0f, 0f, 0f, h * 0.9f, edge);
            case PanoptesView.FORM_MENGER -> {
                // The sponge's first cut: the 20 of 27 sub-cubes that are not face or body centres.
                float third = h * 0.9f / 3f;
                for (int x = -1; x <= 1; x++)
                    for (int y = -1; y <= 1; y++)
                        for (int z = -1; z <= 1; z++) {
                            if ((x == 0 ? 1 : 0) + (y == 0 ? 1 : 0) + (z == 0 ? 1 : 0) >= 2) continue;
                            cube(x * third * 2f, y * third * 2f, z * third * 2f, third, edge * 0.6f);
                        }
            }
            case PanoptesView.FORM_TESSERACT -> tesseract(h, edge);
            case PanoptesView.FORM_DEMIURGE -> demiurge(h, edge);
            case PanoptesView.FORM_TRUEFACE -> {
                trueFace(h, look, open, boss.vulnerable());
                return;
            }
            default -> {
                // The point: a speck of void in a blaze.
                disc(0f, 0f, 0f, h * 1.5f, 1f, 0.95f, 0.85f, 0.9f, 24);
                glint(0f, 0f, 0f, h * 2f, 1f);
                voidDisc(0f, 0f, 0f, h * 0.3f, h * 0.3f, 16);
                return;
            }
        }
        // The eye floats before the body along its gaze.
        float d = h * 1.2f;
        iris(look.x() * d, look.y() * d, look.z() * d, h * 0.35f, open, boss.vulnerable());
    }

    /** A cube of void with glowing edges, turned with the body. */
    private void cube(float cx, float cy, float cz, float h, float edge) {
        float[] c = new float[24];
        for (int i = 0; i < 8; i++) {
            float[] p = at(cx + ((i & 1) == 0 ? -h : h), cy + ((i & 2) == 0 ? -h : h), cz + ((i & 4) == 0 ? -h : h));
            System.arraycopy(p, 0, c, i * 3, 3);
        }
        for (int[] f : FACES) voidQuad(c, f[0] * 3, f[1] * 3, f[2] * 3, f[3] * 3);
        glowBox(c, GOLD[0], GOLD[1], GOLD[2], edge, 0.02f * h + 0.03f, 0.12f * h);
    }

    /**
     * A four-dimensional cube turning in two planes at once, seen in perspective along w: 32 gold
     * edges, and one of its cells filled with void.
     */
    private void tesseract(float h, float edge) {
        double a = time * 0.02, b = time * 0.013;
        float[] p = new float[16 * 3];
        for (int i = 0; i < 16; i++) {
            double x = (i & 1) == 0 ? -1 : 1, y = (i & 2) == 0 ? -1 : 1, z = (i & 4) == 0 ? -1 : 1, w = (i & 8) == 0 ? -1 : 1;
            double x2 = x * Math.cos(a) - w * Math.sin(a), w2 = x * Math.sin(a) + w * Math.cos(a);
            double y2 = y * Math.cos(b) - z * Math.sin(b), z2 = y * Math.sin(b) + z * Math.cos(b);
            float s = (float) (h * 0.4 * 3.0 / (3.0 - w2));
            System.arraycopy(at((float) x2 * s, (float) y2 * s, (float) z2 * s), 0, p, i * 3, 3);
        }
        for (int[] f : FACES) voidQuad(p, (f[0] + 8) * 3, (f[1] + 8) * 3, (f[2] + 8) * 3, (f[3] + 8) * 3);
        float core = 0.02f * h + 0.03f, halo = 0.12f * h;
        for (int i = 0; i < 16; i++) {
            for (int bit = 1; bit < 16; bit <<= 1) {
                if ((i & bit) != 0) continue;
                int j = i | bit;
                edge(p, i * 3, j * 3, GOLD, edge, core, halo);
            }
        }
    }

    /** An octahedron of void, drawn out tall, with three rings orbiting it. */
    private void demiurge(float h, float edge) {
        float[] p = new float[6 * 3];
        float[][] axes = {{h, 0f, 0f}, {-h, 0f, 0f}, {0f, h * 1.3f, 0f}, {0f, -h * 1.3f, 0f}, {0f, 0f, h}, {0f, 0f, -h}};
        for (int i = 0; i < 6; i++) System.arraycopy(at(axes[i][0], axes[i][1], axes[i][2]), 0, p, i * 3, 3);
        for (int x = 0; x < 2; x++)
            for (int y = 2; y < 4; y++)
                for (int z = 4; z < 6; z++) {
                    voidQuad(p, x * 3, y * 3, z * 3, z * 3);
                }
        float core = 0.02f * h + 0.03f, halo = 0.12f * h;
        for (int i = 0; i < 6; i++)
            for (int j = i + 1; j < 6; j++) {
                // Every pair but the opposite ends of one axis.
                if (i / 2 != j / 2) edge(p, i * 3, j * 3, GOLD, edge, core, halo);
            }
        for (int r = 0; r < 3; r++) {
            double tilt = 0.5 + r * 0.6, spin = time * (0.01 + 0.007 * r) + r * 2.1;
            orbit(h * (1.35f + 0.15f * r), (float) (Math.sin(tilt) * Math.cos(spin)), (float) Math.cos(tilt),
                    (float) (Math.sin(tilt) * Math.sin(spin)), PALE, 0.45f * edge, 0.05f * h);
        }
    }

    /** The true face: one great eye of void ringed in gold, with rays about it. */
    private void trueFace(float h, Vector3f look, float open, boolean vulnerable) {
        float shut = Math.max(0.06f, open);
        voidDisc(0f, 0f, 0f, h * 0.95f, h * 0.95f * shut, 40);
        ring(0f, 0f, 0f, h * 0.95f, h * 1.15f, GOLD, 0.8f, 0f, 48);
        // The iris shifts across the eye toward where it looks.
        face(0f, 0f, 0f);
        float sx = look.x() * rx + look.y() * ry + look.z() * rz, sy = look.x() * vx + look.y() * vy + look.z() * vz;
        float ox = (rx * sx + vx * sy * shut) * h * 0.35f, oy = (ry * sx + vy * sy * shut) * h * 0.35f,
                oz = (rz * sx + vz * sy * shut) * h * 0.35f;
        iris(ox, oy, oz, h * 0.5f, open, vulnerable);
        face(0f, 0f, 0f);
        for (int i = 0; i < 16; i++) {
            double a = time * 0.004 + i * Math.PI / 8.0;
            float len = h * (1.4f + 0.25f * (float) Math.sin(time * 0.05f + i * 1.3f));
            float cx = (float) Math.cos(a), cy = (float) Math.sin(a);
            float dx = rx * cx + vx * cy, dy = ry * cx + vy * cy, dz = rz * cx + vz * cy;
            strip(dx * h * 1.15f, dy * h * 1.15f, dz * h * 1.15f, dx * len, dy * len, dz * len,
                    0.12f * h, 0f, GOLD, 0.5f, 0f);
        }
    }

    /**
     * An eye facing the camera: an almond of void, the iris cut to how far the lids are open, and
     * a gold ring. White while the boss is open to harm.
     */
    private void iris(float x, float y, float z, float r, float open, boolean vulnerable) {
        float shut = Math.max(0.06f, open);
        voidDisc(x, y, z, r, r * shut, 24);
        ring(x, y, z, r, r * 1.3f, GOLD, 0.55f, 0f, 32);
        if (open > 0.02f) {
            float k = vulnerable ? 1f : 0.9f;
            tex(0, x, y, z, r * 0.8f, r * 0.8f * open, 0f, 0.5f - 0.5f * open, 1f, 0.5f + 0.5f * open,
                    k, vulnerable ? 1f : 0.85f, vulnerable ? 1f : 0.6f, 1f);
        }
    }

    // ------------------------------------------------------------- the parts

    /**
     * A fragment of the body: a small cube of void and gold, tumbling on its seed. Hunting, it
     * burns hotter and trails light behind it.
     */
    public void buildFragment(int seed, float t, boolean hunting, float mx, float my, float mz,
                              float ex, float ey, float ez, float ux, float uy, float uz) {
        begin(t, ex, ey, ez, ux, uy, uz);
        float speed = hunting ? 3f : 1f;
        turn(seed * 0.37f + t * 0.11f * speed, seed * 0.71f + t * 0.07f * speed);
        float flicker = 0.8f + 0.2f * hash((int) (t * 0.5f) + seed * 7);
        float[] c = new float[24];
        for (int i = 0; i < 8; i++) {
            // Each corner is pulled a little in or out, so no two fragments are the same.
            float h = 0.3f + 0.1f * hash(seed * 8 + i);
            System.arraycopy(at((i & 1) == 0 ? -h : h, (i & 2) == 0 ? -h : h, (i & 4) == 0 ? -h : h), 0, c, i * 3, 3);
        }
        for (int[] f : FACES) voidQuad(c, f[0] * 3, f[1] * 3, f[2] * 3, f[3] * 3);
        float[] k = hunting ? RED : GOLD;
        glowBox(c, k[0], k[1], k[2], flicker, 0.03f, 0.12f);
        disc(0f, 0f, 0f, 0.8f, k[0], k[1], k[2], (hunting ? 0.5f : 0.3f) * flicker, 16);
        float v = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        if (hunting && v > 1.0e-3f) {
            float len = Math.min(6f, v * 6f) / v;
            strip(0f, 0f, 0f, -mx * len, -my * len, -mz * len, 0.35f, 0f, k, 0.6f * flicker, 0f);
        }
    }

    /**
     * A thrown star: the sun turned to the camera in a corona, trailing light. Sent back it is a
     * silver moon. It swells and flickers through its last two seconds.
     */
    public void buildStar(boolean reflected, float age, float time, float mx, float my, float mz,
                          float ex, float ey, float ez, float ux, float uy, float uz) {
        begin(time, ex, ey, ez, ux, uy, uz);
        float grow = smooth(age / 8f);
        float late = clamp((age - 320f) / 40f);
        float pulse = 1f + 0.08f * (float) Math.sin(time * (0.3f + 1.5f * late));
        float r = 0.9f * grow * pulse * (1f + 0.6f * late);
        float[] k = reflected ? PALE : GOLD;
        disc(0f, 0f, 0f, r * 2.5f, k[0], k[1], k[2], 0.5f, 24);
        if (reflected) {
            // The full moon is the first of the eight phases, top left of the sheet.
            tex(2, 0f, 0f, 0f, r * 1.4f, r * 1.4f, 0f, 0f, 0.25f, 0.5f, 0.85f, 0.9f, 1f, 1f);
        } else {
            tex(1, 0f, 0f, 0f, r * 1.4f, r * 1.4f, 0f, 0f, 1f, 1f, 1f, 1f, 1f, 1f);
        }
        face(0f, 0f, 0f);
        for (int i = 0; i < 8; i++) {
            double a = time * 0.02 + i * Math.PI / 4.0;
            float len = r * (1.8f + 0.5f * (float) Math.sin(time * 0.2f + i * 2.3f));
            float cx = (float) Math.cos(a), cy = (float) Math.sin(a);
            float dx = rx * cx + vx * cy, dy = ry * cx + vy * cy, dz = rz * cx + vz * cy;
            strip(dx * r * 0.6f, dy * r * 0.6f, dz * r * 0.6f, dx * len, dy * len, dz * len, 0.1f * r, 0f, k, 0.6f, 0f);
        }
        float v = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        if (v > 1.0e-3f) {
            float len = Math.min(8f, v * 12f) / v;
            strip(0f, 0f, 0f, -mx * len, -my * len, -mz * len, r * 0.8f, 0f, k, 0.5f, 0f);
        }
    }

    /**
     * An oculus: an almond of void ringed in gold, opening as it emerges and closing when shut or
     * fading, its iris shifted toward its gaze, red while it aims, cracked by each hit and white
     * for a moment when struck. Vertex eyes also draw their links to the other vertex eyes, a
     * tether to the boss and, while shut, how much of the wait to reopen is left.
     */
    public void buildOculus(Oculus o, float ex, float ey, float ez, float ux, float uy, float uz) {
        begin(o.time, ex, ey, ez, ux, uy, uz);
        float r = o.kind == PanoptesOculusEntity.KIND_VERTEX ? 1.1f : 0.9f;
        float fade = o.state == PanoptesOculusEntity.STATE_FADE ? 1f - clamp(o.age / PanoptesOculusEntity.FADE_TICKS) : 1f;
        if (fade <= 0f) return;
        float open = switch (o.state) {
            case PanoptesOculusEntity.STATE_EMERGE -> smooth(o.age / PanoptesOculusEntity.EMERGE_TICKS);
            case PanoptesOculusEntity.STATE_WATCH, PanoptesOculusEntity.STATE_AIM -> 1f;
            case PanoptesOculusEntity.STATE_SHUT -> 1f - smooth(o.age / 6f);
            default -> 0f;
        };
        if (o.state == PanoptesOculusEntity.STATE_EMERGE) r *= 0.4f + 0.6f * smooth(o.age / PanoptesOculusEntity.EMERGE_TICKS);
        float shut = Math.max(0.06f, open);

        voidDisc(0f, 0f, 0f, r, r * shut, 24);
        float[] k = o.state == PanoptesOculusEntity.STATE_AIM ? RED : GOLD;
        ring(0f, 0f, 0f, r, r * 1.25f, k, 0.6f * fade, 0f, 32);
        face(0f, 0f, 0f);
        if (open > 0.02f) {
            // The gaze, laid flat on the screen, moves the iris across the eye.
            float sx = o.lookX * rx + o.lookY * ry + o.lookZ * rz, sy = o.lookX * vx + o.lookY * vy + o.lookZ * vz;
            float ix = (rx * sx + vx * sy * shut) * r * 0.35f, iy = (ry * sx + vy * sy * shut) * r * 0.35f,
                    iz = (rz * sx + vz * sy * shut) * r * 0.35f;
            float white = clamp(o.flash);
            tex(0, ix, iy, iz, r * 0.55f, r * 0.55f * open, 0f, 0.5f - 0.5f * open, 1f, 0.5f + 0.5f * open,
                    k[0] + (1f - k[0]) * white, k[1] + (1f - k[1]) * white, k[2] + (1f - k[2]) * white, fade);
        }
        if (o.flash > 0.01f) disc(0f, 0f, 0f, r * 1.6f, 1f, 1f, 1f, 0.7f * o.flash, 20);
        face(0f, 0f, 0f);
        for (int i = 0; i < o.hits; i++) {
            double a = i * 2.1 + o.index * 0.7;
            float len = r * (0.6f + 0.5f * hash(o.index * 5 + i));
            float cx = (float) Math.cos(a), cy = (float) Math.sin(a) * shut;
            strip(0f, 0f, 0f, (rx * cx + vx * cy) * len, (ry * cx + vy * cy) * len, (rz * cx + vz * cy) * len,
                    0.06f, 0.01f, RED, 0.8f * fade, 0.2f * fade);
        }
        if (o.kind != PanoptesOculusEntity.KIND_VERTEX) return;

        for (int i = 0; i < Math.min(o.linkCount, 3); i++) {
            float lx = o.links[i * 3], ly = o.links[i * 3 + 1], lz = o.links[i * 3 + 2];
            boolean dark = o.linkShut[i] && o.state == PanoptesOculusEntity.STATE_SHUT;
            // Once every vertex eye is shut the links blaze white: the lock is broken.
            float[] lk = o.allShut ? PALE : GOLD;
            float a = (o.allShut ? 0.6f + 0.4f * (float) Math.sin(o.time * 0.6f) : dark ? 0.15f : 0.45f) * fade;
            strip(0f, 0f, 0f, lx, ly, lz, 0.8f, 0.8f, lk, a * 0.35f, a * 0.35f);
            strip(0f, 0f, 0f, lx, ly, lz, 0.2f, 0.2f, lk, a, a);
        }
        if (o.bossKnown) strip(0f, 0f, 0f, o.bossX, o.bossY, o.bossZ, 0.15f, 0.3f, PALE, 0.2f * fade, 0f);
        if (o.reopen >= 0f) arc(r * 1.4f, r * 1.5f, o.reopen, PALE, 0.7f * fade);
    }

    // ----------------------------------------------------------- the pieces

    /** A small star of light: a soft dot with two crossing beams, {@code g} bright. */
    public void glint(float x, float y, float z, float size, float g) {
        if (g <= 0.004f) return;
        disc(x, y, z, size * 0.5f, 1f, 0.95f, 0.8f, g, 12);
        face(x, y, z);
        float w = size * 0.12f;
        float[] k = {1f, 0.95f, 0.8f};
        float hx = rx * size, hy = ry * size, hz = rz * size, ux2 = vx * size, uy2 = vy * size, uz2 = vz * size;
        strip(x - hx, y - hy, z - hz, x + hx, y + hy, z + hz, w, w, k, g, g);
        strip(x - ux2, y - uy2, z - uz2, x + ux2, y + uy2, z + uz2, w, w, k, g, g);
    }

    /**
     * Glowing edges along a box given by its eight corners (bit 0, 1 and 2 of a corner's index pick
     * max x, y and z): a thin bright core {@code core} wide in a soft {@code halo}.
     */
    public void glowBox(float[] corners, float r, float g, float b, float a, float core, float halo) {
        float[] k = {r, g, b};
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) != 0) continue;
                edge(corners, i * 3, (i | bit) * 3, k, a, core, halo);
            }
        }
    }

    private void edge(float[] p, int i, int j, float[] k, float a, float core, float halo) {
        strip(p[i], p[i + 1], p[i + 2], p[j], p[j + 1], p[j + 2], halo, halo, k, a * 0.3f, a * 0.3f);
        strip(p[i], p[i + 1], p[i + 2], p[j], p[j + 1], p[j + 2], core, core, k, a, a);
    }

    /** A circle of light around the centre, in the plane of normal {@code (nx, ny, nz)}, turned with the body. */
    private void orbit(float radius, float nx, float ny, float nz, float[] k, float a, float width) {
        float[] u = Math.abs(ny) < 0.99f ? unit(nz, 0f, -nx) : unit(0f, -nz, ny);
        float[] w = {ny * u[2] - nz * u[1], nz * u[0] - nx * u[2], nx * u[1] - ny * u[0]};
        int n = 40;
        float[] last = null;
        for (int i = 0; i <= n; i++) {
            double t = Math.PI * 2.0 * i / n;
            float c = (float) Math.cos(t) * radius, s = (float) Math.sin(t) * radius;
            float[] p = at(u[0] * c + w[0] * s, u[1] * c + w[1] * s, u[2] * c + w[2] * s);
            if (last != null) strip(last[0], last[1], last[2], p[0], p[1], p[2], width, width, k, a, a);
            last = p;
        }
    }

    /** A part of a ring facing the camera, from the top and sweeping clockwise through {@code share} of a turn. */
    private void arc(float r0, float r1, float share, float[] k, float a) {
        face(0f, 0f, 0f);
        int n = Math.max(1, (int) Math.ceil(48 * clamp(share)));
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 0.5 - Math.PI * 2.0 * clamp(share) * i / n;
            double a1 = Math.PI * 0.5 - Math.PI * 2.0 * clamp(share) * (i + 1) / n;
            quadRing(0f, 0f, 0f, r0, r1, a0, a1, k, a, a);
        }
    }

    /**
     * A line of light from a to b facing the camera, {@code wa} and {@code wb} wide at its ends,
     * bright along its middle and clear at its edges.
     */
    private void strip(float ax, float ay, float az, float bx, float by, float bz, float wa, float wb,
                       float[] k, float aa, float ab) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float mx = ex - (ax + bx) * 0.5f, my = ey - (ay + by) * 0.5f, mz = ez - (az + bz) * 0.5f;
        float sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
        float l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Seen end on, there is nothing to draw.
        if (l < 1.0e-6f) return;
        sx /= l;
        sy /= l;
        sz /= l;
        lightVertex(ax + sx * wa, ay + sy * wa, az + sz * wa, k[0], k[1], k[2], 0f);
        lightVertex(ax, ay, az, k[0], k[1], k[2], aa);
        lightVertex(bx, by, bz, k[0], k[1], k[2], ab);
        lightVertex(bx + sx * wb, by + sy * wb, bz + sz * wb, k[0], k[1], k[2], 0f);
        lightVertex(ax, ay, az, k[0], k[1], k[2], aa);
        lightVertex(ax - sx * wa, ay - sy * wa, az - sz * wa, k[0], k[1], k[2], 0f);
        lightVertex(bx - sx * wb, by - sy * wb, bz - sz * wb, k[0], k[1], k[2], 0f);
        lightVertex(bx, by, bz, k[0], k[1], k[2], ab);
    }

    /** A soft disc of light facing the camera: {@code a} at the centre, clear at the rim. */
    private void disc(float x, float y, float z, float radius, float r, float g, float b, float a, int segments) {
        if (a <= 0.004f || radius <= 0f) return;
        face(x, y, z);
        float[] k = {r, g, b};
        for (int i = 0; i < segments; i++) {
            quadRing(x, y, z, 0f, radius, Math.PI * 2.0 * i / segments, Math.PI * 2.0 * (i + 1) / segments, k, a, 0f);
        }
    }

    /** A ring of light facing the camera, {@code aIn} at its inner edge and {@code aOut} at its outer. */
    private void ring(float x, float y, float z, float r0, float r1, float[] k, float aIn, float aOut, int segments) {
        face(x, y, z);
        for (int i = 0; i < segments; i++) {
            quadRing(x, y, z, r0, r1, Math.PI * 2.0 * i / segments, Math.PI * 2.0 * (i + 1) / segments, k, aIn, aOut);
        }
    }

    /** One segment of a ring in the plane {@link #face} last set. */
    private void quadRing(float x, float y, float z, float r0, float r1, double a0, double a1, float[] k,
                          float aIn, float aOut) {
        float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
        lightVertex(x + (rx * c0 + vx * s0) * r0, y + (ry * c0 + vy * s0) * r0, z + (rz * c0 + vz * s0) * r0, k[0], k[1], k[2], aIn);
        lightVertex(x + (rx * c0 + vx * s0) * r1, y + (ry * c0 + vy * s0) * r1, z + (rz * c0 + vz * s0) * r1, k[0], k[1], k[2], aOut);
        lightVertex(x + (rx * c1 + vx * s1) * r1, y + (ry * c1 + vy * s1) * r1, z + (rz * c1 + vz * s1) * r1, k[0], k[1], k[2], aOut);
        lightVertex(x + (rx * c1 + vx * s1) * r0, y + (ry * c1 + vy * s1) * r0, z + (rz * c1 + vz * s1) * r0, k[0], k[1], k[2], aIn);
    }

    /** An ellipse of void facing the camera, {@code w} across and {@code h} up, as a fan. */
    private void voidDisc(float x, float y, float z, float w, float h, int segments) {
        face(x, y, z);
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments, a1 = Math.PI * 2.0 * (i + 1) / segments;
            float c0 = (float) Math.cos(a0) * w, s0 = (float) Math.sin(a0) * h;
            float c1 = (float) Math.cos(a1) * w, s1 = (float) Math.sin(a1) * h;
            voidVertex(x, y, z);
            voidVertex(x + rx * c0 + vx * s0, y + ry * c0 + vy * s0, z + rz * c0 + vz * s0);
            voidVertex(x + rx * c1 + vx * s1, y + ry * c1 + vy * s1, z + rz * c1 + vz * s1);
            voidVertex(x + rx * c1 + vx * s1, y + ry * c1 + vy * s1, z + rz * c1 + vz * s1);
        }
    }

    /** A quad of void through four corners of {@code p} (offsets), wound to face the camera. */
    private void voidQuad(float[] p, int a, int b, int c, int d) {
        float nx = (p[b + 1] - p[a + 1]) * (p[c + 2] - p[a + 2]) - (p[b + 2] - p[a + 2]) * (p[c + 1] - p[a + 1]);
        float ny = (p[b + 2] - p[a + 2]) * (p[c] - p[a]) - (p[b] - p[a]) * (p[c + 2] - p[a + 2]);
        float nz = (p[b] - p[a]) * (p[c + 1] - p[a + 1]) - (p[b + 1] - p[a + 1]) * (p[c] - p[a]);
        boolean toward = nx * (ex - p[a]) + ny * (ey - p[a + 1]) + nz * (ez - p[a + 2]) >= 0f;
        int[] order = toward ? new int[] {a, b, c, d} : new int[] {a, d, c, b};
        for (int i : order) voidVertex(p[i], p[i + 1], p[i + 2]);
    }

    /** A textured quad facing the camera, {@code w} and {@code h} its half sizes, v0 at its top. */
    private void tex(int t, float x, float y, float z, float w, float h, float u0, float v0, float u1, float v1,
                     float r, float g, float b, float a) {
        face(x, y, z);
        texVertex(t, x - rx * w - vx * h, y - ry * w - vy * h, z - rz * w - vz * h, u0, v1, r, g, b, a);
        texVertex(t, x + rx * w - vx * h, y + ry * w - vy * h, z + rz * w - vz * h, u1, v1, r, g, b, a);
        texVertex(t, x + rx * w + vx * h, y + ry * w + vy * h, z + rz * w + vz * h, u1, v0, r, g, b, a);
        texVertex(t, x - rx * w + vx * h, y - ry * w + vy * h, z - rz * w + vz * h, u0, v0, r, g, b, a);
    }

    /**
     * Sets the screen's right and up for a billboard at a point: right is the camera's up crossed
     * with the way to the camera, up the way to the camera crossed with right.
     */
    private void face(float x, float y, float z) {
        float fx = ex - x, fy = ey - y, fz = ez - z;
        float ax = uy * fz - uz * fy, ay = uz * fx - ux * fz, az = ux * fy - uy * fx;
        float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (l < 1.0e-6f) {
            ax = 1f;
            ay = 0f;
            az = 0f;
            l = 1f;
        }
        rx = ax / l;
        ry = ay / l;
        rz = az / l;
        float bx = fy * rz - fz * ry, by = fz * rx - fx * rz, bz = fx * ry - fy * rx;
        float m = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        if (m < 1.0e-6f) {
            vx = ux;
            vy = uy;
            vz = uz;
            return;
        }
        vx = bx / m;
        vy = by / m;
        vz = bz / m;
    }

    /** Sets the body's turn: {@code yaw} about y, then {@code pitch} about x. */
    private void turn(float yaw, float pitch) {
        cYaw = (float) Math.cos(yaw);
        sYaw = (float) Math.sin(yaw);
        cPitch = (float) Math.cos(pitch);
        sPitch = (float) Math.sin(pitch);
    }

    /** A point of the body, turned and shifted. */
    private float[] at(float x, float y, float z) {
        float y1 = y * cPitch - z * sPitch, z1 = y * sPitch + z * cPitch;
        float x2 = x * cYaw + z1 * sYaw, z2 = -x * sYaw + z1 * cYaw;
        return new float[] {x2 + shiftX, y1 + shiftY, z2 + shiftZ};
    }

    private static float[] unit(float x, float y, float z) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[] {x / l, y / l, z / l};
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private static float smooth(float v) {
        float t = clamp(v);
        return t * t * (3f - 2f * t);
    }

    /** Integer hash mapped to [0, 1). */
    private static float hash(int n) {
        int h = n * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h & 0xFFFFFF) / 16777216f;
    }
}
