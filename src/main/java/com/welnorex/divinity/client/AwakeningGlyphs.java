/*
 * Emits the vertices of small flat icons into one VertexConsumer, with each point passed through a
 * fixed Matrix4f at depth zero. The other primitives all end in calls to quad, which writes every
 * shape with both windings. glyph composes those primitives into one icon per ability id, using
 * the static helpers to tell the negative toggle, palette and miracle ids apart from regular ids.
 * Miracle ids map to glyph entries as entry = -10 - id, so miracles 1 to 20 occupy -11 to -30. An
 * instance keeps only its consumer and matrix, so one instance can draw any number of glyphs in
 * turn.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AwakeningAbility;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/**
 * The small vector icons behind each Awakening ability, built from quads, discs, rings,
 * stars and arcs in a shared style, centred on a point and scaled by a single size.
 *
 * <p>Besides the regular ability ids, negative glyph ids are used:
 * <p>{@code -2} leap · {@code -3} divine vision · {@code -4} divine flight ·
 * {@code -5} divine cloak · {@code -6} colour palette · {@code -11} to {@code -30} the miracles.
 */
final class AwakeningGlyphs {

    /**
     * Glyph ids for the leap, vision and flight toggles; like the cloak, each is drawn with a red
     * strike when off.
     */
    static final int LEAP_TOGGLE = -2;
    static final int DIVINE_VISION = -3;
    static final int DIVINE_FLIGHT = -4;
    /** The divine cloak toggle. */
    static final int DIVINE_CLOAK = -5;
    /** The colour-palette wheel; it has no off state. */
    static final int PALETTE = -6;
    /** Base of the miracle entries; miracle {@code n} is {@code MIRACLE - n}. */
    static final int MIRACLE = -10;

    /**
     * True only for the three divine toggles -3, -4 and -5; leap (-2) and the palette (-6) are
     * excluded.
     */
    static boolean divine(int entry) {
        return entry == DIVINE_VISION || entry == DIVINE_FLIGHT || entry == DIVINE_CLOAK;
    }

    /**
     * Accepts -11 down to -30, the entries of miracles 1 to 20; -10 itself falls outside the
     * range.
     */
    static boolean miracle(int entry) {
        return entry <= MIRACLE - 1 && entry >= MIRACLE - 20;
    }

    /**
     * Maps a miracle id to its glyph entry: id 3 gives -10 - 3 = -13.
     */
    static int miracleEntry(int id) {
        return MIRACLE - id;
    }

    /**
     * Inverse of miracleEntry by the same formula: entry -13 gives -10 - (-13) = 3.
     */
    static int miracleId(int entry) {
        return MIRACLE - entry;
    }

    /** The amplified ("heavenly") entries: the divine toggles, the palette and the miracles. */
    static boolean heavenly(int entry) {
        // Leap (-2) is the one toggle left out.
        return divine(entry) || entry == PALETTE || miracle(entry);
    }

    /**
     * Every vertex is written to this consumer after passing through this matrix; these two fields
     * are the instance's only state.
     */
    private final VertexConsumer consumer;
    private final Matrix4f matrix;

    AwakeningGlyphs(VertexConsumer consumer, Matrix4f matrix) {
        this.consumer = consumer;
        this.matrix = matrix;
    }

    /**
     * Sets only the position, at z 0, and the colour of each vertex.
     */
    private void vertex(float x, float y, int argb) {
        consumer.addVertex(matrix, x, y, 0.0F).setColor(argb);
    }

    /** A double-sided quad; corners may be coloured individually to blend between them. */
    void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
              int c1, int c2, int c3, int c4) {
        // Corners go 1-2-3-4 and then 1-4-3-2, the same quad in reverse winding, so it shows from
        // both faces whichever winding is culled; each call adds eight vertices.
        vertex(x1, y1, c1);
        vertex(x2, y2, c2);
        vertex(x3, y3, c3);
        vertex(x4, y4, c4);
        vertex(x1, y1, c1);
        vertex(x4, y4, c4);
        vertex(x3, y3, c3);
        vertex(x2, y2, c2);
    }

    /** A double-sided triangle. */
    void tri(float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        // The third corner is passed twice, so the fourth corner coincides with it and the quad
        // collapses to a triangle.
        quad(x1, y1, x2, y2, x3, y3, x3, y3, color, color, color, color);
    }

    /** A segment of a ring or disc, between two radii, along two angles. */
    void sector(float cx, float cy, float rIn, float rOut, double a0, double a1, int cIn, int cOut) {
        // Uses about one slice per 0.12 radian and at least two: a full turn of 2π ≈ 6.283 gives
        // ceil(52.36) = 53 slices. abs lets a1 lie below a0, in which case the slices run
        // backwards.
        int steps = Math.max(2, (int) Math.ceil(Math.abs(a1 - a0) / 0.12));
        for (int i = 0; i < steps; i++) {
            double t0 = a0 + (a1 - a0) * i / steps;
            double t1 = a0 + (a1 - a0) * (i + 1) / steps;
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            // Each slice runs inner, outer, outer, inner, so cIn colours the inner edge and cOut
            // the outer edge, blending radially between them.
            quad(cx + c0 * rIn, cy + s0 * rIn, cx + c0 * rOut, cy + s0 * rOut,
                    cx + c1 * rOut, cy + s1 * rOut, cx + c1 * rIn, cy + s1 * rIn,
                    cIn, cOut, cOut, cIn);
        }
    }

    void ring(float cx, float cy, float rIn, float rOut, int cIn, int cOut) {
        // A closed band from 0 to 2π, so it gets 53 slices by the rule in sector.
        sector(cx, cy, rIn, rOut, 0.0, Math.PI * 2.0, cIn, cOut);
    }

    void disc(float cx, float cy, float r, int cCenter, int cEdge) {
        // Uses a fixed 28 slices whatever the radius; each quad has its first and last corners at
        // the centre, making a fan triangle shaded from cCenter at the centre to cEdge at the rim.
        int steps = 28;
        for (int i = 0; i < steps; i++) {
            double t0 = (Math.PI * 2.0) * i / steps;
            double t1 = (Math.PI * 2.0) * (i + 1) / steps;
            quad(cx, cy,
                    cx + (float) Math.cos(t0) * r, cy + (float) Math.sin(t0) * r,
                    cx + (float) Math.cos(t1) * r, cy + (float) Math.sin(t1) * r,
                    cx, cy,
                    cCenter, cEdge, cEdge, cCenter);
        }
    }

    /** A filled pie starting at the top and sweeping by {@code fraction} of a full turn. */
    void pie(float cx, float cy, float r, float fraction, int color) {
        // Nothing is drawn for a zero or negative fraction; values above 1 are clamped to a full
        // turn.
        if (fraction <= 0.0F) return;
        double start = -Math.PI / 2.0;
        double end = start + (Math.PI * 2.0) * Math.min(1.0F, fraction);
        // Uses about one slice per 0.15 radian: fraction 0.25 sweeps π/2 ≈ 1.571, giving
        // ceil(10.47) = 11 slices.
        int steps = Math.max(2, (int) Math.ceil((end - start) / 0.15));
        for (int i = 0; i < steps; i++) {
            double t0 = start + (end - start) * i / steps;
            double t1 = start + (end - start) * (i + 1) / steps;
            quad(cx, cy,
                    cx + (float) Math.cos(t0) * r, cy + (float) Math.sin(t0) * r,
                    cx + (float) Math.cos(t1) * r, cy + (float) Math.sin(t1) * r,
                    cx, cy,
                    color, color, color, color);
        }
    }

    /** A thick straight stroke between two points. */
    void line(float x1, float y1, float x2, float y2, float width, int color) {
        float dx = x2 - x1, dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Skips near-zero lengths, which would otherwise be divided by below.
        if (length < 1.0e-4F) return;
        // (nx, ny) is the unit normal scaled to half the width. From (0,0) to (10,0) at width 2
        // this gives (0, 1), so the corners sit at y = ±1. The ends are square, with no caps.
        float nx = -dy / length * width * 0.5F;
        float ny = dx / length * width * 0.5F;
        quad(x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny,
                color, color, color, color);
    }

    /** A stroked circular arc. */
    void arc(float cx, float cy, float r, double a0, double a1, float width, int color) {
        // The band spans width/2 on either side of r: r 10 with width 2 fills radii 9 to 11.
        sector(cx, cy, r - width * 0.5F, r + width * 0.5F, a0, a1, color, color);
    }

    /**
     * Draws the icon for {@code ability} (an {@code AwakeningAbility} id, or one of the negative
     * glyph ids) centred on {@code (cx, cy)} at scale {@code s}.
     */
    void glyph(int ability, float cx, float cy, float s, int color, boolean toggleOn) {
        // The stroke width tracks the size but stays at least 1.2: s = 20 gives 3.2, while s = 5
        // gives 0.8, which is raised to 1.2.
        float w = Math.max(1.2F, s * 0.16F);
        // Toggles are struck through when they're off.
        if (ability == LEAP_TOGGLE) {
            // An up arrow and a down arrow over the ground.
            line(cx - 0.35F * s, cy + 0.55F * s, cx - 0.35F * s, cy - 0.45F * s, w, color);
            // The up arrow's head sits at the top of its shaft. The down arrow's head sits below
            // its thicker shaft.
            tri(cx - 0.62F * s, cy - 0.2F * s, cx - 0.08F * s, cy - 0.2F * s,
                    cx - 0.35F * s, cy - 0.7F * s, color);
            line(cx + 0.35F * s, cy - 0.55F * s, cx + 0.35F * s, cy + 0.35F * s, w * 1.4F, color);
            tri(cx + 0.62F * s, cy + 0.2F * s, cx + 0.08F * s, cy + 0.2F * s,
                    cx + 0.35F * s, cy + 0.7F * s, color);
            line(cx - 0.75F * s, cy + 0.82F * s, cx + 0.75F * s, cy + 0.82F * s, w * 0.8F, color);
            // Every toggle uses the same strike: a diagonal from top-left to bottom-right at 1.3
            // times the stroke width in a fixed red, issued after the icon's other shapes. The
            // palette, miracle and regular-ability branches never read toggleOn.
            if (!toggleOn) line(cx - 0.8F * s, cy - 0.8F * s, cx + 0.8F * s, cy + 0.8F * s, w * 1.3F, 0xFFE0453A);
            return;
        }
        if (ability == DIVINE_VISION) {
            // An eye with its iris, pupil and lashes.
            arc(cx, cy + 0.55F * s, 0.95F * s, Math.PI * 1.18, Math.PI * 1.82, w, color);
            // The upper lid is an arc of a circle centred 0.55s below the eye, spanning 1.18π to
            // 1.82π. This lower lid mirrors it from a centre 0.55s above.
            arc(cx, cy - 0.55F * s, 0.95F * s, Math.PI * 0.18, Math.PI * 0.82, w, color);
            // ANDing with 0xA0FFFFFF keeps the RGB and masks the alpha with 0xA0: opaque
            // 0xFFC0A020 becomes 0xA0C0A020, so the iris fades toward its rim. The same masking
            // pattern sets translucency throughout the glyphs.
            disc(cx, cy, 0.3F * s, color, color & 0xA0FFFFFF);
            disc(cx, cy, 0.12F * s, 0xFF101018, 0xFF101018);
            for (int i = 0; i < 5; i++) {
                // Five lashes fan over 1.15π to 1.85π in steps of 0.175π, running from 0.62s to
                // 0.92s out from the centre.
                double a = Math.PI * (1.15 + 0.175 * i);
                line(cx + (float) Math.cos(a) * 0.62F * s, cy + (float) Math.sin(a) * 0.62F * s,
                        cx + (float) Math.cos(a) * 0.92F * s, cy + (float) Math.sin(a) * 0.92F * s,
                        w * 0.7F, color);
            }
            if (!toggleOn) line(cx - 0.8F * s, cy - 0.8F * s, cx + 0.8F * s, cy + 0.8F * s, w * 1.3F, 0xFFE0453A);
            return;
        }
        if (ability == DIVINE_CLOAK) {
            // A hooded cloak with a rippling hem and faint wind streaks.
            arc(cx, cy - 0.62F * s, 0.42F * s, Math.PI * 1.05, Math.PI * 1.95, w * 0.8F,
                    color & 0x80FFFFFF);
            // top is the hood's peak and hem the bottom edge; folds sets how many bumps the hem
            // has.
            float top = cy - 0.55F * s, hem = cy + 0.78F * s;
            int folds = 4;
            // The hem, its folds waving side to side.
            float prevX = cx - 0.8F * s, prevY = hem;
            for (int i = 1; i <= 8; i++) {
                float t = i / 8.0F;
                float x = cx - 0.8F * s + 1.6F * s * t;
                // |sin| over four half-periods lifts the hem into four bumps of height 0.1s: at t
                // = 1/8 the lift is the full 0.1s, and at t = 1/4 it is zero.
                float y = hem - 0.1F * s * (float) Math.abs(Math.sin(t * Math.PI * folds));
                line(prevX, prevY, x, y, w, color);
                prevX = x;
                prevY = y;
            }
            // The outline, rising from the hem over the shoulders.
            float px = cx - 0.8F * s, py = hem;
            for (int i = 1; i <= 16; i++) {
                float t = i / 16.0F;
                float x = cx - 0.8F * s + 1.6F * s * t;
                float u = 2.0F * t - 1.0F;
                // u runs from -1 to 1 across the width, and (1 - u²)^0.6 rises from 0 at the edges
                // to 1 at t = 0.5, so y climbs from hem to top and back. max keeps the base from
                // dipping below zero through rounding, since pow of a negative number with
                // exponent 0.6 gives NaN.
                float y = hem - (hem - top) * (float) Math.pow(Math.max(0.0F, 1.0F - u * u), 0.6);
                line(px, py, x, y, w * 1.1F, color);
                px = x;
                py = y;
            }
            // The wind past it.
            for (int i = 0; i < 3; i++) {
                // Places three streaks at -0.4s, 0 and 0.4s, with their bottoms slanting 0.06s
                // outward per step away from the middle one.
                float x = cx + (-0.4F + 0.4F * i) * s;
                line(x, cy - 0.05F * s, x + 0.06F * s * (i - 1), hem - 0.08F * s,
                        w * 0.6F, color & 0xA0FFFFFF);
            }
            if (!toggleOn) line(cx - 0.8F * s, cy - 0.8F * s, cx + 0.8F * s, cy + 0.8F * s, w * 1.3F, 0xFFE0453A);
            return;
        }
        if (ability == PALETTE) {
            // A painter's palette with its thumb hole and dabs of paint, under a star.
            float px = cx - 0.05F * s;
            disc(px, cy, 0.82F * s, color & 0x50FFFFFF, color & 0x30FFFFFF);
            ring(px, cy, 0.74F * s, 0.86F * s, color, color);
            // This dark fill is fixed regardless of color and forms the thumb hole.
            disc(px + 0.38F * s, cy + 0.34F * s, 0.17F * s, 0xFF101018, 0xFF101018);
            int[] dabs = {0xFFE85050, 0xFFF0C040, 0xFF60C860, 0xFF5080F0, 0xFFC060E0};
            for (int i = 0; i < dabs.length; i++) {
                // Each dab sits 0.48s from the palette centre, at angles 0.85π to 1.93π in steps
                // of 0.27π. Its centre is forced opaque with | 0xFF000000, and its edge alpha is
                // ANDed with 0xC0.
                double a = Math.PI * (0.85 + 0.27 * i);
                disc(px + (float) Math.cos(a) * 0.48F * s, cy + (float) Math.sin(a) * 0.48F * s, 0.13F * s,
                        dabs[i] | 0xFF000000, dabs[i] & 0xC0FFFFFF);
            }
            star(cx + 0.72F * s, cy - 0.7F * s, 0.28F * s, color);
            return;
        }
        if (miracle(ability)) {
            // Miracles 1 to 3 have their own drawings; ids 4 to 20 fall through to the plain star.
            switch (miracleId(ability)) {
                case 1 -> {
                    // A rayed sun over two arcs.
                    disc(cx, cy - 0.25F * s, 0.3F * s, color, color & 0x60FFFFFF);
                    for (int i = 0; i < 9; i++) {
                        // Nine rays cover π to 2π in eighths, the half where sine is negative, so
                        // they sit on the low-y side of the sun. They alternate long (0.9s) and
                        // short (0.68s), each starting 0.42s out.
                        double a = Math.PI * (1.0 + i / 8.0);
                        float r0 = 0.42F * s;
                        float r1 = (i % 2 == 0 ? 0.9F : 0.68F) * s;
                        line(cx + (float) Math.cos(a) * r0, cy - 0.25F * s + (float) Math.sin(a) * r0,
                                cx + (float) Math.cos(a) * r1, cy - 0.25F * s + (float) Math.sin(a) * r1,
                                w * 0.8F, color);
                    }
                    arc(cx - 0.32F * s, cy + 0.25F * s, 0.38F * s, Math.PI * 0.15, Math.PI * 0.85, w * 1.2F, color);
                    arc(cx + 0.32F * s, cy + 0.25F * s, 0.38F * s, Math.PI * 0.15, Math.PI * 0.85, w * 1.2F, color);
                }
                case 2 -> {
                    // A star with a tapering streak rising to a glow.
                    star(cx - 0.62F * s, cy + 0.5F * s, 0.42F * s, color);
                    float bx0 = cx - 0.5F * s, by0 = cy + 0.38F * s;
                    float bx1 = cx + 0.85F * s, by1 = cy - 0.72F * s;
                    // (nx, ny) is perpendicular to the streak from (bx0, by0) to (bx1, by1),
                    // scaled to 0.11s. The quad extends 0.11s to each side at the star end and 0.4
                    // of that, 0.044s, at the glow end, where it fades to alpha 0x70.
                    float nx = by1 - by0, ny = -(bx1 - bx0);
                    float n = (float) Math.sqrt(nx * nx + ny * ny);
                    nx = nx / n * 0.11F * s;
                    ny = ny / n * 0.11F * s;
                    quad(bx0 + nx, by0 + ny, bx0 - nx, by0 - ny,
                            bx1 - nx * 0.4F, by1 - ny * 0.4F, bx1 + nx * 0.4F, by1 + ny * 0.4F,
                            color, color, color & 0x70FFFFFF, color & 0x70FFFFFF);
                    disc(cx + 0.55F * s, cy - 0.48F * s, 0.2F * s, color & 0x90FFFFFF, color & 0x10FFFFFF);
                }
                case 3 -> {
                    // Three rising blocks, each more opaque, and an arrow above them.
                    for (int i = 0; i < 3; i++) {
                        // Each block steps 0.5s right and 0.28s toward lower y from the one
                        // before.
                        float bx = cx - 0.75F * s + i * 0.5F * s;
                        float by = cy + 0.55F * s - i * 0.28F * s;
                        float half = 0.22F * s;
                        // The mask rises with i, giving 0x60FFFFFF, 0x90FFFFFF and 0xC0FFFFFF, so
                        // alpha steps from 0x60 to 0xC0. The int sum wraps into the sign bit, but
                        // the bit pattern is still the intended one.
                        quad(bx - half, by - half, bx - half, by + half, bx + half, by + half, bx + half, by - half,
                                color & (0x60FFFFFF + i * 0x30000000), color & (0x60FFFFFF + i * 0x30000000),
                                color & (0x60FFFFFF + i * 0x30000000), color & (0x60FFFFFF + i * 0x30000000));
                        line(bx - half, by - half, bx + half, by - half, w * 0.6F, color);
                    }
                    line(cx - 0.2F * s, cy - 0.55F * s, cx + 0.75F * s, cy - 0.55F * s, w, color);
                    tri(cx + 0.9F * s, cy - 0.55F * s, cx + 0.62F * s, cy - 0.75F * s,
                            cx + 0.62F * s, cy - 0.35F * s, color);
                }
                default -> star(cx, cy, 0.7F * s, color);
            }
            return;
        }
        if (ability == DIVINE_FLIGHT) {
            // A curved wing with feathers hanging from it, over speed lines.
            float sx = cx + 0.75F * s, sy = cy + 0.08F * s;   // start of the curve
            float kx = cx + 0.22F * s, ky = cy - 0.85F * s;   // control point
            float tx = cx - 0.45F * s, ty = cy - 0.52F * s;   // end of the curve
            float px = sx, py = sy;
            for (int i = 1; i <= 10; i++) {
                float t = i / 10.0F;
                // Samples a quadratic Bézier from (sx, sy) past the control point (kx, ky) to (tx,
                // ty) at ten steps. The stroke tapers from 1.81w on the first segment to w on the
                // last.
                float qx = (1 - t) * (1 - t) * sx + 2 * (1 - t) * t * kx + t * t * tx;
                float qy = (1 - t) * (1 - t) * sy + 2 * (1 - t) * t * ky + t * t * ty;
                line(px, py, qx, qy, w * (1.9F - 0.9F * t), color);
                px = qx;
                py = qy;
            }
            for (int i = 0; i < 5; i++) {
                // Feathers hang at t = 0.1, 0.3, 0.5, 0.7 and 0.9 along the curve. The normalised
                // direction (0.3 - t, 1) leans toward +x at t = 0.1 (dx 0.2) and toward -x at t =
                // 0.9 (dx -0.6), while the length grows from 0.56s to 1.04s.
                float t = 0.1F + 0.2F * i;
                float rx = (1 - t) * (1 - t) * sx + 2 * (1 - t) * t * kx + t * t * tx;
                float ry = (1 - t) * (1 - t) * sy + 2 * (1 - t) * t * ky + t * t * ty;
                float dx = 0.3F - 1.0F * t, dy = 1.0F;
                float n = (float) Math.sqrt(dx * dx + dy * dy);
                dx /= n;
                dy /= n;
                float length = s * (0.5F + 0.6F * t), half = s * 0.12F;
                float ex = rx + dx * length, ey = ry + dy * length;
                float mx = rx + dx * length * 0.7F, my = ry + dy * length * 0.7F;
                // The first quad runs root corner, shoulder at 70% of the length, tip, then the
                // opposite shoulder. The second, a triangle, closes the root corner, the opposite
                // shoulder and the other root corner, so together they form a five-sided feather
                // 0.24s wide.
                quad(rx - dy * half, ry + dx * half, mx - dy * half, my + dx * half, ex, ey, mx + dy * half, my - dx * half, color, color, color, color);
                quad(rx - dy * half, ry + dx * half, mx + dy * half, my - dx * half, rx + dy * half, ry - dx * half, rx + dy * half, ry - dx * half, color, color, color, color);
            }
            for (int i = 0; i < 2; i++) {
                // Two speed lines sit 0.18s apart below the wing, the lower one starting 0.3s
                // further right.
                float y = cy + (0.74F + 0.18F * i) * s;
                line(cx - (0.2F - 0.3F * i) * s, y, cx + 0.9F * s, y, w * 0.6F, color & 0x90FFFFFF);
            }
            if (!toggleOn) line(cx - 0.8F * s, cy - 0.8F * s, cx + 0.8F * s, cy + 0.8F * s, w * 1.3F, 0xFFE0453A);
            return;
        }
        // Every branch above returns, so only ids that match none of them reach
        // AwakeningAbility.byId.
        switch (AwakeningAbility.byId(ability)) {
            case ENERGY_RELEASE -> {
                disc(cx, cy, 0.24F * s, color, color);
                ring(cx, cy, 0.30F * s, 0.36F * s, color & 0x80FFFFFF, color & 0x20FFFFFF);
                for (int i = 0; i < 8; i++) {
                    // Eight rays sit 45° apart, offset 22.5° from the axes; the even-numbered rays
                    // are longer (0.95s) and thicker.
                    double a = i * Math.PI / 4 + Math.PI / 8;
                    float r0 = 0.42F * s, r1 = (i % 2 == 0 ? 0.95F : 0.7F) * s;
                    line(cx + (float) Math.cos(a) * r0, cy + (float) Math.sin(a) * r0,
                            cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                            w * (i % 2 == 0 ? 1.1F : 0.8F), color);
                }
            }
            case ATTRACTION -> {
                // A magnet drawing in three orbs.
                arc(cx - 0.3F * s, cy, 0.42F * s, Math.PI / 2, Math.PI * 1.5, w * 1.6F, color);
                line(cx - 0.3F * s, cy - 0.42F * s, cx + 0.05F * s, cy - 0.42F * s, w * 1.6F, color);
                line(cx - 0.3F * s, cy + 0.42F * s, cx + 0.05F * s, cy + 0.42F * s, w * 1.6F, color);
                for (int i = 0; i < 3; i++) {
                    float y = cy + (i - 1) * 0.36F * s;
                    // The orbs sit at -0.36s, 0 and 0.36s in y; the middle one (i = 1) is pushed
                    // 0.12s further right.
                    float x = cx + (0.55F + 0.12F * (i % 2)) * s;
                    disc(x, y, 0.12F * s, color, color);
                    line(x - 0.16F * s, y, x - 0.42F * s, y, w * 0.6F, color & 0x90FFFFFF);
                }
            }
            case ORB_BARRAGE -> {
                // Three orbs with trailing streaks, a star on the leading one.
                float[][] orbs = {{0.55F, -0.45F, 0.20F}, {0.15F, 0.00F, 0.17F}, {-0.25F, 0.45F, 0.14F}};
                for (float[] o : orbs) {
                    float x = cx + o[0] * s, y = cy + o[1] * s;
                    disc(x, y, o[2] * s, color, color & 0xA0FFFFFF);
                    line(x - o[2] * s * 1.1F, y + o[2] * s * 0.6F, x - 0.75F * s, y + 0.42F * s, w * 0.7F, color & 0x80FFFFFF);
                }
                // The star shares the leading orb's centre.
                star(cx + 0.55F * s, cy - 0.45F * s, 0.32F * s, color);
            }
            case ENERGY_ORB -> {
                // The 0x00FFFFFF mask drops alpha to zero, so the halo fades out completely at its
                // rim.
                disc(cx, cy - 0.18F * s, 0.62F * s, color & 0x30FFFFFF, color & 0x00FFFFFF);
                disc(cx, cy - 0.18F * s, 0.36F * s, color, color & 0x90FFFFFF);
                ring(cx, cy - 0.18F * s, 0.40F * s, 0.47F * s, color, color & 0x40FFFFFF);
                // Two arcs curling around the orb.
                arc(cx - 0.05F * s, cy - 0.1F * s, 0.72F * s, Math.PI * 0.55, Math.PI * 0.95, w * 1.2F, color);
                arc(cx + 0.05F * s, cy - 0.1F * s, 0.72F * s, Math.PI * 0.05, Math.PI * 0.45, w * 1.2F, color);
                star(cx + 0.55F * s, cy - 0.72F * s, 0.18F * s, color);
                star(cx - 0.6F * s, cy - 0.55F * s, 0.12F * s, color);
            }
            case DIVINE_LASER -> {
                // A glowing source at the left firing a tapering beam, with a flash at its origin.
                disc(cx - 0.60F * s, cy, 0.30F * s, color, color & 0x40FFFFFF);
                // The beam is 0.32s tall at the source and narrows to 0.2s at the tip, where it
                // fades to alpha 0x60.
                quad(cx - 0.60F * s, cy - 0.16F * s, cx - 0.60F * s, cy + 0.16F * s,
                        cx + 0.90F * s, cy + 0.10F * s, cx + 0.90F * s, cy - 0.10F * s,
                        color, color, color & 0x60FFFFFF, color & 0x60FFFFFF);
                line(cx + 0.55F * s, cy - 0.45F * s, cx + 0.75F * s, cy - 0.20F * s, w * 0.7F, color);
                line(cx + 0.55F * s, cy + 0.45F * s, cx + 0.75F * s, cy + 0.20F * s, w * 0.7F, color);
                star(cx - 0.60F * s, cy, 0.50F * s, color);
            }
        }
    }

    /** A four-point star, for accents and cores. */
    void star(float cx, float cy, float r, int color) {
        // Each point is a thin triangle whose base reaches 0.22r on either side of the centre: r
        // 10 gives bases 4.4 wide and points 10 out.
        float t = r * 0.22F;
        tri(cx - t, cy, cx + t, cy, cx, cy - r, color);
        tri(cx - t, cy, cx + t, cy, cx, cy + r, color);
        tri(cx, cy - t, cx, cy + t, cx - r, cy, color);
        tri(cx, cy - t, cx, cy + t, cx + r, cy, color);
    }
}
