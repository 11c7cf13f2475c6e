/*
 * Poses the colossus model each frame by writing joint rotations and vertical offsets into a
 * ColossusRig. apply runs the stages in a fixed order: a walk-and-breathe base, a weighted action
 * layer, a clamped head turn, whip or lash arm paths, aiming at a target, and finally hands and
 * fingers. Each stage that reads world positions or matrices from the rig comes after a r.solve(),
 * so the order matters. Hand smoothing is carried between frames in a HandSwing, and wrist motion
 * is found by posing a second hidden instance 1.5 time units earlier.
 */
package com.welnorex.divinity.entity.colossus;

public final class RottenColossusPose {

	/**
	 * Walk phase in radians, fed to sin and cos in base and to the idle hand sway.
	 */
	public float walk;
	/**
	 * Scales every walk-cycle swing; 0 leaves only the fixed leg offsets and breathing.
	 */
	public float stride;
	/**
	 * Running clock that drives breathing, shakes and the hand easing; HandSwing.time is compared
	 * against it.
	 */
	public float time;
	public float headYaw;
	/**
	 * Degrees; apply clamps it to [-40, 45] before converting it with DEG.
	 */
	public float headPitch;
	/**
	 * One of the RottenColossusMoves constants, selecting the branch in act, weight, aimWeight and
	 * grips.
	 */
	public int action;
	/**
	 * Time since the action started, on the same scale as the RottenColossusMoves key times and
	 * lengths.
	 */
	public float age;
	/**
	 * Side that performs one-armed actions; the other arm becomes the "off" arm in act.
	 */
	public boolean left;
	/**
	 * Overall multiplier on the action weight; 0 or less turns the action layer off entirely.
	 */
	public float fade = 1f;
	/**
	 * Target point, three components, in the same space as r.point results; null disables aiming
	 * and the aim-based swing elevation.
	 */
	public float[] aim;

	/**
	 * Scales how far the TENDON throwing arm extends; below 1, act leans the body back and folds
	 * the forearm.
	 */
	public float reach = 1f;

	/**
	 * When true, hands are kept from reaching below GROUND_Y (except during LEAP and CLUTCH).
	 */
	public boolean grounded = true;

	/* Smoothed hand orientations carried between frames. */
	public HandSwing swing;

	/**
	 * Time constant for hand easing: after dt time units the hand moves 1 - exp(-dt / 1.6) of the
	 * way to its new direction.
	 */
	static final float SWING_EASE = 1.6f;

	/**
	 * Per-hand state kept by the caller across frames. dir holds the last hand direction, set
	 * marks whether that direction is valid, and time is the clock of the previous frame; NaN
	 * means no previous frame yet, so the first frame snaps instead of easing.
	 */
	public static final class HandSwing {
		final float[][] dir = new float[2][3];
		final boolean[] set = new boolean[2];
		float time = Float.NaN;
	}

	/**
	 * Scratch vectors reused across calls; point and reachFor write tmp, aimPart writes tmp2, and
	 * dir carries swing and hand directions.
	 */
	private final float[] tmp = new float[3];
	private final float[] tmp2 = new float[3];
	private final float[] dir = new float[3];

	/**
	 * Wrist position of the current pose, measured at the far end of the forearm.
	 */
	private final float[] wrist = new float[3];

	/**
	 * The same wrist point on beforeRig, used to estimate wrist velocity.
	 */
	private final float[] wristBefore = new float[3];

	/**
	 * Lazily created copy that poses the rig 1.5 time units earlier; it has noHands set so its own
	 * apply stops before hands() and does not recurse.
	 */
	private RottenColossusPose before;
	private ColossusRig beforeRig;
	/**
	 * Only true on the hidden earlier-pose instance.
	 */
	private boolean noHands;

	/**
	 * Rest rotations in radians, used both by base and as blend targets when actions return to
	 * idle; BOW is the resting forward lean of the body.
	 */
	static final float REST_ARM = -0.3f;
	static final float REST_FOREARM = -0.18f;
	static final float BOW = 0.3f;

	/**
	 * Overwrites every channel of r; callers must hold the rig exclusively for the call. Later
	 * stages aim parts in world space, so each is preceded by solve().
	 */
	public void apply(ColossusRig r) {
		r.reset();
		base(r);

		// Action weight in [0, fade]; at 0 the pose is the pure walk cycle.
		float w = weight();
		if (w > 0f) {
			act(r, w);
		}

		// During an action the look-at turn shrinks to 40% at full weight, so the action's own
		// head motion dominates.
		r.xRot[RottenColossusShape.HEAD_PART] += clamp(headPitch, -40f, 45f) * DEG * (1f - 0.6f * w);
		r.yRot[RottenColossusShape.HEAD_PART] += clamp(headYaw, -60f, 60f) * DEG * (1f - 0.6f * w);
		r.solve();

		// Whip and lash arm paths are set after solve because swing reads the solved parent
		// matrices.
		if (w > 0f && (action == RottenColossusMoves.WHIP || action == RottenColossusMoves.LASH)) {
			swing(r, w);
		}

		// How much the arms point at the target is the action's own aim curve times the action
		// weight.
		if (aim != null && w > 0f) {
			float aw = aimWeight() * w;
			if (aw > 0f) {
				if (action == RottenColossusMoves.LEAP || action == RottenColossusMoves.CLUTCH) {
					point(r, RottenColossusShape.RIGHT_ARM, RottenColossusShape.RIGHT_FOREARM, aw);
					point(r, RottenColossusShape.LEFT_ARM, RottenColossusShape.LEFT_FOREARM, aw);
				} else if (action == RottenColossusMoves.TENDON) {

					// TENDON straightens only the acting arm toward the target; the off arm keeps
					// its tearing pose from act.
					point(r, RottenColossusShape.arm(left), RottenColossusShape.forearm(left), aw);
				} else {
					// Other actions use the two-bone reach so the elbow bends when the target is
					// close.
					reachFor(r, left, aw);
				}
				r.solve();
			}
		}

		// Skipped on the hidden earlier pose, whose only use is supplying wrist positions.
		if (!noHands) {
			hands(r, w);
			r.solve();
		}
	}

	/**
	 * Walk and idle layer. Thighs swing in opposite phase; each shin bends only during half of the
	 * cycle because of the max(0, ...), and the body bobs down twice per cycle through
	 * |cos(walk)|.
	 */
	private void base(ColossusRig r) {
		float s = stride;
		float phase = (float) Math.sin(walk);
		float opp = -phase;

		r.xRot[RottenColossusShape.RIGHT_THIGH] = 0.48f * phase * s;
		r.xRot[RottenColossusShape.LEFT_THIGH] = 0.48f * opp * s;

		// At walk = π the right shin gets 0.75 * stride + 0.06 and the left only 0.06.
		r.xRot[RottenColossusShape.RIGHT_SHIN] = 0.75f * Math.max(0f, -(float) Math.cos(walk)) * s + 0.06f;
		r.xRot[RottenColossusShape.LEFT_SHIN] = 0.75f * Math.max(0f, (float) Math.cos(walk)) * s + 0.06f;

		r.xRot[RottenColossusShape.RIGHT_THIGH] -= 0.05f;
		r.xRot[RottenColossusShape.LEFT_THIGH] -= 0.05f;

		// For example, stride 1 at cos(walk) = 1 gives drop 0.45, and lift(r, -0.45) adds 0.45 to
		// the body and thigh offsets.
		float drop = Math.abs((float) Math.cos(walk)) * 0.45f * s;
		lift(r, -drop);

		// Breathing offsets the arms in opposite directions so the two sides never move in
		// lockstep.
		float breathe = (float) Math.sin(time * 0.067f) * 0.04f;
		r.xRot[RottenColossusShape.BODY_PART] = BOW + 0.04f * s + breathe * 0.5f;
		r.zRot[RottenColossusShape.BODY_PART] = 0.05f * phase * s;
		r.yRot[RottenColossusShape.BODY_PART] = 0.07f * phase * s;

		float anchor = (float) Math.cos(time * 0.09f) * 0.03f;
		r.xRot[RottenColossusShape.RIGHT_ARM] = REST_ARM - breathe - 0.14f * opp * s;
		r.xRot[RottenColossusShape.LEFT_ARM] = REST_ARM + breathe - 0.14f * phase * s;
		r.zRot[RottenColossusShape.RIGHT_ARM] = 0.13f + anchor;
		r.zRot[RottenColossusShape.LEFT_ARM] = -0.13f - anchor;
		r.yRot[RottenColossusShape.RIGHT_ARM] = 0.06f;
		r.yRot[RottenColossusShape.LEFT_ARM] = -0.06f;
		r.xRot[RottenColossusShape.RIGHT_FOREARM] = REST_FOREARM + breathe;
		r.xRot[RottenColossusShape.LEFT_FOREARM] = REST_FOREARM - breathe;

		r.xRot[RottenColossusShape.HEAD_PART] = -0.38f;
	}

	/**
	 * Moves the body and both thighs together so the legs stay attached; a negative y lowers the
	 * rig by increasing dy.
	 */
	private static void lift(ColossusRig r, float y) {

		r.dy[RottenColossusShape.BODY_PART] -= y;
		r.dy[RottenColossusShape.RIGHT_THIGH] -= y;
		r.dy[RottenColossusShape.LEFT_THIGH] -= y;
	}

	/**
	 * Folds the legs by k = d * w radians: thighs back by k and shins by 2k, then drops the hips
	 * by LEG * (1 - cos k) so the feet stay near their planted height. For example, k = 0.5 gives
	 * about 0.122 * LEG. Zero or negative k does nothing.
	 */
	private static void crouch(ColossusRig r, float d, float w) {
		float k = d * w;
		if (k <= 0f) {
			return;
		}

		r.xRot[RottenColossusShape.RIGHT_THIGH] -= k;
		r.xRot[RottenColossusShape.LEFT_THIGH] -= k;

		r.xRot[RottenColossusShape.RIGHT_SHIN] += 2f * k;
		r.xRot[RottenColossusShape.LEFT_SHIN] += 2f * k;
		float y = RottenColossusShape.LEG * (1f - (float) Math.cos(k));
		r.dy[RottenColossusShape.BODY_PART] += y;
		r.dy[RottenColossusShape.RIGHT_THIGH] += y;
		r.dy[RottenColossusShape.LEFT_THIGH] += y;

		r.xRot[RottenColossusShape.BODY_PART] += 0.45f * k;
	}

	/**
	 * Ramps the action in over `in` and out over the last `out` units of its length, takes the
	 * smaller ramp and smooths it. For example, the default in of 4 at age 2 gives ramp 0.5,
	 * smooth 0.5, so the weight is 0.5 * fade.
	 */
	private float weight() {
		if (action == RottenColossusMoves.NONE || fade <= 0f) {
			return 0f;
		}
		int len = RottenColossusMoves.length(action);
		// A zero fade-in starts the action at full weight right away; PICK drops its ramp once the
		// hold phase is reached.
		float in = switch (action) {
		case RottenColossusMoves.HOLD, RottenColossusMoves.LAND, RottenColossusMoves.CRUSH, RottenColossusMoves.STAGGER, RottenColossusMoves.POUND -> 0f;
		case RottenColossusMoves.LEAP, RottenColossusMoves.CLUTCH -> 2f;
		case RottenColossusMoves.PICK -> age >= RottenColossusMoves.PICK_HELD ? 0f : 4f;
		default -> 4f;
		};
		// A zero fade-out, or a length of 0 or less, keeps full weight until the action ends.
		float out = switch (action) {
		case RottenColossusMoves.WHIP, RottenColossusMoves.GRAB, RottenColossusMoves.LAND, RottenColossusMoves.CRUSH, RottenColossusMoves.LASH, RottenColossusMoves.STAGGER -> 12f;
		case RottenColossusMoves.HOLD, RottenColossusMoves.SEISME, RottenColossusMoves.ROAR, RottenColossusMoves.PICK, RottenColossusMoves.EXHUME, RottenColossusMoves.POUND -> 14f;
		default -> 0f;
		};
		float ramp = Math.min(in <= 0f ? 1f : Math.min(1f, age / in),
				len <= 0 || out <= 0f ? 1f : Math.min(1f, Math.max(0f, (len - age) / out)));
		return fade * smooth(ramp);
	}

	/**
	 * Per-action curve for how strongly the arms track aim; actions not listed never aim.
	 */
	private float aimWeight() {
		return switch (action) {

		case RottenColossusMoves.GRAB -> key(age, 0f, 0f, RottenColossusMoves.GRAB_LOCK, 1f, RottenColossusMoves.GRAB_CLOSE, 1f, 23f, 0f);

		case RottenColossusMoves.HOLD -> key(age, 0f, 1f, RottenColossusMoves.HOLD_LIFT, 0f);

		// Stays 0 until age 27, then rises over 2 units once the throw begins, scaled by reach.
		case RottenColossusMoves.TENDON -> age < 27f ? 0f
				: Math.min(1f, (age - RottenColossusMoves.TENDON_THROW + 1f) / 2f) * reach;

		case RottenColossusMoves.LEAP -> key(age, 16f, 0f, 21f, 1f);

		case RottenColossusMoves.PICK -> age >= RottenColossusMoves.PICK_HELD ? 0f
				: key(age, 0f, 0f, 10f, 1f, RottenColossusMoves.PICK_GRAB, 1f, 22f, 0f);

		case RottenColossusMoves.EXHUME -> key(age, 8f, 0f, RottenColossusMoves.EXHUME_PLUNGE, 1f, RottenColossusMoves.EXHUME_PULL, 1f, 44f, 0f)
				+ key(age, 54f, 0f, 63f, 1f, 68f, 1f, 75f, 0f);

		// POUND aims at first, then aims again during each blow through poundDown.
		case RottenColossusMoves.POUND -> Math.max(
				key(age, 0f, 1f, 12f, 0f), poundDown(age));

		default -> 0f;
		};
	}

	/**
	 * Adds the action's layer on top of the base pose. Most joints are blended with to() toward an
	 * absolute target by w, while body, head and leg offsets are added scaled by w. out flips yaw
	 * and roll for the mirrored side.
	 */
	private void act(ColossusRig r, float w) {
		int arm = RottenColossusShape.arm(left);
		int fore = RottenColossusShape.forearm(left);

		int off = RottenColossusShape.arm(!left);
		int offFore = RottenColossusShape.forearm(!left);

		// out is +1 for the right side and -1 for the left, the opposite sign from side().
		float out = left ? -1f : 1f;
		float t = age;

		switch (action) {

		case RottenColossusMoves.WHIP -> {

			// Wind-up and strike curves; the arm itself is driven later by swing, so here only the
			// body, legs and off arm follow them.
			float w_ = key(t, 0f, 0f, RottenColossusMoves.WHIP_WIND, 1f, 16f, 0.6f, RottenColossusMoves.WHIP_CRACK, 0f);
			float s = key(t, RottenColossusMoves.WHIP_FROM, 0f, RottenColossusMoves.WHIP_CRACK, 1f, 32f, 0.8f, RottenColossusMoves.WHIP_LENGTH, 0f);
			r.yRot[RottenColossusShape.BODY_PART] += w * out * (-0.42f * w_ + 0.38f * s);
			r.xRot[RottenColossusShape.BODY_PART] += w * (-0.12f * w_ + 0.22f * s);
			crouch(r, 0.12f * w_ + 0.30f * s, w);

			// Leans onto the acting side's leg as the strike lands.
			lunge(r, 0.7f * s * w, left);

			to(r.xRot, off, w, REST_ARM - 0.25f * w_);
			to(r.zRot, off, w, -out * (0.13f + 0.35f * s));
			r.xRot[RottenColossusShape.HEAD_PART] += w * 0.10f * s;
		}

		case RottenColossusMoves.GRAB -> {

			// The forearm curls as the hand closes and returns to rest by GRAB_LENGTH.
			to(r.xRot, fore, w,
					key(t, 0f, REST_FOREARM, 6f, -0.10f, RottenColossusMoves.GRAB_CLOSE, 0f, 19f, -1.10f, RottenColossusMoves.GRAB_LENGTH, REST_FOREARM));

			r.xRot[RottenColossusShape.BODY_PART] += w * key(t, 0f, 0f, 13f, 0.22f, 21f, 0.16f, RottenColossusMoves.GRAB_LENGTH, 0f);

			r.yRot[RottenColossusShape.BODY_PART] += w * out * key(t, 0f, 0f, RottenColossusMoves.GRAB_CLOSE, 0.25f, RottenColossusMoves.GRAB_LENGTH, 0f);

			lunge(r, key(t, 0f, 0f, RottenColossusMoves.GRAB_CLOSE, 1f, RottenColossusMoves.GRAB_LENGTH, 0f) * w, left);

			to(r.xRot, off, w, key(t, 0f, REST_ARM, RottenColossusMoves.GRAB_CLOSE, REST_ARM - 0.25f, RottenColossusMoves.GRAB_LENGTH, REST_ARM));
		}

		case RottenColossusMoves.HOLD -> {
			holdPose(r, w, t, arm, fore, off, offFore, out);
		}

		case RottenColossusMoves.TENDON -> {
			// The off arm tears at the tendon first; afterwards the acting arm locks high and
			// throws.
			float tear = key(t, 0f, 0f, 6f, 1f, 12f, 1f, 16f, 0f);
			to(r.xRot, off, w,
					key(t, 0f, -0.30f, 6f, -1.35f, 10f, -1.25f, 15f, -0.35f, RottenColossusMoves.TENDON_THROW, -0.80f, 36f, -0.30f));
			to(r.yRot, off, w, -out * 0.55f * tear);
			to(r.zRot, off, w,
					out * key(t, 0f, 0.06f, 6f, 0.35f, 15f, -0.70f, RottenColossusMoves.TENDON_THROW, -0.20f, 36f, -0.13f));
			to(r.xRot, offFore, w, key(t, 0f, -0.18f, 6f, -1.0f, 15f, -0.20f, 36f, -0.18f));

			to(r.xRot, arm, w, key(t, 0f, -0.30f, 6f, -1.20f, 14f, -1.25f, RottenColossusMoves.TENDON_LOCK, -2.75f, RottenColossusMoves.TENDON_THROW, -1.60f));
			to(r.zRot, arm, w, out * key(t, 0f, 0.13f, 14f, -0.15f, RottenColossusMoves.TENDON_LOCK, 0.40f, RottenColossusMoves.TENDON_THROW, 0.10f));
			to(r.xRot, fore, w, key(t, 0f, -0.18f, 6f, -0.60f, 14f, -0.40f, RottenColossusMoves.TENDON_LOCK, -1.20f, RottenColossusMoves.TENDON_THROW, 0f));

			r.yRot[RottenColossusShape.BODY_PART] += w * out
					* key(t, 0f, 0f, 10f, 0.10f, RottenColossusMoves.TENDON_LOCK, -0.42f, RottenColossusMoves.TENDON_THROW, 0.30f, 38f, 0.12f);
			r.xRot[RottenColossusShape.BODY_PART] += w
					* key(t, 0f, 0f, RottenColossusMoves.TENDON_LOCK, -0.20f, RottenColossusMoves.TENDON_THROW, 0.15f, 38f, 0.06f);

			// Without full reach, lean back and fold the forearm in.
			if (t >= RottenColossusMoves.TENDON_THROW) {
				// At reach 1 this whole block has no effect; at reach 0 the full lean and forearm
				// fold apply.
				float back = 1f - reach;
				r.xRot[RottenColossusShape.BODY_PART] -= w * 0.2f * back;
				to(r.xRot, fore, w * back, -1.5f);
			}
		}

		case RottenColossusMoves.SEISME -> {
			float lag = 0f;
			// Stomps alternate feet by index: even indices use the right leg, odd the left.
			for (int i = 0; i < RottenColossusMoves.SEISME_STOMPS.length; i++) {
				int s = RottenColossusMoves.SEISME_STOMPS[i];
				boolean leftFoot = (i & 1) == 1;
				int thigh = leftFoot ? RottenColossusShape.LEFT_THIGH : RottenColossusShape.RIGHT_THIGH;
				int shin = leftFoot ? RottenColossusShape.LEFT_SHIN : RottenColossusShape.RIGHT_SHIN;

				// The leg rises over the 13 units before a stomp, holds, then slams down in the
				// last unit; lifting a leg tips the body back a little.
				float raise = key(t, s - 13, 0f, s - 4, 1f, s - 1, 1f, s, 0f);
				if (raise > 0f) {
					r.xRot[thigh] += w * raise * -1.05f;
					r.xRot[shin] += w * raise * 1.10f;
					lag -= 0.12f * raise;
				}

				// Each impact briefly pitches the body forward, peaking one unit after the stomp.
				lag += 0.20f * key(t, s - 1, 0f, s + 1, 1f, s + 6, 0f);
			}
			// pulse gives a decaying bounce after each stomp.
			crouch(r, 0.10f + 0.18f * pulse(t), w);
			r.xRot[RottenColossusShape.BODY_PART] += w * (lag - 0.10f);

			to(r.xRot, RottenColossusShape.RIGHT_ARM, w, -0.55f);
			to(r.xRot, RottenColossusShape.LEFT_ARM, w, -0.55f);
			to(r.zRot, RottenColossusShape.RIGHT_ARM, w, 0.75f + 0.08f * pulse(t));
			to(r.zRot, RottenColossusShape.LEFT_ARM, w, -0.75f - 0.08f * pulse(t));
			to(r.xRot, RottenColossusShape.RIGHT_FOREARM, w, -0.30f);
			to(r.xRot, RottenColossusShape.LEFT_FOREARM, w, -0.30f);
		}

		case RottenColossusMoves.LEAP -> {

			// Named for the launch frame; the crouch peaks just before it and releases over 2
			// units after.
			float LAND = RottenColossusMoves.LEAP_LAUNCH;

			float wind = key(t, 0f, 0f, LAND - 4f, 0.95f, LAND - 1f, 0.95f, LAND + 2f, 0f);
			crouch(r, wind, w);

			float back = key(t, 0f, 0f, LAND - 4f, 1f, LAND, 1f, LAND + 2f, 0f);
			to(r.xRot, RottenColossusShape.RIGHT_ARM, w * back, 0.55f);
			to(r.xRot, RottenColossusShape.LEFT_ARM, w * back, 0.55f);
			to(r.xRot, RottenColossusShape.RIGHT_FOREARM, w * back, -0.30f);
			to(r.xRot, RottenColossusShape.LEFT_FOREARM, w * back, -0.30f);

			// After launch the legs tuck asymmetrically while the arms are pointed by apply.
			float rise = key(t, LAND, 0f, LAND + 4f, 1f);
			r.xRot[RottenColossusShape.RIGHT_THIGH] += w * rise * -0.55f;
			r.xRot[RottenColossusShape.LEFT_THIGH] += w * rise * 0.35f;
			r.xRot[RottenColossusShape.RIGHT_SHIN] += w * rise * 1.25f;
			r.xRot[RottenColossusShape.LEFT_SHIN] += w * rise * 0.70f;
			r.xRot[RottenColossusShape.BODY_PART] += w * rise * 0.05f;
			r.xRot[RottenColossusShape.HEAD_PART] += w * key(t, 0f, 0f, LAND - 4f, 0.3f, LAND + 3f, -0.25f);
		}

		case RottenColossusMoves.LAND -> {

			crouch(r, key(t, 0f, 0.85f, 6f, 0.75f, RottenColossusMoves.LAND_LENGTH, 0f), w);
			to(r.xRot, RottenColossusShape.RIGHT_ARM, w, key(t, 0f, -0.45f, 6f, -0.50f, RottenColossusMoves.LAND_LENGTH, -0.30f));
			to(r.xRot, RottenColossusShape.LEFT_ARM, w, key(t, 0f, -0.45f, 6f, -0.50f, RottenColossusMoves.LAND_LENGTH, -0.30f));
			to(r.zRot, RottenColossusShape.RIGHT_ARM, w, key(t, 0f, 0.60f, RottenColossusMoves.LAND_LENGTH, 0.13f));
			to(r.zRot, RottenColossusShape.LEFT_ARM, w, key(t, 0f, -0.60f, RottenColossusMoves.LAND_LENGTH, -0.13f));
			r.xRot[RottenColossusShape.HEAD_PART] += w * key(t, 0f, 0.35f, RottenColossusMoves.LAND_LENGTH, 0f);
		}

		case RottenColossusMoves.CLUTCH -> {
			to(r.xRot, RottenColossusShape.RIGHT_ARM, w, -1.75f);
			to(r.xRot, RottenColossusShape.LEFT_ARM, w, -1.75f);
			to(r.zRot, RottenColossusShape.RIGHT_ARM, w, -0.42f);
			to(r.zRot, RottenColossusShape.LEFT_ARM, w, 0.42f);
			to(r.xRot, RottenColossusShape.RIGHT_FOREARM, w, -1.0f);
			to(r.xRot, RottenColossusShape.LEFT_FOREARM, w, -1.0f);
			r.xRot[RottenColossusShape.RIGHT_THIGH] += w * -0.6f;
			r.xRot[RottenColossusShape.LEFT_THIGH] += w * 0.3f;
			r.xRot[RottenColossusShape.RIGHT_SHIN] += w * 1.2f;
			r.xRot[RottenColossusShape.LEFT_SHIN] += w * 0.8f;
			r.xRot[RottenColossusShape.HEAD_PART] += w * 0.35f;
		}

		case RottenColossusMoves.CRUSH -> {

			// hi is the held-overhead-and-down phase and rise the initial raise; rest fills in
			// whatever weight those two leave so the arms settle to rest.
			float hi = key(t, 0f, 0f, 4f, 0f, RottenColossusMoves.CRUSH_IMPACT, 1f, 16f, 1f, RottenColossusMoves.CRUSH_LENGTH, 0f);

			float rise = key(t, 0f, 1f, 4f, 1f, RottenColossusMoves.CRUSH_IMPACT, 0f);

			// Clamped at 0 because rise and hi can add up to more than 1.
			float rest = Math.max(0f, 1f - rise - hi);

			to(r.xRot, RottenColossusShape.RIGHT_ARM, w, -3.00f * rise + -1.50f * hi + rest * REST_ARM);
			to(r.xRot, RottenColossusShape.LEFT_ARM, w, -3.00f * rise + -1.50f * hi + rest * REST_ARM);

			to(r.zRot, RottenColossusShape.RIGHT_ARM, w, -0.20f * rise + -0.25f * hi + 0.13f * rest);
			to(r.zRot, RottenColossusShape.LEFT_ARM, w, 0.20f * rise + 0.25f * hi + -0.13f * rest);
			to(r.xRot, RottenColossusShape.RIGHT_FOREARM, w, -0.60f * rise + -0.25f * hi);
			to(r.xRot, RottenColossusShape.LEFT_FOREARM, w, -0.60f * rise + -0.25f * hi);
			crouch(r, 0.25f + 0.40f * hi, w);
			r.xRot[RottenColossusShape.BODY_PART] += w * (0.20f * hi - 0.25f * rise);
		}

		case RottenColossusMoves.ROAR -> {

			float ARCH = RottenColossusMoves.ROAR_CRY;

			// Wind-up crouch before the cry and a backward arch during it; sin(time) shakes add
			// tremble only while rise is above 0.
			float rise = key(t, ARCH - 1f, 0f, ARCH + 2f, 1f, 58f, 1f, RottenColossusMoves.ROAR_LENGTH, 0f);

			float wind = key(t, 0f, 0f, ARCH - 4f, 1f, ARCH, 1f, ARCH + 3f, 0f);
			float shake = (float) Math.sin(time * 2.1f) * 0.06f * rise;
			crouch(r, 0.40f * wind + 0.15f * rise, w);
			r.xRot[RottenColossusShape.BODY_PART] += w * (0.25f * wind - 0.55f * rise);

			r.xRot[RottenColossusShape.HEAD_PART] += w * (0.45f * wind - 0.75f * rise);
			r.yRot[RottenColossusShape.HEAD_PART] += w * (float) Math.sin(time * 1.6f) * 0.08f * rise;

			float rest = Math.max(0f, 1f - wind - rise);
			to(r.xRot, RottenColossusShape.RIGHT_ARM, w,
					-0.55f * wind + -0.15f * rise + REST_ARM * rest);
			to(r.xRot, RottenColossusShape.LEFT_ARM, w,
					-0.55f * wind + -0.15f * rise + REST_ARM * rest);
			to(r.zRot, RottenColossusShape.RIGHT_ARM, w,
					-0.25f * wind + (1.30f + shake) * rise + 0.13f * rest);
			to(r.zRot, RottenColossusShape.LEFT_ARM, w,
					0.25f * wind + -(1.30f + shake) * rise + -0.13f * rest);
			to(r.xRot, RottenColossusShape.RIGHT_FOREARM, w, -1.10f * wind + -0.35f * rise);
			to(r.xRot, RottenColossusShape.LEFT_FOREARM, w, -1.10f * wind + -0.35f * rise);

			r.zRot[RottenColossusShape.RIGHT_THIGH] += w * 0.12f * rise;
			r.zRot[RottenColossusShape.LEFT_THIGH] -= w * 0.12f * rise;
		}

		case RottenColossusMoves.PICK -> {
			pickPose(r, w, t, arm, fore, off, out);
		}

		case RottenColossusMoves.LASH -> {
			float LAND = 28f;

			// The pose crouches and raises for the lash, then hops and lunges around the landing
			// time of 28.
			float crouch = key(t, 0f, 0f, RottenColossusMoves.LASH_RAISE, 1f, RottenColossusMoves.LASH_FROM, 1f, 23f, 0f);

			float hop = key(t, LAND - 10f, 0f, LAND - 5f, 1f, LAND + 5f, 1f, LAND + 18f, 0f);
			r.xRot[RottenColossusShape.BODY_PART] += w * (-0.32f * crouch + 0.32f * hop);
			r.yRot[RottenColossusShape.BODY_PART] += w * out * (-0.18f * crouch + 0.10f * hop);
			crouch(r, 0.10f * crouch + 0.42f * hop, w);

			lunge(r, 0.6f * hop * w, left);

			to(r.xRot, off, w, REST_ARM - 0.50f * crouch + 0.15f * hop);
			to(r.zRot, off, w, -out * (0.13f + 0.30f * crouch));
			r.xRot[RottenColossusShape.HEAD_PART] += w * (-0.30f * crouch + 0.25f * hop);
		}

		case RottenColossusMoves.STAGGER -> {
			// Starts at full recoil and fades to 0 by STAGGER_LENGTH; the head wobbles with
			// sin(t).
			float k = key(t, 0f, 1f, 10f, 0.8f, RottenColossusMoves.STAGGER_LENGTH, 0f);
			r.xRot[RottenColossusShape.BODY_PART] += w * -0.45f * k;
			crouch(r, 0.3f * k, w);
			to(r.xRot, RottenColossusShape.RIGHT_ARM, w, -0.5f);
			to(r.xRot, RottenColossusShape.LEFT_ARM, w, -0.7f);
			to(r.zRot, RottenColossusShape.RIGHT_ARM, w, 0.85f * k + 0.13f);
			to(r.zRot, RottenColossusShape.LEFT_ARM, w, -0.85f * k - 0.13f);
			to(r.xRot, RottenColossusShape.RIGHT_FOREARM, w, -0.5f);
			to(r.xRot, RottenColossusShape.LEFT_FOREARM, w, -0.5f);
			r.xRot[RottenColossusShape.RIGHT_THIGH] += w * 0.35f * k;
			r.yRot[RottenColossusShape.HEAD_PART] += w * (float) Math.sin(t * 0.9f) * 0.32f * k;
			r.xRot[RottenColossusShape.HEAD_PART] += w * -0.3f * k;
		}

		case RottenColossusMoves.EXHUME -> {
			// dig covers the plunge and pull, strain the struggle between them.
			float dig = key(t, 0f, 0f, RottenColossusMoves.EXHUME_PLUNGE, 1f, RottenColossusMoves.EXHUME_PULL, 1f, RottenColossusMoves.EXHUME_UP, 0f);
			float strain = key(t, RottenColossusMoves.EXHUME_PLUNGE, 0f, 22f, 1f, RottenColossusMoves.EXHUME_PULL, 1f, 38f, 0f);
			float shake = (float) Math.sin(time * 2.6f) * 0.04f * strain;
			crouch(r, 0.5f * dig, w);
			r.xRot[RottenColossusShape.BODY_PART] += w * (0.32f * dig - 0.15f * strain + shake);
			r.yRot[RottenColossusShape.BODY_PART] += w * out * 0.2f * dig;
			// The arm is thrown up at the start and released by EXHUME_PLUNGE, after which
			// aimWeight takes over.
			to(r.xRot, arm, w * key(t, 0f, 1f, 8f, 1f, RottenColossusMoves.EXHUME_PLUNGE, 0f), -2.6f);
			to(r.xRot, fore, w * key(t, 0f, 1f, 8f, 1f, RottenColossusMoves.EXHUME_PLUNGE, 0f), -0.6f);
			to(r.xRot, off, w, REST_ARM - 0.45f * dig);
			to(r.zRot, off, w, -out * (0.13f + 0.35f * dig));
			r.xRot[RottenColossusShape.HEAD_PART] += w * (0.2f * dig - 0.25f * strain);

			// Blend into the raised-arm frame of the pick pose.
			float up = key(t, RottenColossusMoves.EXHUME_PULL, 0f, RottenColossusMoves.EXHUME_UP, 1f, RottenColossusMoves.EXHUME_SET, 1f, 76f, 0f);
			if (up > 0f) {
				pickPose(r, w * up, RottenColossusMoves.PICK_HELD, arm, fore, off, out);
			}
		}

		case RottenColossusMoves.POUND -> {
			poundPose(r, w, t, arm, fore, off, offFore, out);
		}

		default -> {
		}
		}
	}

	/**
	 * Shared by PICK and by EXHUME, which calls it at the fixed time PICK_HELD. The acting arm
	 * only starts blending at PICK_GRAB, so earlier frames leave it to the aim stage.
	 */
	private void pickPose(ColossusRig r, float w, float t, int arm, int fore, int off, float out) {
		crouch(r, key(t, 0f, 0f, 10f, 0.55f, RottenColossusMoves.PICK_GRAB, 0.6f, 26f, 0.12f, RottenColossusMoves.PICK_THROW, 0.25f, RottenColossusMoves.PICK_LENGTH, 0f), w);

		r.xRot[RottenColossusShape.BODY_PART] += w
				* key(t, 0f, 0f, 10f, 0.55f, RottenColossusMoves.PICK_GRAB, 0.6f, RottenColossusMoves.PICK_HELD, -0.25f,
						RottenColossusMoves.PICK_LOCK, -0.35f, RottenColossusMoves.PICK_THROW, 0.32f, 52f, 0.22f, RottenColossusMoves.PICK_LENGTH, 0f);
		r.yRot[RottenColossusShape.BODY_PART] += w * out * key(t, 26f, 0f, RottenColossusMoves.PICK_LOCK, -0.38f,
				RottenColossusMoves.PICK_THROW, 0.32f, RottenColossusMoves.PICK_LENGTH, 0f);

		to(r.xRot, arm, w * key(t, RottenColossusMoves.PICK_GRAB, 0f, 22f, 1f),
				key(t, RottenColossusMoves.PICK_GRAB, -1.20f, RottenColossusMoves.PICK_HELD, -2.95f, RottenColossusMoves.PICK_LOCK, -3.25f,
						RottenColossusMoves.PICK_THROW, -1.75f, 52f, -0.95f, RottenColossusMoves.PICK_LENGTH, -0.30f));

		to(r.zRot, arm, w, out * key(t, 0f, 0.13f, RottenColossusMoves.PICK_HELD, 0.15f, RottenColossusMoves.PICK_LOCK, 0.30f,
				RottenColossusMoves.PICK_THROW, 0f, RottenColossusMoves.PICK_LENGTH, 0.13f));

		to(r.xRot, fore, w, key(t, 0f, REST_FOREARM, 8f, 0f, RottenColossusMoves.PICK_GRAB, -0.20f, RottenColossusMoves.PICK_HELD, -0.50f,
				RottenColossusMoves.PICK_LOCK, -0.90f, RottenColossusMoves.PICK_THROW, 0f, RottenColossusMoves.PICK_LENGTH, REST_FOREARM));

		to(r.xRot, off, w, key(t, 0f, REST_ARM, 10f, -0.90f, RottenColossusMoves.PICK_HELD, -1.20f,
				RottenColossusMoves.PICK_LOCK, -1.35f, RottenColossusMoves.PICK_THROW, -0.50f, RottenColossusMoves.PICK_LENGTH, REST_ARM));
	}

	/**
	 * Keyframes for two identical slam cycles around HOLD_SLAM_1 and HOLD_SLAM_2, then a wind-back
	 * and throw at HOLD_THROW. slam peaks at 1 on each slam time and drives the crouch, lean and
	 * head nod.
	 */
	private void holdPose(ColossusRig r, float w, float t, int arm, int fore, int off, int offFore,
			float out) {
		// Two slams, then a throw.
		float s1 = RottenColossusMoves.HOLD_SLAM_1;
		float s2 = RottenColossusMoves.HOLD_SLAM_2;
		float th = RottenColossusMoves.HOLD_THROW;

		float armX = key(t, 0f, -1.6f, RottenColossusMoves.HOLD_LIFT, -2.0f, s1 - 7f, -2.95f, s1, -1.03f, s1 + 3f, -0.98f, s1 + 9f,
				-2.2f, s2 - 7f, -2.95f, s2, -1.03f, s2 + 3f, -0.98f, s2 + 10f, -1.95f, th - 12f, -2.0f,
				th - 3f, -3.25f, th, -1.45f, th + 6f, -1.2f, RottenColossusMoves.HOLD_LENGTH, -0.3f);
		float foreX = key(t, 0f, -0.9f, RottenColossusMoves.HOLD_LIFT, -1.4f, s1 - 7f, -0.8f, s1, -0.15f, s1 + 9f, -1.2f, s2 - 7f,
				-0.8f, s2, -0.15f, s2 + 10f, -1.4f, th - 3f, -0.9f, th, 0f, RottenColossusMoves.HOLD_LENGTH, -0.18f);
		float armZ = out * key(t, 0f, -0.2f, RottenColossusMoves.HOLD_LIFT, -0.32f, s1 - 7f, 0f, s1, 0.08f, s1 + 9f, -0.25f, s2 - 7f,
				0f, s2, 0.08f, s2 + 10f, -0.3f, th - 12f, -0.3f, th - 3f, 0.35f, th, 0.05f, RottenColossusMoves.HOLD_LENGTH, 0.13f);
		to(r.xRot, arm, w, armX);
		to(r.xRot, fore, w, foreX);
		to(r.zRot, arm, w, armZ);

		// The two slam envelopes overlap only if the slams are closer than 8 units apart.
		float slam = key(t, s1 - 2f, 0f, s1, 1f, s1 + 6f, 0f)
				+ key(t, s2 - 2f, 0f, s2, 1f, s2 + 6f, 0f);
		crouch(r, 0.1f + 0.3f * slam, w);
		r.xRot[RottenColossusShape.BODY_PART] += w
				* (0.1f * slam - 0.12f + key(t, th - 12f, 0f, th - 3f, -0.22f, th, 0.25f, RottenColossusMoves.HOLD_LENGTH, 0.12f));
		r.yRot[RottenColossusShape.BODY_PART] += w * out
				* key(t, th - 14f, 0f, th - 3f, -0.4f, th, 0.35f, th + 8f, 0.2f, RottenColossusMoves.HOLD_LENGTH, 0f);

		to(r.xRot, off, w, key(t, 0f, REST_ARM, s1, -0.6f, s2, -0.6f, th - 3f, -1.4f, th, -0.7f, RottenColossusMoves.HOLD_LENGTH, REST_ARM));
		to(r.zRot, off, w, -out * 0.35f);
		to(r.xRot, offFore, w, -0.2f);
		r.xRot[RottenColossusShape.HEAD_PART] += w * (-0.25f + 0.4f * slam);
	}

	/**
	 * Envelope of the pounding blows: each rises to 1 at its blow time, holds for 1.5 units, then
	 * falls. For example, with blows 8 apart the later one rises over max(3, 4) = 4 units and
	 * falls over max(2.5, 3.2) = 3.2. The final overhead slam envelope is merged in with max.
	 */
	static float poundDown(float t) {
		float down = 0f;
		int prev = 34;
		for (int s : RottenColossusMoves.POUND_BLOWS) {
			// The first blow always rises over 7 units, so the initial prev value is only a
			// placeholder.
			float rise = s == RottenColossusMoves.POUND_BLOWS[0] ? 7f
					: Math.max(3f, (s - prev) * 0.5f);
			down = Math.max(down, key(t, s - rise, 0f, s, 1f, s + 1.5f, 1f, s + Math.max(2.5f, rise * 0.8f), 0f));
			prev = s;
		}

		return Math.max(down, key(t, 97f, 0f, RottenColossusMoves.POUND_FINAL, 1f, 112f, 1f, 126f, 0f));
	}

	/**
	 * Builds the overhead pounding pose: raise lifts the acting arm for the whole move, windUp is
	 * the early hold, high the lift before the final slam, slam the repeated blows and down the
	 * final drop.
	 */
	private void poundPose(ColossusRig r, float w, float t, int arm, int fore,
			int off, int offFore, float out) {
		float raise = key(t, 0f, 0f, RottenColossusMoves.POUND_LIFT, 1f, 112f, 1f, RottenColossusMoves.POUND_LENGTH, 0f);
		float windUp = key(t, 12f, 0f, 16f, 1f, RottenColossusMoves.POUND_HOLD, 1f, 38f, 0f);
		float flip = RottenColossusMoves.POUND_BLOWS[RottenColossusMoves.POUND_BLOWS.length - 1];
		float high = key(t, flip + 2f, 0f, RottenColossusMoves.POUND_RAISE, 1f, RottenColossusMoves.POUND_FINAL, 0f);
		float slam = poundDown(t);
		float down = key(t, 98f, 0f, RottenColossusMoves.POUND_FINAL, 1f, 114f, 1f, RottenColossusMoves.POUND_LENGTH, 0f);
		float bang = (float) Math.sin(time * 2.3f) * 0.05f * windUp;

		// Arm height dips to 0.4 of the way between the two lerp ends at the last blow, then
		// returns to full by 88.
		float s = key(t, RottenColossusMoves.POUND_HOLD, 1f, RottenColossusMoves.POUND_BLOWS[RottenColossusMoves.POUND_BLOWS.length
				- 1], 0.4f, 88f, 1f);
		to(r.xRot, arm, w * raise,
				lerp(-1.75f, -2.85f, s) - 0.30f * high + bang);
		to(r.zRot, arm, w * raise, out * (-0.12f - 0.08f * high));

		to(r.xRot, fore, w * raise, -0.35f + 0.25f * high);

		crouch(r, 0.12f * windUp + 0.30f * slam + 0.22f * down, w);
		r.xRot[RottenColossusShape.BODY_PART] += w * (-0.18f * raise - 0.20f * high - 0.12f * windUp
				+ 0.42f * slam + 0.08f * down);

		r.yRot[RottenColossusShape.BODY_PART] += w * out * (0.18f * slam - 0.10f * high);

		// Uses whichever of slam and down is stronger, so the lunge never doubles up.
		lunge(r, w * Math.max(slam, down) * 0.4f, left);

		to(r.xRot, off, w, REST_ARM - 0.40f * raise + 0.2f * slam);
		to(r.zRot, off, w, -out * (0.13f + 0.50f * windUp + 0.30f * high));
		to(r.xRot, offFore, w, -0.5f * windUp);
		r.xRot[RottenColossusShape.HEAD_PART] += w * (-0.45f * windUp - 0.30f * high + 0.30f * slam);
	}

	/**
	 * Bends the front leg on the given side and pushes the back leg back; k is the final scale,
	 * already multiplied by the weight, and zero or negative k does nothing.
	 */
	private static void lunge(ColossusRig r, float k, boolean left) {
		if (k <= 0f) {
			return;
		}
		int front = left ? RottenColossusShape.LEFT_THIGH : RottenColossusShape.RIGHT_THIGH;
		int frontShin = left ? RottenColossusShape.LEFT_SHIN : RottenColossusShape.RIGHT_SHIN;
		int back = left ? RottenColossusShape.RIGHT_THIGH : RottenColossusShape.LEFT_THIGH;
		r.xRot[front] += -0.55f * k;
		r.xRot[frontShin] += 0.75f * k;
		r.xRot[back] += 0.30f * k;

		float y = 0.8f * k;
		r.dy[RottenColossusShape.BODY_PART] += y;
		r.dy[RottenColossusShape.RIGHT_THIGH] += y;
		r.dy[RottenColossusShape.LEFT_THIGH] += y;
	}

	/**
	 * Drives the acting arm along the whip or lash path. The forearm samples the same path at an
	 * earlier time so it lags the arm, and it is aimed only after solve so it works from the
	 * updated arm matrix.
	 */
	private void swing(ColossusRig r, float w) {
		int arm = RottenColossusShape.arm(left);
		int fore = RottenColossusShape.forearm(left);

		if (action == RottenColossusMoves.WHIP) {
			whipDirection(age, dir);
		} else {
			lashDirection(age, dir);
		}
		aimPart(r, arm, dir[0], dir[1], dir[2], w);
		r.solve();

		// The forearm trails the upper arm.
		float trail = action == RottenColossusMoves.WHIP ? 2.2f : 0.8f;
		if (action == RottenColossusMoves.WHIP) {
			whipDirection(age - trail, dir);
		} else {
			lashDirection(age - trail, dir);
		}
		aimPart(r, fore, dir[0], dir[1], dir[2], w);
		r.solve();
	}

	private float side() {
		return left ? 1f : -1f;
	}

	/**
	 * Whip arm direction at time t. The sweep angle phi runs from 1.95 to -1.25 radians over the
	 * 10 units after WHIP_WIND, while elevation rises by 0.6 around mid, which tracks the aim
	 * height through asin.
	 */
	void whipDirection(float t, float[] out) {
		float s = side();

		float mid = 0.75f;
		if (aim != null) {
			float SHOULDER = 1.5f;
			// A target 22 units above the 5.5 offset would give asin(1), but the clamp caps the
			// sine at 0.95, and at -0.6 on the low side.
			mid = (float) Math.asin(clamp((aim[1] - 4f - SHOULDER) / 22f, -0.6f, 0.95f));
		}

		// Before WHIP_WIND, u is 0, so hx, hy and hz hold the start of the sweep.
		float u = smooth((t - RottenColossusMoves.WHIP_WIND) / 10f);
		float phi = lerp(1.95f, -1.25f, u);
		float e = lerp(mid - 0.55f, mid + 0.05f, u);
		float ce = (float) Math.cos(e);
		float hx = s * (float) Math.sin(phi) * ce;
		float hy = (float) Math.sin(e);
		float hz = -(float) Math.cos(phi) * ce;

		// The wind-up blends from a nearly vertical direction into the start of the sweep.
		if (t < RottenColossusMoves.WHIP_WIND) {
			float k = smooth(t / RottenColossusMoves.WHIP_WIND);
			norm(lerp(s * 0.10f, hx, k), lerp(1f, hy, k),
					lerp(-0.25f, hz, k), out);
		} else {
			norm(hx, hy, hz, out);
		}
	}

	/**
	 * Lash arm direction: psi swings up and over the shoulder, holds, then whips down. The
	 * horizontal heading comes from the target seen from a point 9 units toward the acting side.
	 */
	void lashDirection(float t, float[] out) {
		float s = side();

		float fx = 0f;
		float fz = -1f;
		if (aim != null) {
			float ax = aim[0] - s * 9f;
			float az = aim[2] + 3f;
			float len = (float) Math.sqrt(ax * ax + az * az);
			// Targets within 4 units horizontally keep the default heading of -z.
			if (len > 4f) {
				fx = ax / len;
				fz = az / len;
			}
		}

		float psi;
		if (t < RottenColossusMoves.LASH_RAISE) {
			psi = lerp(-1.35f, 2.15f, smooth(t / RottenColossusMoves.LASH_RAISE));
		} else if (t < RottenColossusMoves.LASH_FROM) {
			psi = 2.15f + 0.10f * smooth((t - RottenColossusMoves.LASH_RAISE) / 3f);
		} else {

			// Squaring f eases in, so the downswing accelerates over its 5 units.
			float f = clamp((t - RottenColossusMoves.LASH_FROM) / 5f, 0f, 1f);
			psi = lerp(2.25f, -0.80f, f * f);
		}

		float c = (float) Math.cos(psi);
		float sn = (float) Math.sin(psi);

		// Pushes the arm slightly outward only while the arm is above horizontal (sin psi > 0).
		float outward = 0.18f * (float) Math.max(0.0, Math.sin(psi));
		norm(fx * c + s * outward, -sn, fz * c, out);
	}

	/**
	 * Per hand, index 0 for right and 1 for left: along is how much the hand just follows the
	 * forearm instead of being aimed, and closed is finger curl, both in [0, 1].
	 */
	private final float[] along = new float[2];
	private final float[] closed = new float[2];

	static final float DEG = 0.017453292f;

	/**
	 * Fills along and closed for the current action; both are cleared first, so hands left out of
	 * a case fall back to free hanging and open fingers.
	 */
	private void grips(float w) {
		along[0] = along[1] = closed[0] = closed[1] = 0f;
		if (w <= 0f) {
			return;
		}
		int i = left ? 1 : 0;

		// RottenColossusMoves.gripped gives the grip curve for the action, scaled by the weight.
		float g = RottenColossusMoves.gripped(action, age) * w;

		switch (action) {
		case RottenColossusMoves.GRAB -> {

			along[i] = key(age, 0f, 0f, 6f, 1f) * w;
			closed[i] = g;
		}

		case RottenColossusMoves.HOLD, RottenColossusMoves.POUND -> {
			along[i] = g;
			closed[i] = g;
		}

		case RottenColossusMoves.TENDON -> {
			// TENDON grips with the off hand; the throwing hand only straightens with reach.
			along[1 - i] = g;
			closed[1 - i] = g;
			along[i] = key(age, 26f, 0f, 29f, 1f) * reach * w;
		}

		case RottenColossusMoves.LEAP -> {
			float lift = key(age, 16f, 0f, 21f, 1f) * w;
			along[0] = along[1] = lift;
		}

		case RottenColossusMoves.CLUTCH, RottenColossusMoves.CRUSH -> {
			along[0] = along[1] = w;
			closed[0] = closed[1] = w;
		}

		case RottenColossusMoves.PICK -> {
			float hang = key(age, 0f, 0f, 8f, 1f) * w;
			// In both phases the hand releases between PICK_THROW and 50.
			along[i] = age >= RottenColossusMoves.PICK_HELD ? w * (1f - key(age, RottenColossusMoves.PICK_THROW, 0f, 50f, 1f))
					: hang * (1f - key(age, RottenColossusMoves.PICK_THROW, 0f, 50f, 1f));
			closed[i] = g;
		}

		case RottenColossusMoves.EXHUME -> {
			along[i] = key(age, 6f, 0f, 14f, 1f, RottenColossusMoves.EXHUME_SET, 1f, 72f, 0f) * w;
			closed[i] = g;
		}

		default -> {
		}
		}
	}

	/**
	 * Poses each hand and its fingers. A hand not fully held by grips is aimed at a hanging
	 * direction that trails wrist motion, sways with walk and time, is kept above the ground and
	 * is eased against the previous frame. Then the finger curl is applied.
	 */
	private void hands(ColossusRig r, float w) {
		grips(w);

		float ease = 1f;
		HandSwing sw = swing;
		if (sw != null) {
			// A NaN or backward clock, or a gap over 40, snaps the hands. For example, dt = 1
			// gives ease = 1 - exp(-0.625) ≈ 0.465.
			float dt = Float.isNaN(sw.time) ? -1f : time - sw.time;
			ease = dt < 0f || dt > 40f ? 1f : 1f - (float) Math.exp(-dt / SWING_EASE);
			sw.time = time;
		}

		// Pose a moment earlier to find how the wrists are moving.
		boolean moving = w > 0f && action != RottenColossusMoves.CLUTCH && action != RottenColossusMoves.CRUSH;
		// CLUTCH and CRUSH hold both hands fully, so the earlier pose is not needed there.
		if (moving) {
			if (before == null) {
				before = new RottenColossusPose();
				// noHands is set once at creation; the rig is built from r.shape, so the hidden
				// pose assumes the shape stays the same across calls.
				before.noHands = true;
				beforeRig = new ColossusRig(r.shape);
			}
			before.walk = walk;
			before.stride = stride;
			before.time = time - 1.5f;
			before.headYaw = headYaw;
			before.headPitch = headPitch;
			before.action = action;
			// Clamped at 0 so an action just started is not sampled before it began.
			before.age = Math.max(0f, age - 1.5f);
			before.left = left;
			before.fade = fade;
			before.aim = aim;
			before.reach = reach;
			before.grounded = grounded;
			before.apply(beforeRig);
		}

		for (int i = 0; i < 2; i++) {
			boolean l = i == 1;
			int fore = RottenColossusShape.forearm(l);
			int hand = RottenColossusShape.hand(l);
			float hold = along[i];

			// Wrist at the far end of the forearm in solved rig space, so the forearm must already
			// be solved.
			r.point(fore, 0f, RottenColossusShape.FOREARM_LENGTH, 0f, wrist);

			// hold = 1 leaves the hand aligned with the forearm and skips aiming, and clears the
			// stored direction so the next free frame starts fresh.
			if (hold < 1f) {
				float s = l ? 1f : -1f;
				float x = 0f;
				float y = 1f;
				float z = 0f;

				if (moving) {
					beforeRig.point(fore, 0f, RottenColossusShape.FOREARM_LENGTH, 0f, wristBefore);

					// The hand hangs opposite to the wrist's motion over 1.5 units, giving drag.
					float k = 0.8f / 3f;
					x -= (wrist[0] - wristBefore[0]) * k;
					y -= (wrist[1] - wristBefore[1]) * k;
					z -= (wrist[2] - wristBefore[2]) * k;
				}
				// Walking tips the hands forward in proportion to stride.
				z += 1.1f * stride;

				// The two hands use different phases (i * 1.7, i * 2.3) so they sway apart.
				x += (float) Math.sin(time * 0.071f + i * 1.7f + walk * 0.5f) * 0.12f + s * 0.05f;
				z += (float) Math.cos(time * 0.063f + i * 2.3f) * 0.08f;

				norm(x, y, z, dir);

				// Keep the hand above the ground.
				float HAND_LEN = 10.7f;
				float GROUND_Y = 23.3f;
				// Larger y is lower here, so a hand tip past GROUND_Y is below ground.
				if (grounded && action != RottenColossusMoves.LEAP && action != RottenColossusMoves.CLUTCH) {
					float footY = wrist[1] + HAND_LEN * dir[1];
					if (footY > GROUND_Y) {
						// Picks a vertical component so the tip lands exactly on GROUND_Y. For
						// example, wrist y 18 gives dy = 5.3 / 10.7 ≈ 0.495 and horizontal length
						// c ≈ 0.869.
						float dy = clamp((GROUND_Y - wrist[1]) / HAND_LEN, -1f, 1f);
						float hx = dir[0];
						float hz = dir[2];
						float flat = (float) Math.sqrt(hx * hx + hz * hz);
						// A nearly vertical hand has no useful heading, so a forward and outward
						// bias supplies one, but only when swing state exists.
						float bias = sw == null ? 0f : clamp(1f - flat / 0.45f, 0f, 1f);
						hx += bias * s * 0.25f;
						hz += bias * 0.45f;
						flat = (float) Math.sqrt(hx * hx + hz * hz);
						if (flat < 1e-4f) {
							hx = 0f;
							hz = 1f;
							flat = 1f;
						}
						// Rescales the heading so the direction stays unit length with the new
						// vertical part.
						float c = (float) Math.sqrt(Math.max(0f, 1f - dy * dy));
						dir[0] = hx / flat * c;
						dir[1] = dy;
						dir[2] = hz / flat * c;
					}
				}

				if (sw != null) {
					float[] was = sw.dir[i];

					// Eases from last frame's stored direction; a newly freed hand (set false)
					// takes the new direction directly.
					if (sw.set[i] && ease < 1f) {
						norm(lerp(was[0], dir[0], ease),
								lerp(was[1], dir[1], ease),
								lerp(was[2], dir[2], ease), dir);
					}
					was[0] = dir[0];
					was[1] = dir[1];
					was[2] = dir[2];
					sw.set[i] = true;
				}

				// Weighted by 1 - hold, so a partly held hand blends between following the forearm
				// and the free direction.
				aimPart(r, hand, dir[0], dir[1], dir[2], 1f - hold);
			} else if (sw != null) {
				sw.set[i] = false;
			}

			float shut = closed[i];
			// Open fingers hang at a slowly varying 0.35 ± 0.08 and blend to a fist as shut
			// approaches 1.
			float hang = 0.35f + 0.08f * (float) Math.sin(time * 0.05f + i);
			for (int f = 0; f < 3; f++) {
				r.xRot[RottenColossusShape.FINGERS[i][f]] = -lerp(hang, 1.25f, shut);
				r.xRot[RottenColossusShape.FINGERTIPS[i][f]] = -lerp(0.30f, 1.15f, shut);
			}
			r.xRot[RottenColossusShape.THUMBS[i]] = -lerp(0.20f, 1.0f, shut);
		}
	}

	/**
	 * Aims the whole arm straight at the target from its pivot and removes the forearm's bend in
	 * proportion to k; if the target is at the pivot, nothing changes.
	 */
	private void point(ColossusRig r, int arm, int fore, float k) {
		r.point(arm, 0f, 0f, 0f, tmp);
		float x = aim[0] - tmp[0];
		float y = aim[1] - tmp[1];
		float z = aim[2] - tmp[2];
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len < 0.001f) {
			return;
		}
		aimPart(r, arm, x / len, y / len, z / len, k);

		r.xRot[fore] = r.xRot[fore] * (1f - k);
		r.yRot[fore] = r.yRot[fore] * (1f - k);
		r.zRot[fore] = r.zRot[fore] * (1f - k);
	}

	/**
	 * Two-bone reach: the arm points at the target, rotated toward a pole direction by the
	 * law-of-cosines angle, then the forearm is aimed from the elbow's new position, which needs
	 * the solve in between.
	 */
	private void reachFor(ColossusRig r, boolean left, float k) {
		int arm = RottenColossusShape.arm(left);
		int fore = RottenColossusShape.forearm(left);
		r.point(arm, 0f, 0f, 0f, tmp);
		float dx = aim[0] - tmp[0];
		float dy = aim[1] - tmp[1];
		float dz = aim[2] - tmp[2];
		float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (d < 0.001f) {
			return;
		}
		dx /= d;
		dy /= d;
		dz /= d;

		// Two-bone reach: bend the elbow when the target is within arm length.
		float a = RottenColossusShape.UPPER_ARM_LENGTH;
		float b = 15.5f;
		float ux = dx, uy = dy, uz = dz;
		// Beyond a + b minus a small margin the arm stays straight, so cosA is never evaluated on
		// an unreachable distance.
		if (d < a + b - 0.05f) {
			// Angle between the upper arm and the target line; the clamp guards against rounding
			// outside [-1, 1].
			float cosA = clamp((a * a + d * d - b * b) / (2f * a * d), -1f, 1f);
			float sinA = (float) Math.sqrt(1f - cosA * cosA);

			float s = left ? 1f : -1f;

			// The elbow bends upward and outward while grabbing or picking, and down and forward
			// otherwise.
			boolean up = action == RottenColossusMoves.GRAB
					|| (action == RottenColossusMoves.PICK && age < RottenColossusMoves.PICK_HELD);
			float px = s * 0.55f;
			float py = up ? 0.5f : -0.7f;
			float pz = up ? -0.1f : 0.45f;
			// Removes the pole's component along the target direction; if nothing remains, the
			// elbow bends straight sideways.
			float along = px * dx + py * dy + pz * dz;
			px -= along * dx;
			py -= along * dy;
			pz -= along * dz;
			float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
			if (pl < 0.001f) {
				px = s;
				py = 0f;
				pz = 0f;
				pl = 1f;
			}
			ux = cosA * dx + sinA * px / pl;
			uy = cosA * dy + sinA * py / pl;
			uz = cosA * dz + sinA * pz / pl;
		}
		aimPart(r, arm, ux, uy, uz, k);
		r.solve();

		r.point(fore, 0f, 0f, 0f, tmp);
		float vx = aim[0] - tmp[0];
		float vy = aim[1] - tmp[1];
		float vz = aim[2] - tmp[2];
		float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		if (vl > 0.001f) {
			aimPart(r, fore, vx / vl, vy / vl, vz / vl, k);
		}
	}

	/**
	 * Sets a part's rotations so it points along a world-space direction. The vector goes through
	 * the 3×3 part of the parent's matrix, then pitch comes from acos of y (0 when along +y) and
	 * yaw from atan2. k blends from the current angles, and roll fades toward 0.
	 */
	private void aimPart(ColossusRig r, int part, float x, float y, float z, float k) {
		int parent = r.shape.parts().get(part).parent;
		float[] m = r.matrix(parent);

		tmp2[0] = m[0] * x + m[4] * y + m[8] * z;
		tmp2[1] = m[1] * x + m[5] * y + m[9] * z;
		tmp2[2] = m[2] * x + m[6] * y + m[10] * z;

		float dy = clamp(tmp2[1], -1f, 1f);
		float a = -(float) Math.acos(dy);
		float b = (float) Math.atan2(-tmp2[0], -tmp2[2]);
		// Along the axis the yaw is undefined, so the current yaw is kept.
		if (Math.abs(a) < 0.001f) {
			b = r.yRot[part];
		}
		r.xRot[part] = lerpAngle(r.xRot[part], a, k);
		r.yRot[part] = lerpAngle(r.yRot[part], b, k);
		r.zRot[part] = r.zRot[part] * (1f - k);
	}

	/**
	 * Blends one rotation channel toward target: w = 1 sets it and w = 0 leaves it alone.
	 */
	private static void to(float[] angles, int part, float w, float target) {
		angles[part] += (target - angles[part]) * w;
	}

	/**
	 * Piecewise smoothstep over (time, value) pairs, with times ascending. Times before the first
	 * key return its value and times after the last key return the last value. For example, key(5,
	 * 0, 0, 10, 1) gives smooth(0.5) = 0.5.
	 */
	public static float key(float t, float... kv) {
		if (t <= kv[0]) {
			return kv[1];
		}
		for (int i = 2; i < kv.length; i += 2) {
			if (t <= kv[i]) {
				float t0 = kv[i - 2];
				float span = kv[i] - t0;
				// Two keys at the same time make an instant jump to the later value.
				float f = span <= 0f ? 1f : (t - t0) / span;
				return kv[i - 1] + (kv[i + 1] - kv[i - 1]) * smooth(f);
			}
		}
		return kv[kv.length - 1];
	}

	/**
	 * Largest remaining bounce from any stomp, falling from 1 to 0 over 8 units; for example, 2
	 * units after a stomp it gives 0.75.
	 */
	private static float pulse(float t) {
		float best = 0f;
		for (int s : RottenColossusMoves.SEISME_STOMPS) {
			float since = t - s;
			if (since >= 0f && since < 8f) {
				best = Math.max(best, 1f - since / 8f);
			}
		}
		return best;
	}

	/**
	 * Smoothstep on input clamped to [0, 1]; for example, 0.25 maps to 0.15625.
	 */
	static float smooth(float f) {
		float c = Math.max(0f, Math.min(1f, f));
		return c * c * (3f - 2f * c);
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/**
	 * Writes a unit vector; a near-zero input falls back to straight +y instead of dividing by
	 * zero.
	 */
	private static void norm(float x, float y, float z, float[] out) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len < 1e-6f) {
			out[0] = 0f;
			out[1] = 1f;
			out[2] = 0f;
			return;
		}
		out[0] = x / len;
		out[1] = y / len;
		out[2] = z / len;
	}

	private static float clamp(float v, float lo, float hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	/**
	 * Blends along the shortest way around the circle: from 3.0 to -3.0 the gap wraps from -6 to
	 * about 0.283, passing through π instead of 0.
	 */
	private static float lerpAngle(float from, float to, float k) {
		float d = to - from;
		while (d > Math.PI) {
			d -= 6.2831855f;
		}
		while (d < -Math.PI) {
			d += 6.2831855f;
		}
		return from + d * k;
	}
}
