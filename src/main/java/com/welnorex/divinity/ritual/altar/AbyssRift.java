package com.welnorex.divinity.ritual.altar;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry and timing of the abyss rift, kept free of rendering so the same
 * curves serve client and server.
 * <p>
 * {@code e} is the elapsed rift time in ticks and {@code d} the rift's duration.
 */
public final class AbyssRift {

    /** Column flat radius at an unscaled rift, in blocks. */
    public static final int DEFAULT_RADIUS = 64;
    /** Column height at an unscaled rift, in blocks. */
    public static final int DEFAULT_HEIGHT = 80;
    /** The collapse length (40 s) at the unscaled size. */
    public static final int DEFAULT_TICKS = 800;

    /** Column radius at the largest rift, in blocks. */
    public static final int MAX_RADIUS = 128;
    /**
     * The column height at which scale() returns exactly 1; DEFAULT_HEIGHT 80 gives 2.
     */
    public static final int REFERENCE_HEIGHT = 40;
    /** Column height at the smallest rift, in blocks. */
    public static final int MIN_HEIGHT = 16;
    /** Column height at the greatest rift, in blocks. */
    public static final int MAX_HEIGHT = 128;
    /** Collapse length at the smallest rift. */
    public static final int MIN_TICKS = 300;
    /** Collapse length at the greatest rift (5 min). */
    public static final int MAX_TICKS = 6000;
    /** Fall/implode last the FINAL 6 seconds of the collapse — its last breath. */
    public static final int COLLAPSE_TICKS = 120;
    /** Ticks after the collapse in which the implosion runs and the rift stays visible (7 s). */
    public static final int AFTER_TICKS = 140;
    /** Plain night holds 3 s, THEN dawns. */
    public static final int NIGHT_HOLD_TICKS = 60;
    /** Dawn spans 5 s. */
    public static final int DAWN_TICKS = 100;

    // Unscaled horizon radius.
    public static final double HORIZON = 5.6;
    // Unscaled inner and outer radii of the ring disk.
    public static final double DISK_INNER = 7.2;
    public static final double DISK_OUTER = 27.0;
    /** How far the disk dips below the horizon plane. */
    public static final double DEPTH = 12.0;
    // Unscaled height of the column's top above the rift centre.
    public static final double ABOVE = 10.0;

    private AbyssRift() {
    }

    /** The geometry scale for a column of this height, clamped to [0.5, 3]. */
    public static double scale(int height) {
        // Height 16 gives 0.4, clamped up to 0.5; 80 gives 2.0; 128 gives 3.2, clamped down to
        // 3.0.
        return Mth.clamp(height / (double) REFERENCE_HEIGHT, 0.5, 3.0);
    }

    /** Smoothstep in [a,b], identical on client and server; a hard step at b
     *  while b<=a. */
    public static float smooth(double a, double b, double x) {
        // Guards a zero or inverted window, which would otherwise divide by zero or run backwards.
        if (b <= a) {
            return x >= b ? 1f : 0f;
        }
        double t = Mth.clamp((x - a) / (b - a), 0.0, 1.0);
        // 3t² − 2t³: t = 0.25 gives 0.156, t = 0.5 gives 0.5, with a flat slope at both ends.
        return (float) (t * t * (3.0 - 2.0 * t));
    }

    /** Rift centre: {@code height} blocks above the altar block's centre. */
    public static Vec3 center(BlockPos altar, int height) {
        return new Vec3(altar.getX() + 0.5, altar.getY() + height + 0.5, altar.getZ() + 0.5);
    }

    /** Whether tick e still lies inside the open collapse for a rift of this duration. */
    public static boolean open(double e, int d) {
        return e >= 0 && e < d;
    }

    /** Whether tick e is still inside the whole rift sequence (collapse + {@link #AFTER_TICKS}). */
    public static boolean visible(double e, int d) {
        return e >= 0 && e < d + AFTER_TICKS;
    }

    /** Collapse progress 0→1 across the final {@link #COLLAPSE_TICKS}, for a rift of this duration. */
    public static float collapse(double e, int d) {
        // With d = 800 the collapse starts at tick 680, is 0.5 at 740 and 1 at 800. A d below
        // COLLAPSE_TICKS starts part-way collapsed at tick 0.
        return (float) Mth.clamp((e - (d - COLLAPSE_TICKS)) / (double) COLLAPSE_TICKS, 0.0, 1.0);
    }

    /** Overall presence: eases in over the first 24 ticks while open, zero otherwise. */
    public static float presence(double e, int d) {
        return open(e, d) ? smooth(0, 24, e) : 0f;
    }

    // ---- Real-time state machine (all durations in ticks) ----

    /** Ground crack strength, easing in between ticks 6 and 44. */
    public static float cracks(double e) {
        return smooth(6, 44, e);
    }

    /** The dark slit widens between ticks 10 and 58 and shuts again during the collapse. */
    public static float slit(double e, int d) {
        if (!open(e, d)) {
            return 0f;
        }
        float open = smooth(10, 58, e);
        // Shuts between 20% and 70% of the collapse, so the slit is gone well before the end.
        float shut = 1f - smooth(0.2, 0.7, collapse(e, d));
        return open * shut;
    }

    /**
     * Horizon radius here: grows once it opens, swells through the collapse, then
     * shrinks to nothing at its end.
     */
    public static double horizon(double e, int d) {
        if (!open(e, d)) {
            return 0.0;
        }
        double growth = smooth(26, 96, e);
        double c = collapse(e, d);
        // Peaks at 1.2 when c = 0.3 and is back to 1 from c = 0.6, where the shrink takes over and
        // reaches 0 at c = 1.
        double swell = 1.0 + 0.2 * Math.sin(Math.PI * Math.min(1.0, c / 0.6));
        double shrink = c < 0.6f ? 1.0 : 1.0 - Math.pow((c - 0.6) / 0.4, 1.7);
        return HORIZON * growth * swell * Math.max(0.0, shrink);
    }

    /** Ring-disk presence: appears between ticks 44 and 120, fades at the very end of the collapse. */
    public static float disk(double e, int d) {
        if (!open(e, d)) {
            return 0f;
        }
        return smooth(44, 120, e) * (1f - smooth(0.82, 1.0, collapse(e, d)));
    }

    /** Disk size factor: widens as the disk appears, then shrinks through the collapse. */
    public static double diskScale(double e, int d) {
        double c = collapse(e, d);
        double widen = 0.55 + 0.45 * smooth(44, 120, e);
        // Not gated on open(). At the end of the collapse the disk is at 22% of its widened size,
        // e.g. 1.0 × 0.22.
        double narrow = 1.0 - 0.78 * smooth(0.3, 1.0, c);
        return widen * narrow;
    }

    /** Disk swirl angle (rad): slow at first, then it whips through the collapse. */
    public static double turn(double e, int d) {
        double c = collapse(e, d);
        // Radians, one per tick, plus 240·c³: 30 rad extra at c = 0.5, 240 at c = 1. Negative e is
        // held at 0 so the swirl never runs backwards.
        return Math.max(0, e) + 240.0 * c * c * c;
    }

    /**
     * Global pull: rises between ticks 32 and 108, strengthens through the
     * collapse and only falters in its last instant.
     */
    public static float pull(double e, int d) {
        if (!open(e, d)) {
            return 0f;
        }
        float c = collapse(e, d);
        float awaken = smooth(32, 108, e);
        // Up to 1.75× the awakened pull by 70% of the collapse, then dropping to 0 between 90% and
        // 98.5%.
        float strength = awaken * (1f + 0.75f * smooth(0.0, 0.7, c));
        return strength * (1f - smooth(0.9, 0.985, c));
    }

    /**
     * Staggered breaks as a fraction of the collapse: the first chain snaps 12% in,
     * the last at 48%, the rest spread evenly between.
     */
    public static float chainSnap(int order, int count) {
        // The float multiply comes before the divide, so there is no integer division. Five chains
        // snap at 0.12, 0.21, 0.30, 0.39, 0.48; a single chain divides by 1 and snaps at 0.12.
        return 0.12f + 0.36f * order / Math.max(1, count - 1);
    }

    /** The rift tick at which {@code order}'s chain snaps — the {@link #chainSnap}
     *  fraction mapped across the final 6-second collapse. */
    public static int chainSnapTick(int order, int count, int d) {
        // d = 800, five chains: the first snaps at 680 + round(14.4) = 694, the last at 680 +
        // round(57.6) = 738.
        return d - COLLAPSE_TICKS + Math.round(COLLAPSE_TICKS * chainSnap(order, count));
    }

    /**
     * Implosion progress: -1 before the rift's duration is up, then 0→1 over
     * {@link #AFTER_TICKS}.
     */
    public static double implosion(double e, int d) {
        double after = e - d;
        // -1 lets callers tell "not started" apart from progress 0 at tick d.
        return after < 0 ? -1 : Math.min(1.0, after / AFTER_TICKS);
    }

    /**
     * Night strength: full from the start until {@link #NIGHT_HOLD_TICKS} past the
     * end of the rift, then easing out over the {@link #DAWN_TICKS} dawn.
     */
    public static float night(double e, int d) {
        if (e < 0) {
            return 0f; // not begun
        }
        double after = e - d;
        // Full night covers the whole rift, not just its collapse. With d = 800 it holds until
        // tick 860 and clears by 960.
        if (after < NIGHT_HOLD_TICKS) {
            return 1f; // full night, through the 3-second hold
        }
        // Then the sky begins to clear, easing out over the rest of the dawn.
        return 1f - smooth(NIGHT_HOLD_TICKS, NIGHT_HOLD_TICKS + DAWN_TICKS, after);
    }

    /**
     * How much the sky has gone wrong, from 0 to 1: rises early in the rift and
     * eases back after it ends.
     */
    public static float voidness(double e, int d) {
        if (e < 0) {
            return 0f;
        }
        if (e < d) {
            return smooth(8, 70, e); // rises between ticks 8 and 70
        }
        return 1f - smooth(d + 4, d + 90, e); // fades between 4 and 90 ticks after the end
    }

    /**
     * The implosion's flash: surges in over the 3 ticks before the end, then
     * fades hard over 30 ticks.
     */
    public static float flash(double e, int d) {
        double after = e - d;
        if (after < -3 || after > 30) {
            return 0f;
        }
        if (after < 0) {
            return smooth(-3, 0, after); // the surge, a moment before
        }
        // At after = 0 both branches give 1; 15 ticks into the fade it is about 0.22.
        return (float) Math.pow(1.0 - after / 30.0, 2.2); // then a hard fade
    }

    /** Height of the column's top above the centre, scaled with the column height. */
    public static double above(int height) {
        return ABOVE * scale(height);
    }

    /**
     * Reach = the distance from the rift centre to the column's far bottom rim,
     * not just the horizontal radius.
     */
    public static double reach(int radius, int height) {
        // Radius 64, height 80: below = 92, reach = √(4096 + 8464) ≈ 112.1.
        double below = height + 12.0; // matches the column's extent below the centre
        return Math.sqrt((double) radius * radius + below * below);
    }

    /**
     * How much of the grip survives at this horizontal distance: full inside 70%
     * of the radius, then easing to nothing at the column edge.
     */
    public static float edge(double h, int radius) {
        // Radius 64: full grip out to 44.8 blocks, none at 64.
        return 1f - smooth(0.7 * radius, radius, h);
    }

    /**
     * Whether a world point sits inside the rift's cylinder: within the radius,
     * from 12 blocks below the altar up to {@link #above} over the centre.
     */
    public static boolean inColumn(Vec3 point, Vec3 center, BlockPos altar, int radius, int height) {
        double dx = point.x - center.x;
        double dz = point.z - center.z;
        // Squared distances in double: no square root, and no int overflow from squaring the
        // radius.
        return dx * dx + dz * dz <= (double) radius * (double) radius
                && point.y >= altar.getY() - 12.0
                && point.y <= center.y + above(height);
    }

    /**
     * How much of the rift's grip a point feels: the current pull, shaped by the
     * column edge and by how near the point is to the centre. Zero outside the
     * column or once the pull has gone.
     */
    public static float felt(Vec3 point, Vec3 center, BlockPos altar, int radius, int height, double e, int d) {
        float pull = pull(e, d);
        if (pull <= 0f || !inColumn(point, center, altar, radius, height)) {
            return 0f;
        }
        double dx = point.x - center.x;
        double dz = point.z - center.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        double near = 1.0 - Mth.clamp(point.distanceTo(center) / reach(radius, height), 0.0, 1.0);
        // Even at the reach limit a point keeps 30% of the edge-shaped pull; at the centre it gets
        // all of it.
        return (float) (pull * edge(h, radius) * (0.3 + 0.7 * near));
    }
}
