package com.welnorex.divinity.entity.colossus;

/**
 * @category procedural gait
 *
 * Leg placement for the spider colossus. Each leg keeps a planted foot in world space and
 * swings it to a new rest point, found by probing the terrain, once the body has carried
 * the hip too far from it.
 *
 * <p>The eight legs step in two alternating groups. A swing is lifted high enough to
 * clear the ground sampled along its path, and a foot with no ground under its rest point
 * hangs instead of planting.</p>
 */
public final class SpiderLegs
{
	/** Number of legs. */
	public static final int LEGS = 8;

	/** Length unit scaling the gait's distances. */
	private static double unit()
	{
		return 33.0 / 32.0;
	}

	/** Height above the body where ground probes start, and where a foot with no floor hangs. */
	public static final double TOP = 8.5;

	/** @category gait: which of the two alternating step groups each leg belongs to. */
	private static final boolean[] GROUP = {true, false, true, false, false, true, false, true};

	/**
	 * @category gait: fractions of the leg's reach tried in turn, longest first, until one
	 * finds ground.
	 */
	private static final float[] SHORTER = {1.0F, 0.75F, 0.5F, 0.3F};

	/**
	 * @category gait: how far a foot may drift from its rest point before a resting body
	 * re-plants it.
	 */
	public static final float SETTLE = 2F;

	/** @category gait: the same drift limit while the body moves. */
	public static final float STRIDE = 6.5F;

	/** @category gait: ticks per swing while resting or walking slowly. */
	public static final int STEP_SLOW = 8;

	/** @category gait: ticks per swing while moving fast or turning. */
	public static final int STEP_FAST = 5;

	/** @category gait: ticks per swing during a sharp turn. */
	public static final int STEP_TURN = 3;

	/** @category gait: the smoothed turn rate above which the body counts as turning, degrees per tick. */
	public static final float TURNING = 1.5F;

	/**
	 * @category gait: the turn rate above which swings are quickest and new steps may start
	 * while other legs are still swinging.
	 */
	public static final float TURNING_FAST = 4.0F;

	/** @category gait: the largest look-ahead into a turn, degrees from the body line. */
	public static final float AHEAD_MOST = 45F;

	/** @category gait: base lift of a swinging foot, in units. */
	public static final float LIFT = 4F;

	/** @category gait: how fast a shortened reach grows back, in units per tick. */
	public static final float FOLD_RATE = 1.4F;

	/** @category gait: extra distance the terrain probes keep around a foot. */
	public static final double MARGIN = 3;

	/** @category gait: how much a full crouch shortens the rest reach, as a fraction. */
	public static final float CROUCH = 0.3F;

	/** @category gait: the smallest sideways spread a leg is given. */
	public static final float LATERAL_MIN = 1F;

	/** @category gait: spreads tried when fitting a leg into the free space. */
	private static final int TRIES = 5;

	/** @category gait: per leg pair, how much of the length lost to a narrowed spread is
	 * moved along the body instead. */
	private static final float[] ALONG = {1.0F, 0.72F, 0.72F, 1.0F};

	/** Per leg: current and previous foot, swing start and end, swing progress, extra lift
	 * over the ground along the swing, and whether it is swinging. */
	private final double[][] foot = new double[LEGS][3];
	private final double[][] footO = new double[LEGS][3];
	private final double[][] from = new double[LEGS][3];
	private final double[][] to = new double[LEGS][3];
	private final float[] progress = new float[LEGS];
	private final double[] over = new double[LEGS];
	private final boolean[] moving = new boolean[LEGS];

	/** Whether the leg's foot was placed where no ground was found. */
	private final boolean[] hanging = new boolean[LEGS];
	private boolean homeHangs;
	private final float[] reach = new float[LEGS];
	private final float[] reachO = new float[LEGS];
	private final float[] lateral = new float[LEGS];
	private final float[] wantReach = new float[LEGS];
	private final float[] wantLateral = new float[LEGS];
	private boolean placed;
	private int stepTicks = STEP_SLOW;
	private float lastYaw = Float.NaN;
	private float turn;
	/**
	 * Bit l is set for a leg that touched down on this tick.
	 */
	private int landed;
	private int ticks;

	/** Scratch. */
	private final float[] m = new float[3];
	private final double[] w = new double[3];
	private final double[] home = new double[3];

	/** @category contract: the world as the gait asks of it. */
	public interface Terrain
	{
		/** Y of the ground under {@code (x, y, z)} within {@code reach} below, or
		 * {@code +infinity} where the probe finds nothing. */
		double ground(double x, double y, double z, double reach);

		/** Free space along a horizontal ray from {@code (x, y, z)} of {@code length}. */
		double room(double x, double y, double z, double dx, double dz, double length);
	}

	/**
	 * @category gait: advances the legs one tick for the body at the given position, yaw
	 * and horizontal velocity.
	 *
	 * @param crouch the crouch amount, shortening the rest reach.
	 */
	public void tick(Terrain t, double x, double y, double z, float yaw, double vx, double vz,
			float crouch)
	{
		ticks++;
		landed = 0;
		double k = unit();
		double speed = Math.sqrt(vx * vx + vz * vz);
		// Smoothed turn rate; together with speed it picks the swing duration.
		float dyaw = Float.isNaN(lastYaw) ? 0F : wrap(yaw - lastYaw);
		lastYaw = yaw;
		// Halves toward the newest yaw change each tick. A steady 4 degrees per tick from rest
		// reads 2, 3, 3.5, and so on toward 4.
		turn = turn * 0.5F + dyaw * 0.5F;
		boolean turning = Math.abs(turn) > TURNING;
		stepTicks = Math.abs(turn) > TURNING_FAST ? STEP_TURN : speed > 0.25 || turning ? STEP_FAST : STEP_SLOW;
		// Rest reach, shortened by crouching.
		float rest = SpiderColossusShape.REST_REACH * (1F - CROUCH * crouch);

		for (int l = 0; l < LEGS; l++)
		{
			// Keep last tick's values for interpolation.
			footO[l][0] = foot[l][0];
			footO[l][1] = foot[l][1];
			footO[l][2] = foot[l][2];
			reachO[l] = reach[l];
			// Each leg re-fits its reach to the free space every fourth tick, staggered.
			if (!placed || (ticks + l) % 4 == 0)
			{
				room(t, l, x, y, z, yaw, rest);
			}
			if (!placed)
			{
				reach[l] = wantReach[l];
				lateral[l] = wantLateral[l];
			}
			else
			{
				// Shrinks at once, grows back at FOLD_RATE.
				reach[l] = Math.min(wantReach[l], reach[l] + FOLD_RATE);
				lateral[l] = Math.min(wantLateral[l], lateral[l] + FOLD_RATE);
			}
		}

		// The first tick puts every foot, and its previous position, on the rest point, so
		// interpolation does not sweep from the origin. No step starts on that tick.
		if (!placed)
		{
			for (int l = 0; l < LEGS; l++)
			{
				rest(t, l, x, y, z, yaw, 0, 0);
				clear(t, l, x, y, z, yaw);
				foot[l][0] = footO[l][0] = home[0];
				foot[l][1] = footO[l][1] = home[1];
				foot[l][2] = footO[l][2] = home[2];
				moving[l] = false;
				hanging[l] = homeHangs;
			}
			placed = true;
			return;
		}
		boolean any = false;
		for (int l = 0; l < LEGS; l++)
		{
			if (moving[l])
			{
				progress[l] += 1F / stepTicks;
				// Clamped so an overshooting progress never passes the target. Smoothstep gives e
				// = 0.5 at p = 0.5, and the sine lift is zero at both ends, so the foot lands
				// exactly on to.
				float p = Math.min(1F, progress[l]);
				float e = p * p * (3F - 2F * p);
				double lift = (LIFT * k + over[l]) * Math.sin(Math.PI * p);
				foot[l][0] = from[l][0] + (to[l][0] - from[l][0]) * e;
				foot[l][1] = from[l][1] + (to[l][1] - from[l][1]) * e + lift;
				foot[l][2] = from[l][2] + (to[l][2] - from[l][2]) * e;
				if (progress[l] >= 1F)
				{
					moving[l] = false;
					landed |= 1 << l;
				}
				else
				{
					any = true;
				}
			}
		}

		for (int l = 0; l < LEGS; l++)
		{
			// The 0.01 keeps a foot hanging at exactly y + TOP from re-stepping every tick. It
			// steps once the body has dropped below it.
			if (!moving[l] && (foot[l][1] > y + TOP + 0.01 || tooFar(l, x, y, z, yaw)))
			{
				begin(t, l, x, y, z, yaw, vx, vz);
			}
		}
		// Every fifth tick a planted foot checks its ground: a hanging foot steps once ground
		// appears, a standing one once its ground is gone or has moved.
		for (int l = 0; l < LEGS; l++)
		{
			if (!moving[l] && (ticks + l) % 5 == 0)
			{
				// Finds ground from MARGIN above the foot down to 2 below it. A standing foot
				// steps once its ground is gone or has moved more than 0.6.
				double g = t.ground(foot[l][0], foot[l][1] + MARGIN, foot[l][2], 5.0);
				boolean step = hanging[l] ? Double.isFinite(g)
						: !Double.isFinite(g) || g < foot[l][1] - 0.6 || g > foot[l][1] + 0.6;
				if (step)
				{
					begin(t, l, x, y, z, yaw, vx, vz);
				}
			}
		}
		// While legs swing, new steps wait unless the body turns sharply.
		if (any && Math.abs(turn) <= TURNING_FAST) return;
		// For example, 6.5 × 33/32 ≈ 6.70 while moving and about 2.06 at rest.
		double threshold = (speed > 0.02 ? STRIDE : SETTLE) * k;
		// Step the group whose resting feet are furthest from their rest points; a group
		// with a leg still swinging is left out.
		double[] worst = new double[2];
		for (int l = 0; l < LEGS; l++)
		{
			if (moving[l])
			{
				worst[GROUP[l] ? 0 : 1] = -1e9;
				continue;
			}
			rest(t, l, x, y, z, yaw, 0, 0);
			double dx = foot[l][0] - home[0], dz = foot[l][2] - home[2];
			// Vertical error counts half as much as horizontal.
			double off = Math.sqrt(dx * dx + dz * dz) + 0.5 * Math.abs(foot[l][1] - home[1]);
			int g = GROUP[l] ? 0 : 1;
			if (worst[g] > -1e8)
			{
				worst[g] = Math.max(worst[g], off);
			}
		}
		// Ties go to the first group.
		int g = worst[0] >= worst[1] ? 0 : 1;
		if (worst[g] < threshold) return;
		for (int l = 0; l < LEGS; l++)
		{
			if ((GROUP[l] ? 0 : 1) != g || moving[l]) continue;
			rest(t, l, x, y, z, yaw, 0, 0);
			double dx = foot[l][0] - home[0], dz = foot[l][2] - home[2];
			// Only legs off by more than 30% of the threshold step, about 2.01 while moving, so
			// well-placed feet stay put.
			if (Math.sqrt(dx * dx + dz * dz) > threshold * 0.3)
			{
				begin(t, l, x, y, z, yaw, vx, vz);
			}
		}
	}

	/** @category contract: starts a swing from the foot's current point to a rest point
	 * aimed ahead along the velocity and into the turn, lifted enough to clear the ground
	 * sampled along the way. */
	private void begin(Terrain t, int l, double x, double y, double z, float yaw, double vx, double vz)
	{
		// Look ahead by roughly the swing's duration.
		double lead = stepTicks * 0.6 + 2;
		float ahead = yaw + Math.max(-AHEAD_MOST, Math.min(AHEAD_MOST, turn * (float) lead));
		rest(t, l, x, y, z, ahead, vx * lead, vz * lead);
		clear(t, l, x, y, z, ahead);
		from[l][0] = foot[l][0];
		from[l][1] = foot[l][1];
		from[l][2] = foot[l][2];
		to[l][0] = home[0];
		to[l][1] = home[1];
		to[l][2] = home[2];
		hanging[l] = homeHangs;
		over[l] = 0;
		// Ground probes start 24 above the higher endpoint and reach 30 down. hip() comes after
		// rest() and clear(), because both of those overwrite w.
		double top = Math.max(from[l][1], to[l][1]);
		// Sample the ground along the path, and a little outward from the hip, to size the
		// extra lift.
		hip(l, x, y, z, yaw);
		// Samples at 1/6 to 5/6 of the path, skipping the endpoints, plus a second sample MARGIN
		// outward from the hip. over becomes the highest ground above the straight path plus 1,
		// and never drops below 0.
		for (int i = 1; i < 6; i++)
		{
			double s = i / 6.0;
			double px = from[l][0] + (to[l][0] - from[l][0]) * s;
			double pz = from[l][2] + (to[l][2] - from[l][2]) * s;
			double py = from[l][1] + (to[l][1] - from[l][1]) * s;
			double ox = px - w[0], oz = pz - w[2];
			double out = Math.sqrt(ox * ox + oz * oz);
			for (int j = 0; j < 2; j++)
			{
				double ax = px, az = pz;
				// Skips the outward sample when the path point sits on the hip, where there is no
				// direction to normalise.
				if (j == 1 && out > 0.001)
				{
					ax += ox / out * MARGIN;
					az += oz / out * MARGIN;
				}
				double g = t.ground(ax, top + 24.0, az, 30.0);
				if (Double.isFinite(g))
				{
					over[l] = Math.max(over[l], g - py + 1.0);
				}
			}
		}
		progress[l] = 0;
		moving[l] = true;
	}

	/** @category rest: finds a leg's rest point into {@link #home}, shortening the reach
	 * until ground is found; {@code ax, az} shift the point by the expected travel. */
	private void rest(Terrain t, int l, double x, double y, double z, float yaw, double ax, double az)
	{
		for (int i = 0; i < SHORTER.length; i++)
		{
			float k = SHORTER[i];
			direction(l, reach[l] * k, lateral[l] * k, m);
			m[0] += SpiderColossusShape.hipX(l);
			m[1] = 24.0F;
			m[2] += SpiderColossusShape.hipZ(l);
			ColossusRig.toWorld(m, x, y, z, yaw, SpiderColossusShape.SCALE, w);
			double hx = w[0] + ax * k, hz = w[2] + az * k;
			double g = t.ground(hx, y + TOP, hz, 40.0);
			// Only +infinity tries a shorter reach. The last fraction is kept even without ground,
			// which leaves the foot hanging.
			if (g == Double.POSITIVE_INFINITY && i < SHORTER.length - 1) continue;
			set(hx, hz, g, y);
			return;
		}
	}

	/** @category rest: stores a rest point; without finite ground the foot hangs, at
	 * {@link #TOP} above the body where nothing was found. */
	private void set(double hx, double hz, double g, double y)
	{
		home[0] = hx;
		home[2] = hz;
		homeHangs = !Double.isFinite(g);
		// Any non-finite ground hangs. NaN places the foot 1 below the body, and +infinity places
		// it TOP above.
		home[1] = Double.isNaN(g) ? y - 1.0 : g == Double.POSITIVE_INFINITY ? y + TOP : g;
	}

	/**
	 * @category rest: fits a leg's wanted reach and spread to the free space around its
	 * hip, narrowing the spread first and shortening the reach only if no spread fits.
	 */
	private void room(Terrain t, int l, double x, double y, double z, float yaw, float rest)
	{
		double k = unit();
		double b = Math.toRadians(yaw), c = Math.cos(b), s = Math.sin(b);
		hip(l, x, y, z, yaw);
		float full = rest * (float) Math.cos(SpiderColossusShape.REST_TURN[l % 4]);
		float bestLat = LATERAL_MIN;
		float bestPart = -1;
		for (int i = 0; i < TRIES; i++)
		{
			// With full 20 the spreads tried are 20, 15, 10, 5, and 0 raised to LATERAL_MIN.
			float lat = Math.max(LATERAL_MIN, full * (1F - (float) i / (TRIES - 1)));
			direction(l, rest, lat, m);
			double mx = m[0], mz = m[2];
			double len = Math.max(1e-4, Math.sqrt(mx * mx + mz * mz));
			// The probe reaches MARGIN + 1 past the scaled length, so part can reach 1 only if the
			// whole length plus MARGIN is free.
			double free = t.room(w[0], w[1], w[2], (mx * c + mz * s) / len, (mx * s - mz * c) / len, len * k + MARGIN + 1.0);
			float part = (float) Math.min(1, Math.max(0, free - MARGIN) / (len * k));
			if (part >= 1F)
			{
				wantReach[l] = rest;
				wantLateral[l] = lat;
				return;
			}
			// A narrower spread must beat the best by more than 0.02, so near-ties keep the wider
			// one.
			if (part > bestPart + 0.02F)
			{
				bestPart = part;
				bestLat = lat;
			}
		}
		// Nothing fit: use the best partial fit, never shorter than 7.
		wantReach[l] = Math.max(SpiderColossusShape.MIN_REACH, rest * bestPart);
		wantLateral[l] = Math.min(bestLat, wantReach[l]);
	}

	/**
	 * @category contract: pulls the rest point back toward the hip when something blocks
	 * the way to it.
	 */
	private void clear(Terrain t, int l, double x, double y, double z, float yaw)
	{
		hip(l, x, y, z, yaw);
		double dx = home[0] - w[0], dz = home[2] - w[2];
		double dist = Math.sqrt(dx * dx + dz * dz);
		// The rest point is on the hip, so there is no direction to probe.
		if (dist < 1e-3) return;
		dx /= dist;
		dz /= dist;
		double margin = 4.0;
		double free = t.room(w[0], w[1], w[2], dx, dz, dist + margin);
		if (free >= dist + margin) return;
		// The point is pulled back to 4 short of the obstruction, never behind the hip, and its
		// ground is probed again. That may leave it hanging.
		double keep = Math.max(0, free - margin);
		double hx = w[0] + dx * keep, hz = w[2] + dz * keep;
		set(hx, hz, t.ground(hx, y + TOP, hz, 40.0), y);
	}

	/**
	 * @category rest: a leg's horizontal offset from its hip in model space, for a reach
	 * {@code r} and a sideways spread {@code lat}.
	 */
	static void direction(int l, float r, float lat, float[] out)
	{
		float turn = SpiderColossusShape.REST_TURN[l % 4];
		float sin = (float) Math.abs(Math.sin(turn));
		float full = r * (float) Math.cos(turn);
		float side = Math.min(full, lat);
		float along = r * sin;
		if (side < full)
		{
			// A narrowed spread moves the lost length along the body, weighted per pair. Take r =
			// 10, sin 0.6, cos 0.8, lat 4: with weight 1, along goes from 6 to about 9.17, keeping
			// the length at 10. With weight 0.72 it goes to about 8.28.
			along += ((float) Math.sqrt(Math.max(0F, r * r - side * side)) - along) * ALONG[l % 4];
		}
		out[0] = (SpiderColossusShape.left(l) ? 1F : -1F) * side;
		out[1] = 0F;
		out[2] = turn > 0 ? -along : along;
	}

	/** @category rest: the foot's rest point in model space at full reach. */
	public static void restFoot(int l, float[] out)
	{
		float r = SpiderColossusShape.REST_REACH;
		direction(l, r, r, out);
		out[0] += SpiderColossusShape.hipX(l);
		out[1] = 24.0F;
		out[2] += SpiderColossusShape.hipZ(l);
	}

	/**
	 * @category rest: whether the foot is beyond the leg's longest reach from its hip.
	 */
	private boolean tooFar(int l, double x, double y, double z, float yaw)
	{
		hip(l, x, y, z, yaw);
		double dx = foot[l][0] - w[0];
		double dy = foot[l][1] - w[1];
		double dz = foot[l][2] - w[2];
		double most = 45.5 * unit();
		// Compared squared. The limit is 45.5 × 33/32 ≈ 46.92 in 3D from the hip.
		return dx * dx + dy * dy + dz * dz > most * most;
	}

	/** World position of a leg's hip at the current body pose into {@code w}. */
	private void hip(int l, double x, double y, double z, float yaw)
	{
		m[0] = SpiderColossusShape.hipX(l);
		m[1] = 12.6F;
		m[2] = SpiderColossusShape.hipZ(l);
		ColossusRig.toWorld(m, x, y, z, yaw, SpiderColossusShape.SCALE, w);
	}

	/**
	 * @category depictor contract: the foot's world position interpolated to a partial tick.
	 */
	public void foot(int l, float partial, double[] out)
	{
		out[0] = footO[l][0] + (foot[l][0] - footO[l][0]) * partial;
		out[1] = footO[l][1] + (foot[l][1] - footO[l][1]) * partial;
		out[2] = footO[l][2] + (foot[l][2] - footO[l][2]) * partial;
	}

	/**
	 * @category depictor contract: bitmask of legs that touched down this tick.
	 */
	public int landed()
	{
		return landed;
	}

	/** Whether the legs have been placed yet: before that no pose is meaningful. */
	public boolean placed()
	{
		return placed;
	}

	/** Makes the next tick place the legs afresh. */
	public void reset()
	{
		// The next tick's placement also clears moving and resets hanging.
		placed = false;
		lastYaw = Float.NaN;
		turn = 0;
	}

	private static float wrap(float degrees)
	{
		// Maps into [-180, 180): 350 gives -10, and -190 gives 170.
		float d = degrees % 360F;
		if (d >= 180F) d -= 360F;
		if (d < -180F) d += 360F;
		return d;
	}

	/** @category gait: advances a tick without moving the feet, stopping any swings. */
	public void hold()
	{
		// ticks still advances, so the staggered checks keep rotating. A foot stopped mid-swing
		// stays at its lifted point until a later tick re-steps it.
		ticks++;
		landed = 0;
		for (int l = 0; l < LEGS; l++)
		{
			footO[l][0] = foot[l][0];
			footO[l][1] = foot[l][1];
			footO[l][2] = foot[l][2];
			reachO[l] = reach[l];
			moving[l] = false;
		}
	}
}
