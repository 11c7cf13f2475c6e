package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DeityAttributes;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Numeric spec of the awakening abilities as pure functions of stage, awakening level,
 * body scale and charge, so the ability classes only have to aim and spawn.
 */
public final class AwakeningAbilityMath {

    /* --- energy release ------------------------------------ */
    public static final int RELEASE_FULL_CHARGE_TICKS = 100;
    public static final int RELEASE_MIN_TICKS = 6;

    /* --- attraction -------------------------------------------- */
    public static final int ATTRACT_MAX_HOLD_TICKS = 120;
    public static final double ATTRACT_CONE_DEGREES = 24.0;
    /** Thrown targets travel freely (no control); this tick bounds the flight. */
    public static final int ATTRACT_THROW_FLIGHT_TICKS = 40;

    /* --- orb barrage --------------------------------------------- */
    public static final double BARRAGE_SPEED = 2.4;
    public static final double BARRAGE_RANGE = 64.0;
    public static final double BARRAGE_ORB_RADIUS = 0.15;

    /* --- energy orb -------------------------------------------------- */
    public static final int ORB_READY_TICKS = 30;
    /**
     * orbSize divides by 100, the gap between ORB_READY_TICKS and this value, so changing either
     * one means changing that divisor too.
     */
    public static final int ORB_MAX_TICKS = 130;
    public static final double ORB_SPEED = 1.5;
    public static final double ORB_RANGE = 90.0;
    /** Body scale up to which sizes grow directly with the body; beyond it {@link #giant} takes over. */
    public static final double MORTAL_MAX_BODY = 4.25;

    /* --- blow recipes ------------------------------------------ */
    public static final float SHOCKWAVE_BLOWS = 3f;
    public static final float SLAM_BLOWS = 8f;
    /**
     * releaseDamage writes these out as 3 + 27c, where 27 is full minus minimum, so both constants
     * must change together with it.
     */
    public static final float RELEASE_MIN_BLOWS = 3f;
    public static final float RELEASE_FULL_BLOWS = 30f;
    public static final float ATTRACT_THROW_BLOWS = 3f;
    public static final float ATTRACT_IMPACT_BLOWS = 6f;
    public static final float BARRAGE_BLOWS = 1f;
    public static final float ORB_AREA_BLOWS = 5f;
    public static final float ORB_PURE_BLOWS = 3f;
    public static final float LASER_BLOWS = 1f;

    private AwakeningAbilityMath() {
    }

    /** Body scale of the entity, at least 1. */
    public static double bodyScale(LivingEntity entity) {
        // Entities scaled below 1 count as 1, so no size or range derived from the body ever drops
        // below the normal value.
        return Math.max(1.0, entity.getScale());
    }

    /** Scale factor beyond {@link #MORTAL_MAX_BODY} (at least 1); drives ranges and blast sizes. */
    public static double giant(double bodyScale) {
        // Body 8.5 gives 2. Any body up to 4.25 gives 1, so giant-based powers only start to grow
        // past MORTAL_MAX_BODY.
        return Math.max(1.0, bodyScale / MORTAL_MAX_BODY);
    }

    /** Linear awakening progress: 0 at level 5, 1 at level 20 (level clamped). */
    public static float progress(int level) {
        // Level 11 gives 6 / 15 = 0.4. The result stays within 0..1 only because clampLevel keeps
        // the level inside 5..20.
        return (AncientAwakeningMath.clampLevel(level) - 5) / 15.0f;
    }

    /** Divine blow: the stage's attack damage amplified by amplification and awakening level. */
    public static float blow(AscensionStage stage, int amplificationLevel, int awakeningLevel) {
        return AncientAmplificationMath.amplifiedBlow((float) DeityAttributes.attackDamage(stage),
                amplificationLevel, awakeningLevel);
    }

    /** Convenience: a player's current full blow (stage, amplification level, awakening level). */
    public static float blow(Player player) {
        return blow(AscensionState.getStage(player), AncientAmplificationEvents.getActiveLevel(player),
                AncientAwakeningEvents.getAwakeningLevel(player));
    }

    /** Area multiplier per stage: mortal 1.0, deity 1.6, creativity 2.4, true deity 3.2. */
    public static double areaFactor(AscensionStage stage) {
        // A switch expression over the enum must cover every constant, so adding a stage will not
        // compile until each stage table here is extended.
        return switch (stage) {
            case MORTAL -> 1.0;
            case DEITY -> 1.6;
            case CREATIVITY -> 2.4;
            case TRUE_DEITY -> 3.2;
        };
    }

    /* --- cooldowns (ticks) ------------------------- */
    public static int cooldownTicks(AwakeningAbility ability, AscensionStage stage) {
        return switch (ability) {
            case ENERGY_RELEASE -> 160;
            case ATTRACTION -> stage == AscensionStage.MORTAL ? 120 : 80;
            case ORB_BARRAGE -> 120;
            case DIVINE_LASER -> 0;
            case ENERGY_ORB -> 140;
        };
    }

    /* --- energy release ------------------------------------------- */

    /** Hold progress 0..1 (full charge at RELEASE_FULL_CHARGE_TICKS). */
    public static float releaseCharge(float heldTicks) {
        // Holding for 50 ticks gives 0.5. Negative hold times clamp to 0, and anything past 100
        // ticks stays at 1.
        return Mth.clamp(heldTicks / (float) RELEASE_FULL_CHARGE_TICKS, 0f, 1f);
    }

    /** 6+10c blocks edge radius, x1.5 at awakening level 20, x areaFactor (c = charge). */
    public static double releaseRadius(AscensionStage stage, int level, float charge) {
        // At full charge, level 20 and deity stage: 16 × 1.5 × 1.6 = 38.4 blocks.
        return (6.0 + 10.0 * charge) * (1.0 + 0.5 * progress(level)) * areaFactor(stage);
    }

    /** 3 blows at no charge up to 30 blows at full charge. */
    public static float releaseDamage(float blow, float charge) {
        // The charge is clamped here but not in releaseRadius or releasePush. A blow of 10 at
        // charge 0.5 deals 10 × 16.5 = 165.
        return blow * (3f + 27f * Mth.clamp(charge, 0f, 1f));
    }

    /** 1.2+3.3c push, scaled by the square root of the area factor. */
    static double releasePush(AscensionStage stage, float charge) {
        // The square root makes push grow more slowly than area. At full charge as true deity: 4.5
        // × √3.2 ≈ 8.05.
        return (1.2 + 3.3 * charge) * Math.sqrt(areaFactor(stage));
    }

    static double releaseLift(float charge) {
        // Lift runs from 0.5 at no charge to 1.4 at full charge.
        return 0.5 + 0.9 * charge;
    }

    /* --- attraction ------------------------------------------------- */

    /** (14+10p) * areaFactor * g^0.75 blocks hold range, capped at min(120, 48 g^0.6). */
    public static double attractRange(AscensionStage stage, int level, double body) {
        double b = giant(body);
        // The hard 120 cap takes over once 48·g^0.6 passes it, at g ≈ 4.6 (body ≈ 19.6).
        double raw = Math.min(48.0 * Math.pow(b, 0.6), 120.0);
        // At g = 1 as a level 20 mortal, the range is min(48, 24 × 1 × 1) = 24.
        return Math.min(raw, (14.0 + 10.0 * progress(level)) * areaFactor(stage) * Math.pow(b, 0.75));
    }

    /** Carry distance growing with the number held and the body size. */
    public static double attractHoldDistance(double body, int held) {
        // Body 2 holding 4 targets: 3.8 × 2 = 7.6. Body 8.25 holding 4: 3.8 × 4.25 + 0.9 × 4 =
        // 19.75.
        return (2.8 + 0.25 * held) * Math.min(body, MORTAL_MAX_BODY)
                + 0.9 * Math.max(0.0, body - MORTAL_MAX_BODY); // keeps growing past the cap, but slower
    }

    /** Orbit ring radius for the held targets: 0 for a single one (sits in front), else 0.7+0.25 held, widened for giants. */
    public static double attractRingRadius(double body, int held) {
        // Three targets at body 1 give 1.45. At g = 2 the ring widens by a factor of 1.6.
        return held > 1 ? (0.7 + 0.25 * held) * (1.0 + 0.6 * (giant(body) - 1.0)) : 0.0;
    }

    public static double attractPullSpeed(double body) {
        return 1.6 * Math.pow(giant(body), 0.75);
    }

    public static double attractAimRange(double body) {
        return 64.0 * Math.pow(giant(body), 0.6);
    }

    /** 2-6 targets by progress, plus 0 for mortal, 2 for deity, 4 for creativity, 6 for true deity. */
    public static int attractMaxTargets(AscensionStage stage, int level) {
        // Math.round on a float returns an int. A level 20 true deity holds 2 + 4 + 6 = 12
        // targets.
        int base = 2 + Math.round(4f * progress(level));
        return switch (stage) {
            case MORTAL -> base;
            case DEITY -> base + 2;
            case CREATIVITY -> base + 4;
            case TRUE_DEITY -> base + 6;
        };
    }

    /** Target size cap: mortal 2.6, deity 4, creativity 6, true deity 8 blocks. */
    public static double attractMaxSize(AscensionStage stage) {
        return switch (stage) {
            case MORTAL -> 2.6;
            case DEITY -> 4.0;
            case CREATIVITY -> 6.0;
            case TRUE_DEITY -> 8.0;
        };
    }

    /** Throw impact damage (blow*3). */
    public static float attractThrowDamage(float blow) {
        return blow * ATTRACT_THROW_BLOWS;
    }

    /** Ring impact damage (blow*6). */
    public static float attractImpactDamage(float blow) {
        return blow * ATTRACT_IMPACT_BLOWS;
    }

    /** Throw speed, capped at 14 blocks per tick. */
    static double attractThrowSpeed(AscensionStage stage, int level, double body) {
        return Math.min(14.0,
                (2.2 + 1.3 * progress(level)) * Math.sqrt(areaFactor(stage)) * Math.pow(giant(body), 0.4));
    }

    /* --- orb barrage ------------------------------------------------ */

    /** Ticks between shots. */
    public static int barrageInterval(AscensionStage stage) {
        return stage == AscensionStage.MORTAL ? 3 : 2;
    }

    public static int barrageMaxShots(AscensionStage stage) {
        return stage == AscensionStage.MORTAL ? 30 : 45;
    }

    public static double barrageBlastRadius(AscensionStage stage, int level, double body) {
        return (1.6 + 1.2 * progress(level)) * Math.sqrt(areaFactor(stage)) * Math.sqrt(giant(body));
    }

    public static double barrageSpeed(double body) {
        return BARRAGE_SPEED * Math.pow(giant(body), 0.75);
    }

    public static double barrageRange(double body) {
        return BARRAGE_RANGE * Math.pow(giant(body), 0.6);
    }

    public static double barrageOrbRadius(double body) {
        // Below the body cap the orb grows with √body (body 4 gives 0.3). Past the cap the giant
        // factor carries the growth.
        return BARRAGE_ORB_RADIUS * Math.sqrt(Math.min(body, MORTAL_MAX_BODY))
                * Math.pow(giant(body), 0.85);
    }

    public static float barrageDamage(float blow) {
        return blow * BARRAGE_BLOWS;
    }

    /** 30 ticks plus 3 per shot fired. */
    public static int barrageCooldown(int shots) {
        // The 40-tick floor applies for 0 to 3 shots, since 3 shots give 39. Four shots give 42,
        // and 45 shots give 165.
        return Math.max(40, 30 + 3 * shots); // min 2 s
    }

    /* --- energy orb --------------------------------------------------- */

    /** Size 1 at ORB_READY_TICKS, growing linearly to 3 at ORB_MAX_TICKS. */
    public static float orbSize(float heldTicks) {
        // Holding for 80 ticks gives 1 + 2 × 0.5 = 2. Before ORB_READY_TICKS the size stays at 1.
        return 1f + 2f * Mth.clamp((heldTicks - ORB_READY_TICKS) / 100f, 0f, 1f);
    }

    public static double orbVisualRadius(float size) {
        return 0.16 + 0.14 * size;
    }

    public static double orbSpeed(double body) {
        return ORB_SPEED * Math.pow(giant(body), 0.6);
    }

    public static double orbRange(double body) {
        return ORB_RANGE * Math.pow(giant(body), 0.45);
    }

    public static double orbBlastRadius(AscensionStage stage, int level, float size) {
        return (4.0 + 3.0 * progress(level)) * size * areaFactor(stage);
    }

    /** 0.55 of the blast radius, capped at 20 blocks. */
    public static double orbCraterRadius(AscensionStage stage, int level, float size) {
        // This cap matches AwakeningCarve.CRATER_MAX_RADIUS, which clamps again. It is reached
        // once the blast radius exceeds about 36.4.
        return Math.min(20.0, orbBlastRadius(stage, level, size) * 0.55);
    }

    public static float orbAreaDamage(float blow, float size) {
        return blow * ORB_AREA_BLOWS * size;
    }

    /** Pure damage, quadratic in size. */
    public static float orbPureDamage(float blow, float size) {
        // At size 3 this gives 27 blows, compared with 15 blows of area damage.
        return blow * ORB_PURE_BLOWS * size * size;
    }

}
