package com.welnorex.divinity.entity.colossus;

/**
 * One frame of the colossus's motion, laid bone by bone onto the rig.
 *
 * <p>{@link #base} lays the walk and the idle out first. {@link #act} then lays
 * the current move's body motion on top at a weight that ramps in and out, so
 * the move begins and ends where the walk left the body. The arms, fingers, bow
 * and string are placed after that, from the solved positions.
 */
public final class SkeletonColossusPose
{
	/** How far out from the shoulder the bow hand holds at rest. */
	static final float BOW_NEAR = 11.0f;

	/** How far out from the shoulder the bow hand holds at full draw. */
	static final float BOW_REACH = 16.0f;

	/** How far the string hand pulls back at full draw. */
	static final float DRAW_LENGTH = 4.6f;

	/** How far an arrow is pulled out of the quiver. */
	static final float PULL_LENGTH = 10.0f;

	/** Ticks taken to pull an arrow out of the quiver. */
	static final float PULL_TICKS = 3.0f;

	/** Limb bend of the bow at rest (rad). */
	static final float BEND_REST = 0.07f;

	/** Limb bend of the bow at full draw (rad). */
	static final float BEND_DRAWN = 0.2f;

	/**
	 * Scale across the string's two thin axes.
	 */
	static final float STRING_THICK = 0.45f;

	/** Leg length, for how far a crouch lowers the hips. */
	static final float LEG = 14.5f;

	/** Resting pitch of the free arm and its forearm. */
	static final float REST_ARM = -0.1f;
	static final float REST_FOREARM = -0.15f;

	/** Resting pitch of the bow arm and its forearm. */
	static final float BOW_ARM = -0.18f;
	static final float BOW_FOREARM = -0.4f;

	/** Where the sweeping hand holds the bow: its reach and height. */
	static final float SWEEP_HAND = 8.5f;
	static final float SWEEP_HAND_Y = 22.4f;

	/** How far the bow slides forward in the grip during a sweep. */
	static final float SWEEP_SLIDE = 7.0f;

	/**
	 * Degrees to radians, π / 180.
	 */
	static final float DEG = 0.017453292f;

	/**
	 * Set before apply. walk is the gait phase in radians, stride scales the gait, time drives the
	 * idle motions; headYaw and headPitch are in degrees.
	 */
	public float walk, stride, time, headYaw, headPitch;

	/**
	 * 0 means no move; age counts ticks into the move.
	 */
	public int action;
	public float age;

	/** How strongly the move is in force, 0..1. */
	public float fade = 1f;

	/**
	 * aim is a point in the rig's frame, or null for straight ahead. reach only sets how far the
	 * line pays out in move 19.
	 */
	public float[] aim;
	public float reach = 1f;

	/**
	 * Per-frame state written during the arm pass and read by finish.
	 */
	private boolean stringHeld;
	private float quiver;
	private int arrowLie;

	/** Scratch vectors, reused every frame. */
	private final float[] arrowDir = {0, 1, 0};
	private final float[] aimDir = {0, 0, -1};
	/**
	 * tmp is overwritten by reachHand, stringRest and string, so nothing may be kept in it across
	 * those calls.
	 */
	private final float[] tmp = new float[3], tmp2 = new float[3], target = new float[3];

	/**
	 * grip is first the bow hand's goal, then the bow's solved position; shoulder is reused for
	 * either arm.
	 */
	private final float[] grip = new float[3], shoulder = new float[3];
	/**
	 * The bow's long axis from upright, kept so finish can set the arrow's roll.
	 */
	private final float[] axis = new float[3];

	/** The quiver's mouth and the direction out of it. */
	private final float[] mouth = new float[3], qAxis = new float[3];

	public void apply(ColossusRig r)
	{
		r.reset();
		// These are set only in some branches of archery, so they are cleared each frame;
		// otherwise a string hold, vibration or arrow placement would outlast the move that set
		// them.
		stringHeld = false;
		quiver = 0;
		arrowLie = 0;

		base(r);

		float s = weight();
		if(s > 0) act(r, s);

		// Head look is in degrees, clamped, and halved at full move weight, leaving room for the
		// move's own head turns.
		r.xRot[SkeletonColossusShape.HEAD_PART] += ColossusPoser.clamp(headPitch, -40, 45) * DEG * (1 - 0.5f * s);
		r.yRot[SkeletonColossusShape.HEAD_PART] += ColossusPoser.clamp(headYaw, -60, 60) * DEG * (1 - 0.5f * s);
		// Must run after every change to the chest's rotation in base, act and the head step;
		// rotation added to CHEST later is not shared with the spine segments.
		spine(r);
		// Arms, archery and the bow read solved part positions through point, so the body has to
		// be solved first.
		r.solve();

		// arms runs only while a move is in force; fingers and bow run every frame so grip and
		// bend follow the move as it fades.
		if(s > 0) arms(r, s);
		fingers(r, s);
		bow(r);
		// finish reads the hand, bow and string positions, so the arms and bow are solved first.
		r.solve();
		finish(r);
	}

	private void base(ColossusRig r)
	{
		// shin, the negated phase, puts the left leg half a stride behind the right.
		float s = stride, walking = (float) Math.sin(walk), shin = -walking;
		r.xRot[SkeletonColossusShape.RIGHT_THIGH] = 0.52f * walking * s - 0.04f;
		r.xRot[SkeletonColossusShape.LEFT_THIGH] = 0.52f * shin * s - 0.04f;
		// Each shin bends only on its half of the cycle; max(0, ...) keeps it from folding the
		// other way.
		r.xRot[SkeletonColossusShape.RIGHT_SHIN] = 0.8f * Math.max(0, -(float) Math.cos(walk)) * s + 0.04f;
		r.xRot[SkeletonColossusShape.LEFT_SHIN] = 0.8f * Math.max(0, (float) Math.cos(walk)) * s + 0.04f;

		// Largest, 0.5 * stride, twice per cycle as the legs pass each other, zero at full stride.
		float plant = Math.abs((float) Math.cos(walk)) * 0.5f * s;
		lift(r, -plant);

		float breathe = (float) Math.sin(time * 0.06f) * 0.025f;
		r.xRot[SkeletonColossusShape.BODY_PART] = 0.05f + 0.04f * s;
		r.xRot[SkeletonColossusShape.CHEST] = 0.10f + breathe;
		r.yRot[SkeletonColossusShape.CHEST] = -0.08f * walking * s;
		r.zRot[SkeletonColossusShape.BODY_PART] = 0.04f * walking * s;

		float sway = (float) Math.cos(time * 0.08f) * 0.025f;
		r.xRot[SkeletonColossusShape.RIGHT_ARM] = REST_ARM - 0.32f * shin * s;
		r.zRot[SkeletonColossusShape.RIGHT_ARM] = 0.10f + sway;
		r.xRot[SkeletonColossusShape.RIGHT_FOREARM] = REST_FOREARM - 0.12f * s;
		r.xRot[SkeletonColossusShape.LEFT_ARM] = BOW_ARM - 0.18f * walking * s;
		r.zRot[SkeletonColossusShape.LEFT_ARM] = -0.14f - sway;
		r.xRot[SkeletonColossusShape.LEFT_FOREARM] = BOW_FOREARM;
		r.xRot[SkeletonColossusShape.LEFT_HAND] = 0.52f;

		r.xRot[SkeletonColossusShape.HEAD_PART] = -0.14f;
		r.zRot[SkeletonColossusShape.HEAD_PART] = (float) Math.sin(time * 0.037f) * 0.05f;

		// The twelfth power keeps the jaw shut most of the cycle: a sine of 0.9 opens it by 0.28
		// of the range, 0.7 by about 0.014.
		float chatter = (float) Math.pow(Math.max(0, Math.sin(time * 0.23f)), 12);
		r.xRot[SkeletonColossusShape.JAW] = 0.03f + 0.12f * chatter;
	}

	private static void lift(ColossusRig r, float y)
	{
		// Hips and both thighs move together so the legs stay on the body; a negative y adds to
		// dy.
		r.dy[SkeletonColossusShape.BODY_PART] -= y;
		r.dy[SkeletonColossusShape.RIGHT_THIGH] -= y;
		r.dy[SkeletonColossusShape.LEFT_THIGH] -= y;
	}

	/**
	 * Folds the legs under the body to seat it lower: the thighs come forward,
	 * the shins fold back twice as far, and the hips drop by the leg's shortening.
	 */
	private static void crouch(ColossusRig r, float amount, float w)
	{
		float k = amount * w;
		// Zero or negative amounts do nothing, so a key dipping below 0 never stretches the legs.
		if(k <= 0) return;

		r.xRot[SkeletonColossusShape.RIGHT_THIGH] -= k;
		r.xRot[SkeletonColossusShape.LEFT_THIGH] -= k;
		// Shins fold twice the thigh angle, leaving the shin tilted by k the other way.
		r.xRot[SkeletonColossusShape.RIGHT_SHIN] += 2f * k;
		r.xRot[SkeletonColossusShape.LEFT_SHIN] += 2f * k;
		// A thigh swung by k shortens the leg's height by LEG * (1 - cos k): k = 0.3 lowers the
		// hips by about 0.65.
		lift(r, -LEG * (1 - (float) Math.cos(k)));
		r.xRot[SkeletonColossusShape.BODY_PART] += 0.4f * k;
	}

	/** How far the current move is faded in, from its ramps in and out. */
	private float weight()
	{
		// Action 0 means no move; a weight of 0 also skips act and arms and leaves the right
		// fingers idle.
		if(action == SkeletonColossusMoves.NONE || fade <= 0) return 0;

		int length = SkeletonColossusMoves.length(action);
		// rise is the ticks taken to fade in; 0 starts the move at full weight.
		float rise = switch(action)
		{
			case SkeletonColossusMoves.SHOT, SkeletonColossusMoves.VOLLEY -> 3;
			case SkeletonColossusMoves.HOLD, SkeletonColossusMoves.LAND, SkeletonColossusMoves.NOCK, SkeletonColossusMoves.STAGGER, SkeletonColossusMoves.REEL -> 0;
			case SkeletonColossusMoves.VAULT, SkeletonColossusMoves.KICK -> 3;
			case SkeletonColossusMoves.PICK -> age >= SkeletonColossusMoves.PICK_HELD ? 0 : 4;
			default -> 5;
		};
		// settle is the ticks taken to fade out before the move's length; move 9 has 0 and does
		// not fade out by age.
		float settle = switch(action)
		{
			case SkeletonColossusMoves.SHOT, SkeletonColossusMoves.GRAB, SkeletonColossusMoves.LAND, SkeletonColossusMoves.STAGGER, SkeletonColossusMoves.KICK -> 10;
			case SkeletonColossusMoves.VAULT -> 0;
			default -> 12;
		};

		float in = rise <= 0 ? 1 : Math.min(1, age / rise);
		// No length, or no settle, means no fade-out by age. With length 40 and settle 12, age 34
		// gives out = 6 / 12 = 0.5.
		float out = length <= 0 || settle <= 0 ? 1 : Math.min(1,
				Math.max(0, (length - age) / settle));

		return fade * ColossusPoser.smooth(Math.min(in, out));
	}

	/** The body motion a move asks for, laid over the walk. */
	private void act(ColossusRig r, float w)
	{
		float t = age;

		switch(action)
		{
			case SkeletonColossusMoves.SHOT, SkeletonColossusMoves.FAN, SkeletonColossusMoves.RAIN, SkeletonColossusMoves.VOLLEY, SkeletonColossusMoves.BURST, SkeletonColossusMoves.HARPOON:
			{
				int[] k = SkeletonColossusMoves.archery(action);
				int face = SkeletonColossusMoves.loose(action);

				int length = SkeletonColossusMoves.length(action);
				// Without a length the turn toward the aim is held after k[1] and never eased
				// back.
				float toward = length <= 0
						? ColossusPoser.key(t, 0, 0, k[1], 1)
						: ColossusPoser.key(t, 0, 0, k[1], 1,
						face + 4, 1, length, 0);
				float draw = SkeletonColossusMoves.drawn(action, t);
				float follow = ColossusPoser.key(t, face, 0, face + 2, 1,
						face + 10, 0);

				// Walking takes up to 60 percent of the stance; at full stride only 0.4 of the
				// turn reaches the legs.
				float torso = toward * (1 - 0.6f * stride);

				r.yRot[SkeletonColossusShape.CHEST] += w * (0.55f * toward);
				r.yRot[SkeletonColossusShape.BODY_PART] += w * 0.18f * toward;
				r.xRot[SkeletonColossusShape.CHEST] += w * (-0.10f * draw
						+ 0.12f * follow
						- (action == SkeletonColossusMoves.RAIN ? 0.2f * toward : 0));

				r.yRot[SkeletonColossusShape.HEAD_PART] += w * (-0.62f * toward);
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * (0.05f * toward);

				r.xRot[SkeletonColossusShape.LEFT_THIGH] += w * -0.2f * torso;
				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w * 0.2f * torso;
				r.xRot[SkeletonColossusShape.RIGHT_SHIN] += w * 0.12f * torso;

				// crouch applies w itself, so the amount passed is not pre-weighted.
				crouch(r, 0.08f * torso, w);

				/* While an arrow is fetched from the quiver the chest turns back toward it. */
				float darken = ColossusPoser.key(t, 0, 0, k[0], 1, k[0] + PULL_TICKS + 2, 0);
				// Rises to 1 at the tick the arrow is taken, then eases away over PULL_TICKS + 2
				// ticks.
				r.yRot[SkeletonColossusShape.CHEST] += w * -0.18f * darken;
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * 0.08f * darken;
				break;
			}
			case SkeletonColossusMoves.SWEEP:
			{
				float spin = ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.SWEEP_WIND, 1, 17, 0.5f, SkeletonColossusMoves.SWEEP_TO, 0);
				float follow = ColossusPoser.key(t, SkeletonColossusMoves.SWEEP_FROM, 0, SkeletonColossusMoves.SWEEP_TO, 1, 30, 0.8f, SkeletonColossusMoves.SWEEP_LENGTH, 0);
				float set = ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.SWEEP_WIND, 1, 28, 1, SkeletonColossusMoves.SWEEP_LENGTH, 0);

				crouch(r, 0.7f * set, w);
				r.xRot[SkeletonColossusShape.CHEST] += w * 0.45f * set;
				r.yRot[SkeletonColossusShape.CHEST] += w * (-0.55f * spin + 0.6f * follow);
				r.yRot[SkeletonColossusShape.BODY_PART] += w * (-0.20f * spin + 0.25f * follow);
				r.yRot[SkeletonColossusShape.HEAD_PART] += w * (0.30f * spin - 0.30f * follow);
				r.xRot[SkeletonColossusShape.LEFT_THIGH] += w * -0.25f * set;
				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w * 0.15f * set;
				break;
			}
			case SkeletonColossusMoves.HEEL:
			{
				/* The right leg comes up high and stamps down; the arms spread for balance. */
				float up = ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.HEEL_RAISE, 1, 17, 1, SkeletonColossusMoves.HEEL_STAMP, 0);
				float down = ColossusPoser.key(t, 16, 0, SkeletonColossusMoves.HEEL_STAMP, 1, 27, 1,
						SkeletonColossusMoves.HEEL_LENGTH, 0);

				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w * (-1.55f * up - 0.55f * down);
				r.xRot[SkeletonColossusShape.RIGHT_SHIN] += w * (1.45f * up
						+ 0.08f * down);

				r.xRot[SkeletonColossusShape.LEFT_THIGH] += w * (0.12f * up + 0.32f * down);
				r.xRot[SkeletonColossusShape.LEFT_SHIN] += w * (0.10f * up + 0.42f * down);

				lift(r, -w * 2.4f * down);
				r.xRot[SkeletonColossusShape.BODY_PART] += w * (-0.12f * up + 0.20f * down);
				r.xRot[SkeletonColossusShape.CHEST] += w * (-0.10f * up + 0.15f * down);
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * (0.20f * down);

				r.zRot[SkeletonColossusShape.RIGHT_ARM] += w * (0.7f * up + 0.4f * down);
				r.xRot[SkeletonColossusShape.RIGHT_ARM] += w * -0.30f * up;
				r.zRot[SkeletonColossusShape.LEFT_ARM] += w * (-0.6f * up - 0.35f * down);
				r.xRot[SkeletonColossusShape.LEFT_ARM] += w * -0.35f * up;
				break;
			}
			case SkeletonColossusMoves.GRAB:
			{
				/* Bends further the lower the aimed point lies. */
				float low = aim == null ? 0 : ColossusPoser.clamp((aim[1] - 6) / 14, 0, 1);
				// low runs from 0 at aim y 6 to 1 at aim y 20: aim y 13 gives 0.5. No aim counts
				// as 0.
				float stoop = ColossusPoser.key(t, 0, 0, 13, 1, 21, 0.8f, SkeletonColossusMoves.GRAB_LENGTH, 0);

				r.xRot[SkeletonColossusShape.CHEST] += w * stoop * (0.25f + 0.55f * low);
				r.yRot[SkeletonColossusShape.CHEST] += w
						* -ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.GRAB_CLOSE, 0.3f, SkeletonColossusMoves.GRAB_LENGTH, 0);
				crouch(r, stoop * (0.15f + 0.5f * low), w);
				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w
						* ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.GRAB_CLOSE, -0.12f, SkeletonColossusMoves.GRAB_LENGTH, 0);
				break;
			}
			case SkeletonColossusMoves.KICK:
			{
				float wind = ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.KICK_WIND, 1, SkeletonColossusMoves.KICK_FROM, 1, SkeletonColossusMoves.KICK_TO, 0);
				float swing = ColossusPoser.key(t, SkeletonColossusMoves.KICK_WIND, 0, SkeletonColossusMoves.KICK_TO, 1, 21, 1, SkeletonColossusMoves.KICK_LENGTH, 0);

				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w * (0.62f * wind - 1.05f * swing);
				r.xRot[SkeletonColossusShape.RIGHT_SHIN] += w * (1.05f * wind + 0.05f * swing);
				r.xRot[SkeletonColossusShape.LEFT_THIGH] += w * (0.08f * wind - 0.05f * swing);
				r.xRot[SkeletonColossusShape.LEFT_SHIN] += w * (0.16f * wind + 0.1f * swing);

				lift(r, -w * (0.5f * wind + 0.35f * swing));
				r.xRot[SkeletonColossusShape.BODY_PART] += w * (0.12f * wind - 0.16f * swing);
				r.xRot[SkeletonColossusShape.CHEST] += w * (0.12f * wind - 0.12f * swing);
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * (0.15f * wind + 0.1f * swing);

				r.zRot[SkeletonColossusShape.RIGHT_ARM] += w * (0.45f * wind + 0.55f * swing);
				r.xRot[SkeletonColossusShape.RIGHT_ARM] += w * (-0.5f * wind + 0.3f * swing);
				r.zRot[SkeletonColossusShape.LEFT_ARM] += w * (-0.35f * wind - 0.45f * swing);
				r.xRot[SkeletonColossusShape.LEFT_ARM] += w * (0.25f * wind - 0.3f * swing);
				break;
			}
			case SkeletonColossusMoves.LAND:
			{
				crouch(r, ColossusPoser.key(t, 0, 0.85f, 6, 0.7f, SkeletonColossusMoves.LAND_LENGTH, 0), w);
				r.zRot[SkeletonColossusShape.RIGHT_ARM] += w * ColossusPoser.key(t, 0, 0.6f, SkeletonColossusMoves.LAND_LENGTH, 0);
				r.zRot[SkeletonColossusShape.LEFT_ARM] += w * ColossusPoser.key(t, 0, -0.5f, SkeletonColossusMoves.LAND_LENGTH, 0);
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * ColossusPoser.key(t, 0, 0.3f, SkeletonColossusMoves.LAND_LENGTH, 0);
				break;
			}
			case SkeletonColossusMoves.STAGGER:
			{
				float k = ColossusPoser.key(t, 0, 1, 10, 0.8f, SkeletonColossusMoves.STAGGER_LENGTH, 0);

				r.xRot[SkeletonColossusShape.CHEST] += w * -0.45f * k;
				crouch(r, 0.3f * k, w);
				r.zRot[SkeletonColossusShape.RIGHT_ARM] += w * 0.8f * k;
				r.zRot[SkeletonColossusShape.LEFT_ARM] += w * -0.8f * k;
				r.xRot[SkeletonColossusShape.RIGHT_ARM] += w * -0.4f * k;
				r.xRot[SkeletonColossusShape.LEFT_ARM] += w * -0.5f * k;
				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w * 0.35f * k;
				r.yRot[SkeletonColossusShape.HEAD_PART] += w * (float) Math.sin(t * 0.9f) * 0.32f * k;
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * -0.3f * k;
				r.xRot[SkeletonColossusShape.JAW] += w * 0.4f * k;
				break;
			}
			case SkeletonColossusMoves.REEL:
			{
				float pull = haul(t);

				r.yRot[SkeletonColossusShape.CHEST] += w * (0.35f - 0.25f * pull);
				r.yRot[SkeletonColossusShape.BODY_PART] += w * 0.12f;
				r.xRot[SkeletonColossusShape.CHEST] += w * (-0.12f - 0.12f * pull);
				r.xRot[SkeletonColossusShape.BODY_PART] += w * -0.06f * pull;
				r.yRot[SkeletonColossusShape.HEAD_PART] += w * -0.4f;
				r.xRot[SkeletonColossusShape.LEFT_THIGH] += w * -0.3f;
				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w * 0.25f;
				r.xRot[SkeletonColossusShape.RIGHT_SHIN] += w * 0.15f;
				crouch(r, 0.14f + 0.06f * pull, w);
				r.xRot[SkeletonColossusShape.JAW] += w * 0.15f * pull;
				break;
			}
			case SkeletonColossusMoves.PICK:
			{
				pickPose(r, w, t);
				break;
			}
			case SkeletonColossusMoves.EXHUME:
			{
				float dig = ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.EXHUME_PLUNGE, 1, SkeletonColossusMoves.EXHUME_PULL, 1, SkeletonColossusMoves.EXHUME_UP, 0);
				float apex = ColossusPoser.key(t, SkeletonColossusMoves.EXHUME_PLUNGE, 0, 22, 1, SkeletonColossusMoves.EXHUME_PULL, 1, 38, 0);

				float kick = (float) Math.sin(time * 2.6f) * 0.04f * apex;
				crouch(r, 0.55f * dig, w);
				r.xRot[SkeletonColossusShape.CHEST] += w * (0.35f * dig - 0.15f * apex + kick);
				r.yRot[SkeletonColossusShape.CHEST] += w * -0.25f * dig;
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * (0.2f * dig - 0.25f * apex);
				float freeze = ColossusPoser.key(t, SkeletonColossusMoves.EXHUME_PULL, 0, SkeletonColossusMoves.EXHUME_UP, 1, SkeletonColossusMoves.EXHUME_SET, 1, 76, 0);
				// Holds the pick pose as it stands at tick 28, blended in by freeze and back out.
				if(freeze > 0) pickPose(r, w * freeze, SkeletonColossusMoves.PICK_HELD);
				break;
			}
			case SkeletonColossusMoves.NOCK:
			{
				float bend = ColossusPoser.key(t, 0, 0.3f, SkeletonColossusMoves.NOCK_BRING, 1, 52, 1, SkeletonColossusMoves.NOCK_LENGTH, 0);
				float draw = SkeletonColossusMoves.drawn(action, t);
				float swell = ColossusPoser.key(t, SkeletonColossusMoves.NOCK_LOOSE, 0, 48, 1, 60, 0);

				float kick = (float) Math.sin(time * 2.2f) * 0.035f * draw;
				r.yRot[SkeletonColossusShape.CHEST] += w * 0.55f * bend;
				r.yRot[SkeletonColossusShape.BODY_PART] += w * 0.20f * bend;
				r.xRot[SkeletonColossusShape.CHEST] += w * (-0.18f * draw + 0.20f * swell + kick);
				r.yRot[SkeletonColossusShape.HEAD_PART] += w * -0.60f * bend;
				r.xRot[SkeletonColossusShape.LEFT_THIGH] += w * -0.25f * bend;
				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w * 0.25f * bend;
				r.xRot[SkeletonColossusShape.RIGHT_SHIN] += w * 0.15f * bend;
				crouch(r, 0.12f * bend + 0.10f * draw, w);
				r.xRot[SkeletonColossusShape.JAW] += w * 0.30f * draw;
				break;
			}
			case SkeletonColossusMoves.HOLD:
			{
				/* Two slams, then a heave. */
				final float fall = SkeletonColossusMoves.HOLD_SLAM_1, rise = SkeletonColossusMoves.HOLD_SLAM_2;
				final float strike = SkeletonColossusMoves.HOLD_THROW;

				float plant = ColossusPoser.key(t, fall - 2, 0, fall, 1, fall + 6, 0)
						+ ColossusPoser.key(t, rise - 2, 0, rise, 1, rise + 6, 0);
				// A 0.10 crouch is held throughout, deepening to 0.38 at each slam, ticks 24 and
				// 44.
				crouch(r, 0.10f + 0.28f * plant, w);

				r.xRot[SkeletonColossusShape.CHEST] += w * (0.12f * plant - 0.10f
						+ ColossusPoser.key(t, strike - 12, 0, strike - 3, -0.22f,
						strike, 0.25f, SkeletonColossusMoves.HOLD_LENGTH, 0.10f));
				r.yRot[SkeletonColossusShape.CHEST] += w
						* -ColossusPoser.key(t, strike - 14, 0, strike - 3, -0.40f,
						strike, 0.35f, strike + 8, 0.20f, SkeletonColossusMoves.HOLD_LENGTH, 0);

				r.xRot[SkeletonColossusShape.HEAD_PART] += w * (-0.25f + 0.35f * plant);
				break;
			}
			case SkeletonColossusMoves.VAULT:
			{
				float takeoff = SkeletonColossusMoves.VAULT_LAUNCH;
				// Held at 0.9 from tick 8 to 11 and released by tick 14, two ticks after takeoff.
				float v = ColossusPoser.key(t, 0, 0, takeoff - 4, 0.90f, takeoff - 1, 0.90f,
						takeoff + 2, 0);
				crouch(r, v, w);

				// Legs tuck from takeoff over 4 ticks and stay tucked; with no settle for move 9
				// this does not ease out by age.
				float lift = ColossusPoser.key(t, takeoff, 0, takeoff + 4, 1);
				r.xRot[SkeletonColossusShape.RIGHT_THIGH] += w * lift * -0.70f;
				r.xRot[SkeletonColossusShape.LEFT_THIGH] += w * lift * -0.20f;
				r.xRot[SkeletonColossusShape.RIGHT_SHIN] += w * lift * 1.30f;
				r.xRot[SkeletonColossusShape.LEFT_SHIN] += w * lift * 0.90f;
				r.xRot[SkeletonColossusShape.BODY_PART] += w * lift * -0.12f;

				float turn = ColossusPoser.key(t, takeoff - 4, 0, takeoff + 2, 1);
				r.yRot[SkeletonColossusShape.CHEST] += w * 0.50f * turn;
				r.yRot[SkeletonColossusShape.HEAD_PART] += w * -0.55f * turn;
				break;
			}
			case SkeletonColossusMoves.ROAR:
			{
				/* A long breath in, then the cry with arms thrown wide. */
				float hold = SkeletonColossusMoves.ROAR_CRY;

				float roar = ColossusPoser.key(t, hold - 1, 0, hold + 2, 1, 58, 1, SkeletonColossusMoves.ROAR_LENGTH, 0);
				float gather = ColossusPoser.key(t, 0, 0, hold - 4, 1, hold, 1, hold + 3, 0);

				float shake = (float) Math.sin(time * 2.1f) * 0.06f * roar;
				crouch(r, 0.35f * gather + 0.12f * roar, w);

				r.xRot[SkeletonColossusShape.CHEST] += w * (0.30f * gather - 0.50f * roar);
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * (0.40f * gather - 0.65f * roar);
				r.yRot[SkeletonColossusShape.HEAD_PART] += w * (float) Math.sin(time * 1.6f) * 0.08f * roar;

				r.xRot[SkeletonColossusShape.JAW] += w * (0.05f * gather + (0.75f + shake * 2) * roar);

				// A local shadowing the fade field inside this case: 1 - gather - roar, floored at
				// 0.
				float fade = Math.max(0, 1 - gather - roar);
				r.xRot[SkeletonColossusShape.RIGHT_ARM] += w * (-0.5f * gather - 0.2f * roar);
				r.xRot[SkeletonColossusShape.LEFT_ARM] += w * (-0.5f * gather - 0.4f * roar);
				r.zRot[SkeletonColossusShape.RIGHT_ARM] += w * (-0.2f * gather
						+ (1.25f + shake) * roar);
				r.zRot[SkeletonColossusShape.LEFT_ARM] += w * (0.2f * gather
						- (1.1f + shake) * roar);
				r.xRot[SkeletonColossusShape.RIGHT_FOREARM] += w * (-1.0f * gather - 0.3f * roar);
				r.xRot[SkeletonColossusShape.LEFT_FOREARM] += w * (-0.6f * gather - 0.2f * roar) * (1 - fade);

				r.zRot[SkeletonColossusShape.RIGHT_THIGH] += w * 0.10f * roar;
				r.zRot[SkeletonColossusShape.LEFT_THIGH] -= w * 0.10f * roar;
				break;
			}
			case SkeletonColossusMoves.SIEGE:
			{
				float down = ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.SIEGE_KNEEL, 1, 56, 1, SkeletonColossusMoves.SIEGE_LENGTH, 0);
				float draw = SkeletonColossusMoves.drawn(action, t);
				float bow = ColossusPoser.key(t, SkeletonColossusMoves.SIEGE_LOOSE, 0, 46, 1, 56, 0);
				float shudder = (float) Math.sin(time * 2.4f) * 0.02f
						* ColossusPoser.key(t, 32, 0, SkeletonColossusMoves.SIEGE_DRAWN, 1, SkeletonColossusMoves.SIEGE_LOOSE, 1, 45, 0);

				// kneel takes the weight into its blend, so w goes in as a factor of k.
				kneel(r, down * w);
				r.yRot[SkeletonColossusShape.CHEST] += w * down * 0.5f;
				r.yRot[SkeletonColossusShape.BODY_PART] += w * down * 0.15f;
				r.xRot[SkeletonColossusShape.CHEST] += w * (0.12f * down - 0.08f * draw
						+ 0.15f * bow + shudder);
				r.yRot[SkeletonColossusShape.HEAD_PART] += w * -0.58f * down;
				r.xRot[SkeletonColossusShape.HEAD_PART] += w * 0.10f * down;
				break;
			}
			default:
				break;
		}
	}

	/** Brings the legs toward a kneel on the left knee, lowering the body. */
	private static void kneel(ColossusRig r, float k)
	{
		if(k <= 0) return;

		// Blends each leg toward a fixed angle instead of adding, so at k = 1 the walk no longer
		// shows. A right thigh at 0.3 with k = 0.5 becomes 0.3 + (0.05 - 0.3) * 0.5 = 0.175.
		r.xRot[SkeletonColossusShape.RIGHT_THIGH] += (0.05f - r.xRot[SkeletonColossusShape.RIGHT_THIGH]) * k;
		r.xRot[SkeletonColossusShape.RIGHT_SHIN] += (1.52f - r.xRot[SkeletonColossusShape.RIGHT_SHIN]) * k;
		r.xRot[SkeletonColossusShape.LEFT_THIGH] += (-1.42f - r.xRot[SkeletonColossusShape.LEFT_THIGH]) * k;
		r.xRot[SkeletonColossusShape.LEFT_SHIN] += (1.42f - r.xRot[SkeletonColossusShape.LEFT_SHIN]) * k;
		lift(r, -6.6f * k);
		r.xRot[SkeletonColossusShape.BODY_PART] += 0.10f * k;
	}

	/** Bent over and reaching down, then lifting the thing picked up overhead. */
	private void pickPose(ColossusRig r, float w, float t)
	{
		crouch(r, ColossusPoser.key(t, 0, 0, 10, 0.5f, SkeletonColossusMoves.PICK_GRAB, 0.55f, 26, 0.10f,
				SkeletonColossusMoves.PICK_THROW, 0.22f, SkeletonColossusMoves.PICK_LENGTH, 0), w);

		r.xRot[SkeletonColossusShape.CHEST] += w * ColossusPoser.key(t, 0, 0, 10, 0.5f, SkeletonColossusMoves.PICK_GRAB,
				0.55f, SkeletonColossusMoves.PICK_HELD, -0.22f, SkeletonColossusMoves.PICK_LOCK, -0.32f, SkeletonColossusMoves.PICK_THROW, 0.3f, 52, 0.2f, SkeletonColossusMoves.PICK_LENGTH, 0);
		r.yRot[SkeletonColossusShape.CHEST] += w
				* -ColossusPoser.key(t, 26, 0, SkeletonColossusMoves.PICK_LOCK, -0.4f, SkeletonColossusMoves.PICK_THROW, 0.32f, SkeletonColossusMoves.PICK_LENGTH, 0);
		// The right arm's lift blends in from tick 16 to 22 only; before that it keeps its walk
		// swing.
		float v = ColossusPoser.key(t, SkeletonColossusMoves.PICK_GRAB, 0, 22, 1);
		to(r.xRot, SkeletonColossusShape.RIGHT_ARM, w * v, ColossusPoser.key(t, SkeletonColossusMoves.PICK_GRAB, -1.2f,
				SkeletonColossusMoves.PICK_HELD, -2.95f, SkeletonColossusMoves.PICK_LOCK, -3.2f, SkeletonColossusMoves.PICK_THROW, -1.7f, 52, -0.9f, SkeletonColossusMoves.PICK_LENGTH, -0.1f));
		// The two negations cancel, so the roll is drawn toward the keyed value itself.
		to(r.zRot, SkeletonColossusShape.RIGHT_ARM, w, -ColossusPoser.key(t, 0, 0.1f,
				SkeletonColossusMoves.PICK_HELD, 0.15f, SkeletonColossusMoves.PICK_LOCK, 0.3f, SkeletonColossusMoves.PICK_THROW, 0, SkeletonColossusMoves.PICK_LENGTH, 0.1f) * -1);
		to(r.xRot, SkeletonColossusShape.RIGHT_FOREARM, w, ColossusPoser.key(t, 0, -0.15f,
				SkeletonColossusMoves.PICK_GRAB, -0.2f, SkeletonColossusMoves.PICK_HELD, -0.5f, SkeletonColossusMoves.PICK_LOCK, -0.9f, SkeletonColossusMoves.PICK_THROW, 0, SkeletonColossusMoves.PICK_LENGTH, -0.15f));
		to(r.xRot, SkeletonColossusShape.LEFT_ARM, w, ColossusPoser.key(t, 0, -0.18f,
				SkeletonColossusMoves.PICK_HELD, -0.7f, SkeletonColossusMoves.PICK_LOCK, -0.9f, SkeletonColossusMoves.PICK_THROW, -0.4f, SkeletonColossusMoves.PICK_LENGTH, -0.18f));
		to(r.zRot, SkeletonColossusShape.LEFT_ARM, w, -0.35f);
	}

	/** Places the arms for the current move, after the body has been solved. */
	private void arms(ColossusRig r, float w)
	{
		float t = age;

		switch(action)
		{
			// Moves 9 and 14 take their ticks from tables inside archery rather than from
			// SkeletonColossusMoves.
			case SkeletonColossusMoves.SHOT, SkeletonColossusMoves.FAN, SkeletonColossusMoves.RAIN, SkeletonColossusMoves.VAULT, SkeletonColossusMoves.NOCK, SkeletonColossusMoves.VOLLEY, SkeletonColossusMoves.BURST, SkeletonColossusMoves.HARPOON:
				archery(r, w, t, false);
				break;
			case SkeletonColossusMoves.SIEGE:
				archery(r, w, t, true);
				break;
			case SkeletonColossusMoves.SWEEP:
				sweep(r, w, t);
				break;
			case SkeletonColossusMoves.GRAB:
			{
				if(aim != null)
				{
					float reach = w * ColossusPoser.key(t, 0, 0, SkeletonColossusMoves.GRAB_LOCK, 1, SkeletonColossusMoves.GRAB_CLOSE, 1, 23, 0);
					reachHand(r, aim, reach, -0.55f, 0.5f, -0.1f);
					to(r.xRot, SkeletonColossusShape.RIGHT_FOREARM, w * ColossusPoser.key(t, SkeletonColossusMoves.GRAB_CLOSE, 0,
							19, 1, SkeletonColossusMoves.GRAB_LENGTH, 0), -1f);
				}
				break;
			}
			case SkeletonColossusMoves.HOLD:
				holdArms(r, w, t);
				break;
			case SkeletonColossusMoves.PICK:
			{
				// Only until tick 28, when the pick pose lifts the hand away from the aimed point.
				if(aim != null && t < SkeletonColossusMoves.PICK_HELD)
				{
					float v = w * ColossusPoser.key(t, 0, 0, 10, 1, SkeletonColossusMoves.PICK_GRAB, 1, 22, 0);
					reachHand(r, aim, v, -0.55f, 0.50f, -0.10f);
				}
				break;
			}
			case SkeletonColossusMoves.EXHUME:
			{
				if(aim != null)
				{
					/* The hand reaches for the aimed point twice. */
					float v = w * (ColossusPoser.key(t, 8, 0, SkeletonColossusMoves.EXHUME_PLUNGE, 1, SkeletonColossusMoves.EXHUME_PULL, 1, 44, 0)
							+ ColossusPoser.key(t, 54, 0, 63, 1, 68, 1, 75, 0));
					if(v > 0) reachHand(r, aim, Math.min(1, v), -0.55f, -0.70f, 0.45f);
				}
				break;
			}
			case SkeletonColossusMoves.REEL:
				reelArms(r, w, t);
				break;
			default:
				break;
		}
	}

	/** Seats the right hand on a point. */
	private void reachHand(ColossusRig r, float[] at, float k, float px, float py, float pz)
	{
		if(k <= 0) return;
		ColossusPoser.reach(r, SkeletonColossusShape.RIGHT_ARM, SkeletonColossusShape.RIGHT_FOREARM,
				9, 11.2f, at, px, py, pz, k, tmp);
	}

	/**
	 * The bow hand, the string hand, the string and where the arrow lies, worked
	 * out from the solved positions of this frame.
	 */
	private void archery(ColossusRig r, float w, float t, boolean knelt)
	{
		/* Ticks of: taking the arrow, nocking, full draw, loose. */
		int[] k;
		int at;
		int face;
		if(action == SkeletonColossusMoves.VAULT)
		{
			k = new int[]{8, 14, 17, SkeletonColossusMoves.VAULT_LOOSE};
			at = 23;
			face = at + 14;
		}
		else if(action == SkeletonColossusMoves.NOCK)
		{
			// A k[0] of -1 means no arrow is taken from the quiver; every branch below that tests
			// k[0] >= 0 is skipped.
			k = new int[]{-1, SkeletonColossusMoves.NOCK_BRING, SkeletonColossusMoves.NOCK_DRAWN, SkeletonColossusMoves.NOCK_LOOSE};
			at = SkeletonColossusMoves.NOCK_LOOSE;
			face = SkeletonColossusMoves.NOCK_LENGTH;
		}
		else
		{
			k = SkeletonColossusMoves.archery(action);
			at = SkeletonColossusMoves.loose(action);
			int length = SkeletonColossusMoves.length(action);
			// With no length the follow-through never starts: 100000 lies beyond any tick, so keys
			// that hold until face stay held.
			face = length > 0 ? length : 100000;
		}

		// Only move 19 keeps hold of its line after the loose.
		boolean springing = action == SkeletonColossusMoves.HARPOON
				&& t >= k[3];

		/* A volley has several loosings; pick the one currently being shot. */
		int waiting = -1;
		int next = k[1];
		int draw = k[2];
		int fire = k[3];
		if(action == SkeletonColossusMoves.VOLLEY)
		{
			// Picks the first shot whose loose tick has not passed, or the last shot once all
			// have; waiting is the previous shot's loose tick, -1 for the first. With loose ticks
			// 20 and 35, tick 27 selects the second shot with waiting = 20.
			for(int i = 0; i < SkeletonColossusMoves.VOLLEY_LOOSES.length; i++)
			{
				next = SkeletonColossusMoves.VOLLEY_NOCKS[i];
				draw = SkeletonColossusMoves.VOLLEY_DRAWS[i];
				fire = SkeletonColossusMoves.VOLLEY_LOOSES[i];
				waiting = i > 0 ? SkeletonColossusMoves.VOLLEY_LOOSES[i - 1] : -1;

				if(t < fire || i == SkeletonColossusMoves.VOLLEY_LOOSES.length - 1) break;
			}
		}

		float full = SkeletonColossusMoves.drawn(action, t);
		// Weight of the bow arm; move 14 starts with it already a fifth in.
		float back = w * (action == SkeletonColossusMoves.NOCK
				? ColossusPoser.key(t, 0, 0.2f, k[1], 1, at + 6, 1, face, 0)
				: ColossusPoser.key(t, 0, 0, Math.max(2, k[1] - 3), 1,
				at + 6, 1, face, 0));

		r.point(SkeletonColossusShape.LEFT_ARM, 0, 0, 0, shoulder);
		aimDirection(shoulder);
		float[] da = aimDir, along = axis;
		upright(da, along);

		if(knelt)
		{
			/* Held low and out in front of the kneeling body, within the arm's reach. */
			float kcx = shoulder[0] + 1.5f - da[0] * 3, kcz = shoulder[2] - 8f;
			float half = 12.899999f;
			grip[0] = kcx + along[0] * half;
			grip[1] = 24.2f + along[1] * half;
			grip[2] = kcz + along[2] * half;
			float dx = grip[0] - shoulder[0];
			float dy = grip[1] - shoulder[1];
			float dz = grip[2] - shoulder[2];
			float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

			// Keeps the grip within 19.6 of the shoulder along the same direction; a grip 24.5
			// away is scaled by 0.8.
			float most = 19.6f;
			if(len > most)
			{
				grip[0] = shoulder[0] + dx / len * most;
				grip[1] = shoulder[1] + dy / len * most;
				grip[2] = shoulder[2] + dz / len * most;
			}
		}
		else
		{
			/* The bow arm pushes out with the draw and the follow-through. */
			float held;
			// Between volley shots the bow arm comes in from full reach at the previous loose to
			// rest by the next nock; otherwise it pushes out over the 3 ticks after the loose.
			if(waiting >= 0 && t < next)
			{
				held = ColossusPoser.key(t, waiting, 1, next, 0);
			}
			else
			{
				held = ColossusPoser.key(t, fire, 0, fire + 3, 1);
			}
			// Half drawn with nothing held gives 11 + (16 - 11) * 0.5 = 13.5 out from the
			// shoulder.
			float read = ColossusPoser.lerp(BOW_NEAR, BOW_REACH, Math.max(full, held));
			grip[0] = shoulder[0] + da[0] * read;
			grip[1] = shoulder[1] + da[1] * read;
			grip[2] = shoulder[2] + da[2] * read;
		}

		if(back > 0)
		{
			ColossusPoser.reach(r, SkeletonColossusShape.LEFT_ARM, SkeletonColossusShape.LEFT_FOREARM,
					9, 11.2f, grip, 0.9f, 0.55f, 0.25f, back, tmp);
			orient(r, SkeletonColossusShape.LEFT_HAND, da[0], da[1], da[2],
					-along[0], -along[1], -along[2], back);
			// Solved again and the grip re-read from the bow itself, so the string hand works from
			// where the bow ended up, not from the point asked of the arm.
			r.solve();
			r.point(SkeletonColossusShape.BOW, 0, 0, 0, grip);
		}

		float bend = full;
		bend(r, bend);
		// The string ends move with the bent limbs, so this solve must come before stringRest
		// reads them.
		r.solve();

		// Kneeling and move 14 draw 15 percent further: 4.6 * 1.15 = 5.29.
		float drawLength = DRAW_LENGTH * (knelt ? 1.15f
				: action == SkeletonColossusMoves.NOCK ? 1.15f : 1);

		/* Where the string hand goes. */
		float sx, sy, sz;

		// tmp2, because stringRest and reachHand both overwrite tmp.
		float[] rest = tmp2;
		stringRest(r, rest);

		quiverMouth(r);
		float lieWeight = 0;
		if(k[0] >= 0 && t < k[0])
		{
			sx = mouth[0];
			sy = mouth[1];
			sz = mouth[2];
			lieWeight = 1;
		}
		else if(k[0] >= 0 && waiting < 0 && t < next)
		{
			/* The arrow is pulled out of the quiver, then brought round to the string. */
			float pull = Math.min(1, (t - k[0]) / PULL_TICKS);
			// pull runs 0..1 over PULL_TICKS after k[0]; the hand draws the arrow 10 units from
			// the mouth against qAxis.
			float stage = ColossusPoser.smooth(pull);

			float qx = mouth[0] - qAxis[0] * PULL_LENGTH * stage;
			float qy = mouth[1] - qAxis[1] * PULL_LENGTH * stage;
			float qz = mouth[2] - qAxis[2] * PULL_LENGTH * stage;

			// The swing to the string takes whatever ticks remain before the nock; max(1, ...)
			// keeps the divisor positive when the nock falls within PULL_TICKS of k[0]. With k[0]
			// = 8 and a nock at 14 it spans ticks 11 to 14.
			float swing = ColossusPoser.smooth(ColossusPoser.clamp((t - k[0] - PULL_TICKS)
					/ Math.max(1, next - k[0] - PULL_TICKS), 0, 1));
			sx = ColossusPoser.lerp(qx, rest[0], swing);
			sy = ColossusPoser.lerp(qy, rest[1], swing);
			sz = ColossusPoser.lerp(qz, rest[2], swing);

			lieWeight = 1 - swing;

			// Tells finish to point the arrow along arrowDir rather than from hand to grip.
			arrowLie = 1;

			/* The arrow turns from the quiver's axis to the aim as it is brought round. */
			ColossusPoser.norm(ColossusPoser.lerp(qAxis[0], da[0], swing),
					ColossusPoser.lerp(qAxis[1], da[1], swing),
					ColossusPoser.lerp(qAxis[2], da[2], swing), arrowDir);
		}
		else if(action == SkeletonColossusMoves.NOCK && t < next)
		{
			/* The hand comes from in front of the chest to the string. */
			float settle = ColossusPoser.key(t, 0, 0, next, 1);

			r.point(SkeletonColossusShape.CHEST, 0, -5, -9, target);
			sx = ColossusPoser.lerp(target[0], rest[0], settle);
			sy = ColossusPoser.lerp(target[1], rest[1], settle);
			sz = ColossusPoser.lerp(target[2], rest[2], settle);
		}
		else if(waiting >= 0 && t < next)
		{
			/* Between volley shots the hand returns from its follow-through to the string. */
			float home = ColossusPoser.smooth(ColossusPoser.clamp((t - waiting)
					/ Math.max(1, next - waiting), 0, 1));
			float nx = grip[0] - da[0] * (drawLength + 2) + along[0] * 0.6f;
			float ny = grip[1] - da[1] * (drawLength + 2) + along[1] * 0.6f;
			float nz = grip[2] - da[2] * (drawLength + 2) + along[2] * 0.6f;

			sx = ColossusPoser.lerp(nx, rest[0], home);
			sy = ColossusPoser.lerp(ny, rest[1], home);
			sz = ColossusPoser.lerp(nz, rest[2], home);
		}
		else if(t < fire)
		{
			/* Drawing; heavy shots tremble as they near full draw. */
			float jaw = action != SkeletonColossusMoves.NOCK && action != SkeletonColossusMoves.HARPOON && !knelt ? 0
					: (float) Math.sin(time * 2.3f) * 0.35f
					* ColossusPoser.key(t, draw - 4, 0, draw, 1);

			float pulled = action == SkeletonColossusMoves.VOLLEY
					? SkeletonColossusMoves.drawn(action, t) : full;
			// The hand moves back along the aim by drawLength times the draw. jaw trembles across
			// the bow's axis only for moves 14 and 19 and kneeling shots, growing over the last 4
			// ticks before full draw.
			sx = rest[0] - da[0] * drawLength * pulled + along[0] * jaw;
			sy = rest[1] - da[1] * drawLength * pulled + along[1] * jaw;
			sz = rest[2] - da[2] * drawLength * pulled + along[2] * jaw;
		}
		else if(springing)
		{
			/* The hand keeps hold of the line and pulls back as it pays out. */
			float spent = ColossusPoser.key(t, fire, 0, fire + 6, 1);
			// Pays out from drawLength + 2.5 to 3 + 5 * reach over 6 ticks; with reach 1 the hand
			// ends 8 behind the grip, raised by 2.
			float out = ColossusPoser.lerp(drawLength + 2.5f, 3 + 5 * reach, spent);

			sx = grip[0] - da[0] * out + along[0] * 0.9f * (1 - spent);
			sy = grip[1] - da[1] * out + along[1] * 0.9f * (1 - spent) + 2 * spent;
			sz = grip[2] - da[2] * out + along[2] * 0.9f * (1 - spent);
		}
		else
		{
			/* Loosed: the hand flies back past the nocked position and hangs. */
			float snap = ColossusPoser.key(t, fire, 0, fire + 3, 1, face, 0.6f);
			// Snaps out to drawLength + 2.5 three ticks after the loose and settles to 60 percent
			// of that extra by face.
			float out = drawLength + 2.5f * snap;

			sx = grip[0] - da[0] * out + along[0] * 0.9f * snap;
			sy = grip[1] - da[1] * out + along[1] * 0.9f * snap;
			sz = grip[2] - da[2] * out + along[2] * 0.9f * snap;
		}

		target[0] = sx;
		target[1] = sy;
		target[2] = sz;

		float extend = w * (action == SkeletonColossusMoves.NOCK
				? ColossusPoser.key(t, 0, 1, at + 4, 1, face, 0)
				: ColossusPoser.key(t, 0, 0, Math.max(1, k[0] - 1), 1, at + 4, 1, face, 0));

		// Move 9 brings the string hand in only over the 3 ticks before it takes its arrow.
		if(action == SkeletonColossusMoves.VAULT)
			extend = w * ColossusPoser.key(t, k[0] - 3, 0, k[0], 1, at + 4, 1, face, 0);

		// While springing the hand stays fully on the line whatever the keys give.
		if(springing) extend = w;

		// lieWeight 1 gives the pole offsets for holding the arrow at the quiver, 0 those for
		// holding the string.
		reachHand(r, target, extend, ColossusPoser.lerp(-0.7f, -0.2f, lieWeight),
				ColossusPoser.lerp(-0.55f, -1f, lieWeight),
				ColossusPoser.lerp(0.6f, -0.35f, lieWeight));

		/* The string hand turns along the aim while it holds the string. */
		float curled = ColossusPoser.key(t, next - 2, 0, next + 2, 1);
		// Turns the hand only from a tick before the nock to two after the loose, while it holds
		// the string.
		if(extend > 0 && t >= next - 1 && t < fire + 2)
		{
			orient(r, SkeletonColossusShape.RIGHT_HAND, da[0], da[1], da[2],
					along[0], along[1], along[2], extend * curled);
			r.solve();
		}

		// From half a tick before the nock the string's middle follows the hand; from the loose on
		// it returns to its rest line.
		stringHeld = t >= next - 0.5f && t < fire;
		if(t >= fire)
		{
			/* The released string vibrates and settles. */
			float slack = t - fire;
			// Damped vibration: amplitude 1.6, falling by e every 2.8 ticks, cut to zero after 14
			// ticks when it is about 1.6 * e^-5, near 0.01.
			quiver = slack < 14 ? 1.6f * (float) Math.exp(-slack / 2.8f)
					* (float) Math.cos(slack * 2.7f) : 0;
		}
		else if(waiting >= 0 && t < next)
		{
			// Between volley shots the previous loose's vibration runs with no cutoff; the next
			// nock ends it.
			float slack = t - waiting;
			quiver = 1.6f * (float) Math.exp(-slack / 2.8f)
					* (float) Math.cos(slack * 2.7f);
		}
		// From two ticks before the nock until the loose the arrow lies between hand and grip;
		// this overrides the quiver placement set above.
		if(t >= next - 2 && t < fire) arrowLie = 2;
	}

	/** The quiver's mouth and the unit direction pointing out of it. */
	private void quiverMouth(ColossusRig r)
	{
		r.point(SkeletonColossusShape.QUIVER, 0, SkeletonColossusShape.QUIVER_TAKE_Y, 0, mouth);
		// A point one unit further along the quiver's y; its difference from the mouth,
		// normalised, is qAxis.
		r.point(SkeletonColossusShape.QUIVER, 0, SkeletonColossusShape.QUIVER_TAKE_Y + 1, 0, qAxis);
		ColossusPoser.norm(qAxis[0] - mouth[0], qAxis[1] - mouth[1], qAxis[2] - mouth[2], qAxis);
	}

	/** The pull of the reel over a ten-tick cycle: a quick haul, then a slower release. */
	static float haul(float t)
	{
		// Four ticks of haul, six of release: t = 2 is mid-haul, t = 7 mid-release.
		float cycle = (t % SkeletonColossusMoves.REEL_HAUL) / SkeletonColossusMoves.REEL_HAUL;
		return cycle < 0.4f ? ColossusPoser.smooth(cycle / 0.4f)
				: 1 - ColossusPoser.smooth((cycle - 0.4f) / 0.6f);
	}

	/** The right hand reels in along the aim; the left arm hangs out of the way. */
	private void reelArms(ColossusRig r, float w, float t)
	{
		// Aim is taken from the right shoulder here, the reeling arm, not the bow arm.
		r.point(SkeletonColossusShape.RIGHT_ARM, 0, 0, 0, shoulder);
		aimDirection(shoulder);
		float[] da = aimDir;

		float gather = haul(t);
		// The hand holds 15 out along the aim when slack and 5 at the top of the haul, raised by 2
		// plus 3 times the haul.
		float hold = ColossusPoser.lerp(15, 5, gather);

		target[0] = shoulder[0] + da[0] * hold;
		target[1] = shoulder[1] + da[1] * hold + 3 * gather + 2;
		target[2] = shoulder[2] + da[2] * hold;

		reachHand(r, target, w, -0.9f, 0.35f, 0.35f);

		to(r.xRot, SkeletonColossusShape.LEFT_ARM, w, -0.030000001f);
		to(r.zRot, SkeletonColossusShape.LEFT_ARM, w, -0.30f);
		r.solve();
	}

	private void aimDirection(float[] from)
	{
		// With no aim the direction is straight ahead along -z.
		if(aim == null)
		{
			aimDir[0] = 0;
			aimDir[1] = 0;
			aimDir[2] = -1;
		}
		else
		{
			ColossusPoser.norm(aim[0] - from[0], aim[1] - from[1], aim[2] - from[2], aimDir);
		}
	}

	/**
	 * The bow's long axis: straight down with its part along the aim removed,
	 * or {@code +z} when the aim is vertical.
	 */
	private static void upright(float[] da, float[] out)
	{
		// Down minus its part along the aim: a level aim (0, 0, -1) leaves (0, -1, 0); an aim
		// straight up or down leaves nothing and the fallback applies.
		float dot = -da[1];
		float x = -dot * da[0], y = -1 - dot * da[1], z = -dot * da[2];
		float len = (float) Math.sqrt(x * x + y * y + z * z);

		if(len < 1e-4f)
		{
			out[0] = 0;
			out[1] = 0;
			out[2] = 1;
		}
		else
		{
			out[0] = x / len;
			out[1] = y / len;
			out[2] = z / len;
		}
	}

	/** The middle of the string at rest, between its two ends. */
	private void stringRest(ColossusRig r, float[] out)
	{
		r.point(SkeletonColossusShape.STRING_UPPER, 0, 0, 0, tmp);
		// The first end is copied out before tmp is reused for the second.
		float ax = tmp[0], ay = tmp[1], az = tmp[2];
		r.point(SkeletonColossusShape.STRING_LOWER, 0, 0, 0, tmp);

		out[0] = (ax + tmp[0]) * 0.5f;
		out[1] = (ay + tmp[1]) * 0.5f;
		out[2] = (az + tmp[2]) * 0.5f;
	}

	/** The left hand swings the bow round in a sweep; the right arm stays back. */
	private void sweep(ColossusRig r, float w, float t)
	{
		sweepHand(t, target);

		reachHand(r, SkeletonColossusShape.LEFT_ARM, SkeletonColossusShape.LEFT_FOREARM,
				target, w, 0.80f, -0.40f, 0.40f);

		/* The bow lies across the direction of the swing. */
		float dx = target[0], dz = target[2];
		// Horizontal distance of the hand from the rig's origin; below 1e-3 the direction is
		// undefined and the hand is left unturned.
		float flat = (float) Math.sqrt(dx * dx + dz * dz);
		if(flat > 1e-3f)
		{
			dx /= flat;
			dz /= flat;
			// The hand's y axis lies level and across the direction to the hand, its z along that
			// direction, tipped up by 0.2.
			orient(r, SkeletonColossusShape.LEFT_HAND, -dz, 0, dx, dx, 0.2f, dz, w);
			r.solve();
		}

		// Added after the hand has been turned and solved; solved again so the arm and string
		// follow.
		r.dz[SkeletonColossusShape.BOW] += SWEEP_SLIDE * w;
		r.solve();

		to(r.xRot, SkeletonColossusShape.RIGHT_ARM, w, 0.45f);
		to(r.zRot, SkeletonColossusShape.RIGHT_ARM, w, 0.55f);
		to(r.xRot, SkeletonColossusShape.RIGHT_FOREARM, w, -0.60f);
		r.solve();
	}

	/**
	 * Where the sweeping hand is at tick {@code t}, in the rig's frame: wound
	 * back and raised over the first 14 ticks, then swept across and lowered.
	 */
	void sweepHand(float t, float[] out)
	{
		float cross, lift, far;
		if(t < SkeletonColossusMoves.SWEEP_WIND)
		{
			float v = ColossusPoser.smooth(t / SkeletonColossusMoves.SWEEP_WIND);
			cross = ColossusPoser.lerp(0.6f, -1.25f, v);
			lift = ColossusPoser.lerp(12, 19.4f, v);
			far = ColossusPoser.lerp(4, SWEEP_HAND, v);
		}
		else
		{
			float v = ColossusPoser.smooth((t - SkeletonColossusMoves.SWEEP_WIND) / 12);
			cross = ColossusPoser.lerp(-1.25f, 1.55f, v);
			// 22.4 - 3 is 19.4, the height the wind-up ends on; the 3 is taken back over the
			// swing's first 3 ticks.
			lift = SWEEP_HAND_Y
					- 3 * (1 - ColossusPoser.smooth((t - SkeletonColossusMoves.SWEEP_WIND) / 3));
			// From tick 25 the hand drops a further 6 over 8 ticks.
			lift -= 6 * ColossusPoser.smooth((t - SkeletonColossusMoves.SWEEP_TO - 1) / 8);
			far = SWEEP_HAND;
		}

		// cross is an angle about the vertical from straight ahead, -z: at t = 0 the hand sits at
		// x = 4 sin 0.6, about 2.26, z about -3.30, height 12.
		out[0] = (float) Math.sin(cross) * far;
		out[1] = lift;
		out[2] = -(float) Math.cos(cross) * far;
	}

	/** Reaches the given arm's hand to a point in the rig's frame. */
	private void reachHand(ColossusRig r, int arm, int fore, float[] at,
						   float w, float px, float py, float pz)
	{
		if(w <= 0) return;
		ColossusPoser.reach(r, arm, fore, 9, 11.2f, at, px, py, pz, w, tmp);
	}

	/** The right arm rises and slams down twice, then heaves; the left arm follows. */
	private void holdArms(ColossusRig r, float w, float t)
	{
		float end = SkeletonColossusMoves.HOLD_SLAM_1, ready = SkeletonColossusMoves.HOLD_SLAM_2;
		float impact = SkeletonColossusMoves.HOLD_THROW;

		if(aim != null)
		{
			// Any reach toward the aim fades out over the first 12 ticks.
			reachHand(r, aim, w * ColossusPoser.key(t, 0, 1, 12, 0), -0.55f, 0.5f, -0.1f);
		}
		float hold = w * ColossusPoser.key(t, 0, 0, 8, 1);

		// Tick marks match case 8 of act: slams at 24 and 44, the heave at 68, ending at 84.
		float shoulder = ColossusPoser.key(t, 0,   -1.6f, 12, -2.0f,
				end - 7, -2.95f, end, -1.0f, end + 3, -0.95f, end + 9, -2.2f,
				ready - 7, -2.95f, ready, -1f, ready + 3, -0.95f, ready + 10, -1.95f,
				impact - 12, -2.0f, impact - 3, -3.2f, impact, -1.45f,
				impact + 6, -1.2f, SkeletonColossusMoves.HOLD_LENGTH, -0.10f);

		float elbow = ColossusPoser.key(t, 0, -0.9f, 12, -1.3f, end - 7, -0.8f, end, -0.15f,
				end + 9, -1.2f, ready - 7, -0.8f, ready, -0.15f, ready + 10, -1.3f,
				impact - 3, -0.9f, impact, 0, SkeletonColossusMoves.HOLD_LENGTH, -0.15f);

		float splay = -ColossusPoser.key(t, 0, -0.20f, 12, -0.32f, end - 7, 0, end, 0.08f,
				end + 9, -0.25f, ready - 7, 0, ready, 0.08f, ready + 10, -0.30f,
				impact - 12, -0.30f, impact - 3, 0.35f, impact, 0.05f, SkeletonColossusMoves.HOLD_LENGTH, 0.10f);

		to(r.xRot, SkeletonColossusShape.RIGHT_ARM, hold, shoulder);
		to(r.xRot, SkeletonColossusShape.RIGHT_FOREARM, hold, elbow);
		to(r.zRot, SkeletonColossusShape.RIGHT_ARM, hold, splay);
		// Twist left by the reach is taken out, since the keys give only pitch and roll.
		to(r.yRot, SkeletonColossusShape.RIGHT_ARM, hold, 0);
		to(r.yRot, SkeletonColossusShape.RIGHT_FOREARM, hold, 0);
		to(r.zRot, SkeletonColossusShape.RIGHT_FOREARM, hold, 0);

		to(r.xRot, SkeletonColossusShape.LEFT_ARM, w, ColossusPoser.key(t, 0,   -0.18f, end, -0.5f,
				ready, -0.5f, impact - 3, -1.2f, impact, -0.6f, SkeletonColossusMoves.HOLD_LENGTH, -0.18f));
		to(r.zRot, SkeletonColossusShape.LEFT_ARM, w, -0.40f);

		r.solve();
	}

	/**
	 * The right hand's fingers close as the move grips ({@link SkeletonColossusMoves#gripped})
	 * and hang loosely otherwise; the left hand always grips the bow.
	 */
	private void fingers(ColossusRig r, float w)
	{
		// Index 0 is the right hand, 1 the bow hand. With no move in force w is 0 and the right
		// fingers idle.
		float grip = SkeletonColossusMoves.gripped(action, age) * w;
		// Idle curl wavers between 0.24 and 0.36.
		float idle = 0.30f + 0.06f * (float) Math.sin(time * 0.05f);

		r.xRot[SkeletonColossusShape.FINGERS[0]] = -ColossusPoser.lerp(idle, 1.30f, grip);
		r.xRot[SkeletonColossusShape.FINGERTIPS[0]] = -ColossusPoser.lerp(0.25f, 1.20f, grip);
		r.xRot[SkeletonColossusShape.THUMBS[0]] = -ColossusPoser.lerp(0.20f, 1.00f, grip);

		r.xRot[SkeletonColossusShape.FINGERS[1]] = -1.30f;
		r.xRot[SkeletonColossusShape.FINGERTIPS[1]] = -1.20f;
		r.xRot[SkeletonColossusShape.THUMBS[1]] = -1.00f;
	}

	/** Bends both bow limbs by the draw, the segment nearest the grip least. */
	private static void bend(ColossusRig r, float bend)
	{
		float rad = ColossusPoser.lerp(BEND_REST, BEND_DRAWN, bend);

		for(int k = 0; k < 3; k++)
		{
			// The segment nearest the grip bends 0.6 as far: at full draw 0.12 against 0.2; the
			// lower limb mirrors the upper.
			r.xRot[SkeletonColossusShape.BOW_UPPER[k]] = -rad * (k == 0 ? 0.6f : 1);
			r.xRot[SkeletonColossusShape.BOW_LOWER[k]] = rad * (k == 0 ? 0.6f : 1);
		}
	}

	private void bow(ColossusRig r)
	{
		// Bent for every move, so the bow rests at BEND_REST whenever drawn gives 0.
		bend(r, SkeletonColossusMoves.drawn(action, age));

		/* Which arrow parts show depends on the move. */
		boolean nocked = SkeletonColossusMoves.arrowInHand(action, age);
		r.visible[SkeletonColossusShape.NOCKED] = nocked;
		r.visible[SkeletonColossusShape.NOCKED_LEFT] = nocked && action == SkeletonColossusMoves.FAN;
		r.visible[SkeletonColossusShape.NOCKED_RIGHT] = nocked && action == SkeletonColossusMoves.FAN;
		r.visible[SkeletonColossusShape.NOCKED_BULB] = nocked && action == SkeletonColossusMoves.BURST;
		r.visible[SkeletonColossusShape.NOCKED_HOOK] = nocked && action == SkeletonColossusMoves.HARPOON;
		// Scale of the nocked arrow: 1.3 for the kneeling shot, 1.15 for move 19.
		float grow = action == SkeletonColossusMoves.SIEGE ? 1.3f : action == SkeletonColossusMoves.HARPOON ? 1.15f : 1f;
		r.sx[SkeletonColossusShape.NOCKED] = grow;
		r.sy[SkeletonColossusShape.NOCKED] = grow;
		r.sz[SkeletonColossusShape.NOCKED] = grow;
	}

	/** Spreads the chest's rotation evenly over the two spine segments and the chest. */
	private static void spine(ColossusRig r)
	{
		for(float[] bend : new float[][]{r.xRot, r.yRot, r.zRot})
		{
			// Splits each axis into thirds: a chest yaw of 0.6 adds 0.2 to SPINE_LOW and to
			// SPINE_MID and leaves 0.2 on the chest. The spine segments keep what they already
			// held.
			float share = bend[SkeletonColossusShape.CHEST] / 3f;
			bend[SkeletonColossusShape.SPINE_LOW] += share;
			bend[SkeletonColossusShape.SPINE_MID] += share;
			bend[SkeletonColossusShape.CHEST] = share;
		}
	}

	/**
	 * Relies on stringHeld, quiver, arrowLie, aimDir and axis as archery left them during this
	 * frame's apply.
	 */
	public void finish(ColossusRig r)
	{
		float[] n = target;

		if(stringHeld)
		{
			// While drawn the string's middle sits on this point of the right hand; the arrow's
			// nock uses the same point.
			r.point(SkeletonColossusShape.RIGHT_HAND, 0, SkeletonColossusShape.GRIP_Y, SkeletonColossusShape.GRIP_Z, n);
		}
		else
		{
			stringRest(r, n);

			/* The released string vibrates along the aim. */
			if(quiver != 0)
			{
				// quiver is signed, so the string swings both ways along the aim.
				n[0] += aimDir[0] * quiver;
				n[1] += aimDir[1] * quiver;
				n[2] += aimDir[2] * quiver;
			}
		}

		string(r, SkeletonColossusShape.STRING_UPPER, n);
		string(r, SkeletonColossusShape.STRING_LOWER, n);

		/* A nocked arrow points from the string hand to the bow grip. */
		if(r.visible[SkeletonColossusShape.NOCKED] && arrowLie == 2)
		{
			r.point(SkeletonColossusShape.RIGHT_HAND, 0, SkeletonColossusShape.GRIP_Y, SkeletonColossusShape.GRIP_Z, tmp);
			// grip is reused here to hold the bow's solved position.
			r.point(SkeletonColossusShape.BOW, 0, 0, 0, grip);

			float lx = grip[0] - tmp[0], ly = grip[1] - tmp[1], lz = grip[2] - tmp[2];
			float len = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);

			// Below 0.5 the hand is on the grip and gives no usable direction; the arrow is left
			// as it is.
			if(len > 0.5f)
			{
				// axis, the bow's long axis, fixes the arrow's roll about its length.
				orient(r, SkeletonColossusShape.NOCKED, lx / len, ly / len, lz / len, axis[0], axis[1], axis[2], 1);
			}
		}

		else if(r.visible[SkeletonColossusShape.NOCKED] && arrowLie == 1)
		{
			/* Being brought from the quiver to the string. */
			orient(r, SkeletonColossusShape.NOCKED, arrowDir[0], arrowDir[1], arrowDir[2],
					axis[0], axis[1], axis[2], 1);
		}
		else
		{
			// Neither nocked nor carried: the arrow takes its parent's orientation.
			r.xRot[SkeletonColossusShape.NOCKED] = 0;
			r.yRot[SkeletonColossusShape.NOCKED] = 0;
			r.zRot[SkeletonColossusShape.NOCKED] = 0;
		}
		r.solve();
	}

	/** Stretches one string part from where it is attached to a point in space. */
	private void string(ColossusRig r, int part, float[] goal)
	{
		r.point(part, 0, 0, 0, tmp);

		float dx = goal[0] - tmp[0], dy = goal[1] - tmp[1], dz = goal[2] - tmp[2];
		float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

		r.sx[part] = STRING_THICK;
		r.sz[part] = STRING_THICK;

		// A near-zero gap gives no direction; the string is kept at a sliver rather than dividing
		// by it.
		if(len < 0.05f)
		{
			r.sy[part] = 0.05f;
			return;
		}

		ColossusPoser.hang(r, part, dx / len, dy / len, dz / len, 1);
		// The y scale equals the distance, so the part reaches the goal.
		r.sy[part] = len;
	}

	/**
	 * Turns a part so its {@code y} axis lies along one world direction and its
	 * {@code z} axis along another, blended in by {@code w}.
	 *
	 * <p>Two axes are given rather than one because a direction alone leaves the
	 * part free to twist about it. The {@code z} axis is made perpendicular to
	 * {@code y}, and the third axis is their cross product.
	 */
	static void orient(ColossusRig r, int part,
											float yx, float yy, float yz, float zx, float zy, float zz,
											float w)
	{
		if(w <= 0) return;

		float ly = (float) Math.sqrt(yx * yx + yy * yy + yz * yz);
		// A zero direction gives nothing to align with and the part is left unchanged; likewise
		// below when z lies along y.
		if(ly < 1e-6f) return;

		yx /= ly;
		yy /= ly;
		yz /= ly;

		/* Make the cross axis genuinely perpendicular rather than merely near it. */
		float dot = zx * yx + zy * yy + zz * yz;
		// Removes z's part along y: for y = (0, 1, 0) and z = (0, 0.2, 1) this leaves (0, 0, 1).
		zx -= dot * yx;
		zy -= dot * yy;
		zz -= dot * yz;
		float lz = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);

		if(lz < 1e-6f) return;

		zx /= lz;
		zy /= lz;
		zz /= lz;

		// x = y × z completes a right-handed frame.
		float xx = yy * zz - yz * zy, xy = yz * zx - yx * zz, xz = yx * zy - yy * zx;

		/* Into the parent's frame, because the angles are parent-relative. */
		int parent = r.shape.parts().get(part).parent;
		float[] m = r.matrix(parent);

		// Columns of the wanted rotation, expressed in the parent's frame.
		float[] c0 = local(m, xx, xy, xz);
		float[] c1 = local(m, yx, yy, yz);
		float[] c2 = local(m, zx, zy, zz);

		float r20 = c0[2], r21 = c1[2], r22 = c2[2];
		float r10 = c0[1], r00 = c0[0];

		// These read the angles of a rotation composed as Rz · Ry · Rx; the clamp keeps asin
		// defined when rounding pushes the entry past 1.
		float x = (float) Math.atan2(r21, r22);
		float y = (float) Math.asin(ColossusPoser.clamp(-r20, -1, 1));
		float z = (float) Math.atan2(r10, r00);

		// A w below 1 keeps part of the earlier pose.
		r.xRot[part] = ColossusPoser.lerpAngle(r.xRot[part], x, w);
		r.yRot[part] = ColossusPoser.lerpAngle(r.yRot[part], y, w);
		r.zRot[part] = ColossusPoser.lerpAngle(r.zRot[part], z, w);
	}

	private static float[] local(float[] m, float x, float y, float z)
	{
		// Multiplies by the transpose of the 3x3 block, read column-major, which undoes a pure
		// rotation; renormalising drops a uniform scale.
		float lx = m[0] * x + m[4] * y + m[8] * z;
		float ly = m[1] * x + m[5] * y + m[9] * z;
		float lz = m[2] * x + m[6] * y + m[10] * z;

		float len = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
		return len < 1e-6f ? new float[]{lx, ly, lz}
				: new float[]{lx / len, ly / len, lz / len};
	}

	private static void to(float[] angles, int part, float w, float target)
	{
		// w = 1 sets the target outright, 0 leaves the angle, and values between blend linearly.
		angles[part] += (target - angles[part]) * w;
	}
}
