/*
 * Runs each player through a three-phase cycle, NORMAL to AWAKENING to EXHAUSTED and back to
 * NORMAL, and keeps it across saves, logouts and clones. The live phase and countdowns sit in the
 * AmplificationState from AmplificationStateManager, and ensureInitialized rebuilds it once from
 * stored data the first time anything reads it. Awakening is stored in two persistent-data integer
 * keys, while exhaustion is stored in a data attachment. The post-tick handler counts each phase
 * down on the server, reapplies attributes and effects on timers, and checkpoints storage. The
 * death, save, logout and clone handlers flush, copy or wipe that stored data.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.ascension.AscensionRitual;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class AncientAwakeningEvents {

    /**
     * Keys in the player's persistent data; they only hold values while an awakening is running or
     * being restored.
     */
    private static final String DATA_AWAKENING_LEVEL = "divinity_ancient_awakening_level";
    private static final String DATA_AWAKENING_TICKS = "divinity_ancient_awakening_ticks";
    /**
     * Food exhaustion added every exhausted tick, which is 0.8 over 20 ticks.
     */
    private static final float EXHAUSTION_FOOD_PER_TICK = 0.04F;
    /**
     * Scales the exhausted player's own direct player-attack damage; for example, 8.0 becomes 0.8.
     */
    private static final float EXHAUSTION_MELEE_DAMAGE_MULTIPLIER = 0.1F;
    /**
     * All three intervals are in ticks; at the standard 20 ticks per second, each periodic task
     * runs about once a second.
     */
    private static final int PERSISTENCE_SYNC_INTERVAL_TICKS = 20;
    private static final int AWAKENING_SAFETY_INTERVAL_TICKS = 20;
    private static final int EFFECT_SAFETY_INTERVAL_TICKS = 20;

    private AncientAwakeningEvents() {
    }

    /**
     * Death and incoming damage listen at HIGHEST priority, so they run before lower-priority
     * listeners for the same events.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(AncientAwakeningEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(AncientAwakeningEvents::onClone);
        NeoForge.EVENT_BUS.addListener(AncientAwakeningEvents::onLoggedOut);
        NeoForge.EVENT_BUS.addListener(AncientAwakeningEvents::onPlayerSave);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AncientAwakeningEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AncientAwakeningEvents::onIncomingDamage);
    }

    /**
     * Starts an awakening only for a living, non-spectator player in NORMAL phase who is not held
     * by the ascension ritual, so an exhausted player must wait for exhaustion to end. Phase,
     * countdown and timers are set and written to storage before any attributes, abilities or
     * effects run.
     */
    public static void tryActivate(ServerPlayer player) {
        AmplificationState state = ensureInitialized(player);
        if (!player.isAlive()
                || player.isSpectator()
                || state.phase() != AmplificationState.Phase.NORMAL) {
            return;
        }

        if (AscensionRitual.isHeld(player)) {
            return;
        }

        // The forced refresh supplies the current amplification level; anything below 5 aborts
        // without touching state.
        int amplificationLevel = AmplificationStateManager.forceEquipmentRefresh(player);
        if (amplificationLevel < 5) {
            return;
        }
        // The countdown length is derived from the clamped level, not the raw one.
        int awakeningLevel = AncientAwakeningMath.clampLevel(amplificationLevel);
        int duration = AncientAwakeningMath.durationTicks(awakeningLevel);
        state.setPhase(AmplificationState.Phase.AWAKENING);
        state.setAwakeningLevel(awakeningLevel);
        state.setAwakeningTicks(duration);
        state.setExhaustionTicks(0);
        state.clearAwakeningEquipmentValidation();
        state.clearSpecialAbilityState();
        armSafetyTimers(player, state);
        // Writing storage now means a save before the first checkpoint still restores the
        // awakening.
        writeAwakeningPersistence(player, state);
        // The scale snapshot is taken before any awakening visuals are applied; death checks for
        // it and clones copy it.
        AncientAwakeningVisuals.snapshotScale(player);
        AncientAwakeningAttributes.applyAwakening(player, awakeningLevel, true);
        DivineAwakeningAbilities.onAwakeningStarted(player, awakeningLevel);
        AwakeningAbilities.onAwakeningStarted(player);
        AncientAwakeningEffectSync.syncAwakening(player, awakeningLevel, duration);
        AmplificationVisualState.update(player, state, state.effectiveLevel());
        AncientAwakeningVisuals.playActivation(player, awakeningLevel);
        AmplificationFx.awakeningStart(player, awakeningLevel, AscensionState.getStage(player));
        AncientAwakeningShockwave.unleash(player, awakeningLevel);
        DivinityAdvancements.award(player, "awakening");
    }

    /**
     * All three conditions must hold, so an AWAKENING state whose countdown has reached 0 reads as
     * inactive.
     */
    public static boolean isAwakeningActive(Player player) {
        AmplificationState state = ensureInitialized(player);
        return state.phase() == AmplificationState.Phase.AWAKENING
                && state.awakeningLevel() >= 5
                && state.awakeningTicks() > 0;
    }

    /**
     * Returns 0 outside an active countdown. Unlike isAwakeningActive, it does not check for level
     * 5 or above.
     */
    public static int getAwakeningLevel(Player player) {
        AmplificationState state = ensureInitialized(player);
        if (state.phase() != AmplificationState.Phase.AWAKENING || state.awakeningTicks() <= 0) {
            return 0;
        }
        return AncientAwakeningMath.clampLevel(state.awakeningLevel());
    }

    public static boolean isExhausted(Player player) {
        AmplificationState state = ensureInitialized(player);
        return state.phase() == AmplificationState.Phase.EXHAUSTED
                && state.exhaustionTicks() > 0;
    }

    /**
     * Runs the restore only once per state object, guarded by the lifecycle flag. Exhaustion takes
     * priority: with 300 attachment ticks and awakening keys also present, the player restores as
     * EXHAUSTED and those keys are removed. The method can run on either side, but every
     * initializer keeps world and storage side effects behind a server check.
     */
    static AmplificationState ensureInitialized(Player player) {
        AmplificationState state = AmplificationStateManager.get(player);
        if (state.lifecycleInitialized()) {
            return state;
        }
        state.setLifecycleInitialized(true);

        // Negative stored values are treated as 0, so they fall through to the other branches.
        int exhaustionTicks = Math.max(0, player.getData(
                ModAttachments.AWAKENING_EXHAUSTION_TICKS.get()));
        int awakeningTicks = Math.max(0, player.getPersistentData().getInt(DATA_AWAKENING_TICKS));
        // A missing key reads as 0, which fails the level-5 check below and leads to
        // initializeNormal.
        int awakeningLevel = player.getPersistentData().getInt(DATA_AWAKENING_LEVEL);

        if (exhaustionTicks > 0) {
            initializeExhausted(player, state, exhaustionTicks);
        } else if (awakeningTicks > 0 && awakeningLevel >= 5) {
            initializeAwakening(player, state, awakeningLevel, awakeningTicks);
        } else {
            initializeNormal(player, state);
        }
        // Timers are armed relative to the current tickCount, so periodic work first fires 20
        // ticks after a restore.
        armSafetyTimers(player, state);
        return state;
    }

    /**
     * Restores an awakening from storage. It uses ensureScale instead of a new snapshot and skips
     * the activation effects, shockwave and advancement from tryActivate, so a rejoin does not
     * replay them.
     */
    private static void initializeAwakening(Player player, AmplificationState state, int level, int ticks) {
        state.setPhase(AmplificationState.Phase.AWAKENING);
        state.setAwakeningLevel(AncientAwakeningMath.clampLevel(level));
        state.setAwakeningTicks(ticks);
        state.setExhaustionTicks(0);
        state.clearAwakeningEquipmentValidation();
        state.clearSpecialAbilityState();
        if (!player.level().isClientSide) {
            AmplificationStateManager.forceEquipmentRefresh(player);
            AncientAwakeningVisuals.ensureScale(player, state.awakeningLevel());
            AncientAwakeningAttributes.applyAwakening(player, state.awakeningLevel(), false);
            if (player instanceof ServerPlayer serverPlayer) {
                DivineAwakeningAbilities.onAwakeningStarted(serverPlayer, state.awakeningLevel());
                AmplificationFx.resetCooldowns(serverPlayer);
            }
            AncientAwakeningEffectSync.syncAwakening(player, state.awakeningLevel(), state.awakeningTicks());
        }
    }

    /**
     * Restores exhaustion and drops any awakening leftovers, both in storage and on the player,
     * before the exhaustion attributes and effect are reapplied.
     */
    private static void initializeExhausted(Player player, AmplificationState state, int ticks) {
        state.setPhase(AmplificationState.Phase.EXHAUSTED);
        state.setExhaustionTicks(ticks);
        state.setAwakeningTicks(0);
        state.setAwakeningLevel(0);
        // Set to -1 in the same way as startExhaustion and finishExhaustion.
        state.setAppliedAmplificationLevel(-1);
        state.clearAwakeningEquipmentValidation();
        state.clearSpecialAbilityState();
        if (!player.level().isClientSide) {
            player.getPersistentData().remove(DATA_AWAKENING_TICKS);
            player.getPersistentData().remove(DATA_AWAKENING_LEVEL);
            DivineAwakeningAbilities.clear(player);
            AncientAwakeningVisuals.restoreScale(player);
            AncientAwakeningAttributes.removeAwakening(player, false);
            AncientAwakeningAttributes.applyExhaustion(player);
            AncientAwakeningEffectSync.clearAwakening(player);
            AncientAwakeningEffectSync.syncExhaustion(player, ticks);
        }
    }

    /**
     * The fallback when nothing valid is stored. It zeroes both kinds of storage and removes every
     * awakening and exhaustion modifier, so stale data cannot survive a reload.
     */
    private static void initializeNormal(Player player, AmplificationState state) {
        state.setPhase(AmplificationState.Phase.NORMAL);
        state.setAwakeningTicks(0);
        state.setAwakeningLevel(0);
        state.setExhaustionTicks(0);
        state.clearAwakeningEquipmentValidation();
        state.clearSpecialAbilityState();
        if (!player.level().isClientSide) {
            player.getPersistentData().remove(DATA_AWAKENING_TICKS);
            player.getPersistentData().remove(DATA_AWAKENING_LEVEL);
            player.setData(ModAttachments.AWAKENING_EXHAUSTION_TICKS.get(), 0);
            AncientAwakeningEffectSync.clearAll(player);
            DivineAwakeningAbilities.clear(player);
            AncientAwakeningVisuals.restoreScale(player);
            AncientAwakeningAttributes.removeAwakening(player, false);
            AncientAwakeningAttributes.removeExhaustion(player);
        }
    }

    /**
     * Does not end the awakening at once. It records a pending check, which
     * validateAwakeningEquipmentChange uses up on the next awakening tick. If equipment was never
     * initialized, the refresh fills it in first.
     */
    static void onAmplificationEquipmentChanged(Player player) {
        AmplificationState state = ensureInitialized(player);
        if (state.phase() != AmplificationState.Phase.AWAKENING) {
            return;
        }
        if (!state.equipmentInitialized()) {
            AmplificationStateManager.forceEquipmentRefresh(player);
        }
        state.requestAwakeningEquipmentValidation();
    }

    /**
     * Ticking happens only on the server; NORMAL needs no per-tick work.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) {
            return;
        }

        AmplificationState state = ensureInitialized(player);
        switch (state.phase()) {
            case AWAKENING -> tickAwakening(player, state);
            case EXHAUSTED -> tickExhaustion(player, state);
            default -> {
            }
        }
    }

    /**
     * Per tick: end if the countdown is spent, check equipment, run the three ability tickers,
     * grow scale, reapply on timers, then decrement. With 1 tick left, abilities still run this
     * tick, the count drops to 0 and the transition happens within the same tick.
     */
    private static void tickAwakening(Player player, AmplificationState state) {
        int level = state.awakeningLevel();
        int remaining = state.awakeningTicks();

        if (remaining <= 0 || level < 5) {
            transitionAwakeningToExhaustion(player, state);
            return;
        }

        // A failed equipment check has already started exhaustion, so nothing else may run this
        // tick.
        if (!validateAwakeningEquipmentChange(player, state)) {
            return;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            AncientAwakeningAbilities.tick(serverPlayer, state);
            AwakeningAbilities.tick(serverPlayer, state);
            DivineAwakeningAbilities.tick(serverPlayer, state);
        }
        AncientAwakeningVisuals.growScale(player, level);

        // Reapplies attributes every 20 ticks in case another source removed them.
        if (player.tickCount >= state.nextAwakeningSafetyTick()) {
            AncientAwakeningAttributes.applyAwakening(player, level, false);
            state.setNextAwakeningSafetyTick(player.tickCount + AWAKENING_SAFETY_INTERVAL_TICKS);
        }
        if (player.tickCount >= state.nextEffectSafetyTick()) {
            // The effect is synced with the count before this tick's decrement.
            AncientAwakeningEffectSync.syncAwakening(player, level, remaining);
            state.setNextEffectSafetyTick(player.tickCount + EFFECT_SAFETY_INTERVAL_TICKS);
        }

        state.setAwakeningTicks(remaining - 1);
        if (state.awakeningTicks() <= 0) {
            transitionAwakeningToExhaustion(player, state);
        } else {
            checkpointIfDue(player, state);
        }
    }

    /**
     * Compares gear after the refresh with the values recorded when the check was requested. The
     * pending flag is cleared first, so each request is used exactly once. For example, 4 recorded
     * Divinium pieces with 3 after the refresh ends the awakening. Adding gear never ends it, and
     * losing the amulet matters only if one was recorded.
     */
    private static boolean validateAwakeningEquipmentChange(Player player, AmplificationState state) {
        if (!state.awakeningEquipmentValidationPending()) {
            return true;
        }

        int requiredArmorPieces = state.awakeningValidationArmorPieces();
        boolean requiredAmulet = state.awakeningValidationHadAmulet();
        state.clearAwakeningEquipmentValidation();
        AmplificationStateManager.forceEquipmentRefresh(player);

        boolean diviniumPieceRemoved = state.diviniumArmorPieces() < requiredArmorPieces;
        boolean amuletRemoved = requiredAmulet && state.gemCount() <= 0;
        if (!diviniumPieceRemoved && !amuletRemoved) {
            return true;
        }

        transitionAwakeningToExhaustion(player, state);
        return false;
    }

    /**
     * Mirrors tickAwakening. The player cannot sprint, food drains each tick, the same timers
     * reapply the penalty and effect, and a countdown reaching 0 returns the player to NORMAL.
     */
    private static void tickExhaustion(Player player, AmplificationState state) {
        int remaining = state.exhaustionTicks();
        if (remaining <= 0) {
            finishExhaustion(player, state);
            return;
        }

        player.setSprinting(false);
        player.getFoodData().addExhaustion(EXHAUSTION_FOOD_PER_TICK);
        if (player.tickCount >= state.nextAwakeningSafetyTick()) {
            AncientAwakeningAttributes.applyExhaustion(player);
            state.setNextAwakeningSafetyTick(player.tickCount + AWAKENING_SAFETY_INTERVAL_TICKS);
        }
        if (player.tickCount >= state.nextEffectSafetyTick()) {
            AncientAwakeningEffectSync.syncExhaustion(player, remaining);
            state.setNextEffectSafetyTick(player.tickCount + EFFECT_SAFETY_INTERVAL_TICKS);
        }

        state.setExhaustionTicks(remaining - 1);
        if (state.exhaustionTicks() <= 0) {
            finishExhaustion(player, state);
        } else {
            checkpointIfDue(player, state);
        }
    }

    /**
     * Storage is written at most once per 20 ticks. In NORMAL nothing is written, but the timer is
     * still rearmed.
     */
    private static void checkpointIfDue(Player player, AmplificationState state) {
        if (player.tickCount < state.nextPersistenceSyncTick()) {
            return;
        }
        if (state.phase() == AmplificationState.Phase.AWAKENING) {
            writeAwakeningPersistence(player, state);
        } else if (state.phase() == AmplificationState.Phase.EXHAUSTED) {
            writeExhaustionPersistence(player, state);
        }
        state.setNextPersistenceSyncTick(player.tickCount + PERSISTENCE_SYNC_INTERVAL_TICKS);
    }

    /**
     * Arms all three timers together so every periodic task restarts 20 ticks from the current
     * tick.
     */
    private static void armSafetyTimers(Player player, AmplificationState state) {
        state.setNextPersistenceSyncTick(player.tickCount + PERSISTENCE_SYNC_INTERVAL_TICKS);
        state.setNextAwakeningSafetyTick(player.tickCount + AWAKENING_SAFETY_INTERVAL_TICKS);
        state.setNextEffectSafetyTick(player.tickCount + EFFECT_SAFETY_INTERVAL_TICKS);
    }

    /**
     * The ending level is read before finishAwakening sets it to 0, because the transition effects
     * need it. Exhaustion always lasts the fixed EXHAUSTION_DURATION_TICKS, whatever the awakening
     * level was.
     */
    private static void transitionAwakeningToExhaustion(Player player, AmplificationState state) {
        int endingLevel = state.awakeningLevel();
        if (player instanceof ServerPlayer serverPlayer) {
            AncientAwakeningVisuals.playExhaustionTransition(serverPlayer, endingLevel);
            AmplificationFx.exhaustionCollapse(serverPlayer, endingLevel,
                    AscensionState.getStage(serverPlayer));
        }
        finishAwakening(player, state);
        startExhaustion(player, state, AncientAwakeningMath.EXHAUSTION_DURATION_TICKS);
    }

    /**
     * The awakening keys are removed and the exhaustion attachment is written at once, so a reload
     * lands in EXHAUSTED rather than AWAKENING.
     */
    private static void startExhaustion(Player player, AmplificationState state, int durationTicks) {
        state.setPhase(AmplificationState.Phase.EXHAUSTED);
        state.setAwakeningLevel(0);
        state.setAwakeningTicks(0);
        state.setExhaustionTicks(Math.max(0, durationTicks));
        state.setAppliedAmplificationLevel(-1);
        state.clearSpecialAbilityState();
        armSafetyTimers(player, state);
        player.getPersistentData().remove(DATA_AWAKENING_TICKS);
        player.getPersistentData().remove(DATA_AWAKENING_LEVEL);
        writeExhaustionPersistence(player, state);
        AncientAwakeningAttributes.applyExhaustion(player);
        AncientAwakeningEffectSync.syncExhaustion(player, state.exhaustionTicks());
    }

    /**
     * Tears down the awakening without setting a phase; the callers do that through
     * startExhaustion or clearAwakeningCycle. This is the only place where removeAwakening is
     * passed true.
     */
    private static void finishAwakening(Player player, AmplificationState state) {
        state.setAwakeningTicks(0);
        state.setAwakeningLevel(0);
        state.clearAwakeningEquipmentValidation();
        state.clearSpecialAbilityState();
        player.getPersistentData().remove(DATA_AWAKENING_TICKS);
        player.getPersistentData().remove(DATA_AWAKENING_LEVEL);
        AncientAwakeningEffectSync.clearAwakening(player);
        DivineAwakeningAbilities.clear(player);
        AwakeningAbilities.onAwakeningEnded(player);
        AncientAwakeningVisuals.restoreScale(player);
        AncientAwakeningAttributes.removeAwakening(player, true);
    }

    /**
     * Marking equipment dirty makes the amplification level be recomputed after the exhaustion
     * penalty is gone, and NORMAL phase lets tryActivate succeed again.
     */
    private static void finishExhaustion(Player player, AmplificationState state) {
        state.setPhase(AmplificationState.Phase.NORMAL);
        state.setExhaustionTicks(0);
        state.setAppliedAmplificationLevel(-1);
        state.markEquipmentDirty();
        player.setData(ModAttachments.AWAKENING_EXHAUSTION_TICKS.get(), 0);
        AncientAwakeningEffectSync.clearExhaustion(player);
        AncientAwakeningAttributes.removeExhaustion(player);
    }

    private static void writeAwakeningPersistence(Player player, AmplificationState state) {
        player.getPersistentData().putInt(DATA_AWAKENING_LEVEL, state.awakeningLevel());
        // Negative counts are written as 0, so a reload reads them as no awakening.
        player.getPersistentData().putInt(DATA_AWAKENING_TICKS, Math.max(0, state.awakeningTicks()));
    }

    private static void writeExhaustionPersistence(Player player, AmplificationState state) {
        player.setData(ModAttachments.AWAKENING_EXHAUSTION_TICKS.get(), Math.max(0, state.exhaustionTicks()));
    }

    /**
     * Only melee by an exhausted player counts. The damage must carry the player-attack tag and
     * the player must be the direct entity, so projectiles, whose direct entity differs, are not
     * reduced. For example, 10.0 damage becomes 1.0.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof Player sourcePlayer)
                || sourcePlayer.level().isClientSide) {
            return;
        }
        if (!isExhausted(sourcePlayer)
                || !event.getSource().is(DamageTypeTags.IS_PLAYER_ATTACK)
                || event.getSource().getDirectEntity() != sourcePlayer
                || event.getAmount() <= 0.0F) {
            return;
        }
        event.setAmount(Math.max(0.0F, event.getAmount() * EXHAUSTION_MELEE_DAMAGE_MULTIPLIER));
    }

    /**
     * Death cancels the whole cycle and skips exhaustion. The awakening is torn down when it is
     * active or when a scale snapshot is left over, and all stored data, effects and exhaustion
     * modifiers are wiped.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide) {
            return;
        }

        AmplificationState state = ensureInitialized(player);
        if (state.phase() == AmplificationState.Phase.AWAKENING
                || AncientAwakeningVisuals.hasScaleSnapshot(player)) {
            finishAwakening(player, state);
        }
        state.clearAwakeningCycle();
        player.setData(ModAttachments.AWAKENING_EXHAUSTION_TICKS.get(), 0);
        player.getPersistentData().remove(DATA_AWAKENING_TICKS);
        player.getPersistentData().remove(DATA_AWAKENING_LEVEL);
        AncientAwakeningEffectSync.clearAll(player);
        DivineAwakeningAbilities.clear(player);
        AncientAwakeningAttributes.removeExhaustion(player);
    }

    /**
     * Writes the live countdown so the saved file matches the runtime state rather than the last
     * checkpoint.
     */
    private static void onPlayerSave(PlayerEvent.SaveToFile event) {
        Player player = event.getEntity();
        if (!player.level().isClientSide) {
            flushPersistentState(player);
        }
    }

    /**
     * The state is forgotten after the flush, so the next login rebuilds it through
     * ensureInitialized from what was just written.
     */
    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) {
            return;
        }

        flushPersistentState(player);
        AmplificationStateManager.forget(player);
    }

    /**
     * Uses get instead of ensureInitialized, so a flush never starts a restore. A state that was
     * never initialized has nothing newer than storage to write.
     */
    private static void flushPersistentState(Player player) {
        AmplificationState state = AmplificationStateManager.get(player);
        if (!state.lifecycleInitialized()) {
            return;
        }
        if (state.phase() == AmplificationState.Phase.AWAKENING) {
            writeAwakeningPersistence(player, state);
        } else if (state.phase() == AmplificationState.Phase.EXHAUSTED) {
            writeExhaustionPersistence(player, state);
        }
    }

    /**
     * On death, the replacement's stored data, snapshots, effects and modifiers are wiped and both
     * states are forgotten, so the new entity starts in NORMAL. Otherwise the original's phase
     * data is written and copied to the replacement together with its snapshots.
     */
    private static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity().level().isClientSide) {
            return;
        }

        Player original = event.getOriginal();
        Player replacement = event.getEntity();
        // dropEverything runs on the departing entity before its state is read or forgotten.
        if (original instanceof ServerPlayer leaving) {
            AwakeningAbilities.dropEverything(leaving);
        }
        AmplificationState originalState = ensureInitialized(original);

        if (event.isWasDeath()) {
            replacement.getPersistentData().remove(DATA_AWAKENING_TICKS);
            replacement.getPersistentData().remove(DATA_AWAKENING_LEVEL);
            AncientAwakeningVisuals.clearScaleSnapshot(replacement);
            replacement.setData(ModAttachments.AWAKENING_EXHAUSTION_TICKS.get(), 0);
            AncientAwakeningEffectSync.clearAll(replacement);
            DivineAwakeningAbilities.clear(replacement);
            AncientAwakeningAttributes.removeAwakening(replacement, false);
            AncientAwakeningAttributes.removeExhaustion(replacement);
            AmplificationStateManager.forget(replacement);
            AmplificationStateManager.forget(original);
            return;
        }

        if (originalState.phase() == AmplificationState.Phase.AWAKENING) {
            writeAwakeningPersistence(original, originalState);
            replacement.getPersistentData().putInt(
                    DATA_AWAKENING_LEVEL, originalState.awakeningLevel());
            replacement.getPersistentData().putInt(
                    DATA_AWAKENING_TICKS, originalState.awakeningTicks());
        } else if (originalState.phase() == AmplificationState.Phase.EXHAUSTED) {
            writeExhaustionPersistence(original, originalState);
            replacement.setData(ModAttachments.AWAKENING_EXHAUSTION_TICKS.get(),
                    originalState.exhaustionTicks());
        }

        AncientAwakeningVisuals.copyScaleSnapshot(original, replacement);
        DivineAwakeningAbilities.copyFlightSnapshot(original, replacement);
        // A clone that is not a death carries the full runtime state over before the old entity is dropped.
        AmplificationStateManager.copyRuntimeState(original, replacement);
        AmplificationStateManager.forget(original);
    }
}
