package com.welnorex.divinity.annihilator;

import net.minecraft.util.Mth;

/**
 * Every number the Annihilator's modes use.
 *
 * Per-level stats are tables of L1..L5 (index {@code level - 1}); levels outside that
 * range are clamped.
 */
public final class AnnihilatorStats {
    private AnnihilatorStats() {}

    /**
     * Maps levels 1..MAX to indices 0..MAX-1, so every per-level table must hold MAX entries.
     */
    private static int index(int level) {
        return Mth.clamp(level, 1, AnnihilatorLevel.MAX) - 1;
    }

    // ================================================================ Laser mode

    // ---------------------------------------------------------------- Beam

    private static final int[] L_CHARGE = { 60, 50, 40, 30, 22 };
    private static final float[] L_DAMAGE = { 100, 135, 175, 220, 270 };
    private static final int[] L_INTERVAL = { 5, 5, 5, 4, 4 };
    private static final float[] L_RADIUS = { 2.0f, 2.25f, 2.5f, 2.75f, 3.0f };

    public static int laserCharge(int level) {
        return L_CHARGE[index(level)];
    }

    public static float laserDamage(int level) {
        return L_DAMAGE[index(level)];
    }

    public static int laserInterval(int level) {
        return L_INTERVAL[index(level)];
    }

    public static double laserRadius(int level) {
        return L_RADIUS[index(level)];
    }

    // ---------------------------------------------------------------- Reach

    private static final float[] L_RANGE = { 400, 448, 512, 576, 640 };

    public static double laserRange(int level) {
        return L_RANGE[index(level)];
    }

    // ---------------------------------------------------------------- AoE

    private static final float[] L_AOE_DAMAGE = { 20, 30, 42, 56, 72 };
    private static final float[] L_AOE_RADIUS = { 5.0f, 6.0f, 7.0f, 8.0f, 10.0f };

    public static float laserAoeDamage(int level) {
        return L_AOE_DAMAGE[index(level)];
    }

    public static double laserAoeRadius(int level) {
        return L_AOE_RADIUS[index(level)];
    }

    // ---------------------------------------------------------- Advanced modes

    public static final int FISSION_LEVEL = 3;

    public static final int SINGULARITY_LEVEL = 4;

    public static final int ANNIHILATION_LEVEL = 5;

    public static final int FISSION_TARGETS = 3;
    public static final double FISSION_RANGE = 10.0;

    /** Ticks of continuous fire after which a laser at {@link #ANNIHILATION_LEVEL} is overdriven. */
    public static final int OVERDRIVE_TICKS = 60;
    public static final float OVERDRIVE_DAMAGE = 1.5f;
    public static final double OVERDRIVE_WIDTH = 1.4;

    public static final float NOVA_DAMAGE = 300.0f;
    public static final double NOVA_RADIUS = 12.0;

    public static boolean overdriven(int level, int firingTicks) {
        // Both conditions are needed: a lower level never overdrives, however long it fires.
        return level >= ANNIHILATION_LEVEL && firingTicks >= OVERDRIVE_TICKS;
    }

    // ================================================================ Blaster mode

    /** Ticks before the first bolt of a burst sequence. */
    public static final int BLASTER_WARMUP = 3;
    /** Length of one burst cycle in ticks. */
    public static final int BLASTER_CYCLE = 10;
    /** Ticks between bolts within a burst. */
    public static final int BLASTER_SPACING = 2;

    public static final double BLASTER_RANGE = 96.0;

    /** Level from which bolts have a splash radius. */
    public static final int BLASTER_SPLASH_LEVEL = 3;

    /** Level from which {@link #boltArcs} is non-zero. */
    public static final int BLASTER_ARC_LEVEL = 4;
    public static final double BLASTER_ARC_RANGE = 6.0;

    public static float boltDamage(int level) {
        // Level 1 gives 30, level 5 gives 110.
        return 30.0f + 20.0f * index(level);
    }

    public static double boltSpeed(int level) {
        // From 3.0 at level 1 to 3.8 at level 5.
        return 3.0 + 0.2 * index(level);
    }

    // ---------------------------------------------- Barrage

    public static int burstSize(int level) {
        // Compared with the raw level, not an index. MAX gives 4 bolts per cycle, lower levels 3.
        return level >= AnnihilatorLevel.MAX ? 4 : 3;
    }

    /** Zero below {@link #BLASTER_SPLASH_LEVEL}, then growing by half a block per level. */
    public static double boltSplashRadius(int level) {
        // Level 3 gives 1.5, level 4 gives 2.0, level 5 gives 2.5.
        return level < BLASTER_SPLASH_LEVEL ? 0.0 : 1.5 + 0.5 * (level - BLASTER_SPLASH_LEVEL);
    }

    public static int boltArcs(int level) {
        if (level < BLASTER_ARC_LEVEL) return 0;
        // One arc at level 4, two at MAX.
        return level >= AnnihilatorLevel.MAX ? 2 : 1;
    }

    public static double boltRadius(int level) {
        // From 0.18 at level 1 to 0.34 at level 5.
        return 0.18 + 0.04 * index(level);
    }

    /**
     * Whether a bolt leaves on tick {@code elapsed}: after the warm-up and {@code offset},
     * each cycle fires {@link #burstSize} bolts {@link #BLASTER_SPACING} ticks apart.
     */
    public static boolean blasterFires(int elapsed, int level, int offset) {
        // Negative before warm-up plus offset has passed. With offset 0, the first bolt leaves on
        // tick 3.
        int t = elapsed - BLASTER_WARMUP - offset;
        if (t < 0) return false;
        // Bolts leave on phases 0, 2, 4 (and 6 with a burst of 4), leaving the rest of the cycle
        // quiet. A phase must stay under CYCLE, so at most 5 bolts fit in one cycle.
        int phase = t % BLASTER_CYCLE;
        return phase % BLASTER_SPACING == 0 && phase / BLASTER_SPACING < burstSize(level);
    }

    /** Ticks since the most recent bolt, looking back at most one cycle, or -1 if none. */
    public static int ticksSinceBolt(int elapsed, int level, int offset) {
        // Every cycle fires at phase 0, so once firing has begun a bolt always lies within the
        // last CYCLE ticks. The loop returns -1 only during warm-up and offset.
        for (int k = 0; k <= BLASTER_CYCLE; k++) {
            // Stops before looking back past tick 0.
            if (elapsed - k < 0) return -1;
            if (blasterFires(elapsed - k, level, offset)) return k;
        }
        return -1;
    }

    // ---------------------------------------------- Charged laser

    private static final int[] C_CHARGE = { 50, 44, 38, 32, 26 };
    private static final float[] C_DAMAGE = { 1500, 2200, 3000, 4000, 5000 };
    private static final float[] C_BLAST = { 4, 5, 6, 7, 8 };

    public static final double CHARGED_RANGE = 200.0;

    public static final double CHARGED_PIERCE_RADIUS = 1.4;

    public static final int CHARGED_COOLDOWN = 30;

    public static final int CHARGED_GRACE = 3;

    public static final double CHARGED_PIERCE_KNOCK = 1.8;

    public static final double CHARGED_KNOCKBACK = 3.2;

    public static final double CHARGED_IMPULSE = 600.0;

    public static int chargedCharge(int level) {
        return C_CHARGE[index(level)];
    }

    public static float chargedDamage(int level) {
        return C_DAMAGE[index(level)];
    }

    public static double chargedBlastRadius(int level) {
        return C_BLAST[index(level)];
    }

    /** Read off the clamped level alone. */
    public static double chargedShatterRadius(int level) {
        // Uses the level itself, not its index: level 1 gives 2.0, level 5 gives 4.0.
        return 1.5 + 0.5 * Mth.clamp(level, 1, AnnihilatorLevel.MAX);
    }

    // ---------------------------------------------------------------- Cannon

    public static final float CANNON_POWER = 1.5f;

    public static final double CANNON_BLAST = 1.25;

    public static final int CANNON_REST = 30;
}
