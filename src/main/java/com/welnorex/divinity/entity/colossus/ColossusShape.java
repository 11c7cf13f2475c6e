package com.welnorex.divinity.entity.colossus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Colossus's body as data: a hierarchy of parts, each carrying boxes and the skin its texture
 * should take.
 */
public final class ColossusShape {
    public final int texWidth;
    public final int texHeight;
    private final List<Part> parts = new ArrayList<>();

    public ColossusShape(int texWidth, int texHeight) {
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }

    /**
     * A read-only view of the live list, so parts added later still show through.
     */
    public List<Part> parts() { return Collections.unmodifiableList(parts); }

    public Part add(String name, Part parent, float px, float py, float pz) {
        return add(name, parent, px, py, pz, 0, 0, 0);
    }

    public Part add(String name, Part parent, float px, float py, float pz, float rx, float ry, float rz) {
        // The index is the list position, and a parent must already belong to this shape, so every
        // parent index is lower than its children's; ColossusRig.solve relies on this. A null
        // parent gives -1, a root.
        Part p = new Part(name, parts.size(), parent == null ? -1 : parent.index,
                px, py, pz, rx, ry, rz);
        parts.add(p);
        return p;
    }

    /**
     * Adds a pair of horns to {@code head}: each a bar with a bent prong, a tip on the prong and an
     * inner spur, painted with the horn paints. The left horn uses mirrored boxes.
     */
    public void horns(Part head, float half, float y, float z, int u, int v, int seed) {
        // Adds eight parts in the order bar, prong, tip, inner for each side, with the right side
        // (s = -1) first.
        for (int i = 0; i < 2; i++) {
            float s = i == 0 ? -1f : 1f;
            boolean left = s > 0;
            String side = left ? "left" : "right";
            float spread = (float) (Math.PI / 2);

            // The horn root sits 0.4 inside the given half width. The prong, tip and inner pivots
            // sit 4, 5.6 and 1.4 units out along their bar or prong.
            Part bar = add(side + "_horn", head, s * (half - 0.4f), y, z, 0, 0.1f * s, -s * 0.15f);
            // A roll of pi/2 - 0.22, about 1.35 rad, bends the prong nearly square to the bar; the
            // inner spur bends about 1.55 rad.
            Part prong = add(side + "_horn_prong", bar, s * 4f, 0, 0, 0, 0, -s * (spread - 0.22f));
            Part tip = add(side + "_horn_tip", prong, s * 5.6f, 0, 0, 0, 0, -s * 0.12f);
            Part inner = add(side + "_horn_inner", bar, s * 1.4f, 0, 0, 0, 0, -s * (spread - 0.02f));

            // The left horn's boxes extend along +X and are mirrored; the right's extend along -X.
            if (left) {
                // Both horns take the same texture offsets and seeds, so the two sides are painted
                // alike.
                bar.mirrored(0, -1.5f, -1.5f, 5, 3, 3, u, v, new Painted(Paint.HORN_ROOT, seed));
                // Negative growth shrinks the box: -0.3 thins the prong on every axis.
                prong.grown(0, -1.5f, -1.5f, 6, 3, 3, u + 16, v, -0.3f, true,
                        new Painted(Paint.HORN_MIDDLE, seed + 1));
                tip.grown(0, -1f, -1f, 3, 2, 2, u, v + 6, -0.05f, true,
                        new Painted(Paint.HORN_TIP, seed + 2));
                inner.grown(0, -1f, -1f, 3, 2, 2, u + 10, v + 6, -0.1f, true,
                        new Painted(Paint.HORN_MIDDLE, seed + 3));
            } else {
                // Boxes start at minus their width, so they run from the pivot towards -X.
                bar.box(-5, -1.5f, -1.5f, 5, 3, 3, u, v,
                        new Painted(Paint.HORN_ROOT, seed));
                prong.grown(-6, -1.5f, -1.5f, 6, 3, 3, u + 16, v, -0.3f, false,
                        new Painted(Paint.HORN_MIDDLE, seed + 1));
                tip.grown(-3, -1f, -1f, 3, 2, 2, u, v + 6, -0.05f, false,
                        new Painted(Paint.HORN_TIP, seed + 2));
                inner.grown(-3, -1f, -1f, 3, 2, 2, u + 10, v + 6, -0.1f, false,
                        new Painted(Paint.HORN_MIDDLE, seed + 3));
            }
        }
    }

    public static final class Part {
        public final String name;
        public final int index;
        /**
         * -1 for a root part, otherwise the index of a part added earlier.
         */
        public final int parent;
        public final float px, py, pz, rx, ry, rz;
        private final List<Box> boxes = new ArrayList<>();

        Part(String name, int index, int parent, float px, float py, float pz, float rx, float ry, float rz) {
            this.name = name; this.index = index; this.parent = parent;
            this.px = px; this.py = py; this.pz = pz; this.rx = rx; this.ry = ry; this.rz = rz;
        }

        public List<Box> boxes() { return Collections.unmodifiableList(boxes); }

        /**
         * Each builder method returns this, so boxes can be chained onto one part.
         */
        public Part box(float x, float y, float z, int w, int h, int d, int u, int v, Skin skin) {
            boxes.add(new Box(x, y, z, w, h, d, u, v, false, 0, 0, 0, skin));
            return this;
        }

        public Part mirrored(float x, float y, float z, int w, int h, int d, int u, int v, Skin skin) {
            boxes.add(new Box(x, y, z, w, h, d, u, v, true, 0, 0, 0, skin));
            return this;
        }

        public Part grown(float x, float y, float z, int w, int h, int d, int u, int v,
                          float grow, boolean mirror, Skin skin) {
            boxes.add(new Box(x, y, z, w, h, d, u, v, mirror, grow, grow, grow, skin));
            return this;
        }

        /** Growth set separately per axis. */
        public Part grown3(float x, float y, float z, int w, int h, int d, int u, int v,
                           float gx, float gy, float gz, boolean mirror, Skin skin) {
            boxes.add(new Box(x, y, z, w, h, d, u, v, mirror, gx, gy, gz, skin));
            return this;
        }

        /**
         * A box grown by {@code ends} along its single longest axis and by {@code thin} on the others;
         * if no axis is uniquely longest, every axis grows by {@code thin}.
         */
        public Part bone(float x, float y, float z, int w, int h, int d, int u, int v,
                         float thin, float ends, boolean mirror, Skin skin) {
            // Example: a 2x8x2 box grows Y by ends and X and Z by thin. A 4x4x2 box has two
            // longest axes, so every axis grows by thin.
            int most = Math.max(w, Math.max(h, d));
            int longest = (w == most ? 1 : 0) + (h == most ? 1 : 0) + (d == most ? 1 : 0);
            float gx = longest == 1 && w == most ? ends : thin;
            float gy = longest == 1 && h == most ? ends : thin;
            float gz = longest == 1 && d == most ? ends : thin;
            boxes.add(new Box(x, y, z, w, h, d, u, v, mirror, gx, gy, gz, skin));
            return this;
        }
    }

    /** One cuboid: position, size, texture offset, mirroring, per-axis growth and skin. */
    public record Box(float x, float y, float z, int w, int h, int d, int u, int v,
                      boolean mirror, float gx, float gy, float gz, Skin skin) {}

    /** How a box is textured. */
    public sealed interface Skin permits FromVanilla, Painted, Turned, Face {}

    public record Band(int rows, int from, int to) {}

    public record FromVanilla(int su, int sv, int sw, int sh, int sd, int cap, Band... bands)
            implements Skin {
        public FromVanilla(int su, int sv, int sw, int sh, int sd, Band... bands) {
            // The shorter constructor stores cap -1, which whole() documents as no cap.
            this(su, sv, sw, sh, sd, -1, bands);
        }
        /** A region with no bands and no cap. */
        public static FromVanilla whole(int su, int sv, int sw, int sh, int sd) {
            return new FromVanilla(su, sv, sw, sh, sd);
        }
        /** A copy of this skin with the given cap. */
        public FromVanilla capped(int cap) {
            // The copy shares the same bands array rather than cloning it.
            return new FromVanilla(su, sv, sw, sh, sd, cap, bands);
        }
    }

    /** A {@link FromVanilla} region restricted to the rows {@code rowFrom} to {@code rowTo}. */
    public record Face(FromVanilla from, int rowFrom, int rowTo) implements Skin {}

    public record Painted(Paint paint, int seed) implements Skin {}

    /** A {@link FromVanilla} region applied turned. */
    public record Turned(FromVanilla from) implements Skin {}

    /** The painted textures. */
    public enum Paint {
        HORN_ROOT, HORN_MIDDLE, HORN_TIP,
        BONE, SINEW, CLAW, SOUL, FLETCH,
        EYE,
        FANG,
        SILK,
        MAW,
        VOID,
        DARK_HORN_ROOT, DARK_HORN_MIDDLE, DARK_HORN_TIP,
        THIRD_EYE
    }
}
