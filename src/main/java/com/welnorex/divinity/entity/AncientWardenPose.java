/*
 * Computes a keyframed body pose from an action number and an elapsed tick count. sample clears
 * every field, then one switch branch fills joint angles and body offsets from curves built with
 * track. track interpolates (x, y) keyframe pairs through the smoothstep in smooth. Callers read
 * the public fields after sample, so one instance is reused mutable state. Static helpers also
 * give a grasp rib curve, a smoothed fist-to-chest anchor, and a ring segment count with a
 * repeating pattern of gap segments.
 */
package com.welnorex.divinity.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AncientWardenPose {
    public static final double UNIT = 7.0D / 16.0D;
    public static final double CHEST_HEIGHT = 10.28125D;
    public static final double CHEST_FORWARD = 1.8375000000000001D;
    public static final double MOUTH_HEIGHT = 16.625D;
    public static final double HIP = 5.6875D;
    /**
     * Full sink value: action 6 holds it, action 5 sinks toward it, and actions 7 and 13 rise out
     * of it.
     */
    public static final float BURIED = 23.5F;

    public float rArmX;
    public float rArmY;
    public float rArmZ;
    public float lArmX;
    public float lArmY;
    public float lArmZ;
    public float rLegX;
    public float lLegX;
    public float headX;
    public float headZ;

    public float lean;
    public float sink;
    public float shift;
    public float ribs;
    public float tremble;
    public float glow;
    public float arms;
    public float weight;

    /**
     * Resets every field to its rest value and returns this for chaining; arms is the only field
     * whose rest value is 1 rather than 0.
     */
    public AncientWardenPose clear() {
        this.rArmX = this.rArmY = this.rArmZ = 0.0F;
        this.lArmX = this.lArmY = this.lArmZ = 0.0F;
        this.rLegX = this.lLegX = 0.0F;
        this.headX = this.headZ = 0.0F;
        this.lean = this.sink = this.shift = 0.0F;
        this.ribs = this.tremble = this.glow = 0.0F;
        this.arms = 1.0F;
        this.weight = 0.0F;
        return this;
    }

    /**
     * Because clear runs first, each branch only assigns the fields it animates and the rest stay
     * at rest values. An unknown action returns false and leaves the pose cleared.
     */
    public boolean sample(int action, float t, int phase, int sonicCharge) {
        clear();

        switch (action) {
            case 1: {
                // Ramps 0 to 1 over ticks 0 to 10, holds to 66, fades to 0 by 80; at t=5
                // smoothstep gives 0.5, so ribs is 0.225 and tremble 0.15.
                float triumph = track(t, 0.0F, 0.0F, 10.0F, 1.0F, 66.0F, 1.0F, 80.0F, 0.0F);
                this.arms = 0.0F;
                this.ribs = triumph * 0.45F;
                this.glow = triumph;
                this.tremble = triumph * 0.30F;
                return true;
            }

            case 2: {
                int land = 19;
                // Jaw overshoots to 1.08 at tick 16 before snapping shut at 19; at t=16 relax is
                // still 0, so both arm X values reach -3.132.
                float jaw = track(t, 0.0F, 0.0F, 12.0F, 1.0F, land - 3, 1.08F, land, 0.0F,
                        30.0F, 0.0F, 36.0F, 0.0F);
                float relax = track(t, land - 3, 0.0F, land, 1.0F, land + 10, 1.0F, 36.0F, 0.0F);
                this.rArmX = this.lArmX = -jaw * 2.90F - relax * 0.75F;
                this.rArmZ = jaw * 0.25F;
                this.lArmZ = -jaw * 0.25F;
                this.lean = -jaw * 10.0F + relax * 34.0F;
                this.sink = relax * 2.2F;
                this.headX = -jaw * 0.35F + relax * 0.4F;
                // Tremble stops at landing even though jaw may still be nonzero afterward.
                this.tremble = t < land ? jaw * 0.35F : 0.0F;
                this.glow = Math.max(jaw, relax) * 0.60F;
                return true;
            }

            case 3: {
                // The raise hold is tied to the tentacle duration so the pose drops back over the
                // last 12 ticks of that duration.
                int duration = AncientGiantWardenEntity.tentacleTotalTicks(phase);
                float raise = track(t, 0.0F, 0.0F, 12.0F, 1.0F, duration - 12, 1.0F, duration, 0.0F);
                // The last key is held for every later tick, so slam stays at 0.85 after tick 20.
                float slam = track(t, 10.0F, 0.0F, 14.0F, 1.0F, 20.0F, 0.85F);
                this.rArmX = this.lArmX = -raise * 0.85F - slam * 0.15F;
                this.rArmZ = raise * 0.12F;
                this.lArmZ = -raise * 0.12F;
                this.lean = raise * 36.0F;
                this.sink = raise * 3.2F + slam * 0.6F;
                this.headX = -raise * 0.25F;
                this.rLegX = -raise * 0.50F;
                this.lLegX = raise * 0.35F;
                this.tremble = raise * 0.40F;
                this.glow = raise;
                return true;
            }

            case 4: {
                int lunge = 18;
                int fling = 56;
                int settle = 72;
                float reach = track(t, 0.0F, 0.0F, 10.0F, 1.0F, lunge + 4, 1.0F,
                        lunge + 14, 0.30F, fling - 4, 0.0F, settle, 0.0F);
                float pull = track(t, lunge + 6, 0.0F, lunge + 16, 1.0F, fling - 6, 1.0F,
                        fling - 2, 0.0F, settle, 0.0F);
                float slam = track(t, fling - 8, 0.0F, fling - 2, 1.0F, fling + 4, 1.0F,
                        fling + 10, 0.0F);

                this.rArmX = -reach * 0.85F - pull * 1.35F - slam * 1.25F;
                this.rArmZ = reach * 0.10F - pull * 0.35F - slam * 0.55F;
                this.lArmX = -reach * 0.25F - pull * 0.40F - slam * 1.25F;
                this.lArmZ = pull * 0.25F + slam * 0.55F;
                this.lean = reach * 28.0F + pull * 6.0F - slam * 8.0F;
                this.sink = reach * 2.2F;
                // ribs must be assigned before the headX and glow lines below, which read
                // this.ribs.
                this.ribs = graspRibs(t);
                this.headX = -this.ribs * 0.45F + slam * 0.20F;
                this.tremble = pull * 0.35F + slam * 0.60F;
                this.glow = Math.max(reach * 0.50F, Math.max(pull, this.ribs));
                return true;
            }

            case 5: {
                // slump reaches 1 at tick 20, and sink uses its square for a slow start: at t=10
                // slump is 0.5 and sink is 5.875.
                float slump = Mth.clamp(t / 20.0F, 0.0F, 1.0F);
                // The sine swings the two arms in opposite directions around -1.10.
                float hope = Mth.sin(t * 0.90F);
                this.rArmX = -1.10F + hope * 0.45F;
                this.lArmX = -1.10F - hope * 0.45F;
                this.rArmZ = 0.20F;
                this.lArmZ = -0.20F;
                this.lean = 30.0F + slump * 10.0F;
                this.sink = BURIED * slump * slump;
                this.headX = 0.35F;
                this.tremble = 0.50F;
                this.glow = 0.60F;
                return true;
            }

            case 6: {
                // Static fully sunk pose that ignores t.
                this.sink = BURIED;
                this.lean = 40.0F;
                this.lArmX = this.rArmX = -1.40F;
                return true;
            }

            case 7: {
                int burst = 14;
                // surge overshoots to 1.04 before settling at 1; the clamp keeps sink from going
                // negative during that overshoot.
                float surge = track(t, burst, 0.0F, burst + 8, 1.04F, burst + 12, 1.0F);
                this.sink = BURIED * (1.0F - Mth.clamp(surge, 0.0F, 1.0F));
                // jawOpen is 1 from the first tick, holds to tick 20, then closes by tick 30.
                float jawOpen = track(t, 0.0F, 1.0F, burst + 6, 1.0F, burst + 16, 0.0F);
                this.rArmX = this.lArmX = -jawOpen * 2.70F;
                this.rArmZ = jawOpen * 0.30F;
                this.lArmZ = -jawOpen * 0.30F;
                this.lean = -jawOpen * 8.0F;
                this.headX = -jawOpen * 0.40F;
                this.tremble = t < burst ? 0.0F : jawOpen * 0.40F;
                this.glow = jawOpen;
                return true;
            }

            case 8: {
                int windup = sonicCharge;
                int blastEnd = AncientGiantWardenEntity.sonicTotalTicks(phase, windup);
                // Brace peaks two ticks before the windup ends, then drops to a low hold that
                // reaches 0 at blastEnd.
                float brace = track(t, 0.0F, 0.0F, windup - 2, 1.0F, windup, 0.20F,
                        blastEnd - 6, 0.15F, blastEnd, 0.0F);
                float flash = track(t, windup - 1, 0.0F, windup + 1, 1.0F,
                        windup + 8, 0.60F, blastEnd, 0.0F);
                // Phase 3 and above add two more flash pulses, at windup plus 9 and plus 17.
                // Combining them with max means they can only raise flash, never cut the main
                // curve.
                if (phase >= 3) {
                    flash = Math.max(flash, track(t, windup + 7, 0.0F, windup + 9, 0.8F,
                            windup + 14, 0.40F));
                    flash = Math.max(flash, track(t, windup + 15, 0.0F, windup + 17, 0.8F,
                            windup + 24, 0.30F, blastEnd, 0.0F));
                }
                this.rArmX = this.lArmX = brace * 0.70F - flash * 0.35F;
                this.rArmZ = brace * 0.50F + flash * 0.30F;
                this.lArmZ = -brace * 0.50F - flash * 0.30F;
                this.lean = -brace * 14.0F + flash * 22.0F;
                this.headX = -brace * 0.50F + flash * 0.30F;
                this.ribs = brace * 0.20F;
                this.tremble = brace * 0.60F;
                this.glow = Math.max(brace, flash);
                return true;
            }

            case 9: {
                int swing = 14;
                // raise peaks at tick 11 and is gone by 14, exactly as press reaches 1, handing
                // the arms from the lift to the press.
                float raise = track(t, 0.0F, 0.0F, swing - 3, 1.0F, swing, 0.0F);
                float press = track(t, swing - 3, 0.0F, swing, 1.0F, swing + 8, 1.0F,
                        30.0F, 0.0F);
                this.rArmX = -raise * 2.40F - press * 0.80F;
                this.lArmX = -raise * 0.30F - press * 0.80F;
                this.lArmZ = -press * 0.20F;
                this.lean = -raise * 6.0F + press * 30.0F;
                this.sink = press * 1.6F;
                this.headX = -raise * 0.30F + press * 0.30F;
                this.glow = Math.max(raise, press) * 0.70F;
                return true;
            }

            case 10: {
                int hands = 20;
                int seal = 120;
                int release = 136;
                // Hands come together by tick 20, hold until 120, and part by 136. This is the
                // only action that sets arm Y.
                float between = track(t, 0.0F, 0.0F, hands, 1.0F, seal, 1.0F, release, 0.0F);
                this.rArmX = -between * 0.55F;
                this.lArmX = -between * 0.55F;
                this.rArmZ = between * 1.25F;
                this.lArmZ = -between * 1.25F;
                this.rArmY = -between * 0.30F;
                this.lArmY = between * 0.30F;
                this.lean = -between * 12.0F;
                this.headX = -between * 0.55F;
                // Ribs follow the same rise but fall by tick 128, earlier than between.
                this.ribs = track(t, 0.0F, 0.0F, hands, 1.0F, seal, 1.0F, seal + 8, 0.0F);
                this.tremble = between * 0.50F;
                this.glow = 1.0F;
                return true;
            }

            case 11: {
                // No glow is set, so it stays at 0 throughout this action.
                float swallow = track(t, 0.0F, 0.0F, 5.0F, 1.0F, 32.0F, 1.0F, 40.0F, 0.0F);
                this.rArmX = this.lArmX = -swallow * 0.35F;
                this.rArmZ = swallow * 0.15F;
                this.lArmZ = -swallow * 0.15F;
                this.lean = swallow * 32.0F;
                this.sink = swallow * 3.0F;
                this.headX = swallow * 0.70F;
                this.rLegX = -swallow * 0.60F;
                this.lLegX = swallow * 0.40F;
                this.tremble = swallow * 0.80F;
                return true;
            }

            case 12: {
                int drop = 22;
                int stomp = 104;
                // up peaks at tick 16 and ends at 22 as down reaches 1; down then holds until 90
                // and fades out by 104.
                float up = track(t, 0.0F, 0.0F, drop - 6, 1.0F, drop, 0.0F);
                float down = track(t, drop - 6, 0.0F, drop, 1.0F, stomp - 14, 1.0F, stomp, 0.0F);
                this.rArmX = this.lArmX = -up * 2.90F - down * 0.70F;
                this.rArmZ = up * 0.30F + down * 0.10F;
                this.lArmZ = -up * 0.30F - down * 0.10F;
                this.lean = -up * 12.0F + down * 42.0F;
                this.sink = down * 3.6F;
                this.headX = -up * 0.50F - down * 0.30F;
                this.rLegX = -down * 0.50F;
                this.lLegX = down * 0.40F;
                this.ribs = down * 0.35F;
                this.tremble = down * 0.70F;
                this.glow = 1.0F;
                return true;
            }

            case 13: {
                // well creeps to 0.12 over the first 10 ticks, then rises to 1 by 46, so sink and
                // lean ease from fully sunk to 0.
                float well = track(t, 0.0F, 0.0F, 10.0F, 0.12F, 46.0F, 1.0F);
                this.sink = BURIED * (1.0F - well);
                // gather starts at 0.6 rather than 0, so the arms are already partly raised on the
                // first tick.
                float gather = track(t, 0.0F, 0.60F, 18.0F, 1.0F, 40.0F, 1.0F, 56.0F, 0.0F);
                this.rArmX = -gather * 2.60F + Mth.sin(t * 0.35F) * 0.60F * gather;
                this.lArmX = -gather * 2.60F - Mth.sin(t * 0.35F) * 0.60F * gather;
                this.rArmZ = gather * 0.35F;
                this.lArmZ = -gather * 0.35F;
                this.lean = 18.0F * (1.0F - well);
                this.headX = -gather * 0.50F;
                this.tremble = gather * 0.50F;
                this.glow = 1.0F;
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Rises from tick 38 to 50, holds to 58, and is gone by 61, around the grasp timing in action
     * 4.
     */
    public static float graspRibs(float ticks) {
        int seen = 56;
        return track(ticks, seen - 18, 0.0F, seen - 6, 1.0F, seen + 2, 1.0F, seen + 5, 0.0F);
    }

    /**
     * ticks is used as a fraction: values at or below 0 give fist, at or above 1 give breast, and
     * 0.5 gives the midpoint after smoothing.
     */
    public static Vec3 dragAnchor(Vec3 fist, Vec3 breast, float ticks) {
        float e = smooth(Mth.clamp(ticks, 0.0F, 1.0F));
        return new Vec3(Mth.lerp(e, fist.x, breast.x), Mth.lerp(e, fist.y, breast.y),
                Mth.lerp(e, fist.z, breast.z));
    }

    /**
     * keys are x, y pairs with x ascending. Before the first x the first y is returned and after
     * the last x the last y, so curves hold their ends. Between keys the segment is eased with
     * smooth. A span under 1.0E-4 jumps straight to y1 instead of dividing by a near-zero width.
     */
    public static float track(float x, float... keys) {
        if (x <= keys[0]) {
            return keys[1];
        }
        for (int i = 2; i < keys.length; i += 2) {
            float x1 = keys[i];
            if (x <= x1) {
                float x0 = keys[i - 2];
                float y0 = keys[i - 1];
                float y1 = keys[i + 1];
                float span = x1 - x0;
                float alpha = span <= 1.0E-4F ? 1.0F : (x - x0) / span;
                return y0 + (y1 - y0) * smooth(alpha);
            }
        }
        return keys[keys.length - 1];
    }

    /**
     * Clamped smoothstep 3t² − 2t³, flat at both ends; for example 0.25 maps to 0.15625 and 0.5 to
     * 0.5.
     */
    public static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Marks two adjacent segments out of every stride as gaps, rotated by a seed-derived offset.
     * With 20 segments, gaps is 4 and stride 5, so rel values 0, 1, 5, 6, 10, 11, 15 and 16 return
     * true. floorMod keeps offset and rel non-negative even for negative seeds or an overflowing
     * product. segmentCount must be positive, or floorMod throws.
     */
    public static boolean tideGap(int seed, int segmentCount, int index) {
        int gaps = Math.max(2, segmentCount / 5);
        int stride = Math.max(1, segmentCount / gaps);
        int offset = Math.floorMod(seed * 7919 + 13, segmentCount);
        int rel = Math.floorMod(index - offset, segmentCount);
        return rel % stride == 0 || rel % stride == 1;
    }

    /**
     * Aims for one segment per 3 units of circumference, with at least 10; radius 6 gives
     * round(12.57) = 13, and radius 2 gives 4, which is raised to 10.
     */
    public static int tideSegments(double hereRadius) {
        int local = (int) Math.round(2.0D * Math.PI * hereRadius / 3.0D);
        return Math.max(10, local);
    }
}
