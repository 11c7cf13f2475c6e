package com.welnorex.divinity.entity.behemoth;

import java.util.Arrays;

/**
 * Turns {@link BehemothSkeleton} into one row-major 3x4 matrix per bone: joint angles from the gait, the postures
 * and the wounds, composed down through the bind pose.
 *
 * <p>All input is plain floats set by the caller before {@link #compute()}.</p>
 */
public final class BehemothPose {

    /** The finished row-major 3x4 bone matrices, twelve floats per bone. */
    public final float[][] matrices;
    /** Per-bone emission multiplier. */
    public final float[] glow;
    /** Per-bone brightness multiplier. */
    public final float[] shade;
    /** Bones that were scaled down to nothing this frame. */
    public final boolean[] hidden;

    // Per-bone deltas on top of the bind pose, rebuilt on every compute().
    private final float[] pitch, yaw, roll, dx, dy, dz, sx, sy, sz;
    // Scratch foot target for placeLeg.
    private final float[] target = new float[3];

    public static final float FALL_BUCKLE = 0.3f;
    public static final float FALL_TIP_FROM = 0.25f;
    public static final float FALL_IMPACT = 0.85f;
    private static final float FALL_SAG = 120f;
    private static final float FALL_LEAN = 9f;
    private static final float FALL_REST = 150f;
    private static final float FALL_SHIFT = 260f;
    private static final float FALL_BOUNCE = 26f;
    private static final float FALL_ROCK = -6f;
    private static final float FALL_TAIL_DROOP = 1.5f;
    private static final float DEAD_NECK_DROOP = 0.8f;
    private static final float DEAD_SINK = 8f;
    private static final float RING_OPEN = 1f;
    private static final float FALL_SLACK_MAW = 0.45f;
    private static final float THROAT_MAW = 0.95f;
    private static final float LIMP_CANNON = 14f;
    private static final float LIMP_FOOT = 30f;
    private static final float LIMP_TOES = 22f;
    private static final float LIMP_STRETCH = 0.86f;
    private static final float LIMP_FORE = 70f;
    private static final float LIMP_HIND = -90f;
    private static final float LIMP_GROUND = 48f;
    private static final float LIMP_SAG = 150f;

    // -- the inputs -------------------------------------------------------------------------------------------

    /** Stride phase; only its fractional part is used. */
    public float phase;
    /** 0 standing still .. 1 in full stride. */
    public float walk;
    /** How far the maw is opened, 0..1. */
    public float mouth;
    /** Animation time; every oscillation reads this, nothing accumulates. */
    public float time;
    /** Turn rate; the neck, head and tail lead into the turn against it. */
    public float turnRate;
    /** Lifts the neck, mostly its lower segments. */
    public float neckLift;
    /** Body pitch, applied negated. */
    public float bodyPitch;
    /** Body roll. */
    public float bodyRoll;
    /** Root height offset. */
    public float bodyRise;
    /** Per-leg foot targets (x, y, z), or null to use the built-in gait. */
    public float[][] ankles;
    /** Per-leg foot lift 0..1, or null. */
    public float[] lifts;
    /** Seconds since each foot last planted; outside 0..1.5 it gives no impact. */
    public float[] landed;
    /** Head yaw the gaze asks for, degrees. */
    public float lookYaw;
    /** Head pitch the gaze asks for, degrees. */
    public float lookPitch;
    /** The voice: 0 idle .. 1 at full peak. */
    public float cry;
    /** Extra throat ring rotation, degrees. */
    public float spin;
    /** Per-wound values, eleven entries each, or null. */
    public float[] health, growth, flash, flinch;
    /** Crouch amount, 0..1. */
    public float crouch;
    /** Fall over: 0 standing .. 1 lying on its side. */
    public float down;
    /** The side it falls to; only the sign is used. */
    public float fallSide = 1f;
    /** Throat opening: 0 sealed, 1 wide open. */
    public float throat;
    /** Death: 0 alive .. 1 gone. The body sinks and the eyes go out. */
    public float dead;
    /** A recent hit, 0..1; jolts the body while it lasts. */
    public float stagger;
    /** Which way {@link #stagger} rolls the body. */
    public float staggerSide;
    /** Anger, 0..1: gills flare and the eyes brighten. */
    public float rage;
    /** How far the rift is sealed shut, 0..1. */
    public float sealed;
    /** Pose everything whole regardless of state, for preview figures. */
    public boolean showAll;

    /** Age of the tail strike, or negative for a tail at rest; read through {@link BehemothTail}. */
    public float tailAge = -1f;
    /** Where the tail tip aims while it steers. */
    public final float[] tailTarget = new float[3];
    /** Which side the tail winds up and bends toward, ±1. */
    public float tailSide = 1f;

    public BehemothPose() {
        int n = BehemothSkeleton.boneCount();
        matrices = new float[n][12];
        glow = new float[n];
        shade = new float[n];
        hidden = new boolean[n];
        pitch = new float[n];
        yaw = new float[n];
        roll = new float[n];
        dx = new float[n];
        dy = new float[n];
        dz = new float[n];
        sx = new float[n];
        sy = new float[n];
        sz = new float[n];
    }

    /** Recompute every bone matrix from the current inputs. */
    public void compute() {
        // Every animate step below adds to or multiplies onto these deltas, so they must start
        // each frame at zero offset and unit scale. Otherwise the motion would pile up from frame
        // to frame.
        Arrays.fill(pitch, 0f);
        Arrays.fill(yaw, 0f);
        Arrays.fill(roll, 0f);
        Arrays.fill(dx, 0f);
        Arrays.fill(dy, 0f);
        Arrays.fill(dz, 0f);
        Arrays.fill(sx, 1f);
        Arrays.fill(sy, 1f);
        Arrays.fill(sz, 1f);
        Arrays.fill(glow, 1f);
        Arrays.fill(shade, 1f);
        // Only this reset clears hidden. scale() sets it but never unsets it, so a bone hidden
        // earlier in the frame stays hidden even if a later step gives it a larger scale.
        Arrays.fill(hidden, false);

        // Order matters. Postures, wounds and the throat scale and multiply onto the values
        // animateBody writes. stayWithinReach needs the final root height and body tilt before the
        // legs are solved.
        animateBody();
        animatePostures();
        animateWounds();
        animateInside();
        stayWithinReach();

        // How strongly the tail bones are steered toward the target; none while fallen or in preview.
        float tip = (showAll || down > 0.5f) ? 0f : BehemothTail.steer(tailAge);

        // Bones are posed in order, so legs and tail are solved once their parents are placed.
        for (int i = 0; i < BehemothSkeleton.boneCount(); i++) {
            for (int leg = 0; leg < 4; leg++) {
                // placeLeg also re-poses the hip with its new splay roll before the thigh is
                // posed.
                if (BehemothSkeleton.THIGHS[leg] == i) placeLeg(leg);
            }
            if (tip > 0f) {
                for (int t = 0; t < BehemothSkeleton.TAIL.length; t++)
                    if (BehemothSkeleton.TAIL[t] == i) placeTail(t, tip);
            }
            // pose() reads the parent's finished matrix, so each bone's parent must have a lower
            // index than the bone. The leg and tail solvers run just before their bone is posed,
            // so the pitch they write is used this frame.
            pose(i);
        }
    }

    private void pose(int i) {
        var b = BehemothSkeleton.bone(i);
        float[] local = this.local;
        local(b.px + dx[i], b.py + dy[i], b.pz + dz[i],
                b.pitch + pitch[i], b.yaw + yaw[i], b.roll + roll[i],
                sx[i], sy[i], sz[i], local);
        // With no parent, the local transform is already the world transform.
        if (b.parent < 0) System.arraycopy(local, 0, matrices[i], 0, 12);
        else multiply(matrices[b.parent], local, matrices[i]);
    }

    private final float[] local = new float[12];

    private void animateBody() {
        float k = clamp01(walk);
        // Takes the fractional part, which stays in [0,1) for negative phases too: -0.25 gives
        // 0.75.
        double ph = phase - Math.floor(phase);
        double t2pi = 2 * Math.PI;

        // -- footfall impact, body lean and tilt: from the planted feet when given, else from the stride phase ----
        float impulse = 0f, tilt = 0f, side = 0f, ground = 0f;
        // Foot-driven motion needs all three arrays. If any is missing, the whole body falls back
        // to the phase-driven curves below.
        if (ankles != null && lifts != null && landed != null) {
            for (int leg = 0; leg < 4; leg++) {
                float s = BehemothSkeleton.SOCKETS[leg][0] > 0 ? 1f : -1f;
                boolean front = leg < 2;
                // a lifted foot rolls the body by its side; fore and hind lifts tilt it opposite ways
                side += lifts[leg] * s * 2.2f;
                tilt += lifts[leg] * (front ? -0.9f : 0.7f);
                impulse += impactOf(landed[leg]);
                ground = Math.max(ground, lifts[leg]);
            }
        } else {
            // Peaks twice per stride, once per footfall pair. At ph = 0.25, cos(π) = -1, so
            // impulse = k.
            impulse = (float) (k * (0.5 - 0.5 * Math.cos(2 * t2pi * ph)));
            side = (float) (1.4 * k * Math.sin(t2pi * ph));
            tilt = (float) (0.7 * k * Math.sin(2 * t2pi * ph + 1));
            ground = k;
        }
        // Voice: a quick shudder through the whole body.
        float swell = clamp01(cry), shudder = swell * (0.55f * sin(23f * time) + 0.3f * sin(37f * time + 1f));
        dy[BehemothSkeleton.ROOT] = bodyRise - 5f * impulse + 1.2f * shudder;
        roll[BehemothSkeleton.BODY] = bodyRoll + side + 0.5f * shudder;
        pitch[BehemothSkeleton.BODY] = -bodyPitch + tilt + 0.8f * impulse - 2.5f * swell;

        // Breathing: slow swells of girth, deeper while standing still.
        float breath = (float) Math.sin(time * 0.42f);
        // The breathing amplitude is 1.6 times larger at a standstill. Torso x swells by ±0.016 at
        // walk 0 and ±0.010 in full stride.
        sx[BehemothSkeleton.TORSO] = 1f + 0.010f * breath * (1f + 0.6f * (1f - k));
        sy[BehemothSkeleton.TORSO] = 1f + 0.014f * breath * (1f + 0.6f * (1f - k));

        // -- gills: swell with each breath, flare hard with the voice or rage ------------------------------------
        for (int g = 0; g < BehemothSkeleton.GILLS.length; g++) {
            // Only the positive half of the sine is kept, so each gill rests flat half the time.
            // The 1.1 offset staggers the gills.
            float breathe = (float) Math.max(0.0, Math.sin(time * 0.9f + g * 1.1f));
            breathe = Math.max(breathe, swell);
            breathe = Math.max(breathe, clamp01(rage) * (0.8f + 0.2f * sin(2.6f * time + g)));
            // Squaring makes the flare ease in. At breathe = 1 the sac grows to 1.14 across and
            // 1.22 tall.
            float flare = 1f + 0.14f * breathe * breathe;
            int b = BehemothSkeleton.GILLS[g];
            sx[b] = sz[b] = flare;
            sy[b] = 1f + 0.22f * breathe * breathe;
        }

        // -- flaps ride the footfalls and the stride; the voice whips them --------------------------------------
        for (int f = 0; f < BehemothSkeleton.FLAPS.length; f++) {
            int b = BehemothSkeleton.FLAPS[f];
            pitch[b] = 6f * sin(0.7f * time + f) + 7f * impulse * sin(2f * time + f)
                    + 4f * ground * sin(1.3f * time + 2f * f) + 7f * swell * sin(6f * time + 1.7f * f);
            roll[b] = 4f * sin(0.5f * time + 2f * f) - side * 2f;
        }

        // -- void shards bob, spin and tilt slowly ---------------------------------------------------------------
        int vs = BehemothSkeleton.VOID_SHARDS;
        dy[vs] = 6f * sin(0.6f * time);
        // Java % keeps the dividend's sign, so this stays in [0,360) only while time is
        // non-negative.
        yaw[vs] = (time * 18f) % 360f;
        roll[vs] = 4f * sin(0.3f * time);

        // -- the neck, head and tail lead into a turn, up to six degrees --------------------------------------------
        float lag = clamp(-turnRate * 0.9f, -6f, 6f);

        // -- neck --------------------------------------------------------------------------------------------------
        for (int n = 0; n < BehemothSkeleton.NECK.length; n++) {
            int b = BehemothSkeleton.NECK[n];
            yaw[b] = 3.2f * sin(0.08f * time - 0.7f * n) + lag + lookYaw * 0.07f;
            pitch[b] = 1.2f * sin(0.05f * time + 0.6f * n)
                    + 2.4f * impulse * (n < 3 ? 1f : 0.5f)
                    - neckLift * (n < 3 ? 0.26f : 0.07f)
                    + lookPitch * (n < 2 ? 0.06f : 0.12f)
                    - swell * (n < 3 ? 12f : 5f) + 0.4f * shudder;
            roll[b] = -side * 0.3f;
        }

        // -- eyes: steady points of light, each on its own cycle; they brighten with the voice and rage ---------
        for (int e = 0; e < BehemothSkeleton.EYES.length; e++) {
            glow[BehemothSkeleton.EYES[e]] =
                    ember(time, e) * (1f + 0.7f * swell + 0.45f * clamp01(rage));
        }

        // -- head: slow idle sway, damped while the maw is open or the gaze is turned aside -----------------------
        float m = Math.max(Math.max(clamp01(mouth),
                                    FALL_SLACK_MAW * lying(clamp01(down)) + 0.15f * clamp01(dead)),
                           THROAT_MAW * smooth(clamp01(throat)));
        float open = smooth(m);          // the maw eases rather than snaps
        // A fully open maw keeps 40% of the idle sway. A gaze 30 or more degrees aside halves it
        // again.
        yaw[BehemothSkeleton.HEAD] = (9f * sin(0.05f * time) + 5f * sin(0.13f * time + 1f)) * (1f - 0.6f * open)
                * (1f - 0.5f * Math.min(1f, Math.abs(lookYaw) / 30f))
                + lag + lookYaw * 0.45f;
        pitch[BehemothSkeleton.HEAD] = 4f * sin(0.07f * time + 0.3f) - 14f * open
                + lookPitch * 0.30f - 22f * swell + 1.5f * shudder;
        roll[BehemothSkeleton.HEAD] = 3f * sin(0.04f * time + 2f) - lookYaw * 0.10f;

        // -- mouth: the petals open one after another, with a fine tremble while the mouth is held open --------
        float shake = 1.6f * smooth(clamp01(mouth)) * sin(9f * time);
        // Each petal starts opening after its own delay in m. The bottom petal waits until 0.28,
        // and at m = 0.64 it is half eased, 29 degrees.
        pitch[BehemothSkeleton.PETAL_TOP] = -(70f * petal(m, 0f) + shake);
        yaw[BehemothSkeleton.PETAL_LEFT]  =   64f * petal(m, 0.12f) + shake;
        yaw[BehemothSkeleton.PETAL_RIGHT] = -(64f * petal(m, 0.18f) + shake);
        pitch[BehemothSkeleton.PETAL_BOTTOM] = 58f * petal(m, 0.28f) + shake;

        // -- throat rings counter-rotate; spin adds to both ------------------------------------------------------
        roll[BehemothSkeleton.THROAT_RINGS[0]] = (time * 24f + spin) % 360f;
        // The unary minus binds before %, so for positive time this stays in (-360, 0].
        roll[BehemothSkeleton.THROAT_RINGS[1]] = -(time * 31f + spin * 1.3f) % 360f;

        // -- tendrils flail, and fold back as the maw opens ----------------------------------------------------
        for (int t = 0; t < BehemothSkeleton.TENDRILS.length; t++) {
            int b = BehemothSkeleton.TENDRILS[t];
            pitch[b] = 14f * sin(1.3f * time + t) - 30f * open;
            roll[b]  = 10f * sin(1.1f * time + 2f * t);
        }

        // -- tail: sways, counters the lean and the turn, and whips under the voice; a strike wind-up draws it
        // back toward tailSide and trembles it.
        float windup = showAll ? 0f : BehemothTail.wind(tailAge);              // how far back it has drawn
        float wobble = showAll ? 0f : BehemothTail.tremble(tailAge);
        for (int t = 0; t < BehemothSkeleton.TAIL.length; t++) {
            int b = BehemothSkeleton.TAIL[t];
            yaw[b] = (2f + 0.8f * t) * sin(0.09f * time - 0.7f * t) - side * (0.8f + 0.25f * t)
                    - lag * 0.6f
                    + swell * (3.0f + 1.2f * t) * sin(1.6f * time - 0.6f * t)
                    + windup * tailSide * (6f + 3f * t) + wobble * 1.6f * sin(11f * time + 0.9f * t);
            pitch[b] = 1.2f * sin(0.07f * time - 0.8f * t) - 1.5f * impulse - 2.0f * swell
                    + windup * (7f + 1.5f * t) + wobble * 1.2f * sin(13f * time + 0.7f * t);
        }
    }

    private void animatePostures() {
        // The posture oscillations read time too; nothing here integrates.
        float dw = time, d = clamp01(down);

        // -- the fall: the legs buckle first, then the body tips onto its side and rocks once as it lands -------
        float buckle = smooth(clamp01(d / FALL_BUCKLE));
        float lie = lying(d);
        float bounce = rock(d);
        // crouch fades out as the legs buckle
        float sit = smooth(clamp01(crouch)) * (1f - buckle), st = clamp01(stagger);
        float quiver = st * (0.6f * sin(31f * dw) + 0.4f * sin(47f * dw + 1.3f));
        float side = fallSide >= 0f ? 1f : -1f;
        // These are subtracted from the height animateBody set, so rise, footfall dip and crouch
        // combine.
        dy[BehemothSkeleton.ROOT] -= 150f * sit + 34f * st;
        pitch[BehemothSkeleton.BODY] += 2.5f * sit;              // the body tips forward as it crouches
        roll[BehemothSkeleton.BODY] += 7f * st * staggerSide;    // a hit rolls it toward staggerSide
        // The standing height, sunk by the buckle, blends down to the lying height.
        float belly = dy[BehemothSkeleton.ROOT] - FALL_SAG * buckle;
        // At lie = 1 the root sits at -525 plus the bounce, whatever the standing height was. With
        // belly -100 and lie 0.5 the result is -100 + (-425)·0.5 = -312.5.
        float castY = -525f - belly;
        dy[BehemothSkeleton.ROOT] = belly + castY * lie + FALL_BOUNCE * bounce;
        dx[BehemothSkeleton.ROOT] += side * FALL_SHIFT * lie;  // it comes to rest shifted toward the fall side
        pitch[BehemothSkeleton.BODY] *= 1f - lie;
        // Fully lying gives a roll of 90 degrees toward the fall side. The standing lean FALL_LEAN
        // shows only during the buckle.
        roll[BehemothSkeleton.BODY] = roll[BehemothSkeleton.BODY] * (1f - lie)
                - side * (FALL_LEAN * buckle * (1f - lie) + 90f * lie + FALL_ROCK * bounce);
        // the voice lifts the head a little while lying
        float beat = clamp01(cry) * lie;
        // -- neck and head: their own motion fades as it lies, leaving a slight turn toward the fall side -------
        for (int n = 0; n < BehemothSkeleton.NECK.length; n++) {
            int b = BehemothSkeleton.NECK[n];
            pitch[b] += (n < 3 ? -3f : 0f) * sit - (n < 3 ? 6f : 2f) * st;
            pitch[b] *= 1f - lie;
            yaw[b] = yaw[b] * (1f - lie)
                    + side * (1f * lie - (n < 3 ? 4.5f * beat : 0f) + DEAD_NECK_DROOP * clamp01(dead));
            roll[b] *= 1f - lie;
        }
        pitch[BehemothSkeleton.HEAD] = (pitch[BehemothSkeleton.HEAD] + 1.0f * sit - 12f * st + 2f * quiver) * (1f - lie);
        yaw[BehemothSkeleton.HEAD] = yaw[BehemothSkeleton.HEAD] * (1f - lie) + side * 1f * lie;
        roll[BehemothSkeleton.HEAD] *= 1f - lie;
        // The tail's motion fades as it lies, leaving it turned toward the fall side.
        for (int t = 0; t < BehemothSkeleton.TAIL.length; t++) {
            int b = BehemothSkeleton.TAIL[t];
            pitch[b] = (pitch[b] + 2.0f * sit) * (1f - lie);
            yaw[b] = yaw[b] * (1f - lie) + side * FALL_TAIL_DROOP * lie;
        }

        // -- breathing while lying, stopped by death ---------------------------------------------------------
        float breath = sin(0.3f * dw) * (1f - clamp01(dead));
        sx[BehemothSkeleton.TORSO] += 0.018f * breath * lie;
        sy[BehemothSkeleton.TORSO] += 0.026f * breath * lie;

        // -- death: the body sinks ---------------------------------------------------------------------------
        dy[BehemothSkeleton.ROOT] -= DEAD_SINK * smooth(clamp01(dead));
    }

    /** How far the body has tipped over for a fall amount, 0..1; gathers speed as it goes. */
    public static float lying(float down) {
        // Tipping runs from down 0.25 to 0.85. Squaring makes it accelerate: down 0.55 gives t =
        // 0.5 and a result of 0.25.
        float t = clamp01((down - FALL_TIP_FROM) / (FALL_IMPACT - FALL_TIP_FROM));
        return t * t;
    }

    /** A damped rock after the body lands, zero before {@link #FALL_IMPACT}. */
    public static float rock(float down) {
        if (down <= FALL_IMPACT) return 0f;
        float u = clamp01((down - FALL_IMPACT) / (1f - FALL_IMPACT));
        // One full sine cycle, damped by exp and by (1 - u), so it is zero both at impact and at
        // down = 1. At u = 0.25 it is 1 · e^-0.75 · 0.75 ≈ 0.35.
        return (float) (Math.sin(Math.PI * u * 2.0) * Math.exp(-3.0 * u)) * (1f - u);
    }

    /** How far the legs have gone limp for a fall amount, 0..1. */
    public static float limp(float down) {
        // Zero below down 0.2 and fully limp from 0.7 on.
        return smooth(clamp01((down - 0.2f) / 0.5f));
    }

    private void animateWounds() {
        float t = time;
        float h, g, flash, jolt, skin;
        // Eleven wound slots: 0-5 gill sacs, 6-7 eye clusters, 8 the rift, 9 the wound, 10 rot and
        // pustules. Any non-null wound array must hold at least eleven entries.
        for (int w = 0; w < 11; w++) {
            // showAll forces full health and growth, but flash and flinch still apply.
            h = showAll || health == null ? 1f : clamp01(health[w]);
            g = showAll || growth == null ? 1f : clamp01(growth[w]);
            flash = this.flash == null ? 0f : clamp01(this.flash[w]);
            jolt = this.flinch == null ? 0f : clamp01(this.flinch[w]);
            // Health above zero means the part is intact. At zero it is destroyed, and growth
            // drives its regrowth.
            boolean heal = h > 0f;
            float L = heal ? h : 0f, M = heal ? 0.15f + 0.85f * h : 0.03f + 0.4f * g * g;
            M = heal ? M * flicker(t, w, h) + 1.6f * flash : 0.03f + 0.4f * g * g;
            skin = heal ? 1f - 0.12f * (1f - h) : 0.45f + 0.4f * g;

            if (w < 6) {          // -- gill sacs: shrink with health, regrow with growth --------------------------
                int b = BehemothSkeleton.GILLS[w];
                glow[b] = M; shade[b] = skin;
                if (heal) {
                    float c = 1f - 0.14f * jolt;
                    // Multiplies onto the breathing flare set in animateBody. A destroyed sac
                    // below is overwritten instead, so it does not breathe.
                    sx[b] *= (0.7f + 0.3f * L) * c; sz[b] *= (0.7f + 0.3f * L) * c;
                    sy[b] *= (0.55f + 0.45f * L) * c;
                } else {
                    sx[b] = sz[b] = 0.55f + 0.45f * g;
                    sy[b] = 0.3f + 0.7f * g;
                }
                // tatters hang from a destroyed sac and shrink away as it regrows
                int tz = BehemothSkeleton.GILL_TATTERS[w];
                // A fully destroyed sac with growth 0 hangs its tatters at full size. They shrink
                // to hidden as growth reaches 1, and any healthy sac hides them.
                float shed = showAll ? 1f : heal ? 0f : 1f - g;
                scale(tz, shed);
                pitch[tz] = 9f * sin(1.2f * t + w) + 5f * sin(2.9f * t + 2f * w);
                roll[tz] = 7f * sin(0.9f * t + 2f * w);
            } else if (w < 8) {   // -- eyes: open when whole; shut from index 0 upward as points are taken -------
                int c = w - 6, first = BehemothSkeleton.EYE_CLUSTERS[c][0], n = BehemothSkeleton.EYE_CLUSTERS[c][1];
                float K = heal ? L : g;
                for (int e = 0; e < n; e++) {
                    int b = BehemothSkeleton.EYES[first + e];
                    // The threshold falls with the index, so eye 0 closes first. With n = 4, eye 0
                    // shuts once K drops below 0.75 and eye 3 only at 0. Each eye eases over 0.05
                    // of K.
                    float until = (n - 1f - e) / n;
                    float open = showAll ? 1f : smooth(clamp01((K - until) / 0.05f));
                    if (!heal && g < 1f) open *= 0.6f;   // regrowing eyes stay smaller until fully grown
                    scale(b, open);
                    sy[b] *= 1f - 0.8f * jolt;     // flinch: squeezed shut a moment
                    // Multiplies onto the ember glow from animateBody, so this must run after it.
                    glow[b] *= (heal ? flicker(t, w * 7 + e, h) : 0.5f) * (1f - 0.85f * jolt) + 1.4f * flash;
                }
            } else if (w == 8) {  // -- the rift and its void shards; sealing darkens and shrinks them -------------
                int b = BehemothSkeleton.RIFT;
                float Ns = heal ? clamp01(sealed) : 0f;
                M = M * (1f - 0.9f * Ns) + Ns * (0.05f + 0.04f * sin(0.8f * t) + 0.25f * flash);
                glow[b] = M; shade[b] = 1f - 0.72f * Ns;
                float K = heal ? L : 0.15f + 0.85f * g, F = 1f + 0.10f * jolt * (1f - 0.8f * Ns);
                sx[b] = (0.2f + 0.8f * K) * F; sy[b] = (0.35f + 0.65f * K) * F; sz[b] = 0.7f + 0.3f * K;
                int sh = BehemothSkeleton.VOID_SHARDS;
                glow[sh] = M;
                if (heal) {
                    // below half health the shards shake, harder as health falls
                    float shake = Math.max(0f, 0.5f - h) * 14f;
                    dx[sh] += shake * sin(19f * t); dz[sh] += shake * sin(23f * t + 1f);
                    dy[sh] += shake * 0.5f * sin(17f * t + 2f) + 22f * jolt;
                    float c2 = 0.4f + 0.6f * L;
                    dy[sh] -= 120f * Ns; c2 *= 1f - 0.55f * Ns;
                    sx[sh] = sy[sh] = sz[sh] = c2;
                } else {
                    // regrowing: the shards rise back up and grow
                    dy[sh] -= 150f * (1f - g);
                    float c2 = 0.25f + 0.75f * g; sx[sh] = sy[sh] = sz[sh] = c2;
                }
            } else if (w == 9) {  // -- the wound ----------------------------------------------------------------------
                int b = BehemothSkeleton.WOUND;
                glow[b] = heal ? (0.08f + 0.92f * h) * flicker(t, w, h) + 1.6f * flash : 0.02f + 0.4f * g * g;
                shade[b] = skin;
                dx[b] += 2.5f * jolt * sin(36f * t);  // flinch: it shivers
            } else {              // -- rot lumps and pustules --------------------------------------------------------
                for (int i = 0; i < BehemothSkeleton.ROT.length; i++) { int b = BehemothSkeleton.ROT[i];
                    shade[b] = skin;
                    float c = heal ? (0.88f + 0.12f * L) * (1f + 0.07f * jolt * sin(37f * t + i))
                                   : 0.72f + 0.28f * g;
                    sx[b] = sy[b] = sz[b] = c; }
                for (int i = 0; i < BehemothSkeleton.PUSTULES.length; i++) { int b = BehemothSkeleton.PUSTULES[i];
                    float grow = heal ? (0.3f + 0.7f * L) * (1f + 0.08f * sin(2.1f * t + 1.7f * i)) : g * 0.6f;
                    scale(b, showAll ? 1f : grow);
                    glow[b] = M; }
            }
        }
    }

    /** Swaps closed and open shells with the throat, and empties the throat as it opens. */
    private void animateInside() {
        float open = clamp01(throat);
        boolean hollow = open > 0f;
        // SHELLED may be padded; the loop stops at its first negative entry.
        for (int k = 0; k < BehemothSkeleton.SHELLED.length && BehemothSkeleton.SHELLED[k] >= 0; k++) {
            // The shells swap at any opening above zero, while the plug, tendrils and rings follow
            // the eased amount.
            scale(BehemothSkeleton.SHELL_SHUT[k], !showAll && hollow ? 0f : 1f);
            scale(BehemothSkeleton.SHELL_OPEN[k], !showAll && !hollow ? 0f : 1f);
        }
        // Preview figures also skip the throat emptying and the death dimming of the eyes.
        if (showAll) return;
        float o = smooth(open);
        scale(BehemothSkeleton.THROAT_PLUG, 1f - o);
        // Overrides the wound scale on the shards whenever the throat is open at all.
        if (hollow) scale(BehemothSkeleton.VOID_SHARDS, 0f);
        for (int t : BehemothSkeleton.TENDRILS) scale(t, 1f - o);
        for (int r : BehemothSkeleton.THROAT_RINGS) {
            sx[r] *= 1f + RING_OPEN * o;
            sy[r] *= 1f + RING_OPEN * o;
        }
        // the eyes go out with death
        float out = 1f - 0.95f * smooth(clamp01(dead));
        for (int e : BehemothSkeleton.EYES) glow[e] *= out;
    }

    /** Uniform scale for a bone, snapping it to nothing below a sliver so a gone cluster does not leave a stump. */
    private void scale(int bone, float factor) {
        // Keeps a sliver of scale rather than zero so the matrix never collapses; hidden marks the
        // bone for the caller to skip.
        if (factor < 0.01f) { hidden[bone] = true; factor = 0.01f; }
        sx[bone] = sy[bone] = sz[bone] = factor;
    }

    /** Damage flicker: steady at or above half health, dimming more often and further as health falls. */
    private static float flicker(float t, int seed, float h) {
        if (h >= 0.5f) return 1f;
        // deterministic on/off, biased toward dark as health falls.
        float dark = (0.5f - h) * 1.7f;
        // Steps nine times a second and yields a pseudo-random fraction r that holds steady within
        // each step.
        double n = Math.floor(t * 9.0 + seed * 3.7);
        double r = Math.sin(n * 12.9898 + seed * 78.233) * 43758.5453;
        r -= Math.floor(r);
        // At h = 0 the bone drops to 0.15 about 60% of the steps. At h = 0.25 it drops to 0.575
        // about 30% of them.
        return r < dark * 0.7 ? 1f - dark : 1f;
    }

    /** Lowers the body so no hip stands further from its planted foot than the leg can reach. */
    private void stayWithinReach() {
        if (ankles == null) return;
        // The root and body are posed early here to locate the hips. The main loop poses them
        // again with the lowered height.
        pose(BehemothSkeleton.ROOT);
        pose(BehemothSkeleton.BODY);
        float[] body = matrices[BehemothSkeleton.BODY];
        double reach = 538.0;
        double drop = 0.0;
        for (int leg = 0; leg < 4; leg++) {
            float[] socket = BehemothSkeleton.SOCKETS[leg];
            float socketY = -70f;
            // The hip is the socket at (x, -70, z) in the body frame, taken to the world by the
            // body matrix.
            double hx = body[0] * socket[0] + body[1] * socketY + body[2] * socket[1] + body[3];
            double hy = body[4] * socket[0] + body[5] * socketY + body[6] * socket[1] + body[7];
            double hz = body[8] * socket[0] + body[9] * socketY + body[10] * socket[1] + body[11];
            float[] a = ankles[leg];
            double ox = a[0] - hx;
            double below = hy - a[1];
            double oz = a[2] - hz;
            double d = Math.sqrt(ox * ox + below * below + oz * oz);
            // Only a foot below its hip can pull the body down.
            if (d > reach && below > 1.0) {
                double flat = ox * ox + oz * oz;
                // Lowering the hip by this much puts the foot exactly at reach. A foot straight
                // below at 600 gives 600 - 538 = 62. If the horizontal offset alone exceeds the
                // reach, the hip is dropped to the foot's height.
                double need = below - Math.sqrt(Math.max(0.0, reach * reach - flat));
                drop = Math.max(drop, flat >= reach * reach ? below : need);
            }
        }
        if (drop > 0.0) {
            // Scaled out as the legs go limp, so a falling body is not dragged toward its feet.
            dy[BehemothSkeleton.ROOT] -= (float) drop * (1f - limp(clamp01(down)));
        }
    }

    /** Eye glow: a slow shimmer with an occasional blink. */
    private static float ember(float t, int i) {
        float slow = 0.78f + 0.22f * sin(0.6f * t + i * 2.4f) * sin(0.23f * t + i);
        // This groups as ((i·7) % 11)·1.3, giving each eye its own blink period. Eye 2 gives 9 +
        // 3·1.3 = 12.9 seconds.
        double period = 9.0 + i * 7 % 11 * 1.3;
        double at = (t + i * 3.7) % period;
        double dark = 1.4;
        float out = 1f;
        if (at < dark) {
            double q = at / dark;
            // Within the first 1.4 seconds of each period, the eye fades out over the first
            // quarter, stays dark until 60%, then returns. Squaring leaves a floor of 0.08.
            out = (float) (q < 0.25 ? 1.0 - q / 0.25 : q < 0.6 ? 0.0 : (q - 0.6) / 0.4);
            out = 0.08f + 0.92f * out * out;
        }
        return slow * out;
    }

    /** Blends a foot target toward a limp, stretched-out spot beside the body as the legs give out. */
    private void limpTarget(int leg, float[] target, float limp) {
        float[] body = matrices[BehemothSkeleton.BODY];
        float[] socket = BehemothSkeleton.SOCKETS[leg];
        // Equals (270 + 270) · 0.86, the two leg segments in placeLeg stretched by LIMP_STRETCH.
        // It must follow them if either changes.
        float reach = 464.4f;    // the full leg length, stretched by LIMP_STRETCH
        float lx = socket[0] + (socket[0] > 0f ? 1f : -1f) * 30f;
        float ly = -70f - reach;
        float lz = socket[1] + (leg < 2 ? LIMP_FORE : LIMP_HIND);
        float hx = body[0] * lx + body[1] * ly + body[2] * lz + body[3];
        float hy = body[4] * lx + body[5] * ly + body[6] * lz + body[7];
        float hz = body[8] * lx + body[9] * ly + body[10] * lz + body[11];
        float socketX = socket[0];
        float socketY = -70f;
        float hipY = body[4] * socketX + body[5] * socketY + body[6] * socket[1] + body[7];
        // a hip raised by the body's roll lets its foot sag further down
        float sag = Math.max(0f, hipY - body[7]) / Math.abs(socket[0]);
        hy = Math.max(LIMP_GROUND, hy - LIMP_SAG * clamp01(sag));
        target[0] += (hx - target[0]) * limp;
        target[1] += (hy - target[1]) * limp;
        target[2] += (hz - target[2]) * limp;
        float stand = 94f;
        // The floor blends from the gait's standing height of 94 down to LIMP_GROUND as the leg
        // goes limp.
        target[1] = Math.max(target[1], LIMP_GROUND + (stand - LIMP_GROUND) * (1f - limp));
    }

    /** The body's bump after a footfall: zero at contact, one damped swell, gone after 1.5 seconds. */
    private static float impactOf(float seconds) {
        if (seconds < 0f || seconds > 1.5f) return 0f;
        // Zero at contact and at 1.5 seconds. At 0.75 seconds it is 1 · e^-0.6 ≈ 0.55.
        return (float) (Math.sin(Math.PI * seconds / 1.5) * Math.exp(-seconds * 0.8f));
    }

    /** Solves one leg: splays the hip toward the foot, then bends thigh and shin with two-bone IK. */
    private void placeLeg(int leg) {
        float w = clamp01(walk);
        int hipBone = BehemothSkeleton.HIPS[leg];
        float lift;
        if (ankles != null) {
            target[0] = ankles[leg][0];
            target[1] = ankles[leg][1];
            target[2] = ankles[leg][2];
            if (lifts != null) {
                lift = lifts[leg];
            } else {
                double p = phase + BehemothGait.LEG_OFFSETS[leg];
                p -= Math.floor(p);
                lift = liftOf(p, w);
            }
        } else {
            lift = gait(leg, phase, w, target);
        }
        float limp = limp(clamp01(down));
        if (limp > 0f) {
            limpTarget(leg, target, limp);
            lift *= 1f - limp;
        }
        float[] body = matrices[BehemothSkeleton.BODY];
        float bx = target[0] - body[3];
        float by = target[1] - body[7];
        float bz = target[2] - body[11];
        // Multiplying by the transpose undoes the body rotation only while the body and root carry
        // no scale.
        float lateral = body[0] * bx + body[4] * by + body[8] * bz - BehemothSkeleton.SOCKETS[leg][0];
        float below = -70f - (body[1] * bx + body[5] * by + body[9] * bz);
        // The max(1, ·) keeps the splay from flipping when the foot is level with or above the
        // socket.
        float splay = (float) Math.toDegrees(Math.atan2(lateral, Math.max(1f, below)));
        // Subtracting the bind roll makes the hip's absolute roll equal the splay.
        roll[hipBone] = splay - BehemothSkeleton.bone(hipBone).roll;
        pose(hipBone);
        float[] hip = matrices[hipBone];
        float rx = target[0] - hip[3];
        float ry = target[1] - hip[7];
        float rz = target[2] - hip[11];
        // The target in the hip's y-z plane, where the two-bone solve happens.
        float ty = hip[1] * rx + hip[5] * ry + hip[9] * rz;
        float tz = hip[2] * rx + hip[6] * ry + hip[10] * rz;
        double d = Math.sqrt(tz * tz + ty * ty);
        double l1 = 270.0;
        double l2 = 270.0;
        // Keeps the distance within [1, 539.5], so both acos arguments stay valid and the knee
        // never locks straight.
        d = Math.max(Math.abs(l1 - l2) + 1.0, Math.min(l1 + l2 - 0.5, d));
        double toward = Math.atan2(-tz, -ty);
        // Law of cosines. At d = 270√2 ≈ 381.8 this gives 45 degrees at the hip and 90 at the
        // knee, so a bend of 90.
        double atHip = Math.acos(clampD((l1 * l1 + d * d - l2 * l2) / (2.0 * l1 * d)));
        double atKnee = Math.acos(clampD((l1 * l1 + l2 * l2 - d * d) / (2.0 * l1 * l2)));
        double bend = Math.PI - atKnee;
        double thigh;
        double shin;
        // Decides which way the knee points; the thigh and shin signs flip together.
        if (BehemothSkeleton.KNEE_FORWARD[leg]) {
            thigh = toward - atHip;
            shin = bend;
        } else {
            thigh = toward + atHip;
            shin = -bend;
        }
        float thighDeg = (float) Math.toDegrees(thigh);
        float shinDeg = (float) Math.toDegrees(shin);
        pitch[BehemothSkeleton.THIGHS[leg]] = thighDeg;
        pitch[BehemothSkeleton.SHINS[leg]] = shinDeg;
        // the cannon stays upright while standing and hangs loose as the leg goes limp
        float bodyTilt = pitch[BehemothSkeleton.BODY];
        float firm = 1f - limp;
        // Cancels the body, thigh and shin pitch while firm, then eases to a fixed hang as the leg
        // goes limp.
        pitch[BehemothSkeleton.CANNONS[leg]] = -(bodyTilt + thighDeg + shinDeg) * firm
                + (BehemothSkeleton.KNEE_FORWARD[leg] ? -LIMP_CANNON : LIMP_CANNON) * limp;
        roll[BehemothSkeleton.CANNONS[leg]] = -(splay + roll[BehemothSkeleton.BODY]) * firm;
        float curl = lying(clamp01(down));
        pitch[BehemothSkeleton.FEET[leg]] = 18f * lift + LIMP_FOOT * curl;
        for (int toe = 0; toe < 4; toe++) {
            pitch[BehemothSkeleton.TOES[leg][toe]] = 26f * lift + (toe % 2 == 0 ? 3f : -2f) + LIMP_TOES * curl;
        }
    }

    /** Built-in gait: writes the foot position for a leg into {@code out} and returns its lift. */
    public static float gait(int leg, double phase, float walk, float[] out) {
        float[] socket = BehemothSkeleton.SOCKETS[leg];
        // Each leg runs the stride with its own offset.
        double p = phase + BehemothGait.LEG_OFFSETS[leg];
        p -= Math.floor(p);
        float stance = 150f;
        float along;
        if (p < BehemothGait.STANCE) {
            // The foot slides back linearly from +75 to -75 over the first three quarters (0.375
            // gives 0), then swings forward eased.
            along = (float) (stance * (0.5 - p / BehemothGait.STANCE));
        } else {
            double q = (p - BehemothGait.STANCE) / 0.25;
            along = (float) (stance * (-0.5 + smoothD(q)));
        }
        float lift = liftOf(p, clamp01(walk));
        out[0] = socket[0] + (socket[0] > 0f ? 1f : -1f) * BehemothGait.FOOT_SPREAD;
        // The standing foot height is 94; a full lift raises it by 64.
        out[1] = 94f + BehemothGait.LIFT * lift;
        out[2] = socket[1] + along;
        return lift;
    }

    /** Foot lift over the last quarter of the stride, scaled by how much it is walking. */
    private static float liftOf(double p, float w) {
        if (p < BehemothGait.STANCE) return 0f;
        double q = (p - BehemothGait.STANCE) / 0.25;
        // Smoothstep of walk: 0.5 walk gives half the lift.
        float ease = w * w * (3f - 2f * w);
        return (float) Math.sin(Math.PI * q) * ease;
    }

    private static float petal(float open, float delay) {
        // The delay must be below 1, or this divides by zero.
        float k = clamp01((clamp01(open) - delay) / (1f - delay));
        return smooth(k);
    }

    private final float[] steerWay = new float[3];
    private final float[] tailAim = new float[3];
    private final float[] turned = new float[2];

    /** Turns one tail bone so the chain bends toward {@link #tailTarget}. */
    private void placeTail(int t, float tip) {
        int bone = BehemothSkeleton.TAIL[t];
        var b = BehemothSkeleton.bone(bone);
        // Where this link stands, from the parent's finished matrix.
        float[] at = matrices[b.parent];
        float px = at[0] * b.px + at[1] * b.py + at[2] * b.pz + at[3];
        float py = at[4] * b.px + at[5] * b.py + at[6] * b.pz + at[7];
        float pz = at[8] * b.px + at[9] * b.py + at[10] * b.pz + at[11];

        // Length of tail left from this link to the tip.
        float reach = (BehemothSkeleton.TAIL.length - 1 - t) * 74f - -96f;
        float tx = tailTarget[0], ty = tailTarget[1], tz = tailTarget[2];
        // The aim is fixed at the first link; a target closer than 300 is pushed out to that distance.
        if (t == 0) {
            float ax = tx - px, ay = ty - py, az = tz - pz;
            float ah = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            float hold = 300f;
            if (ah < hold) {
                // A target on the link itself gets an aim 300 along -z.
                float s = ah < 1e-3f ? 0f : hold / ah;
                tailAim[0] = ah < 1e-3f ? px : px + ax * s;
                tailAim[1] = ah < 1e-3f ? py : py + ay * s;
                tailAim[2] = ah < 1e-3f ? pz - hold : pz + az * s;
            } else {
                tailAim[0] = tx; tailAim[1] = ty; tailAim[2] = tz;
            }
        }
        arc(px, py, pz, tailAim, reach, tailSide, steerWay);
        steerWay[0] = -steerWay[0];
        steerWay[1] = -steerWay[1];
        steerWay[2] = -steerWay[2];

        float cpitch = b.pitch + pitch[bone], cyaw = b.yaw + yaw[bone];
        // at most 70 degrees per link
        float[] set = turn(at, cpitch, cyaw, steerWay, tip, 70f);
        // The result is stored as a delta from the bind pose, like every other joint.
        pitch[bone] = set[0] - b.pitch;
        yaw[bone] = set[1] - b.yaw;
    }

    /**
     * The starting direction of a circular arc of length {@code reach} from {@code (ox, oy, oz)} that ends at
     * {@code to}, bent upward or, when the target is straight above or below, toward {@code side}. A target at or
     * beyond the reach gives the straight direction.
     */
    private static void arc(float ox, float oy, float oz, float[] to, float reach, float side, float[] out) {
        float dx = to[0] - ox, dy = to[1] - oy, dz = to[2] - oz;
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Without a usable chord the arc points straight up.
        if (d < 1e-3f) { out[0] = 0; out[1] = 1; out[2] = 0; return; }
        dx /= d; dy /= d; dz /= d;
        // Within 0.1% of reach, no bend is needed.
        if (d >= reach * 0.999f) { out[0] = dx; out[1] = dy; out[2] = dz; return; }

        // Solve the half-angle of the arc from arc length / chord = a / sin(a), by bisection.
        double q = reach / d, lo = 1e-4, hi = 2.9;
        // Past about 12.1 (2.9 / sin 2.9), the half-angle is held at 2.9 rad. Otherwise 24
        // halvings narrow it to about 2e-7 rad.
        if (hi / Math.sin(hi) <= q) lo = hi;
        else for (int i = 0; i < 24; i++) {
            double m = (lo + hi) * 0.5;
            if (m / Math.sin(m) < q) lo = m; else hi = m;
        }

        // The bend direction: world up with the chord direction removed, or the side axis when the chord is
        // close to vertical.
        float bx = -dy*dx, by0 = 1f-dy*dy, bz = -dy*dz;
        float bl = (float) Math.sqrt(bx*bx + by0*by0 + bz*bz);
        // A length below 0.1 means the chord is within about 6 degrees of vertical. World up no
        // longer gives a stable bend direction there.
        if (bl < 1e-1f) {
            bx = side;
            by0 = 0f;
            bz = 0f;
            float dot = bx*dx;
            bx -= dot*dx;
            by0 -= dot*dy;
            bz -= dot*dz;
            bl = Math.max(1e-3f, (float) Math.sqrt(bx*bx + by0*by0 + bz*bz));
        }
        float du = (float) Math.cos(lo), dv = (float) Math.sin(lo);
        out[0] = du*dx + dv*bx/bl;
        out[1] = du*dy + dv*by0/bl;
        out[2] = du*dz + dv*bz/bl;
    }

    /**
     * Turns a bone's axis, (sin yaw·cos pitch, −sin pitch, cos yaw·cos pitch) in its parent's frame, toward a world
     * direction by {@code carry} of the angle between them, at most {@code budget} degrees. Returns the new pitch
     * and yaw in degrees, in a shared array.
     */
    private float[] turn(float[] at, float pitch, float yaw, float[] way, float carry, float budget) {
        double pr = Math.toRadians(pitch), yr = Math.toRadians(yaw);
        double tx = Math.sin(yr) * Math.cos(pr), ty = -Math.sin(pr), tz = Math.cos(yr) * Math.cos(pr);

        // The direction to turn onto, in the parent's frame.
        double ux = column(at, 0, way), uy = column(at, 1, way), uz = column(at, 2, way);
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        turned[0] = pitch; turned[1] = yaw;
        // A zero direction leaves pitch and yaw unchanged.
        if (ul < 1e-6) return turned;
        ux /= ul; uy /= ul; uz /= ul;

        double dot = Math.max(-1, Math.min(1, tx * ux + ty * uy + tz * uz));
        double angle = Math.acos(dot);
        double step = Math.min(angle * carry, Math.toRadians(budget));
        if (step < 1e-5) return turned;

        // Rotate the axis toward the target in their common plane, then read it back as pitch and yaw.
        double ex = ux - dot * tx, ey = uy - dot * ty, ez = uz - dot * tz;
        double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
        // A target exactly opposite has no unique turning plane, so the bone is left as it is.
        if (el < 1e-6) return turned;
        ex /= el; ey /= el; ez /= el;

        double c = Math.cos(step), s = Math.sin(step);
        double wx = tx * c + ex * s, wy = ty * c + ey * s, wz = tz * c + ez * s;
        // This inverts the axis formula above.
        turned[0] = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -wy))));
        turned[1] = (float) Math.toDegrees(Math.atan2(wx, wz));
        // The same array comes back from every call; read it before calling turn again.
        return turned;
    }

    private static double column(float[] m, int c, float[] v) {
        double x = m[c], y = m[4 + c], z = m[8 + c];
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1e-9 ? 0 : (x * v[0] + y * v[1] + z * v[2]) / l;
    }

    /** A bone-local transform (scale, rotation from yaw, pitch and roll, then translation), row-major 3×4. */
    private static void local(float tx, float ty, float tz, float pitchDeg, float yawDeg, float rollDeg,
                              float qx, float qy, float qz, float[] m) {
        double p = Math.toRadians(pitchDeg), y = Math.toRadians(yawDeg), r = Math.toRadians(rollDeg);
        double cp = Math.cos(p), sp = Math.sin(p), cy = Math.cos(y), sy = Math.sin(y), cr = Math.cos(r), sr = Math.sin(r);
        // The third column is the bone's axis (sin yaw·cos pitch, −sin pitch, cos yaw·cos pitch),
        // the one turn() steers.
        double m00 = cy * cr + sy * sp * sr, m01 = -cy * sr + sy * sp * cr, m02 =  sy * cp;
        double m10 = cp * sr,               m11 =  cp * cr,                 m12 = -sp;
        double m20 = -sy * cr + cy * sp * sr, m21 =  sy * sr + cy * sp * cr, m22 = cy * cp;
        // Scale multiplies the columns, so it stretches the bone's own axes before rotation.
        m[0] = (float)(m00 * qx); m[1] = (float)(m01 * qy); m[2] = (float)(m02 * qz); m[3] = tx;
        m[4] = (float)(m10 * qx); m[5] = (float)(m11 * qy); m[6] = (float)(m12 * qz); m[7] = ty;
        m[8] = (float)(m20 * qx); m[9] = (float)(m21 * qy); m[10] = (float)(m22 * qz); m[11] = tz;
    }

    /** Row-major 3×4 · 3×4 composition: the rotation columns transform the point, the translation adds. */
    static void multiply(float[] a, float[] b, float[] out) {
        for (int i = 0; i < 3; i++) {
            float a0 = a[4 * i], a1 = a[4 * i + 1], a2 = a[4 * i + 2], at = a[4 * i + 3];
            // Treats both as 4x4 with an implied bottom row of 0 0 0 1. out may be a but not b,
            // since b's rows are read after out's first row is written.
            out[4 * i]     = a0 * b[0] + a1 * b[4] + a2 * b[8];
            out[4 * i + 1] = a0 * b[1] + a1 * b[5] + a2 * b[9];
            out[4 * i + 2] = a0 * b[2] + a1 * b[6] + a2 * b[10];
            out[4 * i + 3] = a0 * b[3] + a1 * b[7] + a2 * b[11] + at;
        }
    }

    private static float sin(float a) { return (float) Math.sin(a); }

    private static float clamp01(float v) { return v < 0 ? 0 : Math.min(1, v); }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(hi, v); }

    private static double clampD(double v) { return v < -1 ? -1 : Math.min(1, v); }

    /** Smoothstep: slow at both ends, so movement begins and ends gently. */
    private static float smooth(float v) { return v * v * (3f - 2f * v); }

    private static double smoothD(double v) { return v * v * (3 - 2 * v); }
}
