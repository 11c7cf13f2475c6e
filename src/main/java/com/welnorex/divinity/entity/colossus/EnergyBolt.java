package com.welnorex.divinity.entity.colossus;

/**
 * The shape of an energy bolt, free of any renderer: a textured shaft from the tail to the head
 * that turns its flat side to the eye, a soft sheath and a crown of rays at the head, and a small
 * solid heart. Vertices are handed to a {@link Sink}: the shaft as quads (four vertices each), the
 * rays and the heart as triangles (three each). The shaft samples {@link #texture()}.
 */
public final class EnergyBolt {

    /** One vertex: a position, texture coordinates and a packed 0xAARRGGBB colour. */
    @FunctionalInterface
    public interface Sink {
        void vertex(double x, double y, double z, float u, float v, int argb);
    }

    /**
     * How a bolt looks. {@code length} is the trail in blocks behind a bolt in flight; {@code width}
     * the shaft's half width at the head; {@code rays} and {@code reach} the crown at the head;
     * {@code core} and {@code glow} its colours as 0xRRGGBB; {@code flicker} how fast it shimmers.
     */
    public record Style(double length, double width, int rays, double reach, int core, int glow, float flicker) {
    }

    /** The plain shot: pale blue, the skeleton colossus's own glow. */
    public static final Style SHOT = new Style(6.0, 0.22, 4, 0.9, 0xE8FAFF, 0xA8ECFF, 0.6f);
    /** The sky arrow: long and bright, seen from far below. */
    public static final Style SKY = new Style(10.0, 0.32, 5, 1.4, 0xF2FCFF, 0x7CD6FF, 0.8f);
    /** The rain: the thinnest trail. */
    public static final Style RAIN = new Style(4.0, 0.12, 3, 0.5, 0xDDF6FF, 0xA8ECFF, 0.5f);
    /** The siege arrow: long, thick and heavy with rays. */
    public static final Style SIEGE = new Style(14.0, 0.55, 8, 2.6, 0xFFFFFF, 0x52BCFF, 1.0f);
    /** The burst arrow: hot orange, flickering fast before it bursts. */
    public static final Style BURST = new Style(6.0, 0.30, 6, 1.6, 0xFFF1DC, 0xFF7040, 1.4f);
    /** The harpoon: a short teal bolt behind the hook. */
    public static final Style HARPOON = new Style(5.0, 0.30, 4, 1.0, 0xE8FFFA, 0x40E8CC, 0.7f);
    /** An arrow held on the string. */
    public static final Style HELD = new Style(6.0, 0.26, 4, 0.8, 0xEEFBFF, 0xA8ECFF, 0.4f);
    /** An arrow resting in the quiver: dim, with a short crown. */
    public static final Style QUIVER = new Style(4.0, 0.20, 3, 0.4, 0xCFEFFF, 0x6FB8E0, 0.3f);
    /** The Divinium bow's bolt: gold. */
    public static final Style DIVINIUM = new Style(8.0, 0.18, 4, 0.8, 0xFFF6DC, 0xFFC85A, 0.8f);
    /** A critical Divinium bolt: longer, whiter and with more rays. */
    public static final Style DIVINIUM_CRITICAL = new Style(12.0, 0.26, 8, 1.5, 0xFFFFFF, 0xFFD98A, 1.2f);

    /** Slices along the shaft. */
    private static final int SLICES = 6;
    private static final int TEX_W = 32, TEX_H = 64;

    private EnergyBolt() {}

    /**
     * Draws a bolt from {@code tail} to {@code head} seen from {@code eye}; {@code distance} scales
     * every width, {@code time} (ticks) drives the shimmer. Either sink may be null to skip its
     * part: {@code body} gets the textured shaft, {@code rays} the sheath and crown.
     */
    public static void draw(double[] tail, double[] head, double[] eye, Style style, float distance, float time,
                            Sink body, Sink rays) {
        double[] f = frame(tail, head, eye);
        if (f == null) return;
        double len = f[9];
        float shimmer = 0.85f + 0.15f * (float) Math.sin(time * style.flicker() * 1.3);
        double w = style.width() * distance * shimmer;

        if (body != null) {
            // The shaft widens from a point at the tail to the full width at the head; v runs 0 at
            // the tail to 1 at the head.
            for (int i = 0; i < SLICES; i++) {
                double t0 = (double) i / SLICES, t1 = (double) (i + 1) / SLICES;
                double w0 = w * Math.sqrt(t0), w1 = w * Math.sqrt(t1);
                int c0 = argb(style.core(), 0.2f + 0.8f * (float) t0), c1 = argb(style.core(), 0.2f + 0.8f * (float) t1);
                corner(body, tail, f, t0 * len, -w0, 0f, (float) t0, c0);
                corner(body, tail, f, t0 * len, w0, 1f, (float) t0, c0);
                corner(body, tail, f, t1 * len, w1, 1f, (float) t1, c1);
                corner(body, tail, f, t1 * len, -w1, 0f, (float) t1, c1);
            }
        }

        if (rays != null) {
            // The sheath: a soft band three times the shaft's width, clear at its edges and at the
            // tail.
            double s = w * 3.0;
            int mid = argb(style.glow(), 0.55f * shimmer), clear = argb(style.glow(), 0f);
            double[] tl = point(tail, f, 0, 0), hd = point(tail, f, len, 0);
            double[] tlL = point(tail, f, 0, -s * 0.3), tlR = point(tail, f, 0, s * 0.3);
            double[] hdL = point(tail, f, len, -s), hdR = point(tail, f, len, s);
            tri(rays, tl, clear, hd, mid, hdL, clear);
            tri(rays, tl, clear, hdL, clear, tlL, clear);
            tri(rays, tl, clear, hdR, clear, hd, mid);
            tri(rays, tl, clear, tlR, clear, hdR, clear);

            // The crown: spikes around the head in the plane that faces the eye, turning slowly
            // and each pulsing on its own beat.
            int n = style.rays();
            for (int i = 0; i < n; i++) {
                double a = i * Math.PI * 2.0 / n + time * 0.05 * style.flicker();
                double reach = style.reach() * distance * (0.65 + 0.35 * Math.sin(time * style.flicker() + i * 1.7));
                double ca = Math.cos(a), sa = Math.sin(a);
                double cb = Math.cos(a + Math.PI * 0.5), sb = Math.sin(a + Math.PI * 0.5);
                double[] tip = offset(head, f, ca * reach, sa * reach);
                double[] b0 = offset(head, f, cb * w * 0.6, sb * w * 0.6);
                double[] b1 = offset(head, f, -cb * w * 0.6, -sb * w * 0.6);
                tri(rays, b0, argb(style.glow(), 0.8f), tip, argb(style.glow(), 0f), b1, argb(style.glow(), 0.8f));
            }
        }
    }

    /**
     * The bolt's heart: a small diamond at the head along the shaft, facing the eye, as two
     * triangles.
     */
    public static void heart(double[] tail, double[] head, double[] eye, Style style, float distance, Sink sink) {
        double[] f = frame(tail, head, eye);
        if (f == null) return;
        double len = f[9];
        double w = style.width() * distance;
        int c = argb(style.core(), 1f);
        double[] back = point(tail, f, Math.max(0.0, len - Math.min(len, w * 6.0)), 0);
        double[] front = point(tail, f, len + w * 1.5, 0);
        double[] left = point(tail, f, len - w * 1.2, -w * 0.6);
        double[] right = point(tail, f, len - w * 1.2, w * 0.6);
        tri(sink, back, c, left, c, front, c);
        tri(sink, back, c, front, c, right, c);
    }

    /**
     * The shaft's texture, 32 wide by 64 tall, ARGB row-major: white, bright along the middle
     * column and soft to the sides, fading toward the top (the tail), with faint bands of energy.
     */
    public static int[] texture() {
        int[] argb = new int[TEX_W * TEX_H];
        for (int y = 0; y < TEX_H; y++) {
            double along = Math.pow(y / (TEX_H - 1.0), 0.7);
            double band = 0.8 + 0.2 * Math.sin(y * 0.8);
            for (int x = 0; x < TEX_W; x++) {
                double across = Math.max(0.0, 1.0 - Math.abs(x - (TEX_W - 1) * 0.5) / (TEX_W * 0.5));
                double a = Math.pow(across, 1.5) * along * band;
                // The middle third stays white; the rim takes a faint blue so the tint shows.
                int rim = (int) (255 * (0.75 + 0.25 * across));
                argb[y * TEX_W + x] = (int) Math.round(a * 255) << 24 | rim << 16 | rim << 8 | 0xFF;
            }
        }
        return argb;
    }

    /**
     * The bolt's frame: the unit axis from tail to head (0..2), the side that faces the eye (3..5),
     * the unit normal to both (6..8) and the length (9). Null for a bolt too short to draw.
     */
    private static double[] frame(double[] tail, double[] head, double[] eye) {
        double dx = head[0] - tail[0], dy = head[1] - tail[1], dz = head[2] - tail[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-4) return null;
        dx /= len; dy /= len; dz /= len;
        // Toward the eye from the middle of the bolt.
        double vx = eye[0] - (tail[0] + head[0]) * 0.5, vy = eye[1] - (tail[1] + head[1]) * 0.5,
                vz = eye[2] - (tail[2] + head[2]) * 0.5;
        double sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Seen end on, any side across the axis will do.
        if (sl < 1.0e-6) {
            sx = Math.abs(dy) < 0.99 ? -dz : 0; sy = Math.abs(dy) < 0.99 ? 0 : dz; sz = Math.abs(dy) < 0.99 ? dx : -dy;
            sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        }
        sx /= sl; sy /= sl; sz /= sl;
        double nx = dy * sz - dz * sy, ny = dz * sx - dx * sz, nz = dx * sy - dy * sx;
        return new double[] {dx, dy, dz, sx, sy, sz, nx, ny, nz, len};
    }

    /** The point {@code along} the axis from the tail and {@code side} across it. */
    private static double[] point(double[] tail, double[] f, double along, double side) {
        return new double[] {tail[0] + f[0] * along + f[3] * side,
                tail[1] + f[1] * along + f[4] * side,
                tail[2] + f[2] * along + f[5] * side};
    }

    /** An offset from {@code at} in the plane of the side (a) and the axis (b). */
    private static double[] offset(double[] at, double[] f, double a, double b) {
        return new double[] {at[0] + f[3] * a + f[0] * b, at[1] + f[4] * a + f[1] * b, at[2] + f[5] * a + f[2] * b};
    }

    private static void corner(Sink out, double[] tail, double[] f, double along, double side, float u, float v,
                               int argb) {
        double[] p = point(tail, f, along, side);
        out.vertex(p[0], p[1], p[2], u, v, argb);
    }

    private static void tri(Sink out, double[] a, int ka, double[] b, int kb, double[] c, int kc) {
        out.vertex(a[0], a[1], a[2], 0f, 0f, ka);
        out.vertex(b[0], b[1], b[2], 0f, 0f, kb);
        out.vertex(c[0], c[1], c[2], 0f, 0f, kc);
    }

    /** A 0xRRGGBB colour with an alpha of 0..1. */
    private static int argb(int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return a << 24 | rgb & 0xFFFFFF;
    }
}
