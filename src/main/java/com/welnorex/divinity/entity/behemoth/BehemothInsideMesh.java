package com.welnorex.divinity.entity.behemoth;

import java.util.Arrays;

/**
 * Builds the interior mesh of the behemoth: the gullet, the chest shell and ribs,
 * the heart with its black sun core, and the vessels from the heart to the chest wall.
 */
public final class BehemothInsideMesh {

    /** World units per texture tile. */
    public static final float TILE = 40.0f;

    /** Number of vessels running from the heart to the chest wall. */
    public static final int VESSELS = 6;

    /** Strength of the gullet's peristaltic squeeze. */
    public float squeeze;
    /** Animation time. */
    public float time;
    /** Heartbeat strength; drives the pulsing glow and swelling. */
    public float beat;
    /** Torment; drives shaking, flicker and extra glow. */
    public float tear;
    /** How many of the {@link #VESSELS} vessels have snapped. */
    public int snapped;
    /** True once torn: the core is no longer drawn and the heart's glow dims. */
    public boolean torn;

    // Scratch reused across emitted quads.
    private final float[] xyz = new float[12];
    private final float[] uv = new float[8];
    private final float[] light = new float[4];
    private final float[] heart = new float[3];
    private final float[] mouth = new float[3];

    /** Build the interior for this frame, one pass per feature. */
    public void emit(BehemothPose pose, BehemothInside inside, BehemothMesh.QuadSink sink) {
        // Emits nothing until the inside is ready.
        if (!inside.ready()) return;
        // heart and mouth must be filled before the passes, because glowAt reads them for every
        // lit corner.
        inside.heart(heart);
        inside.station(1, mouth);
        final float[] t = inside.trunk;
        // Length of the trunk's first column, i.e. its x-axis scale, read by lit(). Set before
        // heart() runs.
        trunkScale = (float) Math.sqrt(t[0] * t[0] + t[4] * t[4] + t[8] * t[8]);
        gullet(inside, sink);
        chest(inside, sink);
        heart(inside, sink);
        vessels(inside, sink);
    }

    // --- the gullet ---

    private static final float RING_EVERY = 18f;

    private void gullet(BehemothInside inside, BehemothMesh.QuadSink sink) {
        final int n = BehemothInside.STATIONS;
        // Rings interpolated between consecutive stations, about RING_EVERY apart.
        final int cap = 256;
        final float[][] mid = new float[cap][];
        final float[] rad = new float[cap];
        final float[] along = new float[cap];
        final int[] stretch = new int[cap];
        int count = 0;
        float total = 0;
        for (int i = 1; i + 1 < n; i++) {
            inside.station(i, stationA);
            inside.station(i + 1, stationB);
            float len = dist(stationA, stationB);
            // At least one step per stretch. For example, len 45 gives round(2.5) = 3 steps, so
            // rings sit at t = 0, 1/3 and 2/3, 15 units apart.
            int steps = Math.max(1, Math.round(len / RING_EVERY));
            // On the last stretch only, the loop also runs s == steps so the final station gets a
            // ring at t = 1; earlier stretches stop short because the next stretch starts at that
            // point. Station 0 is never ringed, since i starts at 1.
            for (int s = 0; s < steps || i + 2 == n && s == steps; s++) {
                float t = (float) s / steps;
                // Rings past 256 are dropped. The break leaves only the inner loop, so total still
                // grows for later stretches but they add no rings.
                if (count == cap) break;
                mid[count] = new float[] {stationA[0] + (stationB[0] - stationA[0]) * t,
                        stationA[1] + (stationB[1] - stationA[1]) * t,
                        stationA[2] + (stationB[2] - stationA[2]) * t};
                rad[count] = inside.radius(i) + (inside.radius(i + 1) - inside.radius(i)) * t;
                along[count] = total + len * t;
                stretch[count] = i;
                count++;
            }
            total += len;
        }
        // The peristaltic squeeze.
        for (int r = 0; r < count; r++) {
            // wave lies in [0, 1], so at squeeze 1 the radius shrinks by up to 9%. The chest hole
            // below uses the same 0.09 factor.
            float wave = 0.5f + 0.5f * (float) Math.sin(time * 5.0f + along[r] / 35.0f);
            rad[r] *= 1f - 0.09f * squeeze * wave;
        }

        // Parallel-transported frames along the path.
        float[][] frameU = new float[count][3];
        float[][] frameV = new float[count][3];
        float[] dir = new float[3];
        for (int r = 0; r < count; r++) {
            // Central difference for the path direction, one-sided at the first and last ring.
            float[] pt0 = mid[Math.max(0, r - 1)], pt1 = mid[Math.min(count - 1, r + 1)];
            sub(pt1, pt0, dir);
            normalize(dir);
            if (r == 0) {
                BehemothSkeleton.perpendiculars(dir[0], dir[1], dir[2], frameU[0], frameV[0]);
            } else {
                // Parallel transport: project the previous U onto the plane normal to dir,
                // renormalise, and take V = dir x U. Successive rings therefore do not twist about
                // the path.
                float[] u = frameU[r - 1];
                float d = dot(u, dir);
                frameU[r][0] = u[0] - dir[0] * d; frameU[r][1] = u[1] - dir[1] * d; frameU[r][2] = u[2] - dir[2] * d;
                normalize(frameU[r]);
                cross(dir, frameU[r], frameV[r]);
            }
        }
        // Corners sit at pi/8 + k*pi/4, so the edge midpoints lie on the u and v axes. Scaling the
        // corner radius by 1/cos(pi/8), about 1.0824, puts those midpoints at rad, not the
        // corners.
        float vertex = 1f / (float) Math.cos(Math.PI / 8.0);
        float[][] ringA = new float[8][3], ringB = new float[8][3];
        for (int r = 0; r + 1 < count; r++) {
            corners(mid[r], frameU[r], frameV[r], rad[r] * vertex, ringA);
            corners(mid[r + 1], frameU[r + 1], frameV[r + 1], rad[r + 1] * vertex, ringB);
            // Rings from the first two stretches use MAW; the rest use RAW.
            BehemothSkeleton.Material m = stretch[r] <= 2 ? BehemothSkeleton.Material.MAW : BehemothSkeleton.Material.RAW;
            for (int k = 0; k < 8; k++) {
                int k1 = (k + 1) % 8;
                float[] c0 = ringA[k], c1 = ringA[k1], c2 = ringB[k1], c3 = ringB[k];
                // Side length of a regular octagon is 2R*sin(pi/8), about 0.765R. For rad 20, R is
                // about 21.65 and the side about 16.57, so one face spans about 0.41 in u.
                float perimeter = rad[r] * vertex * 0.765f;
                float u0 = k * perimeter / TILE, v0 = along[r] / TILE, v1 = along[r + 1] / TILE;
                // Every wall face is emitted twice, once facing the centre line and once facing
                // away.
                wall(sink, c0, c1, c2, c3, mid[r], true, m, u0, u0 + perimeter / TILE, v0, v1);
                wall(sink, c0, c1, c2, c3, mid[r], false, m, u0, u0 + perimeter / TILE, v0, v1);
            }
            // A gum band on every other ring, and three veins per ring.
            if (r % 2 == 0) band(sink, mid[r], frameU[r], frameV[r], mid[r + 1], frameU[r + 1], frameV[r + 1],
                    rad[r] * vertex * 0.93f, rad[r + 1] * vertex * 0.93f, 0f, 0.32f);
            for (int vein = 0; vein < 3; vein++) {
                // Veins take faces 0, 3 and 6, shifting to 1, 4 and 7 every six rings.
                int k = (vein * 3 + (r / 6) % 2) % 8;
                vein(sink, ringA, ringB, k, mid[r], mid[r + 1], along[r], along[r + 1]);
            }
        }
        float[] lipOut = new float[3], lipIn = new float[3];
        for (int k = 0; k < 8; k++) {
            int k1 = (k + 1) % 8;
            corners(mid[0], frameU[0], frameV[0], rad[0] * vertex, ringA);
            // The lip flares from the first ring's radius out to 1.7 times it.
            corners(mid[0], frameU[0], frameV[0], rad[0] * vertex * 1.7f, ringB);
            float[] fwd = new float[3];
            // Reads mid[1], so the lip relies on at least two rings. fwd points from ring 1 back
            // toward ring 0, out of the gullet.
            sub(mid[0], mid[1], fwd); normalize(fwd);
            quad(sink, ringA[k], ringB[k], ringB[k1], ringA[k1], fwd, BehemothSkeleton.Material.GUM, false, 0f, 0.6f, 0f, 0.6f,
                    glowAt(mid[0], 0f));
        }
    }

    // The eight corners of an octagonal ring around mid in the u/v plane.
    private static void corners(float[] mid, float[] u, float[] v, float r, float[][] out) {
        for (int k = 0; k < 8; k++) {
            double ang = Math.PI / 8 + 2.0 * Math.PI * k / 8;
            float cu = (float) Math.cos(ang) * r, cv = (float) Math.sin(ang) * r;
            out[k][0] = mid[0] + u[0] * cu + v[0] * cv;
            out[k][1] = mid[1] + u[1] * cu + v[1] * cv;
            out[k][2] = mid[2] + u[2] * cu + v[2] * cv;
        }
    }

    private final float[] stationA = new float[3], stationB = new float[3];

    /** One gullet wall face, facing toward the centre line or away from it. */
    private void wall(BehemothMesh.QuadSink sink, float[] c0, float[] c1, float[] c2, float[] c3, float[] mid,
                      boolean in, BehemothSkeleton.Material m, float u0, float u1, float v0, float v1) {
        // The centroid-to-centre direction sets which side faces in; out negates it.
        final float cx = (c0[0] + c1[0] + c2[0] + c3[0]) * 0.25f,
                cy = (c0[1] + c1[1] + c2[1] + c3[1]) * 0.25f,
                cz = (c0[2] + c1[2] + c2[2] + c3[2]) * 0.25f;
        final float[] want = {mid[0] - cx, mid[1] - cy, mid[2] - cz};
        if (!in) {
            want[0] = -want[0];
            want[1] = -want[1];
            want[2] = -want[2];
        }
        normalize(want);
        this.light[0] = glowAt(c0, 0);
        this.light[1] = glowAt(c1, 0);
        this.light[2] = glowAt(c2, 0);
        this.light[3] = glowAt(c3, 0);
        quadLit(sink, c0, c1, c2, c3, want, m, false, u0, u1, v0, v1);
    }

    // --- gum bands and veins ---

    private void band(BehemothMesh.QuadSink sink, float[] m0, float[] u0, float[] v0, float[] m1, float[] u1, float[] v1,
                      float r0, float r1, float t0, float t1) {
        float[][] ra = new float[8][3], rb = new float[8][3];
        float[] p = lerp(m0, m1, t0), q = lerp(m0, m1, t1);
        corners(p, u0, v0, r0, ra);
        corners(q, u1, v1, r0 + (r1 - r0) * t1, rb);
        for (int k = 0; k < 8; k++) {
            int k1 = (k + 1) % 8;
            float[] want = new float[3];
            float cx = (ra[k][0] + ra[k1][0]) * 0.5f, cy = (ra[k][1] + ra[k1][1]) * 0.5f, cz = (ra[k][2] + ra[k1][2]) * 0.5f;
            want[0] = p[0] - cx;
            want[1] = p[1] - cy;
            want[2] = p[2] - cz;
            normalize(want);
            quad(sink, ra[k], ra[k1], rb[k1], rb[k], want, BehemothSkeleton.Material.GUM, false, 0f, 0.5f, 0f, 0.12f,
                    glowAt(p, 0f) * 1.15f);
        }
    }

    /** One blood vessel: a narrow glowing strip riding a sine along the wall. */
    private void vein(BehemothMesh.QuadSink sink, float[][] ra, float[][] rb, int k, float[] m0, float[] m1, float s0, float s1) {
        int k1 = (k + 1) % 8;
        // The strip centre moves between 0.30 and 0.54 across the face, and the strip is 0.12
        // wide.
        float w0 = 0.42f + 0.12f * (float) Math.sin(s0 / 23.0f + k), w1 = 0.42f + 0.12f * (float) Math.sin(s1 / 23.0f + k);
        float[] pt0 = lerp(ra[k], ra[k1], w0 - 0.06f), pt1 = lerp(ra[k], ra[k1], w0 + 0.06f);
        float[] pt2 = lerp(rb[k], rb[k1], w1 + 0.06f), pt3 = lerp(rb[k], rb[k1], w1 - 0.06f);
        // Each corner moves 0.8 units toward the centre line, so the strip lies just inside the
        // wall rather than in its plane.
        inward(pt0, m0, 0.8f);
        inward(pt1, m0, 0.8f);
        inward(pt2, m1, 0.8f);
        inward(pt3, m1, 0.8f);
        float[] want = new float[3];
        sub(m0, pt0, want);
        normalize(want);
        // A pulse runs along the vein with the beat; torment brightens it.
        float run = 0.5f + 0.5f * (float) Math.sin(time * 4.0f - s0 / 60.0f);
        // With no beat or tear the pulse is 0.35; with full beat it reaches 1.0 at the crest.
        float pulse = 0.35f + 0.65f * beat * (0.6f + 0.4f * run) + 0.6f * tear;
        quad(sink, pt0, pt1, pt2, pt3, want, BehemothSkeleton.Material.RAW, true, 0.4f, 0.6f, 0f, 1.0f, pulse);
    }

    // --- chest: walls and rib rings ---

    private void chest(BehemothInside inside, BehemothMesh.QuadSink sink) {
        final float[] c = BehemothSkeleton.CHEST;
        // Built in chest space and carried through the trunk.
        float[] t = inside.trunk;
        /* The chest shell is an ellipsoid cut into quad panels. Panels near the
           last gullet segment are refined, and refined cells lying inside that
           segment's cylinder are skipped, leaving a hole for the gullet. */
        final float[] entry = new float[3], before = new float[3];
        inside.station(BehemothInside.STATIONS - 1, entry);
        inside.station(BehemothInside.STATIONS - 2, before);
        // Uses the smaller of the last two radii at full squeeze, times 0.96, so the hole never
        // opens wider than the squeezed gullet.
        final float within = Math.min(inside.radius(BehemothInside.STATIONS - 1),
                inside.radius(BehemothInside.STATIONS - 2)) * (1f - 0.09f * squeeze) * 0.96f;

        final int lat = 14, lon = 24, fine = 5;
        // A small fixed bump keeps the shell from looking perfectly smooth.
        float[][] grid = new float[(lat + 1) * lon][];
        for (int la = 0; la <= lat; la++) {
            double phi = Math.PI * la / lat;
            for (int lo = 0; lo < lon; lo++) {
                double th = 2.0 * Math.PI * lo / lon;
                float bump = 1f + 0.035f * (float) (Math.sin(lo * 1.7 + la * 2.3) * Math.cos(la * 1.1 - lo * 0.7));
                float x = c[0] + c[3] * bump * (float) (Math.sin(phi) * Math.cos(th));
                float y = c[1] + c[4] * bump * (float) (Math.sin(phi) * Math.sin(th));
                float z = c[2] + c[5] * bump * (float) Math.cos(phi);
                grid[la * lon + lo] = trunkPoint(t, x, y, z);
            }
        }
        float[] centre = trunkPoint(t, c[0], c[1], c[2]);
        // mark near-gullet panels and collect the refinement lines
        boolean[] near = new boolean[lat * lon];
        int[] rowCuts = new int[lat], colCuts = new int[lon];
        Arrays.fill(rowCuts, 1);
        Arrays.fill(colCuts, 1);
        for (int la = 0; la < lat; la++) {
            for (int lo = 0; lo < lon; lo++) {
                int lo1 = (lo + 1) % lon;
                float[] pt0 = grid[la * lon + lo], pt1 = grid[la * lon + lo1];
                float[] pt2 = grid[(la + 1) * lon + lo1], pt3 = grid[(la + 1) * lon + lo];
                float[] mid = lerp(lerp(pt0, pt2, 0.5f), lerp(pt1, pt3, 0.5f), 0.5f);
                float size = Math.max(dist(pt0, pt2), dist(pt1, pt3));
                float nearest = Math.min(Math.min(distToSegment(pt0, before, entry),
                        distToSegment(pt1, before, entry)),
                        Math.min(Math.min(distToSegment(pt2, before, entry),
                                distToSegment(pt3, before, entry)),
                                distToSegment(mid, before, entry)));
                // A panel counts as near if any corner or its centre lies within the hole radius
                // plus half its diagonal of the last gullet segment.
                if (nearest <= within + size * 0.5f) {
                    near[la * lon + lo] = true;
                    // The whole latitude row and longitude column are refined, not just the panel.
                    // Refinement lines then run around the full shell and neighbouring cells keep
                    // matching edges.
                    rowCuts[la] = fine;
                    colCuts[lo] = fine;
                }
            }
        }
        // rows = 1 + the sum of rowCuts, the extra row being the pole at la = lat. cols has no
        // extra entry because longitude wraps. With no near panels this gives 15 x 24; with one
        // near panel, 19 x 28.
        int rows = 1;
        for (int k : rowCuts) rows += k;
        int cols = 0;
        for (int k : colCuts) cols += k;
        int[] rowLa = new int[rows], colLo = new int[cols];
        float[] rowAt = new float[rows], colAt = new float[cols];
        for (int r = 0, la = 0; la < lat; la++) for (int k = 0; k < rowCuts[la]; k++, r++) {
            rowLa[r] = la;
            rowAt[r] = k / (float) rowCuts[la];
        }
        // The last row is the pole row. Its corners use a plain lerp because there is no grid row
        // beyond la = lat.
        rowLa[rows - 1] = lat;
        for (int q = 0, lo = 0; lo < lon; lo++) for (int k = 0; k < colCuts[lo]; k++, q++) {
            colLo[q] = lo;
            colAt[q] = k / (float) colCuts[lo];
        }
        float[][] corner = new float[rows * cols][];
        for (int r = 0; r < rows; r++) for (int q = 0; q < cols; q++) {
            int la = rowLa[r], lo = colLo[q], lo1 = (lo + 1) % lon;
            corner[r * cols + q] = la == lat
                    ? lerp(grid[la * lon + lo], grid[la * lon + lo1], colAt[q])
                    : bilinear(grid[la * lon + lo], grid[la * lon + lo1],
                    grid[(la + 1) * lon + lo1], grid[(la + 1) * lon + lo],
                    colAt[q], rowAt[r]);
        }
        for (int r = 0; r + 1 < rows; r++) {
            int la = rowLa[r];
            // Latitude rows 3 to 11 are RAW; the rows toward both poles are MAW.
            BehemothSkeleton.Material m = la >= 3 && la <= 11
                    ? BehemothSkeleton.Material.RAW : BehemothSkeleton.Material.MAW;
            for (int q = 0; q < cols; q++) {
                int lo = colLo[q], q1 = (q + 1) % cols;
                float[] q0 = corner[r * cols + q], pt1 = corner[r * cols + q1];
                float[] pt2 = corner[(r + 1) * cols + q1], pt3 = corner[(r + 1) * cols + q];
                // A cell is dropped only when it lies in a near panel and all four corners are
                // inside the cylinder. inCylinder rejects points projecting past either end, so
                // nothing beyond the segment is cut.
                if (near[la * lon + lo]
                        && inCylinder(q0, before, entry, within) && inCylinder(pt1, before, entry, within)
                        && inCylinder(pt2, before, entry, within) && inCylinder(pt3, before, entry, within))
                    continue; // the hole
                // Each panel maps to one third of the texture, cycling every three panels.
                // Sub-cells split that third by the cut count.
                float u0 = (lo % 3) / 3f + 0.33f * colAt[q];
                float v0 = (la % 3) / 3f + 0.33f * rowAt[r];
                wallPiece(sink, centre, q0, pt1, pt2, pt3,
                        m, u0, v0, 0.33f / colCuts[lo], 0.33f / rowCuts[la]);
            }
        }
        // Rib rings across the chest, each with one segment left out.
        int segments = 18;
        for (int r = 0; r < 9; r++) {
            // Nine rings evenly spaced across +-0.72 of the chest's z half-axis. k is the
            // ellipsoid's cross-section fraction at that z.
            float z = c[2] - c[5] * 0.72f + c[5] * 1.44f * r / 8f;
            float k = (float) Math.sqrt(Math.max(0, 1 - Math.pow((z - c[2]) / c[5], 2)));
            if (k < 0.30f) continue;
            float[][] inner0 = new float[segments + 1][], inner1 = new float[segments + 1][];
            // Point 18 repeats point 0 to close the ring; segment 13 is left open.
            for (int s = 0; s <= segments; s++) {
                double th = 2.0 * Math.PI * s / segments;
                float rx = c[3] * k * 0.95f, ry = c[4] * k * 0.95f;
                float x = c[0] + rx * (float) Math.cos(th), y = c[1] + ry * (float) Math.sin(th);
                inner0[s] = trunkPoint(t, x, y, z - 4f);
                inner1[s] = trunkPoint(t, x, y, z + 4f);
            }
            float[] ribMid = trunkPoint(t, c[0], c[1], z);
            for (int s = 0; s < segments; s++) {
                if (s == 13) continue;
                float[] want = new float[3];
                float[] m = lerp(inner0[s], inner1[s + 1], 0.5f);
                sub(ribMid, m, want);
                normalize(want);
                quad(sink, inner0[s], inner0[s + 1], inner1[s + 1], inner1[s], want, BehemothSkeleton.Material.BONE_OLD,
                        false, 0f, 0.6f, 0f, 0.2f, glowAt(m, 0f) * 0.7f);
            }
        }
    }

    /** Bilinear in the quad (p0 low-u/v0, p1 high-u/v0, p2 high-u/v1, p3 low-u/v1). */
    private static float[] bilinear(float[] p0, float[] p1, float[] p2, float[] p3, float u, float v) {
        float[] bottom = lerp(p0, p1, u);
        float[] top = lerp(p3, p2, u);
        return lerp(bottom, top, v);
    }

    /** Is the point within r of segment a-b, projecting onto the segment itself? */
    private static boolean inCylinder(float[] p, float[] a, float[] b, float r) {
        float abx = b[0] - a[0], aby = b[1] - a[1], abz = b[2] - a[2];
        float ll = abx * abx + aby * aby + abz * abz;
        // A degenerate segment projects every point to a, so the test becomes a sphere about a.
        float t = ll < 1e-6f ? 0 : ((p[0] - a[0]) * abx + (p[1] - a[1]) * aby + (p[2] - a[2]) * abz) / ll;
        if (t < 0 || t > 1) return false; // projects outside the segment
        float dx = p[0] - (a[0] + abx * t), dy = p[1] - (a[1] + aby * t), dz = p[2] - (a[2] + abz * t);
        return dx * dx + dy * dy + dz * dz < r * r;
    }

    /** Distance from a point to a segment (clamped, not infinite). */
    private static float distToSegment(float[] p, float[] a, float[] b) {
        float abx = b[0] - a[0], aby = b[1] - a[1], abz = b[2] - a[2];
        float ll = abx * abx + aby * aby + abz * abz;
        float t = ll < 1e-6f ? 0 : ((p[0] - a[0]) * abx + (p[1] - a[1]) * aby + (p[2] - a[2]) * abz) / ll;
        t = Math.max(0, Math.min(1, t));
        float dx = p[0] - (a[0] + abx * t), dy = p[1] - (a[1] + aby * t), dz = p[2] - (a[2] + abz * t);
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // --- heart ---

    private void heart(BehemothInside inside, BehemothMesh.QuadSink sink) {
        final float[] h = BehemothSkeleton.HEART, cleft = BehemothSkeleton.CLEFT;
        // Built in heart space and carried through the trunk.
        float[] t = inside.trunk;
        float swell = 1f + 0.07f * beat; // swells with the beat
        float shake = tear * 1.6f; // torment shakes the heart
        // Different frequencies keep the x and y shake out of step; the amplitude is 1.6 per unit
        // of tear.
        float jx = shake * (float) Math.sin(time * 37.0f), jy = shake * (float) Math.sin(time * 41.0f + 1.0f);
        final int lat = 12, lon = 18;
        float[][] grid = new float[(lat + 1) * lon][];
        for (int la = 0; la <= lat; la++) {
            double phi = Math.PI * la / lat;
            for (int lo = 0; lo < lon; lo++) {
                double th = 2.0 * Math.PI * lo / lon;
                float x = (float) (Math.sin(phi) * Math.cos(th));
                float y = (float) Math.cos(phi);
                float z = (float) (Math.sin(phi) * Math.sin(th));
                // An analytic lobed blob.
                float lobes = 1f + 0.12f * (float) Math.cos(2.0 * th) * (float) Math.sin(phi)
                        + 0.06f * (float) Math.sin(3.0 * phi + th);
                float r = h[3] * swell * lobes;
                float lx = x * r, ly = y * r, lz = z * r;
                // The cleft: flatten the +z face where it lies within the cleft's extent.
                if (lz > 0 && Math.abs(lx) < cleft[0] * 1.25f && Math.abs(ly) < cleft[1] * 1.20f) {
                    // Depth on the cleft face is compressed to 12% around an offset. lz 6 becomes
                    // 1 and lz 16 becomes 2.2.
                    lz = 1.0f + (lz - 6.0f) * 0.12f; // pressed flat, not pushed through
                    lx *= 0.9f;
                    ly *= 0.95f;
                }
                grid[la * lon + lo] = trunkPoint(t, h[0] + lx + jx, h[1] + ly + jy, h[2] + lz);
            }
        }
        float[] centre = trunkPoint(t, h[0], h[1], h[2]);
        float[] coreAt = trunkPoint(t, BehemothSkeleton.CORE[0] + jx, BehemothSkeleton.CORE[1] + jy,
                BehemothSkeleton.CORE[2]);
        float[] toEntry = new float[3];
        inside.station(BehemothInside.STATIONS - 1, toEntry);
        sub(toEntry, centre, toEntry);
        normalize(toEntry); // from the heart's centre toward the gullet's entry
        for (int la = 0; la < lat; la++) for (int lo = 0; lo < lon; lo++) {
            int lo1 = (lo + 1) % lon;
            float[] pt0 = grid[la * lon + lo], pt1 = grid[(la + 1) * lon + lo];
            float[] pt2 = grid[(la + 1) * lon + lo1], pt3 = grid[la * lon + lo1];
            float[] mid = lerp(lerp(pt0, pt2, 0.5f), lerp(pt1, pt3, 0.5f), 0.5f);
            float[] want = new float[3];
            sub(mid, centre, want);
            normalize(want);
            // Panels facing the gullet entry are lit brighter.
            float facing = want[0] * toEntry[0] + want[1] * toEntry[1] + want[2] * toEntry[2];
            // For example, beat 0 and facing 0 give 0.3225, while beat 1 and facing 1 give 0.82.
            float lit = (0.45f + 0.25f * beat) * (0.45f + 0.55f * Math.max(0f, facing)) + 0.12f;
            float u0 = (lo % 4) / 4f, v0 = (la % 4) / 4f;
            quad(sink, pt0, pt1, pt2, pt3, want, BehemothSkeleton.Material.MAW, false, u0, u0 + 0.25f, v0, v0 + 0.25f, lit);
            float[] behind = {-want[0], -want[1], -want[2]};
            // The back face of each panel is drawn at 80% of the front's light.
            quad(sink, pt0, pt1, pt2, pt3, behind, BehemothSkeleton.Material.MAW, false, u0, u0 + 0.25f, v0, v0 + 0.25f, lit * 0.8f);
            // A glowing layer pulsing with the beat; nearly dark once torn.
            float glow = 0.25f + 0.75f * beat + 0.7f * tear;
            quad(sink, pt0, pt1, pt2, pt3, want, BehemothSkeleton.Material.RAW, true, u0, u0 + 0.25f, v0, v0 + 0.25f,
                    torn ? 0.06f : glow * 0.45f);
            // Crown light on panels near the core, on both sides, falling off
            // with distance from the core.
            if (!torn && dist(mid, coreAt) < 17f * 1.6f) {
                float bright = crownBright() * 0.9f;
                light[0] = bright * lit(pt0, coreAt);
                light[1] = bright * lit(pt1, coreAt);
                light[2] = bright * lit(pt2, coreAt);
                light[3] = bright * lit(pt3, coreAt);
                // Panels whose corners all get almost no crown light are skipped.
                if (light[0] + light[1] + light[2] + light[3] > 0.01f) {
                    float[] lights = light.clone();
                    quadLit(sink, pt0, pt1, pt2, pt3, want, BehemothSkeleton.Material.TEETH, true, u0, u0 + 0.25f, v0,
                            v0 + 0.25f);
                    System.arraycopy(lights, 0, light, 0, 4);
                    quadLit(sink, pt0, pt1, pt2, pt3, new float[] {-want[0], -want[1], -want[2]},
                            BehemothSkeleton.Material.TEETH, true, u0, u0 + 0.25f, v0, v0 + 0.25f);
                }
            }
        }
        // The core: a black sun throbbing with the beat and jittering under torment.
        if (!torn) {
            float[] core = BehemothSkeleton.CORE;
            float cr = core[3] * (1f + 0.08f * beat + 0.12f * tear * (float) Math.abs(Math.sin(time * 23.0f)));
            blackSun(sink, t, core[0] + jx, core[1] + jy, core[2], cr);
        }
    }

    /** The crown's current brightness - beat-yoked, flicker-jittered under torment. */
    private float crownBright() {
        float flicker = 1f + 0.6f * tear * (float) Math.abs(Math.sin(time * 31.0f));
        return (1.15f + 0.55f * beat) * flicker;
    }

    /** The heart's core: a dark double cone, two crown rings and a fan of rays. */
    private void blackSun(BehemothMesh.QuadSink sink, float[] t, float x, float y, float z, float r) {
        float[] c = trunkPoint(t, x, y, z);
        // An eight-sided double cone around the core, nearly unlit.
        final int seg = 8;
        float[][] ring = new float[seg][];
        for (int k = 0; k < seg; k++) {
            // The ring lies in the local x-z plane and turns with time.
            double ang = 2 * Math.PI * k / seg + time * 0.15; // the sun slowly turns
            float rx = 0.85f * r * (float) Math.cos(ang), rz = 0.85f * r * (float) Math.sin(ang);
            ring[k] = trunkPoint(t, x + rx, y, z + rz);
        }
        float[] top = trunkPoint(t, x, y + r * 1.9f, z), bot = trunkPoint(t, x, y - r * 1.9f, z);
        float[] in = trunkDir(t, new float[] {0, 0, 1});
        for (int k = 0; k < seg; k++) for (float[] tip : new float[][] {top, bot}) {
            float[] ra = ring[k], rb = ring[(k + 1) % seg];
            float[] mid = lerp(lerp(ra, rb, 0.5f), tip, 0.33f);
            float[] want = new float[3];
            sub(mid, c, want);
            normalize(want);
            // A faint sheen on faces turned along the trunk's z axis.
            float sheen = Math.max(0f, want[0] * in[0] + want[1] * in[1] + want[2] * in[2]);
            // Kept near black; odd faces get a little extra so the facets read.
            float lit = 0.01f + 0.045f * sheen * sheen * sheen + 0.015f * (k % 2);
            // Passing tip twice makes a triangle; its normal comes from c1 - c0 and c3 - c0.
            quad(sink, ra, rb, tip, tip, want, BehemothSkeleton.Material.SOCKET, false, 0.1f, 0.4f, 0.1f, 0.4f, lit);
        }
        // Two bright crown rings around the sun, limited by the cleft's size.
        float bright = crownBright();
        // The inner crown's outer x radius is capped by the cleft width.
        float wide = Math.min(BehemothSkeleton.CLEFT[0] * 0.95f, r * 1.5f);
        crown(sink, t, x, y, z, 0.7f * r, 1.6f * r, wide, Math.min(3.5f * r, BehemothSkeleton.CLEFT[1] * 1.05f), bright);
        crown(sink, t, x, y, z - 2.5f, 0.6f * r, 1.5f * r, BehemothSkeleton.CLEFT[0] * 0.98f, Math.min(4.2f * r, BehemothSkeleton.CLEFT[1] * 1.05f), bright * 0.5f);
        // Rays fanned around the sun, longer near the vertical; they sway and flutter.
        int rays = 10;
        for (int k = 0; k < rays; k++) {
            double angle = 2 * Math.PI * k / rays + 0.3 * Math.sin(time * 0.4 + k);
            // Rays within about 37 degrees of vertical (|sin| > 0.8) get 6r instead of 2.4r, both
            // capped by the cleft's height.
            boolean along = Math.abs(Math.sin(angle)) > 0.8;
            float length = Math.min(BehemothSkeleton.CLEFT[1] * 1.05f,
                    (along ? 6.0f : 2.4f) * r * (0.75f + 0.25f * (float) Math.abs(Math.sin(k * 2.3 + time * 0.9))));
            float[] b0 = ellipse(t, x, y, z, angle - 0.08, 0.7f * r, 1.6f * r);
            float[] b1 = ellipse(t, x, y, z, angle + 0.08, 0.7f * r, 1.6f * r);
            // The tip's x reach is also capped by wide, so rays stay within the cleft's width.
            float[] tip = ellipse(t, x, y, z, angle, Math.min(wide, length), length);
            ray(sink, b0, b1, tip, bright * 1.25f);
        }
    }

    /** A ring band between an inner and an outer ellipse, bright at the inner edge, on both sides. */
    private void crown(BehemothMesh.QuadSink sink, float[] t, float x, float y, float z,
                       float ix, float iy, float ox, float oy, float bright) {
        int n = 24;
        float[] want = trunkDir(t, new float[] {0, 0, 1});
        float[] back = {-want[0], -want[1], -want[2]};
        for (int k = 0; k < n; k++) {
            double a0 = 2 * Math.PI * k / n, a1 = 2 * Math.PI * (k + 1) / n;
            float[] i0 = ellipse(t, x, y, z, a0, ix, iy), i1 = ellipse(t, x, y, z, a1, ix, iy);
            float[] o0 = ellipse(t, x, y, z, a0, ox, oy), o1 = ellipse(t, x, y, z, a1, ox, oy);
            for (float[] w : new float[][] {want, back}) {
                // Inner corners get the full brightness and outer corners zero, giving a fade
                // outward across the band.
                light[0] = bright;
                light[1] = bright;
                light[2] = 0;
                light[3] = 0;
                quadLit(sink, i0, i1, o1, o0, w, BehemothSkeleton.Material.TEETH, true, 0, 1, 0, 1);
            }
        }
    }

    /** A ray: a triangle from two base points to a tip, emitted on both sides. */
    private void ray(BehemothMesh.QuadSink sink, float[] b0, float[] b1, float[] tip, float bright) {
        float[] e1 = new float[3], e2 = new float[3], n = new float[3];
        sub(b1, b0, e1);
        sub(tip, b0, e2);
        cross(e1, e2, n);
        normalize(n);
        for (int side = 0; side < 2; side++) {
            float[] w = side == 0 ? n : new float[] {-n[0], -n[1], -n[2]};
            light[0] = bright;
            light[1] = bright;
            light[2] = 0;
            light[3] = 0;
            quadLit(sink, b0, b1, tip, tip, w, BehemothSkeleton.Material.TEETH, true, 0, 1, 0, 1);
        }
    }

    /** A point on an ellipse around (x, y) at depth z, carried through trunk space. */
    private static float[] ellipse(float[] t, float x, float y, float z, double angle, float rx, float ry) {
        return trunkPoint(t, x + (float) Math.cos(angle) * rx, y + (float) Math.sin(angle) * ry, z);
    }

    // --- vessels: tubes from the heart to the chest wall ---

    private static final float[][] VESSEL_WAYS = {
        { 0.05f, 1f, 0.15f }, { -0.05f, -1f, 0.1f }, { 1f, 0.12f, -0.20f }, { -1f, 0.1f, -0.25f }, { 0.1f, 0.15f, -1f },
        { -0.10f, 0.75f, -0.65f }
    };

    private void vessels(BehemothInside inside, BehemothMesh.QuadSink sink) {
        float[] h = BehemothSkeleton.HEART, c = BehemothSkeleton.CHEST;
        float[] t = inside.trunk;
        for (int v = 0; v < VESSELS; v++) {
            // Directions in chest space; the trunk carries the result.
            float[] w = VESSEL_WAYS[v].clone();
            normalize(w);
            float from = h[3] * 0.85f;             // just inside the heart's surface
            float to = wallAlong(h, w, c);
            // The first snapped vessels by index are the snapped ones. A value of VESSELS or more
            // snaps them all.
            boolean snap = v < snapped;
            // Thinner at the heart (r0), thicker at the wall (r1).
            float r0 = 5.5f, r1 = 8f;
            int segments = 7;
            float[][] mids = new float[segments + 1][];
            float[] rads = new float[segments + 1];
            for (int s = 0; s <= segments; s++) {
                float k = s / (float) segments;
                float d = from + (to - from) * k;
                // sin(pi*k) is zero at both ends and 6 at mid-span, in -y.
                float sag = 6f * (float) Math.sin(Math.PI * k); // the middle of the span sags downward
                mids[s] = new float[] {h[0] + w[0] * d, h[1] + w[1] * d - sag, h[2] + w[2] * d};
                // Radius grows quadratically. At k = 0.5 it is 5.5 + 2.5 * 0.25 = 6.125.
                rads[s] = r0 + (r1 - r0) * k * k;
            }
            if (snap) {
                // A snapped vessel keeps its outer part at the wall and a stub at the heart.
                tube(sink, t, mids, rads, (int) Math.ceil(segments * 0.6f), segments, v, true);
                tube(sink, t, mids, rads, 0, 1, v, true);
            } else tube(sink, t, mids, rads, 0, segments, v, false);
        }
    }

    /** Distance along w from the heart centre h to where the ray leaves the chest ellipsoid c. */
    private static float wallAlong(float[] h, float[] w, float[] c) {
        // Ray and ellipsoid in unit-sphere space: the larger root of the quadratic is the exit
        // point when h is inside. A negative discriminant is clamped to 0.
        float ax = w[0] / c[3], ay = w[1] / c[4], az = w[2] / c[5];
        float bx = (h[0] - c[0]) / c[3], by = (h[1] - c[1]) / c[4], bz = (h[2] - c[2]) / c[5];
        float qa = ax * ax + ay * ay + az * az;
        float qb = 2 * (ax * bx + ay * by + az * bz);
        float qc = bx * bx + by * by + bz * bz - 1;
        float disc = Math.max(0, qb * qb - 4 * qa * qc);
        return (-qb + (float) Math.sqrt(disc)) / (2 * qa);
    }

    /**
     * One vessel tube over segments [first, last). When torn, the ends where it
     * broke off are pinched and the glowing layer is left out.
     */
    private void tube(BehemothMesh.QuadSink sink, float[] t, float[][] mids, float[] rads,
                      int first, int last, int index, boolean torn) {
        float[] dir = new float[3], u = new float[3], v = new float[3];
        // One frame from the chord serves the whole tube, so the sag does not rotate the rings.
        sub(mids[mids.length - 1], mids[0], dir);
        normalize(dir);
        BehemothSkeleton.perpendiculars(dir[0], dir[1], dir[2], u, v);
        float[][] ra = new float[8][3], rb = new float[8][3];
        for (int s = first; s < last; s++) {
            float[] m0 = trunkPoint(t, mids[s][0], mids[s][1], mids[s][2]);
            float[] m1 = trunkPoint(t, mids[s + 1][0], mids[s + 1][1], mids[s + 1][2]);
            float[] wu = trunkDir(t, u), wv = trunkDir(t, v);
            // a swell runs along the vessel with the beat
            float swell = 1f + 0.12f * beat * (float) Math.max(0, Math.sin(time * 4.0f - s * 0.5f));
            // Torn ends pinch in where they broke off.
            float end0 = torn && s == first && first > 0 ? 0.55f : 1f;
            float end1 = torn && s + 1 == last && last < mids.length - 1 ? 0.55f : 1f;
            corners(m0, wu, wv, rads[s] * swell * end0, ra);
            corners(m1, wu, wv, rads[s + 1] * swell * end1, rb);
            for (int k = 0; k < 8; k++) {
                int k1 = (k + 1) % 8;
                float[] want = new float[3];
                float[] mid = lerp(lerp(ra[k], rb[k1], 0.5f), lerp(ra[k1], rb[k], 0.5f), 0.5f);
                sub(mid, lerp(m0, m1, 0.5f), want);
                normalize(want);
                // The flesh layer.
                float lit = glowAt(mid, 0f) + 0.2f;
                quad(sink, ra[k], ra[k1], rb[k1], rb[k], want, BehemothSkeleton.Material.MAW, false,
                        0f, 0.25f, 0f, 0.4f, lit);
                // A pulsing glow on every other facet, unless torn.
                if (k % 2 == 0 && !torn) {
                    float run = 0.5f + 0.5f * (float) Math.sin(time * 4.0f - s * 0.9f - index);
                    quad(sink, ra[k], ra[k1], rb[k1], rb[k], want, BehemothSkeleton.Material.RAW, true,
                            0.3f, 0.7f, 0f, 0.5f, (0.2f + 0.6f * beat * run + 0.6f * tear) * 0.7f);
                }
            }
        }
    }

    /** Light at a point: a base level, a falloff around the heart and a glow near the mouth. */
    private float glowAt(float[] p, float extra) {
        float dx = p[0] - heart[0], dy = p[1] - heart[1], dz = p[2] - heart[2];
        float d2 = dx * dx + dy * dy + dz * dz;
        // near is 0.5 at 70 units from the heart; day is 0.55 at the mouth and about 0.2 at 110
        // units.
        float near = 1f / (1f + d2 / (70f * 70f));
        // The heart's light pulses with the beat and with torment.
        float pulse = 0.65f + 0.35f * beat + 0.5f * tear;
        // Light from the mouth, fading with distance.
        float mx = p[0] - mouth[0], my = p[1] - mouth[1], mz = p[2] - mouth[2];
        float day = 0.55f * (float) Math.exp(-Math.sqrt(mx * mx + my * my + mz * mz) / 110f);
        // Once torn, the heart term falls to 30% while the base and mouth light stay.
        return 0.26f * (0.85f + 0.15f * beat) + 0.9f * near * pulse * (torn ? 0.3f : 1f) + day + extra;
    }

    // --- emitters ---

    /** Emit a quad with the per-corner light in {@link #light}, wound so its normal points along want. */
    private void quadLit(BehemothMesh.QuadSink sink, float[] c0, float[] c1, float[] c2, float[] c3,
                         float[] want, BehemothSkeleton.Material m, boolean glow, float u0, float u1, float v0, float v1) {
        // UVs are kept inside one tile. The span is capped at 1 and the start is wrapped into [0,
        // 1), then pulled back so start + span stays at or below 1. For example, u0 2.7 to u1 3.1
        // becomes 0.6 to 1.0.
        float du = Math.min(1, Math.abs(u1 - u0)), dv = Math.min(1, Math.abs(v1 - v0));
        float us = u0 - (float) Math.floor(u0), vs = v0 - (float) Math.floor(v0);
        if (us + du > 1) us = 1 - du;
        if (vs + dv > 1) vs = 1 - dv;
        // Geometric normal from two edges; if degenerate, from the diagonals.
        float ux = c1[0] - c0[0], uy = c1[1] - c0[1], uz = c1[2] - c0[2];
        float vx = c3[0] - c0[0], vy = c3[1] - c0[1], vz = c3[2] - c0[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collinear c0, c1 and c3 give a zero cross product, so the diagonals are tried. If those
        // are degenerate too, the quad is not emitted at all.
        if (nl < 1e-6f) {
            ux = c2[0] - c0[0];
            uy = c2[1] - c0[1];
            uz = c2[2] - c0[2];
            vx = c3[0] - c1[0];
            vy = c3[1] - c1[1];
            vz = c3[2] - c1[2];
            nx = uy * vz - uz * vy;
            ny = uz * vx - ux * vz;
            nz = ux * vy - uy * vx;
            nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (nl < 1e-6f) return;
        }
        boolean flip = nx * want[0] + ny * want[1] + nz * want[2] < 0;
        float[][] cs = {c0, c1, c2, c3};
        float[] us4 = {us, us + du, us + du, us}, vs4 = {vs, vs, vs + dv, vs + dv};
        // Flipping reverses the winding but keeps c0 first. UV and light follow their corners
        // through the same order.
        int[] order = flip ? new int[] {0, 3, 2, 1} : new int[] {0, 1, 2, 3};
        float[] ls = new float[4];
        for (int i = 0; i < 4; i++) {
            int o = order[i];
            xyz[i * 3] = cs[o][0];
            xyz[i * 3 + 1] = cs[o][1];
            xyz[i * 3 + 2] = cs[o][2];
            uv[i * 2] = us4[o];
            uv[i * 2 + 1] = vs4[o];
            ls[i] = light[o];
        }
        float s = flip ? -1f : 1f;
        // xyz and uv are instance scratch overwritten by the next quad; ls is fresh for each call.
        sink.quad(xyz, s * nx / nl, s * ny / nl, s * nz / nl, uv, ls, m, glow);
    }

    private void quad(BehemothMesh.QuadSink sink, float[] c0, float[] c1, float[] c2, float[] c3,
                      float[] want, BehemothSkeleton.Material m, boolean glow, float u0, float u1, float v0, float v1,
                      float lit) {
        // Shadows the field but writes the same array, giving all four corners the same light.
        final float[] light = this.light;
        light[0] = light[1] = light[2] = light[3] = lit;
        quadLit(sink, c0, c1, c2, c3, want, m, glow, u0, u1, v0, v1);
    }

    /**
     * m is a row-major 3x4 affine matrix: rows m[0..3], m[4..7] and m[8..11].
     */
    private static float[] trunkPoint(float[] m, float x, float y, float z) {
        return new float[] {m[0] * x + m[1] * y + m[2] * z + m[3], m[4] * x + m[5] * y + m[6] * z + m[7],
                m[8] * x + m[9] * y + m[10] * z + m[11]};
    }

    /**
     * The translation column is skipped and the result renormalised, so scale does not change its
     * length.
     */
    private static float[] trunkDir(float[] m, float[] d) {
        float[] out = {m[0] * d[0] + m[1] * d[1] + m[2] * d[2], m[4] * d[0] + m[5] * d[1] + m[6] * d[2],
                m[8] * d[0] + m[9] * d[1] + m[10] * d[2]};
        normalize(out);
        return out;
    }

    private static float[] lerp(float[] p, float[] q, float t) {
        return new float[] {p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t, p[2] + (q[2] - p[2]) * t};
    }

    private static void inward(float[] p, float[] mid, float by) {
        float[] d = {mid[0] - p[0], mid[1] - p[1], mid[2] - p[2]};
        normalize(d);
        p[0] += d[0] * by;
        p[1] += d[1] * by;
        p[2] += d[2] * by;
    }

    private static float dot(float[] a, float[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    private static void sub(float[] p, float[] q, float[] out) {
        out[0] = p[0] - q[0];
        out[1] = p[1] - q[1];
        out[2] = p[2] - q[2];
    }

    private static void cross(float[] p, float[] q, float[] out) {
        out[0] = p[1] * q[2] - p[2] * q[1];
        out[1] = p[2] * q[0] - p[0] * q[2];
        out[2] = p[0] * q[1] - p[1] * q[0];
    }

    private static void normalize(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Near-zero vectors are left as they are, so a zero vector stays zero.
        if (l > 1e-6f) {
            v[0] /= l;
            v[1] /= l;
            v[2] /= l;
        }
    }

    private static float dist(float[] p, float[] q) {
        float dx = p[0] - q[0], dy = p[1] - q[1], dz = p[2] - q[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Squared falloff from the core, scaled with the trunk. */
    private float lit(float[] p, float[] core) {
        // Zero beyond 17 times the trunk scale, squared toward the core. At scale 1 a point 8.5
        // away gives 0.25.
        float k = Math.max(0, 1 - dist(p, core) / (17f * scaleOf()));
        return k * k;
    }

    /** Length of the trunk's first column; refreshed in emit(). */
    private float trunkScale = 1f;

    private float scaleOf() {
        return trunkScale;
    }

    /** A chest panel, emitted once facing the centre and once facing away. */
    private void wallPiece(BehemothMesh.QuadSink sink, float[] centre, float[] pt0, float[] pt1,
                           float[] pt2, float[] pt3, BehemothSkeleton.Material m,
                           float u0, float v0, float du, float dv) {
        float[] mid = lerp(lerp(pt0, pt2, 0.5f), lerp(pt1, pt3, 0.5f), 0.5f);
        float[] want = new float[3];
        sub(centre, mid, want);
        normalize(want);
        light[0] = glowAt(pt0, 0);
        light[1] = glowAt(pt1, 0);
        light[2] = glowAt(pt2, 0);
        light[3] = glowAt(pt3, 0);
        quadLit(sink, pt0, pt1, pt2, pt3, want, m, false, u0, u0 + du, v0, v0 + dv);
        want[0] = -want[0];
        want[1] = -want[1];
        want[2] = -want[2];
        light[0] = glowAt(pt0, 0);
        light[1] = glowAt(pt1, 0);
        light[2] = glowAt(pt2, 0);
        light[3] = glowAt(pt3, 0);
        quadLit(sink, pt0, pt1, pt2, pt3, want, m, false, u0, u0 + du, v0, v0 + dv);
    }
}
