package com.welnorex.divinity.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * One Panoptes attack that is currently alive in the world.
 *
 * <p>Hazards are built on the server and mirrored to clients; {@link #write}
 * and {@link #read} carry the kind, timing, target, centre, the eight generic
 * parameter floats and the three generic tags. The transient fields are local
 * bookkeeping and never go on the wire.</p>
 */
public final class PanoptesHazard {
    // ── Kinds ──────────────────────────────────────────────────────────────

    public static final int LIGHTHOUSE = 1;
    /** {@code p[0]}=half-size of the cube, {@code p[2]}=time the door shuts, {@code p[4]}=door axis, {@code p[5]}=door side. */
    public static final int VICE = 2;
    /**
     * Each kind below 17 must stay under 128, because write sends it as one byte and read takes it
     * back as a signed byte.
     */
    public static final int SLAB = 3;
    public static final int RING = 4;
    /** {@code p[0..1]}=direction x,z, {@code p[2]}=speed, {@code p[4]}=first solid time, {@code p[5]}=period, {@code p[6]}=solid length. */
    public static final int SLICE = 5;
    public static final int BEAMS = 6;
    public static final int SHARD = 7;
    public static final int SUNBEAM = 8;
    public static final int MOON = 9;
    public static final int CRESCENT = 10;
    public static final int GAZE = 11;
    public static final int CHARGE = 12;
    public static final int REWRITE = 13;
    public static final int FOLD = 15;
    public static final int SUMMON = 16;
    /** {@code p[4..6]}=origin xyz, {@code m0}=id of the owning oculus. */
    public static final int EYE_BEAM = 17;

    public static final double EYE_BEAM_REACH = 72.0;

    // ── Rules ──────────────────────────────────────────────────────────────

    public static final double COLUMN = 96.0;
    public static final double STRIKE_TOP = 160.0;
    public static final int FLOAT_PARAMS = 8;

    public final int id;
    public final int kind;
    public final long start;
    public final int duration;
    /**
     * -1 means no target; write shifts it so it still fits a VarInt.
     */
    public int target = -1;
    public float x, y, z;
    public final float[] p = new float[FLOAT_PARAMS];
    public long m0, m1, m2;

    // ── Shared, never on the wire ──────────────────────────────────────────
    public final transient Set<UUID> struck = new HashSet<>();
    /**
     * Transient fields are never read back, so a hazard rebuilt by read starts with beat -1, scale
     * 1 and an empty struck set.
     */
    public transient int beat = -1;
    public transient boolean locked;
    public transient boolean dead;
    public transient Vec3 trail;
    public transient float scale = 1f;
    public transient Vec3 aim;
    public transient long restUntil;

    public PanoptesHazard(int id, int kind, long start, int duration) {
        this.id = id;
        this.kind = kind;
        this.start = start;
        this.duration = duration;
    }

    /**
     * Fractional age for smooth drawing; start 100, gameTime 105, pt 0.5 gives 5.5.
     */
    public float age(long gameTime, float pt) { return gameTime - start + pt; }
    /**
     * Whole ticks only, so a duration of 0 is over at once.
     */
    public boolean over(long gameTime) { return gameTime - start >= duration; }

    /**
     * Narrowed to float, the same precision that goes on the wire.
     */
    public PanoptesHazard at(double cx, double cy, double cz) {
        this.x = (float) cx;
        this.y = (float) cy;
        this.z = (float) cz;
        return this;
    }

    public PanoptesHazard at(Vec3 centre) { return at(centre.x, centre.y, centre.z); }

    /**
     * Only 0 to 7 are valid indices; the value is narrowed to float.
     */
    public PanoptesHazard param(int i, double v) { p[i] = (float) v; return this; }

    // ── Sweeps ─────────────────────────────────────────────────────────────
    // All geometry is parameterised by the age it is asked about, so the
    // renderer and the hit test share one formula each.

    public static Vec3 sliceCentre(PanoptesHazard h, float age) {
        // Clamped at zero so a negative age never moves the slice behind its start; speed 0.5 at
        // age 10 gives travel 5 along p[0..1].
        double travel = Math.max(0f, age) * h.p[2];
        return new Vec3(h.x + h.p[0] * travel, h.y, h.z + h.p[1] * travel);
    }

    public static boolean sliceSolid(PanoptesHazard h, float age) {
        if (age < h.p[4]) {
            return false;
        }
        // Solid for p[6] ticks of every p[5]; with p[4]=20, p[5]=40, p[6]=10 it is solid over ages
        // 20-30, 60-70 and so on. A period of zero gives NaN here, so the slice is never solid.
        return (age - h.p[4]) % h.p[5] < h.p[6];
    }

    public static float sliceUntilSolid(PanoptesHazard h, float age) {
        if (age < h.p[4]) {
            return h.p[4] - age;
        }
        float into = (age - h.p[4]) % h.p[5];
        // Same numbers at age 35: into is 15, past the solid part, so 25 ticks remain.
        return into < h.p[6] ? 0f : h.p[5] - into;
    }

    /** Two cubes of emitters (outer and inner, the inner turned by 45°) around {@code p[5..7]}, spun by {@code p[4]}. */
    public static Vec3[] beamSources(PanoptesHazard h) {
        // Two layers times eight cube corners.
        Vec3[] out = new Vec3[16];
        double cx = h.p[5];
        double cy = h.p[6];
        double cz = h.p[7];
        double rot = h.p[4];
        int n = 0;
        for (int layer = 0; layer < 2; layer++) {
            double r = layer == 0 ? 6.5 : 3.2;
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    for (int sz = -1; sz <= 1; sz += 2) {
                        double bx = sx * r;
                        double bz = sz * r;
                        // 0.785 is about a quarter of pi, which turns the inner layer 45 degrees;
                        // the turn is about the vertical axis, so y is unchanged.
                        double c = Math.cos(rot + layer * 0.785);
                        double s = Math.sin(rot + layer * 0.785);
                        out[n++] = new Vec3(cx + bx * c - bz * s, cy + sy * r, cz + bx * s + bz * c);
                    }
                }
            }
        }
        return out;
    }

    public static double crescentAngle(PanoptesHazard h, float age) {
        // At age p[1] the angle is p[0], and it makes one full turn every p[2] ticks; with
        // p[2]=40, ten ticks later it has moved a quarter turn.
        return h.p[0] + Math.PI * 2.0 * (age - h.p[1]) / h.p[2];
    }

    public static double unfoldRadius(PanoptesHazard h, float age) {
        // Grows by p[0] per tick from age p[3]; negative before then.
        return (age - h.p[3]) * h.p[0];
    }

    /** Whether {@code point} lies in the shell of the expanding cube, outside the square hole cut in each face. */
    public static boolean unfoldStrikes(PanoptesHazard h, float age, Vec3 point) {
        double r = unfoldRadius(h, age);
        // No hit while the cube is smaller than 2 blocks, before it starts, or once it passes its
        // largest size p[2].
        if (r < 2.0 || r > h.p[2]) {
            return false;
        }
        double dx = point.x - h.x;
        double dy = point.y - h.y;
        double dz = point.z - h.z;
        // Turn the offset by -p[5] about the vertical axis so the cube's faces line up with u, y
        // and w.
        double c = Math.cos(-h.p[5]);
        double s = Math.sin(-h.p[5]);
        double u = dx * c - dz * s;
        double w = dx * s + dz * c;
        double au = Math.abs(u);
        double av = Math.abs(dy);
        double aw = Math.abs(w);
        // Largest axis distance: a point with d equal to r lies on the cube's surface, and p[1] is
        // the shell's half-thickness.
        double d = Math.max(au, Math.max(av, aw));
        if (Math.abs(d - r) > h.p[1]) {
            return false;
        }
        // The hole half-width is a fraction p[4] of the radius; r=10 with p[4]=0.4 leaves a hole
        // four blocks either side of the face centre.
        double window = r * h.p[4];
        // The largest coordinate picks the face; on a tie the u face wins, then y. It strikes
        // unless both other coordinates sit inside the hole.
        if (d == au) {
            return !(av < window) || !(aw < window);
        }
        if (d == av) {
            return !(au < window) || !(aw < window);
        }
        return !(au < window) || !(av < window);
    }

    public static boolean inVice(PanoptesHazard h, Vec3 point) {
        double s = h.p[0];
        // Strict bounds, so a point exactly on a wall is outside.
        return Math.abs(point.x - h.x) < s && Math.abs(point.y - h.y) < s && Math.abs(point.z - h.z) < s;
    }

    public static Vec3 viceDoor(PanoptesHazard h) {
        int axis = (int) h.p[4];
        // Axis 0, 1, 2 is x, y, z; a side value of zero counts as positive.
        double off = (h.p[5] >= 0f ? 1.0 : -1.0) * h.p[0];
        return new Vec3(h.x + (axis == 0 ? off : 0.0), h.y + (axis == 1 ? off : 0.0), h.z + (axis == 2 ? off : 0.0));
    }

    /** A move across the cube's wall; passing through the door counts only once it has shut. */
    public static boolean viceWallCrossed(PanoptesHazard h, float age, Vec3 from, Vec3 to) {
        boolean was = inVice(h, from);
        // Only a move with one end inside and one outside counts; a move passing right through the
        // cube with both ends outside does not.
        if (was == inVice(h, to)) {
            return false;
        }
        Vec3 in = was ? from : to;
        Vec3 out = was ? to : from;
        double s = h.p[0];
        double[] c = {h.x, h.y, h.z};
        double[] a = {in.x, in.y, in.z};
        double[] b = {out.x, out.y, out.z};
        // Find the face the segment leaves the cube through first.
        double first = 2.0;
        int axis = 0;
        int side = 1;
        for (int k = 0; k < 3; k++) {
            double d = b[k] - a[k];
            // An axis with no movement cannot be the exit face and would divide by zero.
            if (!(Math.abs(d) < 1e-9)) {
                int sg = d > 0.0 ? 1 : -1;
                double t = (c[k] + sg * s - a[k]) / d;
                if (t >= 0.0 && t < first) {
                    first = t;
                    axis = k;
                    side = sg;
                }
            }
        }
        boolean door = axis == (int) h.p[4] && side == (h.p[5] >= 0f ? 1 : -1);
        // Walls always count; the door face counts only from age p[2].
        return !door || !(age < h.p[2]);
    }

    public static float viceClosing(PanoptesHazard h, float age) {
        // The door closes linearly from age p[1]/2 until p[2]; with p[1]=40 and p[2]=60 it is 0 at
        // 20, 0.5 at 40 and 1 at 60. The divisor is kept at least 1.
        return Mth.clamp((age - h.p[1] * 0.5f) / Math.max(1f, h.p[2] - h.p[1] * 0.5f), 0f, 1f);
    }

    public static double lighthouseAngle(PanoptesHazard h, float age, int k) {
        // p[0] beams evenly spread from angle p[1]; four beams sit 90 degrees apart. They spin at
        // p[3] per tick only from age p[2].
        return h.p[1] + k * Math.PI * 2.0 / Math.max(1f, h.p[0]) + Math.max(0f, age - h.p[2]) * h.p[3];
    }

    public static Vec3 lighthouseEnd(PanoptesHazard h, float age, int k) {
        double a = lighthouseAngle(h, age, k);
        // Angle 0 points toward -z and a quarter turn points toward +x; p[5] is the beam length.
        return new Vec3(h.x + Math.sin(a) * h.p[5], h.y, h.z - Math.cos(a) * h.p[5]);
    }

    public static boolean lighthouseFiring(PanoptesHazard h, float age) {
        // Fires for p[4] ticks starting at age p[2].
        return age >= h.p[2] && age < h.p[2] + h.p[4];
    }

    public static Vec3 chargeCore(PanoptesHazard h, float age) {
        Vec3 from = new Vec3(h.p[0], h.p[1], h.p[2]);
        Vec3 to = new Vec3(h.x, h.y, h.z);
        // Holds at p[0..2] until age p[4], then travels to the centre over p[5] ticks.
        float t = Mth.clamp((age - h.p[4]) / Math.max(1f, h.p[5]), 0f, 1f);
        return from.lerp(to, t);
    }

    public static Vec3 shardPosition(PanoptesHazard h, float age) {
        float t = Mth.clamp(age / Math.max(1f, h.p[1]), 0f, 1f);
        Vec3 from = new Vec3(h.p[3], h.p[4], h.p[5]);
        // Squared, so the shard speeds up: at half time it has covered a quarter of the way.
        return from.lerp(new Vec3(h.x, h.y, h.z), t * t);
    }

    /** The sun descends from 140 blocks above its spot, eased, over the first 60% of the wind-up. */
    public static Vec3 sunbeamSun(PanoptesHazard h, float age) {
        Vec3 at = new Vec3(h.p[0], h.p[1], h.p[2]);
        float k = Mth.clamp(age / Math.max(1f, h.p[4] * 0.6f), 0f, 1f);
        // Smoothstep easing; with p[4]=50 the sun lands at age 30.
        k = k * k * (3f - 2f * k);
        return at.add(0.0, (1f - k) * 140.0, 0.0);
    }

    public static boolean sunbeamFiring(PanoptesHazard h, float age) {
        // p[4] and p[5] are both ages, so the firing window is p[5]-p[4] ticks.
        return age >= h.p[4] && age < h.p[5];
    }

    // ── Wire ───────────────────────────────────────────────────────────────

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeByte(kind);
        buf.writeLong(start);
        buf.writeVarInt(duration);
        // Shifted by one so that "no target" (-1) still fits a VarInt.
        buf.writeVarInt(target + 1);
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
        for (float f : p) {
            buf.writeFloat(f);
        }
        buf.writeLong(m0);
        buf.writeLong(m1);
        buf.writeLong(m2);
    }

    /**
     * Reads fields in exactly the order write sends them; the two must change together.
     */
    public static PanoptesHazard read(RegistryFriendlyByteBuf buf) {
        int id = buf.readVarInt();
        int kind = buf.readByte();
        long start = buf.readLong();
        int duration = buf.readVarInt();
        PanoptesHazard h = new PanoptesHazard(id, kind, start, duration);
        h.target = buf.readVarInt() - 1;
        h.x = buf.readFloat();
        h.y = buf.readFloat();
        h.z = buf.readFloat();
        for (int i = 0; i < FLOAT_PARAMS; i++) {
            h.p[i] = buf.readFloat();
        }
        h.m0 = buf.readLong();
        h.m1 = buf.readLong();
        h.m2 = buf.readLong();
        return h;
    }

    public boolean moving() {
        return kind == SLAB || kind == GAZE || kind == BEAMS || kind == EYE_BEAM || kind == VICE || kind == SUNBEAM;
    }
}
