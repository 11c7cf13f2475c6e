package com.welnorex.divinity.entity.behemoth;

import java.util.Random;

/**
 * Steers a giant: the body turning gradually towards its destination or foe, its speed
 * easing up and down, and the head looking about on its own.
 */
public final class BehemothDrive {
    /**
     * Degrees per tick. Turn rate builds up by at most TURN_ACCELERATION a tick, so going from
     * still to MAX_TURN takes 120 ticks.
     */
    public static final float MAX_TURN = 0.06F;
    private static final float TURN_ACCELERATION = 0.0005F;
    private static final double ACCELERATION = 0.02;
    /**
     * Pivoting starts past 70 degrees off and ends only under 18. The gap stops it flickering on
     * and off near a single threshold.
     */
    private static final float PIVOT_FROM = 70.0F;
    private static final float PIVOT_UNTIL = 18.0F;

    public float yaw;
    public float turn;
    public double speed;

    /** Head angles relative to the body; they ease towards the wanted ones each tick. */
    public float lookYaw;

    public float lookPitch;
    public boolean crying;
    public boolean fighting;

    /** Overrides the crying face. */
    public boolean vomiting;

    public boolean hasFoe;

    public double foeX;
    public double foeZ;

    private boolean pivoting;
    private float lookYawWanted;
    private float lookPitchWanted;
    private int lookTimer;
    /** Ticks left of a long idle gaze; -1 when there is none. */
    private int sniffTimer = -1;

    public boolean pivoting() {
        return pivoting;
    }

    /** Makes it turn in place before walking on. */
    public void pivot() {
        pivoting = true;
    }

    public float aimYaw;

    public float aimPitch;

    /** Advances heading, speed and head look by one tick. */
    public void tick(double x, double z, boolean going, double tx, double tz, double full, Random random) {
        double wantedSpeed = 0.0;
        float wantedTurn = 0.0F;
        if (vomiting) {
            pivoting = false;
            sniffTimer = -1;
            wantedTurn = faceTurn(x, z);
            lookYawWanted = clamp(aimYaw, -55.0F, 55.0F);
            lookPitchWanted = clamp(aimPitch, -40.0F, 45.0F);
        } else if (crying) {
            // Holds still and looks down; a turn towards a foe already under way carries on.
            pivoting = false;
            lookYawWanted = 0.0F;
            lookPitchWanted = -8.0F;
            sniffTimer = -1;
            // facing is left from earlier ticks, so a crying giant carries on only with a turn
            // faceTurn had already started.
            if (fighting && hasFoe && facing) {
                wantedTurn = faceTurn(x, z);
            }
        } else if (fighting) {
            pivoting = false;
            sniffTimer = -1;
            if (hasFoe) {
                wantedTurn = faceTurn(x, z);
                lookYawWanted = clamp(aimYaw, -55.0F, 55.0F);
                lookPitchWanted = clamp(aimPitch, -60.0F, 30.0F);
            } else {
                lookYawWanted = 0.0F;
                lookPitchWanted = 4.0F;
            }
        } else if (going) {
            // Yaw 0 faces +z and positive yaw turns towards -x, matching the rotation in
            // BehemothFeet.homeAt.
            float toward = (float) Math.toDegrees(Math.atan2(-(tx - x), tz - z));
            float error = wrap(toward - yaw);
            float size = Math.abs(error);
            if (size > PIVOT_FROM) {
                pivoting = true;
            } else if (size < PIVOT_UNTIL) {
                pivoting = false;
            }
            // Proportional, so a small correction is a small turn rather than a sawtooth.
            wantedTurn = clamp(error * 0.0045F, -MAX_TURN, MAX_TURN);
            if (pivoting) {
                // It faces the destination before it takes a step, turning slowly while
                // it is still moving fast.
                wantedSpeed = 0.0;
                // Past 35% of full speed it turns at only 30% of the wanted rate while it brakes.
                if (speed > full * 0.35) {
                    wantedTurn *= 0.3F;
                }
            } else {
                // 30 degrees off gives half of full speed. From 42 degrees on it never drops below
                // 0.3 of full.
                wantedSpeed = full * clamp(1.0F - size / 60.0F, 0.3F, 1.0F);
            }
            // The head leads the turn.
            lookYawWanted = clamp(-error * 0.7F, -40.0F, 40.0F);
            lookPitchWanted = pivoting ? 4.0F : 0.0F;
            sniffTimer = -1;
        } else {
            pivoting = false;
            idle(random);
        }

        // Only the rate of turning is eased. yaw itself always moves by the current turn.
        turn += clamp(wantedTurn - turn, -TURN_ACCELERATION, TURN_ACCELERATION);
        yaw = wrap(yaw + turn);

        if (speed < wantedSpeed) {
            speed = Math.min(wantedSpeed, speed + ACCELERATION);
        } else if (speed > wantedSpeed) {
            // These states brake five times harder, at 0.1 a tick.
            speed = Math.max(wantedSpeed,
                speed - ACCELERATION * ((crying || fighting || vomiting) ? 5.0 : 1.0));
        }

        // The head follows faster while fighting or vomiting.
        lookYaw += (lookYawWanted - lookYaw) * ((fighting || vomiting) ? 0.05F : 0.02F);
        lookPitch += (lookPitchWanted - lookPitch) * ((fighting || vomiting) ? 0.04F : 0.015F);
    }

    /**
     * Turns towards the foe once it is more than 45 degrees off, and keeps turning until
     * it is within 12.
     */
    private float faceTurn(double x, double z) {
        float toward = (float) Math.toDegrees(Math.atan2(-(foeX - x), foeZ - z));
        float error = wrap(toward - yaw);
        if (Math.abs(error) > 45.0F) {
            facing = true;
        } else if (Math.abs(error) < 12.0F) {
            facing = false;
        }
        return facing ? clamp(error * 0.0045F, -MAX_TURN, MAX_TURN) : 0.0F;
    }

    /**
     * Kept between ticks, giving faceTurn its 45/12 hysteresis.
     */
    private boolean facing;

    /** At idle it turns its head to look about. */
    private void idle(Random random) {
        // While a long gaze runs nothing else is picked. When it ends the head levels its pitch
        // but keeps its yaw, and the next look waits 120 to 279 ticks.
        if (sniffTimer > 0) {
            --sniffTimer;
            if (sniffTimer == 0) {
                sniffTimer = -1;
                lookPitchWanted = 0.0F;
                lookTimer = 120 + random.nextInt(160);
            }
            return;
        }
        // lookTimer starts at 0, so the first idle tick picks a look at once. Outside idle it is
        // left alone and resumes counting later.
        if (--lookTimer <= 0) {
            if (random.nextInt(4) == 0) {
                // Now and then a long gaze, otherwise a short glance.
                sniffTimer = 220 + random.nextInt(160);
                lookPitchWanted = 26.0F + random.nextFloat() * 10.0F;
                lookYawWanted = (random.nextFloat() - 0.5F) * 30.0F;
            } else {
                lookYawWanted = (random.nextFloat() - 0.5F) * 70.0F;
                lookPitchWanted = (random.nextFloat() - 0.3F) * 10.0F;
                lookTimer = 160 + random.nextInt(200);
            }
        }
    }

    /**
     * Returns a value in [-180, 180). Java's % keeps the sign of the dividend, so -190 gives 170
     * and 190 gives -170.
     */
    private static float wrap(float angle) {
        angle %= 360.0F;
        if (angle >= 180.0F) {
            angle -= 360.0F;
        }
        if (angle < -180.0F) {
            angle += 360.0F;
        }
        return angle;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
