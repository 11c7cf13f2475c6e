package com.welnorex.divinity.entity.behemoth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The marks the Behemoth leaves on the ground: one path from a ring around the
 * oubliette out to its distant lair, a fixed number of wandering paths around the
 * lair, single footprints along every path and a fan of cracks at each stop.
 * Nothing is stored per mark; everything is a pure function of the seed. */
public final class BehemothLair {
  public static final double TERRITORY = 8000;
  public static final double BEYOND = 100000;
  public static final float HEIGHT = 900;

  private static final double RING = 950f;
  private static final double RING_ARC = Math.toRadians(240);
  private static final double DEVIATION = Math.toRadians(25);
  private static final double STEP = 16;             // one block of ground per vertex
  private static final double MAX_TURN = 1.0 / 1200;
  // slow bends laid over the heading home, as amplitude and wavelength pairs
  private static final double[] WIND = {0.32, 0.18, 0.08};
  private static final double[] WIND_LENGTH = {21000, 7300, 2900};
  private static final int WANDERINGS = 36;
  private static final double WANDER_SHORTEST = 4000;
  private static final double WANDER_LONGEST = 10000;
  private static final double[] WANDER_WIND = {0.55, 0.3, 0.14};
  private static final double[] WANDER_LENGTH = {4200, 1600, 650};
  /** upper bound for the age of the wandering paths */
  private static final double LAND_AGE = 0.3;
  private static final int CELL = 512;

  private static final double FIRST_STOP = 6000;
  private static final double STOP_EVERY = 14000;
  private static final double STOP_SPREAD = 8000;
  private static final double WANDER_STOP_EVERY = 7000;
  /** half the opening angle of a stop's fan */
  private static final double FAN = Math.toRadians(38);
  private static final double FAN_REACH = 420f;
  private static final double WORN = 0.5;
  /** above this age every mark is only one deep */
  private static final double SHALLOW = 0.65;

  private final long seed;
  public final double oubliettex;
  public final double oubliettez;
  public final double lairX;
  public final double lairZ;
  private final double scale;
  private final double stride;
  private final double reach;
  private final double margin;
  /** how far ahead of the body its head rests at a stop */
  private final double head;

  private final List<Way> ways = new ArrayList<>();
  private final List<Stop> stops = new ArrayList<>();
  // grid cell -> path vertices in it; way index in the high bits, vertex index in the low 20
  private final Map<Long, int[]> cells = new HashMap<>();

  private double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
  private double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

  /** one footpath: every STEP blocks along it a position and the unit heading there */
  private static final class Way {
    double[] px = new double[1024], pz = new double[1024];
    double[] fx = new double[1024], fz = new double[1024];
    int n;
    /** age of the marks at the start and at the end of the path, 0 fresh to 1 old */
    double ageFrom, ageTo;
    int salt;
    /** distances along its own path where it stopped */
    double[] stops = new double[0];

    void add(double x, double z, double heading) {
      // Capacity doubles when full. The four arrays always keep the same length.
      if (n == px.length) {
        px = Arrays.copyOf(px, n * 2); pz = Arrays.copyOf(pz, n * 2);
        fx = Arrays.copyOf(fx, n * 2); fz = Arrays.copyOf(fz, n * 2);
      }
      px[n] = x; pz[n] = z; fx[n] = Math.cos(heading); fz[n] = Math.sin(heading); n++;
    }

    double length() { return (n - 1) * STEP; }

    /** position and unit heading at distance s along the path, clamped to its ends */
    double[] at(double s) {
      double t = Math.max(0, Math.min(length(), s)) / STEP;
      // Clamping i to n - 2 keeps i + 1 valid, which needs at least two vertices. At s = length, i
      // is n - 2 and k is 1.
      int i = Math.max(0, Math.min(n - 2, (int) Math.floor(t)));
      double k = t - i;
      // blend the unit heading, not the angle, then normalise
      double hx = fx[i] + (fx[i + 1] - fx[i]) * k, hz = fz[i] + (fz[i + 1] - fz[i]) * k;
      double norm = Math.sqrt(hx * hx + hz * hz);
      return new double[] {
        px[i] + (px[i + 1] - px[i]) * k, pz[i] + (pz[i + 1] - pz[i]) * k, hx / norm, hz / norm };
    }

    double age(double s) {
      // The floor of 1 avoids a division by zero on a one-vertex path.
      double t = Math.max(0, Math.min(1, s / Math.max(1, length())));
      return ageFrom + (ageTo - ageFrom) * t;
    }

    boolean nearStop(double b, double within) {
      for (double stop : stops) if (Math.abs(b - stop) < within) return true;
      return false;
    }
  }

  private record Stop(double x, double z, double fx, double fz,
      double hx, double hz, double age, double[] angle, double[] length, int salt) {}

  public BehemothLair(long seed, double oubliettex, double oubliettez) {
    this.seed = seed;
    this.oubliettex = oubliettex;
    this.oubliettez = oubliettez;
    scale = 0.8181818127632141;
    stride = BehemothGait.stridePerCycle(HEIGHT);
    reach = BehemothFootprint.REACH * scale;
    head = 700.0 * scale;
    // box around the resting feet, plus a foot's reach and one step
    double across = 0, along = 0;
    for (int leg = 0; leg < 4; leg++) {
      across = Math.max(across, Math.abs(BehemothFeet.restX(leg)) * scale);
      along = Math.max(along, Math.abs(BehemothFeet.restZ(leg)) * scale);
    }
    // This is the farthest a foot print can lie from the body point it belongs to.
    margin = across + along + reach + STEP;

    // the lair lies far out beyond the oubliette, within DEVIATION of straight away from the origin
    double out = Math.atan2(oubliettez, oubliettex);
    // unit is in [0, 1), so the offset from straight out is within ±25 degrees.
    double toward = out + (unit(1, 0, 0) * 2 - 1) * DEVIATION;
    lairX = oubliettex + Math.cos(toward) * BEYOND;
    lairZ = oubliettez + Math.sin(toward) * BEYOND;

    ways.add(wayBack(toward));
    for (int w = 0; w < WANDERINGS; w++) ways.add(wandering(w));

    for (int w = 0; w < ways.size(); w++) {
      Way way = ways.get(w);
      // The salt blocks are spaced 1,000,003 apart per way. Stop j adds 500,000 + j * 64. Spoke i
      // uses +i and its branch +31 + i, which stays below 64 for at most 13 spokes.
      way.salt = w * 1_000_003;
      for (int i = 0; i < way.n; i++) {
        long key = key(Math.floorDiv((int) Math.floor(way.px[i]), CELL),
            Math.floorDiv((int) Math.floor(way.pz[i]), CELL));
        int[] list = cells.get(key);
        list = list == null ? new int[1] : Arrays.copyOf(list, list.length + 1);
        // Way index sits above bit 20 and vertex index in the low 20 bits, so a way may hold at
        // most 1,048,575 vertices. Decoding with >>> 20 keeps the way index correct up to 4095
        // ways.
        list[list.length - 1] = (w << 20) | i;
        cells.put(key, list);
        minX = Math.min(minX, way.px[i]); minZ = Math.min(minZ, way.pz[i]);
        maxX = Math.max(maxX, way.px[i]); maxZ = Math.max(maxZ, way.pz[i]);
      }
      // a fan of jittered cracks in front of the head at every stop
      for (int j = 0; j < way.stops.length; j++) {
        double[] p = way.at(way.stops[j]);
        int salt = way.salt + 500_000 + j * 64;
        // Each fan has 9 to 13 cracks.
        int count = 9 + (int) (unit(5, w, j) * 5);
        double[] angle = new double[count];
        double[] len = new double[count];
        for (int r = 0; r < count; r++) {
          // Crack r sits in the middle of its share of [-FAN, FAN], jittered by up to ±0.3 of a
          // share.
          angle[r] = -FAN + 2 * FAN * (r + 0.5 + (unit(6, w * 64 + j, r) - 0.5) * 0.6) / count;
          // Lengths run from 220 to 420, which never exceeds FAN_REACH.
          len[r] = 220 + 200 * unit(7, w * 64 + j, r);
        }
        stops.add(new Stop(p[0], p[1], p[2], p[3],
            p[0] + p[2] * head, p[1] + p[3] * head, way.age(way.stops[j]), angle, len, salt));
      }
    }
    // bounds of everything that can leave a mark, the whole land included
    double reaching = margin + head + FAN_REACH;
    minX = Math.min(minX - reaching, lairX - TERRITORY); minZ = Math.min(minZ - reaching, lairZ - TERRITORY);
    maxX = Math.max(maxX + reaching, lairX + TERRITORY); maxZ = Math.max(maxZ + reaching, lairZ + TERRITORY);
  }

  /** an arc of the ring around the oubliette, then a winding walk out to the lair */
  private Way wayBack(double toward) {
    Way way = new Way();
    way.ageFrom = 1; way.ageTo = 0;
    double sigma = unit(2, 0, 0) < 0.5 ? 1 : -1;
    // Starting RING_ARC behind toward means the ring walk ends at about angle toward, facing along
    // the tangent.
    double a = toward - sigma * RING_ARC;
    double x = oubliettex + Math.cos(a) * RING, z = oubliettez + Math.sin(a) * RING;
    // tangent to the ring in the direction of travel
    double h = a + sigma * Math.PI / 2;
    double s = 0;
    // 950 * 4.189 / 16 rounds to 249 ring vertices.
    int ringSteps = (int) Math.round(RING * RING_ARC / STEP);
    // An angular step of STEP / RING makes each chord about STEP long: 16 / 950 is roughly 0.0168
    // rad.
    double turn = sigma * STEP / RING;
    for (int i = 0; i < ringSteps; i++) {
      way.add(x, z, h);
      a += turn; h += turn;
      x = oubliettex + Math.cos(a) * RING; z = oubliettez + Math.sin(a) * RING;
      s += STEP;
    }
    double ring = s;

    double[] phase = {unit(3, 0, 0), unit(3, 1, 0), unit(3, 2, 0)};
    // 16 / 1200 rad per step caps the turn radius at 1200 blocks.
    double limit = STEP / 1200;
    while (true) {
      way.add(x, z, h);
      double dx = lairX - x, dz = lairZ - z;
      double left = Math.sqrt(dx * dx + dz * dz);
      if (left < 300) break;
      // This caps the path length, which also keeps the vertex count far below the 20-bit limit.
      if (s > 300_000) break;
      double gone = s - ring;
      // the wind fades in after leaving the ring and fades out near the lair
      double free = smooth(gone / 3000) * smooth((left - 2000) / 4000);
      double wind = 0;
      for (int k = 0; k < WIND.length; k++)
        wind += WIND[k] * Math.sin(2 * Math.PI * (gone / WIND_LENGTH[k] + phase[k]));
      // wrap makes the turn take the short way round.
      double diff = wrap(Math.atan2(dz, dx) + wind * free - h);
      h += Math.max(-limit, Math.min(limit, diff));
      x += Math.cos(h) * STEP; z += Math.sin(h) * STEP;
      s += STEP;
    }

    List<Double> found = new ArrayList<>();
    // The first stop falls 6000 to 10000 blocks past the ring, and later ones every 14000 ± 4000.
    // No stop falls within STOP_SPREAD + 2000 of the path's end.
    double at = ring + FIRST_STOP + unit(4, 0, 0) * STOP_SPREAD * 0.5;
    for (int k = 1; at < way.length() - STOP_SPREAD - 2000; k++) {
      found.add(at);
      at += STOP_EVERY + (unit(4, k, 0) - 0.5) * STOP_SPREAD;
    }
    way.stops = found.stream().mapToDouble(Double::doubleValue).toArray();
    return way;
  }

  /** a wandering path starting somewhere in the land, steered back when it nears the edge */
  private Way wandering(int w) {
    Way way = new Way();
    way.ageFrom = unit(20, w, 0) * LAND_AGE;
    way.ageTo = unit(20, w, 1) * LAND_AGE;
    // The 0.8 power places starts in [0, 6800) blocks from the lair. For example, u = 0.5 gives
    // about 3900.
    double r = 6800 * Math.pow(unit(21, w, 0), 0.8);
    double b = unit(21, w, 1) * Math.PI * 2;
    double x = lairX + Math.cos(b) * r, z = lairZ + Math.sin(b) * r;
    double h = unit(21, w, 2) * Math.PI * 2;
    double base = h;
    double length = WANDER_SHORTEST + (WANDER_LONGEST - WANDER_SHORTEST) * unit(22, w, 0);
    double[] phase = {unit(23, w, 0), unit(23, w, 1), unit(23, w, 2)};
    double limit = STEP / 1200;
    // A path has floor(length / STEP) + 1 vertices.
    for (double s = 0; s <= length; s += STEP) {
      way.add(x, z, h);
      double wind = 0;
      for (int k = 0; k < WANDER_WIND.length; k++)
        wind += WANDER_WIND[k] * Math.sin(2 * Math.PI * (s / WANDER_LENGTH[k] + phase[k]));
      double want = base + wind;
      double dx = lairX - x, dz = lairZ - z;
      // edge is 0 inside 5600 blocks of the lair and 1 beyond 7600, turning the wanted heading
      // toward the lair.
      double edge = smooth((Math.sqrt(dx * dx + dz * dz) / TERRITORY - 0.7) / 0.25);
      if (edge > 0) want += wrap(Math.atan2(dz, dx) - want) * edge;
      h += Math.max(-limit, Math.min(limit, wrap(want - h)));
      // base follows the actual heading by 1% per step, so a turn forced at the edge is kept
      // afterwards.
      base += wrap(h - base) * 0.01;
      x += Math.cos(h) * STEP; z += Math.sin(h) * STEP;
    }
    List<Double> found = new ArrayList<>();
    // The first stop is 1500 to 8500 blocks in, and later gaps are 4200 to 9800. None fall in the
    // last 800 blocks.
    double at = 1500 + unit(24, w, 0) * WANDER_STOP_EVERY;
    for (int k = 1; at < way.length() - 800; k++) {
      found.add(at);
      at += WANDER_STOP_EVERY * (0.6 + 0.8 * unit(24, w, k));
    }
    way.stops = found.stream().mapToDouble(Double::doubleValue).toArray();
    return way;
  }

  public boolean inLand(double x, double z) {
    double dx = x - lairX, dz = z - lairZ;
    return dx * dx + dz * dz < TERRITORY * TERRITORY;
  }

  /** one foot print: position, the way the body faced, the age it was made at, and
   *  whether it was pressed by a standing body */
  private record Print(double x, double z, double fx, double fz, double age, boolean deep, int salt) {}

  /** the marks that can touch one chunk, or null if there are none */
  public Marks marks(int chunkX, int chunkZ) {
    int x0 = chunkX << 4, z0 = chunkZ << 4, x1 = x0 + 15, z1 = z0 + 15;
    // Chunks entirely outside the overall bounds are skipped before any lookup.
    if (x1 < minX || x0 > maxX || z1 < minZ || z0 > maxZ) return null;

    List<Print> prints = new ArrayList<>();
    List<Stop> fans = new ArrayList<>();

    // Cells are widened by margin, so vertices whose feet can reach the chunk are found even when
    // the body is outside.
    int c0x = Math.floorDiv((int) Math.floor(x0 - margin), CELL);
    int c1x = Math.floorDiv((int) Math.ceil(x1 + margin), CELL);
    int c0z = Math.floorDiv((int) Math.floor(z0 - margin), CELL);
    int c1z = Math.floorDiv((int) Math.ceil(z1 + margin), CELL);

    // every path vertex within margin of the chunk
    List<Integer> near = new ArrayList<>();
    for (int cx = c0x; cx <= c1x; cx++)
      for (int cz = c0z; cz <= c1z; cz++) {
        int[] list = cells.get(key(cx, cz));
        if (list == null) continue;
        for (int code : list) {
          Way way = ways.get(code >>> 20);
          int i = code & 0xFFFFF;
          if (outside(way.px[i], way.pz[i], x0, z0, x1, z1) <= margin) near.add(code);
        }
      }
    // Sorting the packed codes groups vertices by way, then by vertex order along it.
    near.sort(null);

    // merge nearby vertices of the same way into runs and walk each run once
    if (!near.isEmpty()) {
    int start = near.get(0), last = start;
    for (int j = 1; j <= near.size(); j++) {
      int code = j < near.size() ? near.get(j) : Integer.MAX_VALUE;
      // A gap of more than two vertices starts a new run. The Integer.MAX_VALUE sentinel decodes
      // to way 2047, so with fewer ways than that it always flushes the final run.
      if (code >>> 20 != last >>> 20 || (code & 0xFFFFF) - (last & 0xFFFFF) > 2) {
        Way way = ways.get(start >>> 20);
        // Each run is widened by one vertex at both ends. A start before 0 is harmless because
        // walked skips negative distances.
        walked(way, ((start & 0xFFFFF) - 1) * STEP, ((last & 0xFFFFF) + 1) * STEP,
            x0, z0, x1, z1, prints);
        start = code;
      }
      last = code;
    }
    }
    // at each stop all four feet stand pressed deep
    for (Stop stop : stops) {
      // The body must be within margin and each foot within reach, just as for walking prints.
      if (outside(stop.x, stop.z, x0, z0, x1, z1) <= margin) {
        double[] body = {stop.x, stop.z, stop.fx, stop.fz};
        for (int leg = 0; leg < 4; leg++) {
          double[] foot = foot(body, leg);
          if (outside(foot[0], foot[1], x0, z0, x1, z1) <= reach)
            prints.add(new Print(foot[0], foot[1], stop.fx, stop.fz, stop.age, true, stop.salt + leg));
        }
      }
      // Fans are tested from the head position, not the body.
      if (outside(stop.hx, stop.hz, x0, z0, x1, z1) <= FAN_REACH)
        fans.add(stop);
    }

    // This is true when any column of the chunk may lie in the land. inLand decides per column.
    boolean land = outside(lairX, lairZ, x0, z0, x1, z1) < TERRITORY;
    if (prints.isEmpty() && fans.isEmpty() && !land) return null;
    return new Marks(
        prints.toArray(new Print[0]),
        fans.toArray(new Stop[0]),
        land);
  }

  /** every foot planted along [from, to] of the way, one per leg per stride, skipping stops */
  private void walked(Way way, double from, double to,
      int x0, int z0, int x1, int z1, List<Print> prints) {
    double length = way.length();
    for (int leg = 0; leg < 4; leg++) {
      double p = BehemothGait.LEG_OFFSETS[leg];
      // Leg foot k is planted at body distance (k + p) * stride. The ceil and floor keep exactly
      // the k with from <= b <= to.
      long k0 = (long) Math.ceil(from / stride - p);
      long k1 = (long) Math.floor(to / stride - p);
      for (long k = k0; k <= k1; k++) {
        double b = (k + p) * stride;
        // Prints within 0.6 stride of a stop are skipped, because every stop adds its own four
        // deep prints.
        if (b < 0 || b > length || way.nearStop(b, stride * 0.6)) continue;
        double[] body = way.at(b);
        double[] foot = foot(body, leg);
        if (outside(foot[0], foot[1], x0, z0, x1, z1) <= reach)
          prints.add(new Print(foot[0], foot[1], body[2], body[3],
              way.age(b), false, way.salt + (int) (k * 4 + leg)));
      }
    }
  }

  /** the resting position of a leg's foot for a body at {x, z, facing x, facing z} */
  private double[] foot(double[] body, int leg) {
    double ax = BehemothFeet.restX(leg) * scale;
    double az = BehemothFeet.restZ(leg) * scale;
    // (fz, -fx) is the facing turned a quarter turn. restX is measured along it and restZ along
    // the facing. For facing (1, 0), left is (0, -1).
    double lx = body[3], lz = -body[2];
    return new double[] {body[0] + lx * ax + body[2] * az, body[1] + lz * ax + body[3] * az};
  }

  public final class Marks {
    private final Print[] prints;
    private final Stop[] fans;
    private final boolean land;

    private Marks(Print[] prints, Stop[] fans, boolean land) {
      this.prints = prints;
      this.fans = fans;
      this.land = land;
    }

    /** the deepest crack any print or fan leaves in this column, 0 for none */
    public int crack(int x, int z) {
      int deepest = 0;
      for (Print p : prints) {
        double dx = x + 0.5 - p.x, dz = z + 0.5 - p.z;
        // This is a cheap square test before the rotation.
        if (Math.abs(dx) > reach || Math.abs(dz) > reach) continue;
        // into the print's own frame, unscaled
        double lx = (dx * p.fz - dz * p.fx) / scale, lz = (dx * p.fx + dz * p.fz) / scale;
        int d = BehemothFootprint.depth(lx, lz, true, x, z);
        if (d > 0) deepest = Math.max(deepest, aged(d, p.age, p.deep, x, z, p.salt));
      }
      for (Stop fan : fans)
        deepest = Math.max(deepest, fan(fan, x, z));
      return deepest;
    }

    /** whether anything stepped on or lay over this column */
    public boolean crushed(int x, int z) {
      for (Print p : prints) {
        double dx = x + 0.5 - p.x, dz = z + 0.5 - p.z;
        if (Math.abs(dx) > reach || Math.abs(dz) > reach) continue;
        double lx = (dx * p.fz - dz * p.fx) / scale, lz = (dx * p.fx + dz * p.fz) / scale;
        if (BehemothFootprint.depth(lx, lz, false, x, z) > 0) return true;
      }
      for (Stop f : fans) {
        double rx = x + 0.5 - f.hx, rz = z + 0.5 - f.hz;
        double along = rx * f.fx + rz * f.fz;
        double across = rx * f.fz - rz * f.fx;
        double r = Math.sqrt(rx * rx + rz * rz);
        // Inside 40 blocks of the head every direction counts. Farther out only a widened forward
        // fan does.
        if (r < 357.0 && (r < 40.0
            || along > 0 && Math.abs(Math.atan2(across, along)) < FAN * 1.2))
          return true;
      }
      return false;
    }

    /** stump size 0 to 2 inside the land, -1 outside it */
    public int stump(int x, int z) {
      if (!land || !inLand(x, z)) return -1;
      // Halving the coordinates gives one stump choice per 2 × 2 block of columns.
      double u = unit(13, x >> 1, z >> 1);
      // The split is 50% size 0, 30% size 1, 20% size 2.
      return u < 0.5 ? 0 : u < 0.8 ? 1 : 2;
    }

    /** the deepest crack of one stop's fan in this column, each spoke with one side branch */
    private int fan(Stop f, int x, int z) {
      double rx = x + 0.5 - f.hx, rz = z + 0.5 - f.hz;
      double r = Math.sqrt(rx * rx + rz * rz);
      // Columns within 3 blocks of the head carry no crack, so the spokes do not merge into a blot
      // there.
      if (r > FAN_REACH || r < 3) return 0;
      double along = rx * f.fx + rz * f.fz;
      if (along <= 0) return 0;
      double across = rx * f.fz - rz * f.fx;
      double phi = Math.atan2(across, along);

      int deepest = 0;
      for (int i = 0; i < f.angle.length; i++) {
        double len = f.length[i];
        double jag = 0.06 * Math.sin(r * 0.045 + i * 2.1) + 0.035 * Math.sin(r * 0.11 + i * 0.7);
        if (r <= len) {
          double lateral = r * Math.sin(phi - f.angle[i] - jag);
          // The width tapers from 1.7 near the head to 0.6 at the tip, never below 0.55.
          double width = Math.max(0.55, 1.7 - 1.1 * r / len);
          if (Math.abs(lateral) < width) {
            // The inner 40% of a spoke is cut two deep before ageing.
            int d = aged(r < 0.4 * len ? 2 : 1, f.age, false, x, z, f.salt + i);
            deepest = Math.max(deepest, d);
            continue;
          }
        }
        double from = len * 0.45, branch = len * 0.35;
        // Branches alternate sides by 0.21 rad from spoke to spoke.
        double ba = f.angle[i] + (i % 2 == 0 ? 0.21 : -0.21);
        double bx = along - Math.cos(f.angle[i]) * from, bz = across - Math.sin(f.angle[i]) * from;
        double on = bx * Math.cos(ba) + bz * Math.sin(ba);
        if (on > 0 && on < branch) {
          double lateral = -bx * Math.sin(ba) + bz * Math.cos(ba) - on * 0.05 * Math.sin(on * 0.08 + i);
          if (Math.abs(lateral) < Math.max(0.5, 1.0 - on / branch))
            deepest = Math.max(deepest, aged(1, f.age, false, x, z, f.salt + 31 + i));
        }
      }
      return deepest;
    }
  }

  /** older marks are more often gone and never deeper than 1; a standing print goes one deeper */
  private int aged(int d, double age, boolean deep, int x, int z, int salt) {
    // A mark vanishes with chance age / 2, so half of the oldest marks are gone.
    if (unit(14, x, z, salt) < age * WORN) return 0;
    int depth = age > SHALLOW ? 1 : d;
    return deep ? depth + 1 : depth;
  }

  /** distance from a point to an axis-aligned block range, zero inside */
  private static double outside(double x, double z, int x0, int z0, int x1, int z1) {
    // Block x1 spans up to x1 + 1, hence the upper edge.
    double dx = Math.max(0, Math.max(x0 - x, x - (x1 + 1)));
    double dz = Math.max(0, Math.max(z0 - z, z - (z1 + 1)));
    return Math.sqrt(dx * dx + dz * dz);
  }

  /**
   * Masking cz stops its sign extension from overwriting cx in the high half.
   */
  private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

  private static double wrap(double a) {
    // % keeps the sign of a, so one correction brings the result into [-π, π].
    a %= Math.PI * 2;
    if (a > Math.PI) a -= Math.PI * 2;
    else if (a < -Math.PI) a += Math.PI * 2;
    return a;
  }

  private static double smooth(double t) {
    t = Math.max(0, Math.min(1, t));
    return t * t * (3 - 2 * t);
  }

  // hashed uniform doubles in [0, 1) from the seed and the given coordinates
  private double unit(int salt, long a, long b) { return unit(salt, a, b, 0); }

  private double unit(int salt, long a, long b, int c) {
    long h = seed ^ 0x6A09E667F3BCC909L;
    h = mix(h + salt * -7046029254386353131L);
    h = mix(h + a * -4417276706812531889L);
    h = mix(h + b * 1609587929392839161L);
    h = mix(h + c * 2870177450012600261L);
    // The top 53 bits times 2^-53 give a double in [0, 1).
    return (h >>> 11) * 1.1102230246251565E-16;
  }

  private static long mix(long z) {
    z = (z ^ (z >>> 30)) * -4658895280553007687L;
    z = (z ^ (z >>> 27)) * -7723592293110705685L;
    return z ^ (z >>> 31);
  }
}
