/*
 * Holds one player's amplification data. This covers the awakening phase, a cached equipment
 * snapshot (gem count, divinium armor pieces and effective level, with the tick of the next
 * refresh), schedule ticks for periodic sync and safety checks, and ability data: per-ability
 * cooldowns, the ability being charged, and the ids of grabbed entities. Setters are
 * package-private, so only code in the amplification package can change the state, while outside
 * code can read the phase, levels and charging ability. Setting a next-tick field to 0 makes it
 * due at once for any non-negative tick count, which is how markEquipmentDirty forces the manager
 * to rescan.
 */
package com.welnorex.divinity.amplification;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

/**
 * Per-player ancient amplification state. This object is intentionally a plain data holder.
 */
public final class AmplificationState {
    /**
     * clearAwakeningCycle returns the phase to NORMAL, and copyRuntimeState carries it over to a
     * replacement player.
     */
    public enum Phase {
        NORMAL,
        AWAKENING,
        EXHAUSTED
    }

    private Phase phase = Phase.NORMAL;
    /**
     * Starts false and is set to true by clearAwakeningCycle.
     */
    private boolean lifecycleInitialized;

    private int gemCount;
    private int diviniumArmorPieces;
    private int effectiveLevel;
    /**
     * The manager compares this with player.tickCount; while equipmentInitialized is false, a
     * refresh happens no matter what this value is.
     */
    private int nextEquipmentRefreshTick;
    private boolean equipmentInitialized;

    private int awakeningLevel;
    private int awakeningTicks;
    private int exhaustionTicks;
    private int nextPersistenceSyncTick;
    private int nextAwakeningSafetyTick;
    private int nextEffectSafetyTick;
    /**
     * -1 means no level has been applied yet, which is different from an applied level of 0; both
     * clearAwakeningCycle and copyRuntimeState reset it to -1.
     */
    private int appliedAmplificationLevel = -1;
    private int nextAmplificationSafetyTick;
    private boolean awakeningEquipmentValidationPending;
    private int awakeningValidationArmorPieces;
    private boolean awakeningValidationHadAmulet;

    private boolean groundSlamArmed;
    /** Game tick until which each ability is on cooldown, indexed by {@link AwakeningAbility#id()}. */
    private final long[] abilityCooldownUntil = new long[AwakeningAbility.count()];
    /** The ability currently being charged, or null when none is. */
    private AwakeningAbility chargingAbility;
    private long chargeStartTick;
    private boolean chargeCueSent;
    private int chargeShots;
    /** Ids of the entities captured by the Attract Force grab. */
    private final IntArrayList grabbed = new IntArrayList();

    public Phase phase() {
        return phase;
    }

    boolean lifecycleInitialized() {
        return lifecycleInitialized;
    }

    void setLifecycleInitialized(boolean initialized) {
        lifecycleInitialized = initialized;
    }

    void setPhase(Phase phase) {
        this.phase = phase;
    }

    public int gemCount() {
        return gemCount;
    }

    public int diviniumArmorPieces() {
        return diviniumArmorPieces;
    }

    public int effectiveLevel() {
        return effectiveLevel;
    }

    void setEquipment(int gemCount, int diviniumArmorPieces, int effectiveLevel, int nextRefreshTick) {
        this.gemCount = gemCount;
        this.diviniumArmorPieces = diviniumArmorPieces;
        this.effectiveLevel = effectiveLevel;
        this.nextEquipmentRefreshTick = nextRefreshTick;
        this.equipmentInitialized = true;
    }

    boolean equipmentInitialized() {
        return equipmentInitialized;
    }

    int nextEquipmentRefreshTick() {
        return nextEquipmentRefreshTick;
    }

    void markEquipmentDirty() {
        this.nextEquipmentRefreshTick = 0;
    }

    public int awakeningLevel() {
        return awakeningLevel;
    }

    void setAwakeningLevel(int awakeningLevel) {
        this.awakeningLevel = awakeningLevel;
    }

    public int awakeningTicks() {
        return awakeningTicks;
    }

    void setAwakeningTicks(int awakeningTicks) {
        // Negative input is clamped, so -5 is stored as 0; the same holds for exhaustion ticks
        // below.
        this.awakeningTicks = Math.max(0, awakeningTicks);
    }

    public int exhaustionTicks() {
        return exhaustionTicks;
    }

    void setExhaustionTicks(int exhaustionTicks) {
        this.exhaustionTicks = Math.max(0, exhaustionTicks);
    }

    int nextPersistenceSyncTick() {
        return nextPersistenceSyncTick;
    }

    void setNextPersistenceSyncTick(int tick) {
        this.nextPersistenceSyncTick = tick;
    }

    int nextAwakeningSafetyTick() {
        return nextAwakeningSafetyTick;
    }

    void setNextAwakeningSafetyTick(int tick) {
        this.nextAwakeningSafetyTick = tick;
    }

    int nextEffectSafetyTick() {
        return nextEffectSafetyTick;
    }

    void setNextEffectSafetyTick(int tick) {
        this.nextEffectSafetyTick = tick;
    }

    int appliedAmplificationLevel() {
        return appliedAmplificationLevel;
    }

    void setAppliedAmplificationLevel(int level) {
        this.appliedAmplificationLevel = level;
    }

    int nextAmplificationSafetyTick() {
        return nextAmplificationSafetyTick;
    }

    void setNextAmplificationSafetyTick(int tick) {
        this.nextAmplificationSafetyTick = tick;
    }

    boolean awakeningEquipmentValidationPending() {
        return awakeningEquipmentValidationPending;
    }

    int awakeningValidationArmorPieces() {
        return awakeningValidationArmorPieces;
    }

    boolean awakeningValidationHadAmulet() {
        return awakeningValidationHadAmulet;
    }

    /**
     * The had-amulet flag is derived from gemCount > 0, so an equipped amulet that holds no gems
     * counts as absent. For example, if the armor count is 4 on the first request and 2 on the
     * second, 4 is kept. The request stays pending until clearAwakeningEquipmentValidation is
     * called.
     */
    void requestAwakeningEquipmentValidation() {
        if (!awakeningEquipmentValidationPending) {
            // Snapshot the cached equipment; further requests keep the highest values seen.
            awakeningValidationArmorPieces = diviniumArmorPieces;
            awakeningValidationHadAmulet = gemCount > 0;
        } else {
            awakeningValidationArmorPieces = Math.max(awakeningValidationArmorPieces, diviniumArmorPieces);
            awakeningValidationHadAmulet |= gemCount > 0;
        }
        awakeningEquipmentValidationPending = true;
    }

    void clearAwakeningEquipmentValidation() {
        awakeningEquipmentValidationPending = false;
        awakeningValidationArmorPieces = 0;
        awakeningValidationHadAmulet = false;
    }

    boolean groundSlamArmed() {
        return groundSlamArmed;
    }

    void setGroundSlamArmed(boolean armed) {
        groundSlamArmed = armed;
    }

    /**
     * Clears only the slam flag and the active charge; cooldowns and the grabbed list are left as
     * they are.
     */
    void clearSpecialAbilityState() {
        groundSlamArmed = false;
        stopCharge();
    }

    /**
     * Indexed by ability id, so an id outside 0 to count - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    long abilityCooldownUntil(AwakeningAbility ability) {
        return abilityCooldownUntil[ability.id()];
    }

    void setAbilityCooldownUntil(AwakeningAbility ability, long tick) {
        abilityCooldownUntil[ability.id()] = tick;
    }

    void clearAbilityCooldowns() {
        Arrays.fill(abilityCooldownUntil, 0L);
    }

    public AwakeningAbility chargingAbility() {
        return chargingAbility;
    }

    long chargeStartTick() {
        return chargeStartTick;
    }

    boolean chargeCueSent() {
        return chargeCueSent;
    }

    void setChargeCueSent(boolean sent) {
        chargeCueSent = sent;
    }

    /**
     * Resets the cue flag and shot count so that each charge starts fresh; a call during an active
     * charge replaces that charge.
     */
    void startCharge(AwakeningAbility ability, long tick) {
        chargingAbility = ability;
        chargeStartTick = tick;
        chargeCueSent = false;
        chargeShots = 0;
    }

    int chargeShots() {
        return chargeShots;
    }

    void addChargeShot() {
        chargeShots++;
    }

    /** The AttractForce grab: ids of the entities being dragged around. Empty when nothing is held. */
    IntArrayList grabbed() {
        return grabbed;
    }

    /**
     * Leaves chargeStartTick and chargeShots at their old values, since startCharge overwrites
     * both.
     */
    void stopCharge() {
        chargingAbility = null;
        chargeCueSent = false;
    }

    /**
     * Returns the player to NORMAL, zeroes the cycle counters and schedule ticks, marks the
     * lifecycle as initialised and makes the equipment due for a rescan. Ability cooldowns and the
     * grabbed list are not cleared here.
     */
    void clearAwakeningCycle() {
        phase = Phase.NORMAL;
        lifecycleInitialized = true;
        awakeningLevel = 0;
        awakeningTicks = 0;
        exhaustionTicks = 0;
        nextPersistenceSyncTick = 0;
        nextAwakeningSafetyTick = 0;
        nextEffectSafetyTick = 0;
        appliedAmplificationLevel = -1;
        nextAmplificationSafetyTick = 0;
        clearAwakeningEquipmentValidation();
        clearSpecialAbilityState();
        markEquipmentDirty();
    }
}
