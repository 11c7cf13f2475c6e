package com.welnorex.divinity.ritual.altar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The altar's sky — how many stars burn, where they sit, and which are joined to
 * which — all derived from the id and circle alone, so client and server build
 * the same map without sending it.
 * <p>
 * Every pillar in the circle gets a star, a few more land anywhere on the dome,
 * and all are linked into one connected web. A built map is cached and reused.
 */
public final class AltarConstellation {

    /** Where one star stands and how large it is. {@code pillar} is its pillar,
     *  or -1 for a free star; {@code pole} marks the star above the centre. */
    public record Star(Vec3 position, int pillar, float size, boolean pole) { }

    /** Two stars a stroke of the web joins. */
    public record Line(int from, int to) { }

    /**
     * Both lists are unmodifiable copies; one instance is shared by every caller of of(), so none
     * may alter it.
     */
    private final List<Star> stars;
    private final List<Line> lines;

    private AltarConstellation(List<Star> stars, List<Line> lines) {
        this.stars = stars;
        this.lines = lines;
    }

    public List<Star> stars() {
        return stars;
    }

    public List<Line> lines() {
        return lines;
    }

    // Keyed by "id#circle"; access-ordered so the 32 most recently used maps survive.
    private static final int CACHE_SIZE = 32;
    /**
     * get() moves an entry to the newest end, and the least recently used entry is dropped past
     * 32. The map is not thread-safe itself, so touch it only inside the synchronized of().
     */
    private static final Map<String, AltarConstellation> CACHE =
            new LinkedHashMap<>(CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, AltarConstellation> eldest) {
                    return size() > CACHE_SIZE;
                }
            };

    /** The constellation for {@code goalId} at {@code circle} — built once, then kept. */
    public static synchronized AltarConstellation of(ResourceLocation goalId, int circle) {
        String key = goalId + "#" + circle;
        AltarConstellation cached = CACHE.get(key);
        if (cached == null) {
            cached = build(goalId, circle);
            CACHE.put(key, cached);
        }
        return cached;
    }

    private static AltarConstellation build(ResourceLocation goalId, int circle) {
        // Id + circle seed everything, so every side builds the same map.
        Random random = new Random(goalId.toString().hashCode() * 31L + circle);
        double height = AltarPhases.CONSTELLATION_HEIGHT;
        double radius = AltarPhases.CONSTELLATION_RADIUS;
        List<double[]> placed = new ArrayList<>(); // {x,y,z, pillar(-1=free), size, angle}

        // 1. One star per pillar in this circle, jittered around the pillar's angle.
        for (int p = 0; p < 8; p++) {
            if (!AltarSanctuary.inCircle(p, circle)) {
                continue;
            }
            // Jitter is ±0.175 rad; spread is 62–92% of the radius, 5.27 to 7.82 blocks. The 0.5
            // offsets centre the map on the block's middle.
            double theta = AltarSanctuary.angle(p) + (random.nextDouble() - 0.5) * 0.35;
            double spread = radius * (0.62 + random.nextDouble() * 0.3);
            placed.add(new double[]{0.5 + Math.cos(theta) * spread,
                    height + (random.nextDouble() - 0.5) * 3.0,
                    0.5 + Math.sin(theta) * spread, p,
                    1.0 + random.nextDouble() * 0.25,
                    theta});
        }

        // 2. Free stars at random spots across the dome, kept clear of the centre
        //    and of the stars already placed.
        int aid = circle >= 8 ? 5 : 4;
        int added = 0;
        // Capped at 400 tries, so a crowded circle can end with fewer free stars than aid.
        for (int tries = 0; added < aid && tries < 400; tries++) {
            double theta = random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly by area; r runs from about 2.4 to 8.5 blocks.
            double r = radius * Math.sqrt(0.08 + random.nextDouble() * 0.92);
            double x = 0.5 + Math.cos(theta) * r;
            double z = 0.5 + Math.sin(theta) * r;
            // Biased upward: from 1.35 below height to 3.15 above it.
            double y = height + (random.nextDouble() - 0.3) * 4.5;
            boolean clear = Math.hypot(x - 0.5, z - 0.5) > 1.6;
            for (double[] s : placed) {
                if (Math.hypot(s[0] - x, s[2] - z) < 2.6) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                placed.add(new double[]{x, y, z, -1, 0.55 + random.nextDouble() * 0.45, theta});
                added++;
            }
        }

        // Order the stars clockwise from north, then cap them with the pole star
        // high above the centre.
        placed.sort(Comparator.comparingDouble(s -> clockwiseFromNorth(s[5])));
        // Added after the sort so the pole is always the last index, which the Star loop relies
        // on.
        placed.add(new double[]{0.5, height + 3.2, 0.5, -1, 1.6, 0.0});

        List<Star> stars = new ArrayList<>(placed.size());
        for (int i = 0; i < placed.size(); i++) {
            double[] s = placed.get(i);
            stars.add(new Star(new Vec3(s[0], s[1], s[2]), (int) s[3], (float) s[4], i == placed.size() - 1));
        }
        return new AltarConstellation(List.copyOf(stars), List.copyOf(lines(stars, random)));
    }

    /** A horizontal angle measured CLOCKWISE from north, as seen from above. */
    private static double clockwiseFromNorth(double angle) {
        // Java's % keeps the dividend's sign, hence the wrap. Angle −π/2 (toward −Z, north) maps
        // to 0, and growing angles turn toward east.
        double a = angle + Math.PI / 2;
        a %= Math.PI * 2;
        return a < 0 ? a + Math.PI * 2 : a;
    }

    /** The web: a minimal spanning tree by flat distance (everything connected),
     *  plus one or two extra strokes between the closest still unjoined pairs,
     *  with a little random jitter. */
    private static List<Line> lines(List<Star> stars, Random random) {
        int count = stars.size();
        List<Line> lines = new ArrayList<>();
        boolean[] in = new boolean[count];
        double[] cost = new double[count];
        int[] from = new int[count];
        Arrays.fill(cost, Double.MAX_VALUE);
        // Prim's algorithm starting from star 0; from = -1 marks the root, which gets no line. The
        // pole star is always present, so the list is never empty.
        cost[0] = 0;
        from[0] = -1;
        boolean[][] used = new boolean[count][count];
        for (int step = 0; step < count; step++) {
            int u = -1;
            for (int i = 0; i < count; i++) {
                if (!in[i] && (u < 0 || cost[i] < cost[u])) {
                    u = i;
                }
            }
            in[u] = true;
            if (from[u] >= 0) {
                lines.add(new Line(Math.min(u, from[u]), Math.max(u, from[u])));
                used[u][from[u]] = used[from[u]][u] = true;
            }
            for (int v = 0; v < count; v++) {
                double d = flat(stars.get(u).position(), stars.get(v).position());
                if (!in[v] && d < cost[v]) {
                    cost[v] = d;
                    from[v] = u;
                }
            }
        }
        // Extra strokes: the cheapest pairs not yet joined.
        int extras = count > 8 ? 2 : 1;
        for (int e = 0; e < extras; e++) {
            int bu = -1, bv = -1;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                for (int j = i + 1; j < count; j++) {
                    // Drawing a random value for every pair, joined or not, keeps the number of
                    // draws fixed.
                    double d = flat(stars.get(i).position(), stars.get(j).position())
                            * (0.9 + random.nextDouble() * 0.2); // a touch of chance
                    if (!used[i][j] && d < bestD) {
                        bestD = d;
                        bu = i;
                        bv = j;
                    }
                }
            }
            // When every pair is already joined, no stroke is added.
            if (bu >= 0) {
                lines.add(new Line(bu, bv));
                used[bu][bv] = used[bv][bu] = true;
            }
        }
        return lines;
    }

    /**
     * Ignores height, so the web depends only on the ground-plane layout.
     */
    private static double flat(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }
}
