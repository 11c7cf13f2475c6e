package com.welnorex.divinity.entity.colossus;

/**
 * Leap and dive paths for the spider colossus, sampled by the proportion of the way covered.
 */
public final class SpiderJumps {

    private SpiderJumps() {}

    public static final int ARC = 0;
    public static final int DIVE = 1;

    /** A path between two points: a parabolic arc, or a dive. */
    public static final class Way {
        public int kind;
        public final double[] from = new double[3];
        public final double[] to = new double[3];
        public double high;
        public int ticks;

        /** Where the path stands a given proportion of the way along, into {@code out}. */
        public void at(double proportion, double[] out) {
            // Proportions outside 0..1 are held at the ends of the path.
            double p = Math.max(0.0D, Math.min(1.0D, proportion));
            switch (kind) {
                case DIVE:
                    diveAt(p, out);
                    break;
                default:
                    out[0] = from[0] + (to[0] - from[0]) * p;
                    // The parabola adds high at p = 0.5 and 0.75 of it at p = 0.25 or 0.75, on top
                    // of the straight line between the ends.
                    out[1] = from[1] + (to[1] - from[1]) * p + high * 4.0D * p * (1.0D - p);
                    out[2] = from[2] + (to[2] - from[2]) * p;
            }
        }

        /** Rise to the peak over the target, hang there briefly, then fall straight down. */
        private void diveAt(double p, double[] out) {
            // Needs ticks above 34 so a fall phase exists. dive always gives at least 45.
            double rise = (double) SpiderColossusMoves.DIVE_RISE / ticks;
            double hang = (double) (SpiderColossusMoves.DIVE_RISE + SpiderColossusMoves.DIVE_HANG) / ticks;
            // high already includes the start's excess height, so the peak is 64 above the higher
            // end.
            double peak = to[1] + high;

            if (p < rise) {
                double u = p / rise;
                // Smoothstep: the sideways drift starts and stops gently, while the climb eases
                // out to rest at the peak.
                double e = u * u * (3.0D - 2.0D * u);
                double vertical = 1.0D - (1.0D - u) * (1.0D - u);
                out[0] = from[0] + (to[0] - from[0]) * e;
                out[1] = from[1] + (peak - from[1]) * vertical;
                out[2] = from[2] + (to[2] - from[2]) * e;
            } else if (p < hang) {
                double u = (p - rise) / (hang - rise);
                out[0] = to[0];
                // A 1.2-block bob that is back at the peak when the fall begins.
                out[1] = peak + 1.2D * Math.sin(Math.PI * u);
                out[2] = to[2];
            } else {
                double u = (p - hang) / (1.0D - hang);
                out[0] = to[0];
                // Eases in from rest and reaches to[1] exactly at p = 1.
                out[1] = peak - (peak - to[1]) * u * u;
                out[2] = to[2];
            }
        }
    }

    /** Rates of climb and fall a leap's tick count allows for. */
    public static final double RISE = 4.2D;
    public static final double FALL = 5.5D;

    /**
     * The arc of a leap. Its ticks are the most of the span at the leap's speed and the climb
     * and drop at their rates, and never fewer than six.
     */
    public static Way leap(int action, double[] from, double[] to) {
        Way way = new Way();
        way.kind = ARC;
        // The Way keeps its own copies, so later changes to the caller's arrays do not move it.
        // Each array needs at least 3 elements.
        System.arraycopy(from, 0, way.from, 0, 3);
        System.arraycopy(to, 0, way.to, 0, 3);
        // Horizontal span only; height is handled through high and drop.
        double span = Math.sqrt((to[0] - from[0]) * (to[0] - from[0]) + (to[2] - from[2]) * (to[2] - from[2]));
        double speed;
        switch (action) {
            case SpiderColossusMoves.POUNCE:
                way.high = 6.0D + 0.2D * span;
                speed = SpiderColossusMoves.POUNCE_SPEED;
                break;
            case SpiderColossusMoves.DODGE:
                way.high = 4.0D;
                speed = SpiderColossusMoves.DODGE_SPEED;
                break;
            // HOP and any other action, a DIVE included, take the hop's height and speed.
            default:
                way.high = 4.0D + 0.18D * span;
                speed = SpiderColossusMoves.HOP_SPEED;
                break;
        }
        // Half of any climb is added to the peak, so a target 10 above adds 5.
        way.high += Math.max(0.0D, to[1] - from[1]) * 0.5D;
        double drop = Math.max(0.0D, from[1] - to[1]);
        double climb = Math.max(0.0D, to[1] - from[1]);
        // The arc climbs 4*high + climb per unit of p at the start and descends 4*high + drop at the end.
        // Dividing by RISE and FALL caps those per tick. Example: a flat pounce of 40 has high 14,
        // so the ticks are the most of 6, 13, 14 and 11, which is 14.
        way.ticks = (int) Math.max(Math.max(6.0D, Math.ceil(span / speed)),
                Math.max(Math.ceil((4.0D * way.high + climb) / RISE), Math.ceil((4.0D * way.high + drop) / FALL)));
        return way;
    }

    /** The dive, peaking 64 blocks above the higher of its start and its target. */
    public static Way dive(double[] from, double[] to) {
        Way way = new Way();
        way.kind = DIVE;
        System.arraycopy(from, 0, way.from, 0, 3);
        System.arraycopy(to, 0, way.to, 0, 3);
        way.high = SpiderColossusMoves.DIVE_HIGH + Math.max(0.0D, from[1] - to[1]);
        // Ticks are 34 fixed plus a fall that grows with the square root of height. A high of 64
        // gives 45; a high of 144 gives 34 + ceil(16.5), which is 51.
        way.ticks = SpiderColossusMoves.DIVE_RISE + SpiderColossusMoves.DIVE_HANG + (int) Math.ceil(SpiderColossusMoves.DIVE_FALL * Math.sqrt(way.high / SpiderColossusMoves.DIVE_HIGH));
        return way;
    }
}
