package com.welnorex.divinity.entity.colossus;

import java.util.Arrays;

/**
 * Paints a Colossus texture from its {@link ColossusShape}: each box either copies its faces from a
 * region of a vanilla donor texture or is painted procedurally.
 *
 * <p>The composed atlas holds {@code k} pixels per texture unit, where {@code k} follows the donor's
 * resolution.</p>
 */
@SuppressWarnings("java:S6218")
public final class ColossusSkin {

    /** Vanilla's texture atlas width, in pixels. Parts, bands and eye cubes are authored against it. */
    public static final int UNITS = 64;

    private ColossusSkin() {}

    /**
     * argb is row-major, with pixel (x, y) at y * width + x, packed as 0xAARRGGBB.
     */
    public record Image(int width, int height, int[] argb) {
        public int get(int x, int y) {
            return argb[y * width + x];
        }
    }

    /** @param vanilla {@code vw * vh} vanilla pixels, in the donor's own resolution */
    public static Image compose(ColossusShape shape, int[] vanilla, int vw, int vh) {
        return compose(new ColossusShape[] { shape }, vanilla, vw, vh);
    }

    /**
     * @param vanilla {@code vw * vh} vanilla pixels, in the donor's own resolution
     */
    public static Image compose(ColossusShape[] shapes, int[] vanilla, int vw, int vh) {
        // Only the first shape sets the atlas size. Later shapes paint into the same w by h atlas,
        // and any of their pixels past its right or bottom edge are dropped by the painters'
        // bounds checks. An empty array throws here.
        ColossusShape shape = shapes[0];
        int k = Math.max(1, vw / UNITS);
        // Re-read the donor at UNITS * k wide and a whole number of units high, so every unit is a
        // k by k block; a donor already that size is used as is.
        int sw = UNITS * k;
        // The donor height is rounded down to a whole number of k-pixel units, never below one
        // unit. For a 200 by 101 donor, k is 3, so it is resampled to 192 by 99.
        int sh = Math.max(k, vh / k * k);
        int[] src = vanilla;
        if (vw != sw || vh != sh) {
            src = resample(vanilla, vw, vh, sw, sh);
        }
        Source s = new Source(src, sw, sh, k);
        int w = shape.texWidth * k;
        int h = shape.texHeight * k;
        int[] out = new int[w * h];
        // Boxes are painted in shape, part and box order, and a later box overwrites atlas pixels
        // an earlier one already set.
        for (int shapeIdx = 0; shapeIdx < shapes.length; shapeIdx++) {
        for (ColossusShape.Part part : shapes[shapeIdx].parts()) {
            int n = 0;
            for (ColossusShape.Box box : part.boxes()) {
                // The seed depends on shape index, part index and box order, so boxes copying the
                // same donor region get their own row shifts.
                int seed = shapeIdx * 997 + part.index * 31 + n++;
                if (box.skin() instanceof ColossusShape.FromVanilla from) {
                    copy(s, out, w, k, box, from, seed);
                } else if (box.skin() instanceof ColossusShape.Face face) {
                    // The full copy paints all six faces first, and only then does copyFront
                    // overwrite the front face, so this order matters.
                    copy(s, out, w, k, box, face.from(), seed);
                    copyFront(s, out, w, k, box, face);
                } else if (box.skin() instanceof ColossusShape.Turned turned) {
                    copyTurned(s, out, w, k, box, turned.from());
                } else if (box.skin() instanceof ColossusShape.Painted painted) {
                    paint(out, w, k, box, painted);
                }
            }
        }
        }
        return new Image(w, h, out);
    }

    /**
     * A glow layer for one face region: every opaque, dark pixel in rows {@code rowFrom} to
     * {@code rowTo} of the region is set to {@code argb}; everything else stays transparent.
     *
     * @param argb colour written for each matching pixel
     */
    public static Image glow(Image skin, int texUnits, int fu, int fv, int fw, int rowFrom, int rowTo,
                             int argb) {
        int k = Math.max(1, skin.width() / texUnits);
        int[] out = new int[skin.argb().length];
        for (int y = (fv + rowFrom) * k; y < (fv + rowTo) * k && y < skin.height(); y++) {
            for (int x = fu * k; x < (fu + fw) * k && x < skin.width(); x++) {
                int c = skin.get(x, y);
                int lum = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
                // Opaque means alpha above 128, and dark means the average of red, green and blue
                // is below 115. Rows count from fv, the top of the region.
                if ((c >>> 24) > 128 && lum < 115) {
                    out[y * skin.width() + x] = argb;
                }
            }
        }
        return new Image(skin.width(), skin.height(), out);
    }

    /**
     * {@link #glow} plus every {@link ColossusShape.Paint#SOUL} pixel, copied as it is in the skin.
     */
    public static Image glow(Image skin, int texUnits, int fu, int fv, int fw, int rowFrom, int rowTo,
                             int argb, ColossusShape[] shapes) {
        Image eyes = glow(skin, texUnits, fu, fv, fw, rowFrom, rowTo, argb);
        int k = Math.max(1, skin.width() / texUnits);
        // The SOUL pixels are written into the first glow's own array, and that same image is
        // returned.
        int[] out = eyes.argb();
        for (ColossusShape shape : shapes) {
        for (ColossusShape.Part part : shape.parts()) {
            for (ColossusShape.Box box : part.boxes()) {
                if (!(box.skin() instanceof ColossusShape.Painted p) || p.paint() != ColossusShape.Paint.SOUL) {
                    continue;
                }
                for (int[] f : faces(box.u(), box.v(), box.w(), box.h(), box.d())) {
                    for (int y = f[1] * k; y < (f[1] + f[3]) * k && y < skin.height(); y++) {
                        for (int x = f[0] * k; x < (f[0] + f[2]) * k && x < skin.width(); x++) {
                            out[y * skin.width() + x] = skin.get(x, y);
                        }
                    }
                }
            }
        }
        }
        return eyes;
    }

    /**
     * A glow layer from the strongly red pixels of one region, lifted brighter, plus every pixel painted
     * with {@code paint}, copied as it is in the skin.
     */
    public static Image glowPainted(Image skin, int texUnits, ColossusShape[] shapes, ColossusShape.Paint paint,
                                    int fu, int fv, int fw, int fh) {
        int k = Math.max(1, skin.width() / texUnits);
        int[] out = new int[skin.argb().length];
        for (int y = fv * k; y < (fv + fh) * k && y < skin.height(); y++) {
            for (int x = fu * k; x < (fu + fw) * k && x < skin.width(); x++) {
                int c = skin.get(x, y);
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                // Strongly red means opaque, red above 90 and red more than twice green. Red is
                // lifted by 60 up to 255, and half of green goes into both green and blue: (120,
                // 40, any blue) becomes (180, 20, 20).
                if ((c >>> 24) > 128 && r > 90 && r > g * 2) {
                    out[y * skin.width() + x] = 0xFF000000
                        | (Math.min(255, r + 60) << 16)
                        | ((g / 2) << 8)
                        | g / 2;
                }
            }
        }
        for (ColossusShape shape : shapes) {
        for (ColossusShape.Part part : shape.parts()) {
            for (ColossusShape.Box box : part.boxes()) {
                if (!(box.skin() instanceof ColossusShape.Painted p) || p.paint() != paint) {
                    continue;
                }
                for (int[] f : faces(box.u(), box.v(), box.w(), box.h(), box.d())) {
                    for (int y = f[1] * k; y < (f[1] + f[3]) * k && y < skin.height(); y++) {
                        for (int x = f[0] * k; x < (f[0] + f[2]) * k && x < skin.width(); x++) {
                            out[y * skin.width() + x] = skin.get(x, y);
                        }
                    }
                }
            }
        }
        }
        return new Image(skin.width(), skin.height(), out);
    }

    /**
     * A glow layer from the dark pixels of the given faces: each dark pixel is tinted {@code argb},
     * turning toward a pale core the deeper it lies inside its dark patch; when {@code k > 1} the
     * outermost ring of a patch is left out. Every {@link ColossusShape.Paint#MAW} pixel is then lit in
     * {@code argb}, brighter where its green channel is stronger.
     */
    public static Image glowDark(Image skin, int texUnits, int[][] faces, int argb, ColossusShape[] shapes) {
        int k = Math.max(1, skin.width() / texUnits);
        int[] out = new int[skin.argb().length];
        int gr = (argb >> 16) & 0xFF;
        int gg = (argb >> 8) & 0xFF;
        int gb = argb & 0xFF;
        for (int[] f : faces) {
            int x0 = f[0] * k, y0 = f[1] * k;
            int fw = Math.min(f[2] * k, skin.width() - x0), fh = Math.min(f[3] * k, skin.height() - y0);
            // A face lying past the image's right or bottom edge gets a zero-size mask and paints
            // nothing.
            boolean[] dark = new boolean[Math.max(0, fw * fh)];
            for (int y = 0; y < fh; y++) {
                for (int x = 0; x < fw; x++) {
                    int c = skin.get(x0 + x, y0 + y);
                    int bright = Math.max((c >> 16) & 0xFF, Math.max((c >> 8) & 0xFF, c & 0xFF));
                    dark[y * fw + x] = (c >>> 24) > 128 && bright < 100;
                }
            }
            // k 1 gives reach 1, k 2 gives 3 and k 4 gives 6. Cells outside the face count as
            // non-dark, so depth 0 also marks pixels at the face edge.
            int reach = Math.max(1, k * 3 / 2);
            for (int y = 0; y < fh; y++) {
                for (int x = 0; x < fw; x++) {
                    if (!dark[y * fw + x]) {
                        continue;
                    }
                    // Depth is the square (Chebyshev) distance to the nearest non-dark pixel, capped at reach.
                    int depth = reach;
                    for (int d = 1; d <= reach && depth == reach; d++) {
                        for (int j = -d; j <= d && depth == reach; j++) {
                            for (int i = -d; i <= d; i++) {
                                int xx = x + i, yy = y + j;
                                if (xx < 0 || yy < 0 || xx >= fw || yy >= fh || !dark[yy * fw + xx]) {
                                    depth = d - 1;
                                    break;
                                }
                            }
                        }
                    }
                    // With k of 1, every pixel of a patch at most two pixels across in either
                    // direction has depth 0. Dropping the ring there would drop the whole patch,
                    // so only k above 1 skips it.
                    if (depth == 0 && k > 1) {
                        continue;
                    }
                    float t = Math.min(1f, depth / (float) reach);
                    int r;
                    int g;
                    int b;
                    // For the outer half of the depth range the tint stays between 80% and full
                    // glow colour. It then blends toward the pale core (236, 255, 150), reaching
                    // it only at full reach.
                    if (t < 0.5f) {
                        float e = 0.8f + 0.4f * t;
                        r = Math.round(gr * e);
                        g = Math.round(gg * e);
                        b = Math.round(gb * e);
                    } else {
                        float h = (t - 0.5f) * 2f;
                        r = Math.round(gr + (236 - gr) * h);
                        g = Math.round(gg + (255 - gg) * h);
                        b = Math.round(gb + (150 - gb) * h);
                    }
                    out[(y0 + y) * skin.width() + x0 + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
        // MAW paint glows in the glow colour, brighter where its green channel is stronger.
        for (ColossusShape shape : shapes) {
        for (ColossusShape.Part part : shape.parts()) {
            for (ColossusShape.Box box : part.boxes()) {
                if (!(box.skin() instanceof ColossusShape.Painted p) || p.paint() != ColossusShape.Paint.MAW) {
                    continue;
                }
                for (int[] f : faces(box.u(), box.v(), box.w(), box.h(), box.d())) {
                    for (int y = f[1] * k; y < (f[1] + f[3]) * k && y < skin.height(); y++) {
                        for (int x = f[0] * k; x < (f[0] + f[2]) * k && x < skin.width(); x++) {
                            int c = skin.get(x, y);
                            // The MAW paint's green is at most 92, reached at a face's centre at
                            // full shade, so such a texel glows at full strength. Green 46 gives
                            // shine 0.4375.
                            float g = ((c >> 8) & 0xFF) / 92f;
                            float shine = 0.25f + 0.75f * Math.min(1f, g * g);
                            out[y * skin.width() + x] = 0xFF000000
                                | (Math.round(gr * shine) << 16)
                                | (Math.round(gg * shine) << 8)
                                | Math.round(gb * shine);
                        }
                    }
                }
            }
        }
        }
        return new Image(skin.width(), skin.height(), out);
    }

    /**
     * Integer nearest-neighbour upscale by {@code f}.
     */
    public static int[] upscale(int[] px, int w, int h, int f) {
        if (f <= 1) {
            // For f of 1 or less the input array itself is returned, not a copy, so writes to the
            // result reach the caller's pixels.
            return px;
        }
        int ow = w * f;
        int[] out = new int[ow * (h * f)];
        for (int y = 0; y < h * f; y++) {
            for (int x = 0; x < ow; x++) {
                out[y * ow + x] = px[(y / f) * w + x / f];
            }
        }
        return out;
    }

    /**
     * A glow layer from the light pixels of the given faces: light pixels shade from {@code rim} at
     * their edge to {@code core} inside, and a fading {@code rim} halo reaches up to {@code halo} units
     * beyond them. Every {@link ColossusShape.Paint#VOID} pixel is then lit in {@code rim}, brighter
     * where its blue channel is stronger.
     */
    public static Image glowLight(Image skin, int texUnits, int[][] faces, int core, int rim, float halo,
                                  ColossusShape[] shapes) {
        int k = Math.max(1, skin.width() / texUnits);
        int[] out = new int[skin.argb().length];
        // Even a halo of 0 reaches one pixel. A halo of 1 at k 2 reaches 2 pixels.
        int reachHalo = Math.max(1, Math.round(halo * k));
        for (int[] f : faces) {
            int x0 = f[0] * k, y0 = f[1] * k;
            int fw = Math.min(f[2] * k, skin.width() - x0), fh = Math.min(f[3] * k, skin.height() - y0);
            boolean[] light = new boolean[Math.max(0, fw * fh)];
            for (int y = 0; y < fh; y++) {
                for (int x = 0; x < fw; x++) {
                    int c = skin.get(x0 + x, y0 + y);
                    light[y * fw + x] = (c >>> 24) > 128
                        && Math.min((c >> 16) & 0xFF, Math.min((c >> 8) & 0xFF, c & 0xFF)) > 190;
                }
            }
            int reach = Math.max(1, k / 2);
            for (int y = 0; y < fh; y++) {
                for (int x = 0; x < fw; x++) {
                    boolean in = light[y * fw + x];
                    int most = in ? reach : reachHalo;
                    int d = most;
                    outer:
                    for (int r = 1; r <= most; r++) {
                        for (int j = -r; j <= r; j++) {
                            for (int i = -r; i <= r; i++) {
                                int xx = x + i, yy = y + j;
                                boolean other = xx >= 0 && yy >= 0 && xx < fw && yy < fh && light[yy * fw + xx];
                                if (in ? !other : other) {
                                    d = r - 1;
                                    break outer;
                                }
                            }
                        }
                    }
                    int c;
                    if (in) {
                        // A light pixel moves (d + 1) / (reach + 1) of the way from rim to core,
                        // so the core is never fully reached. At k 2, reach is 1: edge pixels sit
                        // halfway and inner ones two thirds of the way.
                        c = mix(rim, core, Math.min(1f, (d + 1) / (float) (reach + 1)));
                    } else if (d < most) {
                        // The halo fades with distance and is capped at three quarters of rim.
                        // With most 2, the pixel next to a light patch gets 0.5 of rim and the one
                        // after it 0.25. It stays inside the face rectangle, since only pixels
                        // there are looked at.
                        c = scaled(rim, (1f - (d + 1) / (float) (most + 1)) * 0.75f);
                    } else {
                        continue;
                    }
                    out[(y0 + y) * skin.width() + x0 + x] = c;
                }
            }
        }
        for (ColossusShape shape : shapes) {
        for (ColossusShape.Part part : shape.parts()) {
            for (ColossusShape.Box box : part.boxes()) {
                if (!(box.skin() instanceof ColossusShape.Painted p) || p.paint() != ColossusShape.Paint.VOID) {
                    continue;
                }
                for (int[] f : faces(box.u(), box.v(), box.w(), box.h(), box.d())) {
                    for (int y = f[1] * k; y < (f[1] + f[3]) * k && y < skin.height(); y++) {
                        for (int x = f[0] * k; x < (f[0] + f[2]) * k && x < skin.width(); x++) {
                            int c = skin.get(x, y);
                            // The VOID paint's blue is at most 128, reached at a face's centre at
                            // full shade. Blue 64 gives a factor of 0.2 + 0.8 * 0.25, which is
                            // 0.4.
                            float b = (c & 0xFF) / 128f;
                            out[y * skin.width() + x] = scaled(rim, 0.2f + 0.8f * Math.min(1f, b * b));
                        }
                    }
                }
            }
        }
        }
        return new Image(skin.width(), skin.height(), out);
    }

    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // mix and scaled always write full alpha whatever the inputs carry, so faint halo pixels
        // are dim but opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static int scaled(int a, float t) {
        return 0xFF000000 | (Math.round(((a >> 16) & 0xFF) * t) << 16)
            | (Math.round(((a >> 8) & 0xFF) * t) << 8)
            | Math.round((a & 0xFF) * t);
    }

    /**
     * A skin composed from a flat-colour donor of one {@link #UNITS}-square atlas.
     */
    public static Image fallback(ColossusShape[] shapes, int argb) {
        int[] flat = new int[UNITS * UNITS];
        Arrays.fill(flat, argb);
        // A 64 by 64 donor gives k of 1, so no resampling happens.
        return compose(shapes, flat, UNITS, UNITS);
    }

    private record Source(int[] px, int w, int h, int k) {
        /** Sub-pixel {@code (subX, subY)} of texture unit {@code (unitX, unitY)}, or 0 outside the image. */
        int at(int unitX, int unitY, int subX, int subY) {
            int x = unitX * k + subX;
            int y = unitY * k + subY;
            // Reads outside the donor come back as 0, a fully transparent pixel.
            if (x < 0 || y < 0 || x >= w || y >= h) {
                return 0;
            }
            return px[y * w + x];
        }
    }

    /**
     * A cube's six faces, {@code {u, v, w, h}}, in vanilla's layout.
     */
    private static int[][] faces(int u, int v, int w, int h, int d) {
        // Faces are 0 top, 1 bottom, 2 and 4 the d-wide sides, 3 front and 5 back, and the other
        // painters index them by these numbers. The six rectangles span 2 * (d + w) by d + h units
        // from (u, v). For w, h and d of 8 that is 32 by 16.
        return new int[][] {
            { u + d, v, w, d },
            { u + d + w, v, w, d },
            { u, v + d, d, h },
            { u + d, v + d, w, h },
            { u + d + w, v + d, d, h },
            { u + 2 * d + w, v + d, w, h },
        };
    }

    private static void copy(Source s, int[] out, int ow, int k, ColossusShape.Box box, ColossusShape.FromVanilla from, int seed) {
        int[][] dst = faces(box.u(), box.v(), box.w(), box.h(), box.d());
        int[][] src = faces(from.su(), from.sv(), from.sw(), from.sh(), from.sd());
        for (int f = 0; f < 6; f++) {
            int[] dr = dst[f];
            int[] sr = src[f];
            // A face of zero size on either the target or the donor side is skipped.
            if (dr[2] <= 0 || dr[3] <= 0 || sr[2] <= 0 || sr[3] <= 0) {
                continue;
            }
            // Faces 0 and 1 are the top and bottom; the rest are the sides.
            boolean side = f >= 2;
            // A negative cap keeps the donor's own top and bottom faces.
            if (!side && from.cap() >= 0) {
                // With a cap, top and bottom sample a band of the donor's front face starting at row cap.
                sr = new int[] { src[3][0], src[3][1] + Math.min(from.cap(), src[3][3] - 1), src[3][2],
                    Math.max(1, Math.min(from.sd(), src[3][3] - from.cap())) };
            }
            int[] rows = side ? bandRows(dr[3], sr[3], from.bands()) : nearest(dr[3], sr[3]);
            int[] cols = nearest(dr[2], sr[2]);
            for (int y = 0; y < dr[3]; y++) {
                // Where a side row repeats the source row above it, its columns are shifted by a
                // seeded offset so the repeated rows do not line up.
                int shift = 0;
                if (side && y > 0 && rows[y] == rows[y - 1] && sr[2] > 1) {
                    // The shift is in 1 to sr[2] - 1, so modulo sr[2] it is never zero, and a
                    // repeated row always reads its columns in a rotated order. A one-column
                    // source has nothing to rotate, hence the sr[2] > 1 test.
                    shift = 1 + Math.floorMod(hash(seed * 7 + f, y), sr[2] - 1);
                }
                for (int x = 0; x < dr[2]; x++) {
                    int sx = sr[0] + Math.floorMod(cols[x] + shift, sr[2]);
                    int sy = sr[1] + rows[y];
                    // One source unit fills a k*k block of pixels.
                    for (int b = 0; b < k; b++) {
                        for (int a = 0; a < k; a++) {
                            int c = s.at(sx, sy, a, b);
                            int ox = (dr[0] + x) * k + a;
                            int oy = (dr[1] + y) * k + b;
                            // Pixels past the atlas's right or bottom edge are dropped rather than
                            // wrapping into the next row.
                            if (ox < ow && oy * ow + ox < out.length) {
                                out[oy * ow + ox] = c;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the box's front face pixel by pixel from rows {@code rowFrom} to {@code rowTo} of the
     * donor's front face.
     */
    private static void copyFront(Source s, int[] out, int ow, int k, ColossusShape.Box box,
                                  ColossusShape.Face face) {
        ColossusShape.FromVanilla from = face.from();
        int[] dr = faces(box.u(), box.v(), box.w(), box.h(), box.d())[3];
        int[] sr = faces(from.su(), from.sv(), from.sw(), from.sh(), from.sd())[3];
        int pw = dr[2] * k;
        int ph = dr[3] * k;
        int sx0 = sr[0] * k;
        int sy0 = (sr[1] + face.rowFrom()) * k;
        int spw = sr[2] * k;
        // A range whose rowTo is at or below rowFrom is read as one unit tall.
        int sph = Math.max(1, face.rowTo() - face.rowFrom()) * k;
        for (int y = 0; y < ph; y++) {
            // Sampling works in pixels rather than whole units, at each pixel's centre, so donor
            // rows rowFrom to rowTo are stretched over the whole front face at the donor's
            // resolution. At k of 1, a front two rows tall over donor rows 0 to 4 reads rows 1 and
            // 3.
            int sy = sy0 + (int) ((y + 0.5f) * sph / ph);
            for (int x = 0; x < pw; x++) {
                int sx = sx0 + (int) ((x + 0.5f) * spw / pw);
                // Pixels past the donor's right or bottom edge read as 0, transparent.
                int c = sx < s.w() && sy < s.h() ? s.px()[sy * s.w() + sx] : 0;
                int ox = dr[0] * k + x;
                int oy = dr[1] * k + y;
                if (ox < ow && oy * ow + ox < out.length) {
                    out[oy * ow + ox] = c;
                }
            }
        }
    }

    /**
     * Paints a box from the donor's faces rearranged for a box turned on its side: each target face
     * takes another donor face, and on the sides the donor's rows and columns are swapped.
     */
    private static void copyTurned(Source s, int[] out, int ow, int k, ColossusShape.Box box,
                                   ColossusShape.FromVanilla from) {
        int[][] dst = faces(box.u(), box.v(), box.w(), box.h(), box.d());
        int[][] src = faces(from.su(), from.sv(), from.sw(), from.sh(), from.sd());
        // Target face f takes donor face map[f].
        final int[] map = { 2, 4, 1, 3, 0, 5 };
        for (int f = 0; f < 6; f++) {
            int[] dr = dst[f];
            int[] sr = src[map[f]];
            if (dr[2] <= 0 || dr[3] <= 0 || sr[2] <= 0 || sr[3] <= 0) {
                continue;
            }
            boolean side = f >= 2;
            // On the sides the donor's columns run down the target rows and its rows across the target columns.
            int[] alongRows = side ? nearest(dr[3], sr[2]) : nearest(dr[3], sr[3]);
            int[] acrossCols = side ? nearest(dr[2], sr[3]) : nearest(dr[2], sr[2]);
            for (int y = 0; y < dr[3]; y++) {
                for (int x = 0; x < dr[2]; x++) {
                    int sx = sr[0] + (side ? alongRows[y] : acrossCols[x]);
                    int sy = sr[1] + (side ? acrossCols[x] : alongRows[y]);
                    for (int b = 0; b < k; b++) {
                        for (int a = 0; a < k; a++) {
                            int c = s.at(sx, sy, a, b);
                            int ox = (dr[0] + x) * k + a;
                            int oy = (dr[1] + y) * k + b;
                            if (ox < ow && oy * ow + ox < out.length) {
                                out[oy * ow + ox] = c;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * n target rows taken band by band: each band fills its own count of rows, spread over its source
     * rows {@code from} to {@code to}; any rows left over repeat the last one.
     *
     * <p>Without bands, plain nearest rows.</p>
     */
    static int[] bandRows(int n, int sourceRows, ColossusShape.Band[] bands) {
        if (bands == null || bands.length == 0) {
            return nearest(n, sourceRows);
        }
        int[] rows = new int[n];
        int at = 0;
        for (ColossusShape.Band band : bands) {
            int span = Math.max(1, band.to() - band.from());
            // A band stops once all n target rows are filled, so later bands are dropped. A band
            // with zero rows adds nothing.
            for (int i = 0; i < band.rows() && at < n; i++) {
                // Source rows are sampled at each target row's centre and clamped to the last
                // source row. A band from 2 to 6 filling 2 rows gives rows 3 and 5.
                rows[at++] = Math.min(sourceRows - 1, band.from() + (int) ((i + 0.5f) * span / band.rows()));
            }
        }
        while (at < n) {
            // If the bands filled no rows at all, every row is source row 0.
            rows[at] = at > 0 ? rows[at - 1] : 0;
            at++;
        }
        return rows;
    }

    /**
     * For each of the n target texels, the nearest of m source texels.
     */
    static int[] nearest(int n, int m) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            // Centre sampling, clamped to m - 1: 3 target texels over 8 source texels gives 1, 4
            // and 6. An n of 0 gives an empty array.
            r[i] = Math.min(m - 1, (int) ((i + 0.5f) * m / n));
        }
        return r;
    }

    /**
     * Nearest-neighbour resample, so a donor at another atlas scale paints unit-for-unit like the 64px
     * atlas every mapping was authored against.
     */
    private static int[] resample(int[] px, int w, int h, int nw, int nh) {
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            // When the new size is a whole multiple of the old, each source pixel becomes a whole
            // block.
            int sy = Math.min(h - 1, (int) ((y + 0.5f) * h / nh));
            for (int x = 0; x < nw; x++) {
                int sx = Math.min(w - 1, (int) ((x + 0.5f) * w / nw));
                out[y * nw + x] = px[sy * w + sx];
            }
        }
        return out;
    }

    /**
     * Paint a box's Painted faces procedurally, block-scaled by k.
     */
    private static void paint(int[] out, int ow, int k, ColossusShape.Box box, ColossusShape.Painted painted) {
        int[][] dst = faces(box.u(), box.v(), box.w(), box.h(), box.d());
        for (int f = 0; f < 6; f++) {
            int[] dr = dst[f];
            for (int y = 0; y < dr[3]; y++) {
                for (int x = 0; x < dr[2]; x++) {
                    int c = colour(painted, f, x, y, dr[2], dr[3]);
                    for (int b = 0; b < k; b++) {
                        for (int a = 0; a < k; a++) {
                            int ox = (dr[0] + x) * k + a;
                            int oy = (dr[1] + y) * k + b;
                            if (ox < ow && oy * ow + ox < out.length) {
                                out[oy * ow + ox] = c;
                            }
                        }
                    }
                }
            }
        }
    }

    static int colour(ColossusShape.Painted painted, int f, int x, int y, int w, int h) {
        int seed = painted.seed();
        // Per-texel noise, stable for a given seed, face and position.
        float noise = (hash(seed * 131 + f, x * 17 + y * 101) & 0xFF) / 255f;
        return switch (painted.paint()) {
            case HORN_ROOT, HORN_MIDDLE, HORN_TIP -> horn(painted.paint(), f, x, y, w, h, noise);
            case BONE -> {
                // Ivory, shadowed along the first row and column.
                float shade = 0.82f + 0.18f * noise - ((y == 0 || x == 0) ? 0.08f : 0f);
                yield rgb(212 * shade, 202 * shade, 168 * shade);
            }
            case SINEW -> {
                // Red fibre stripes, picked column by column.
                int line = Math.floorMod(hash(seed, 3 * f + x), 5);
                float shade = line == 0 ? 0.62f : (line == 1 ? 1.12f : 0.88f + 0.12f * noise);
                yield rgb(132 * shade, 36 * shade, 38 * shade);
            }
            case CLAW -> {
                // Dark keratin with lighter side edges.
                float shade = 0.72f + 0.28f * noise;
                boolean edge = x == 0 || x == w - 1;
                yield edge
                    ? rgb(118 * shade, 106 * shade, 86 * shade)
                    : rgb(78 * shade, 68 * shade, 56 * shade);
            }
            case SOUL -> {
                // Pale cyan with a deeper blue rim.
                boolean edge = (w > 1 && (x == 0 || x == w - 1)) || (h > 1 && (y == 0 || y == h - 1));
                float shade = 0.9f + 0.1f * noise;
                yield edge
                    ? rgb(70 * shade, 170 * shade, 215 * shade)
                    : rgb(178 * shade, 240 * shade, 255 * shade);
            }
            case FLETCH -> {
                // An off-white vane with a darker spine column.
                boolean spine = w > 2 ? x == w / 2 : x == 0;
                float shade = (0.9f + 0.1f * noise) * (spine ? 0.8f : 1f);
                yield rgb(232 * shade, 226 * shade, 204 * shade);
            }
            case EYE -> {
                // Red with a darker rim and a light glint on the top and front faces; a single texel is plain red.
                boolean edge = (w > 1 && (x == 0 || x == w - 1)) || (h > 1 && (y == 0 || y == h - 1));
                // The glint sits just above and left of centre, at (1, 1) on a 4 by 4 face. On a
                // 2-wide face it lands on the edge column and still shows, since glint is tested
                // before edge.
                boolean glint = w > 1 && h > 1 && x == w / 2 - 1 && y == h / 2 - 1 && (f == 3 || f == 0);
                float shade = 0.88f + 0.12f * noise;
                yield w <= 1 && h <= 1
                    ? rgb(214 * shade, 24 * shade, 26 * shade)
                    : glint
                        ? rgb(255, 120, 104)
                        : edge
                            ? rgb(120 * shade, 10 * shade, 12 * shade)
                            : rgb(204 * shade, 20 * shade, 24 * shade);
            }
            case FANG -> {
                // Ivory darkening from the top row down.
                float t = h <= 1 ? 0.5f : (float) y / (h - 1);
                float shade = (0.86f + 0.14f * noise) * (x == 0 ? 0.9f : 1f);
                yield rgb(lerp(226, 120, t) * shade, lerp(214, 100, t) * shade, lerp(184, 80, t) * shade);
            }
            case SILK -> {
                // Off-white with darker threads along two diagonals.
                boolean thread = (x + y) % 5 == 0 || (x - y + 64) % 7 == 0;
                float shade = (0.9f + 0.1f * noise) * (thread ? 0.84f : 1f);
                yield rgb(238 * shade, 234 * shade, 222 * shade);
            }
            case MAW -> {
                // Near-black green, brightening toward the centre of the face.
                float cx = w <= 1 ? 0 : Math.abs((float) x / (w - 1) - 0.5f) * 2;
                float cy = h <= 1 ? 0 : Math.abs((float) y / (h - 1) - 0.5f) * 2;
                float deep = Math.max(0, 1 - Math.max(cx, cy));
                float shade = 0.8f + 0.2f * noise;
                yield rgb(lerp(16, 40, deep) * shade, lerp(22, 92, deep) * shade, lerp(14, 30, deep) * shade);
            }
            case VOID -> {
                // Near-black, brightening to violet toward the centre of the face.
                float cx = w <= 1 ? 0 : Math.abs((float) x / (w - 1) - 0.5f) * 2;
                float cy = h <= 1 ? 0 : Math.abs((float) y / (h - 1) - 0.5f) * 2;
                float deep = Math.max(0, 1 - Math.max(cx, cy));
                float shade = 0.8f + 0.2f * noise;
                yield rgb(lerp(14, 92, deep) * shade, lerp(8, 24, deep) * shade, lerp(20, 128, deep) * shade);
            }
            case DARK_HORN_ROOT, DARK_HORN_MIDDLE, DARK_HORN_TIP -> darkHorn(painted.paint(), f, x, y, w, h, noise);
            case THIRD_EYE -> {
                float shade = 0.94f + 0.06f * noise;
                yield f == 3 // the front face
                    ? rgb(246 * shade, 238 * shade, 255 * shade)
                    : rgb(70 * shade, 22 * shade, 104 * shade);
            }
        };
    }

    /**
     * Near-black horn shading toward dull violet along its run, with the same growth rings as
     * {@link #horn} and a brighter top face.
     */
    private static int darkHorn(ColossusShape.Paint paint, int f, int x, int y, int w, int h, float noise) {
        float along;
        if (f == 2 || f == 4) {
            along = f == 2 ? 1f : 0f;
        } else {
            float t = w <= 1 ? 0.5f : (float) x / (w - 1);
            along = f == 5 ? t : 1f - t;
        }
        float base = switch (paint) {
            case DARK_HORN_ROOT -> 0f;
            case DARK_HORN_MIDDLE -> 0.34f;
            default -> 0.67f;
        };
        // Same ranges as horn, but sheen brightens toward violet. The top face is shaded 1.25
        // times brighter.
        float sheen = Math.min(1f, base + along * 0.33f);
        boolean ring = f != 2 && f != 4
            && Math.floorMod(x + (paint == ColossusShape.Paint.DARK_HORN_MIDDLE ? 1 : 0), 2) == 0
            && paint != ColossusShape.Paint.DARK_HORN_TIP;
        float shade = (0.8f + 0.2f * noise) * (ring ? 0.7f : 1f) * (f == 0 ? 1.25f : 1f);
        float r = lerp(14, 30, sheen) * shade;
        float g = lerp(12, 16, sheen) * shade;
        float b = lerp(18, 44, sheen) * shade;
        return rgb(r, g, b);
    }

    /**
     * The mega-horns' bone: ivory near the root fading toward a dark, grained tip,
     * with a growth ring every other column along the horn's run.
     */
    private static int horn(ColossusShape.Paint paint, int f, int x, int y, int w, int h, float noise) {
        float along;
        if (f == 2 || f == 4) {
            along = f == 2 ? 1f : 0f; // the two end faces sit at either end of the run
        } else {
            float t = w <= 1 ? 0.5f : (float) x / (w - 1);
            // The back face runs the other way round from the others.
            along = f == 5 ? t : 1f - t;
        }
        float base = switch (paint) {
            case HORN_ROOT -> 0f;
            case HORN_MIDDLE -> 0.34f;
            default -> 0.67f;
        };
        // The three horn paints cover adjacent ranges, root 0 to 0.33, middle 0.34 to 0.67 and tip
        // 0.67 to 1, so a horn built root, middle, tip darkens steadily. The middle's ring parity
        // is one column off from the root's.
        float darkness = Math.min(1f, base + along * 0.33f);
        // Every other column is a darker ring, except on the tip.
        boolean ring = f != 2 && f != 4
            && Math.floorMod(x + (paint == ColossusShape.Paint.HORN_MIDDLE ? 1 : 0), 2) == 0
            && paint != ColossusShape.Paint.HORN_TIP;
        float shade = (0.86f + 0.14f * noise)
            * (ring ? 0.84f : 1f)
            * (y == 0 && (f == 3 || f == 5) ? 1.06f : 1f); // catch of light along the top
        float r = lerp(216, 92, darkness) * shade;
        float g = lerp(204, 80, darkness) * shade;
        float b = lerp(168, 62, darkness) * shade;
        return rgb(r, g, b);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static int rgb(float r, float g, float b) {
        int ri = Math.max(0, Math.min(255, Math.round(r)));
        int gi = Math.max(0, Math.min(255, Math.round(g)));
        int bi = Math.max(0, Math.min(255, Math.round(b)));
        return 0xFF000000 | (ri << 16) | (gi << 8) | bi;
    }

    /**
     * A deterministic, non-negative integer hash.
     */
    static int hash(int a, int b) {
        // Overflow in the multiplications wraps in Java. Masking the sign bit makes the result
        // non-negative.
        int h = a * 0x27D4EB2D ^ b * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return h & 0x7FFFFFFF;
    }
}
