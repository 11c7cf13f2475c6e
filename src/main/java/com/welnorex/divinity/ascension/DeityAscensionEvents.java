/*
 * Hooks the ascension system into the NeoForge event bus and drives each player's climb from
 * MORTAL through DEITY and CREATIVITY to TRUE_DEITY. registerEarly sets up per-tick upkeep,
 * invulnerability and incoming-damage overrides and harmful-effect blocking, and registers four
 * other ascension systems. registerLate adds lowest-priority listeners for final damage scaling,
 * death, mob targeting and Cold Sweat temperature. Stage changes go through completeAscension,
 * which checks the prerequisite chain and calls a finish method that sets the stage, applies
 * DeityAttributes, heals, clears harmful effects and aggro, then awards advancements and
 * announces. Every server tick reapplies the same attributes and immunities, and death reverts the
 * player to MORTAL and strips them.
 */
package com.welnorex.divinity.ascension;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.compat.coldsweat.ColdSweatCompat;
import com.welnorex.divinity.compat.thirst.ThirstCompat;
import com.welnorex.divinity.miracle.DivineFear;
import com.welnorex.divinity.registry.ModAttachments;
import com.welnorex.divinity.registry.ModMobEffects;
import com.welnorex.divinity.registry.ModTags;

import java.util.ArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.EntityInvulnerabilityCheckEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@SuppressWarnings("deprecation")
public final class DeityAscensionEvents {
    private DeityAscensionEvents() {}

    /**
     * HIGHEST priority puts the invulnerability and incoming-damage overrides ahead of
     * normal-priority listeners, which therefore see the already-adjusted event.
     */
    public static void registerEarly() {
        Twilight.register();
        ShaperTouch.register();
        AscensionRitual.register();
        DivineFlight.register();

        NeoForge.EVENT_BUS.addListener(DeityAscensionEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DeityAscensionEvents::onInvulnerabilityCheck);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DeityAscensionEvents::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(DeityAscensionEvents::onMobEffectApplicable);
    }

    /**
     * LOWEST priority lets these listeners act on whatever other listeners have already done, such
     * as the final damage amount or a chosen target.
     */
    public static void registerLate() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DeityAscensionEvents::onDamagePre);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, DeityAscensionEvents::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DeityAscensionEvents::onLivingChangeTarget);

        // Run after Cold Sweat's PlayerTickEvent.Post temperature update.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DeityAscensionEvents::onColdSweatTemperatureLock);
    }

    private static void onColdSweatTemperatureLock(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && AscensionState.isDeity(player)) {
            ColdSweatCompat.maintainNeutralBodyTemperature(player);
        }
    }

    /**
     * Maps each stage to the stage a player must currently hold to reach it; MORTAL maps to
     * itself, and completeAscension rejects it as a target separately.
     */
    public static AscensionStage prerequisiteOf(AscensionStage target) {
        return switch (target) {
            case CREATIVITY -> AscensionStage.DEITY;
            case TRUE_DEITY -> AscensionStage.CREATIVITY;
            case DEITY, MORTAL -> AscensionStage.MORTAL;
        };
    }

    /** Advances the player to the target stage if they currently hold its prerequisite stage. */
    public static boolean completeAscension(ServerPlayer player, AscensionStage target) {
        // Example: a DEITY player asking for TRUE_DEITY fails here, because
        // prerequisiteOf(TRUE_DEITY) is CREATIVITY.
        if (target == AscensionStage.MORTAL || !player.isAlive() || AscensionState.getStage(player) != prerequisiteOf(target)) {
            return false;
        }

        switch (target) {
            case CREATIVITY -> finishCreativityAscension(player);
            case TRUE_DEITY -> finishTrueDeityAscension(player);
            case DEITY -> finishDeityAscension(player);
            case MORTAL -> {
            }
        }
        // The result is read back from stored state, so it is false if the finish method returned
        // early on its own checks.
        return AscensionState.getStage(player) == target;
    }

    /**
     * Eating the Apple of Creation: the ascension to CREATIVITY completes at once, unless an altar
     * is raising the player through another one.
     */
    public static void tryBeginCreativityAscension(ServerPlayer player) {
        if (!AscensionState.isAscending(player)) {
            completeAscension(player, AscensionStage.CREATIVITY);
        }
    }

    /** Eating the True Deity apple, as {@link #tryBeginCreativityAscension} for TRUE_DEITY. */
    public static void tryBeginTrueDeityAscension(ServerPlayer player) {
        if (!AscensionState.isAscending(player)) {
            completeAscension(player, AscensionStage.TRUE_DEITY);
        }
    }

    /** Toggles the deity's night vision. */
    public static void toggleDivineVision(ServerPlayer player) {
        setDivineVision(player, !AscensionState.isDivineVisionEnabled(player));
    }

    /**
     * A non-deity is always left with vision disabled and the effect itself is not touched here;
     * onPlayerTick and onDeath handle removing it.
     */
    public static void setDivineVision(ServerPlayer player, boolean enabled) {
        if (!AscensionState.isDeity(player)) {
            AscensionState.setDivineVisionEnabled(player, false);
            return;
        }
        AscensionState.setDivineVisionEnabled(player, enabled);
        syncDivineVisionEffect(player);
    }

    /**
     * Runs on server ticks only, and syncs the flight flag for every player before any mortal or
     * deity branching.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) return;

        // The flag is true only for a deity currently in flight, and is written only when it
        // differs from the stored value rather than on every tick.
        boolean flying = AscensionState.isDeity(player) && player.getAbilities().flying;
        boolean shown = player.hasData(ModAttachments.DIVINE_FLYING.get())
                && player.getData(ModAttachments.DIVINE_FLYING.get());
        if (shown != flying) {
            player.setData(ModAttachments.DIVINE_FLYING.get(), flying);
        }

        if (!AscensionState.isDeity(player)) {
            // Mortals have all deity modifiers removed once per second (ticks that are multiples
            // of 20), so any that remain after a stage drop get cleared.
            if (player.tickCount % 20 == 0) DeityAttributes.remove(player);
            return;
        }

        // Runs every tick; ensure skips modifiers that are already exact, so this is cheap in the
        // common case.
        DeityAttributes.ensure(player);
        maintainNaturalImmunities(player);

        if (AscensionState.isAtLeast(player, AscensionStage.CREATIVITY)) {
            // Once per second CREATIVITY and above are kept at full food (20) with saturation
            // raised to at least 5 and never lowered.
            if (player.tickCount % 20 == 0) {
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(Math.max(player.getFoodData().getSaturationLevel(), 5.0f));
            }
            if (player instanceof ServerPlayer shaper) ThirstCompat.quench(shaper);
        }
        syncDivineVisionEffect(player);
        if (player.tickCount % 20 == 0) clearExistingNegativeEffects(player);

        // Healing is capped at the missing health: a DEITY regains 100/20 = 5 per tick, but at
        // 9,998 of 10,000 it heals only 2.
        if (player.isAlive() && player.getHealth() < player.getMaxHealth()) {
            float regenPerTick = DeityAttributes.regenPerTick(player);
            player.heal(Math.min(regenPerTick, player.getMaxHealth() - player.getHealth()));
        }
    }

    /**
     * The divine effect is recognised as infinite-duration night vision at amplifier 0. When
     * enabled, any other night vision is replaced by it. When disabled, only an effect with that
     * signature is removed, so finite-duration night vision from other sources remains.
     */
    private static void syncDivineVisionEffect(Player player) {
        if (AscensionState.isDeity(player) && AscensionState.isDivineVisionEnabled(player)) {
            MobEffectInstance current = player.getEffect(MobEffects.NIGHT_VISION);
            if (current != null && current.isInfiniteDuration() && current.getAmplifier() == 0) return;
            if (current != null) player.removeEffect(MobEffects.NIGHT_VISION);
            // Duration -1 is infinite; the flags make it ambient with no particles and no icon.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, true, false, false));
            return;
        }

        MobEffectInstance current = player.getEffect(MobEffects.NIGHT_VISION);
        if (current != null && current.isInfiniteDuration() && current.getAmplifier() == 0) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    /**
     * Each finish method rechecks liveness and the exact prior stage. The stage is set before
     * DeityAttributes.ensure so the new stage's values are applied, and health is filled
     * afterwards so it reaches the new maximum.
     */
    private static void finishDeityAscension(ServerPlayer player) {
        if (!player.isAlive() || AscensionState.getStage(player) != AscensionStage.MORTAL) return;
        AscensionState.setStage(player, AscensionStage.DEITY);
        AscensionState.setDivineVisionEnabled(player, false);
        DeityAttributes.ensure(player);
        clearExistingNegativeEffects(player);
        maintainNaturalImmunities(player);
        player.setHealth(player.getMaxHealth());
        clearCurrentNonDivinityAggro(player);
        DeityTransformationVisuals.finish(player);
        DivinityAdvancements.award(player, "ascension_level_1");
        AscensionAnnouncer.ascended(player, AscensionStage.DEITY);
    }

    /**
     * Same sequence as finishDeityAscension, for DEITY to CREATIVITY.
     */
    private static void finishCreativityAscension(ServerPlayer player) {
        if (!player.isAlive() || AscensionState.getStage(player) != AscensionStage.DEITY) return;
        AscensionState.setStage(player, AscensionStage.CREATIVITY);
        DeityAttributes.ensure(player);
        clearExistingNegativeEffects(player);
        maintainNaturalImmunities(player);
        player.setHealth(player.getMaxHealth());
        clearCurrentNonDivinityAggro(player);
        CreativityTransformationVisuals.finish(player);
        DivinityAdvancements.award(player, "ascension_level_2");
        AscensionAnnouncer.ascended(player, AscensionStage.CREATIVITY);
    }

    /**
     * Same sequence for CREATIVITY to TRUE_DEITY, which awards two advancements.
     */
    private static void finishTrueDeityAscension(ServerPlayer player) {
        if (!player.isAlive() || AscensionState.getStage(player) != AscensionStage.CREATIVITY) return;
        AscensionState.setStage(player, AscensionStage.TRUE_DEITY);
        DeityAttributes.ensure(player);
        clearExistingNegativeEffects(player);
        maintainNaturalImmunities(player);
        player.setHealth(player.getMaxHealth());
        clearCurrentNonDivinityAggro(player);
        TrueDeityTransformationVisuals.finish(player);
        DivinityAdvancements.award(player, "true_deity");
        DivinityAdvancements.award(player, "ascension_level_3");
        AscensionAnnouncer.ascended(player, AscensionStage.TRUE_DEITY);
    }

    /**
     * Acts only on true damage or creative-bypassing sources. A player with the invulnerable
     * ability keeps that protection against true damage unless the source also bypasses creative
     * protection.
     */
    private static void onInvulnerabilityCheck(EntityInvulnerabilityCheckEvent event) {
        if (event.getEntity().level().isClientSide()) return;

        boolean trueDamage = DivineCombatRules.isTrueDamage(event.getSource());
        // Non-living entities are checked with the source-only overload, since there is no living
        // target to weigh.
        boolean creativeBypass = event.getEntity() instanceof LivingEntity target
                ? DivineCombatRules.canBypassCreativeProtection(target, event.getSource())
                : DivineCombatRules.canBypassCreativeProtection(event.getSource());
        if (!trueDamage && !creativeBypass) return;
        if (event.getEntity() instanceof Player player && player.getAbilities().invulnerable && !creativeBypass) return;
        // True damage and creative-bypassing sources ignore invulnerability.
        event.setInvulnerable(false);
    }

    /**
     * For deities, fire and drowning are cancelled before the negation roll; any other hit, true
     * damage included, can still be negated by chance before the true-damage handling below.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || event.getAmount() <= 0.0f) return;

        if (DivineEntityState.isDeity(victim)) {
            if (event.getSource().is(DamageTypeTags.IS_FIRE) || event.getSource().is(DamageTypes.DROWN)) {
                event.setCanceled(true);
                return;
            }

            // Deities may negate the hit outright by chance.
            float negationChance = DivineCombatRules.negationChance(victim, event.getSource());
            // nextFloat is in [0, 1), so a chance of 0.25 cancels roughly one hit in four and a
            // chance of 1 cancels every hit.
            if (negationChance > 0.0f && victim.getRandom().nextFloat() < negationChance) {
                event.setCanceled(true);
                return;
            }
        }

        // True damage clears the victim's hurt-cooldown frames so rapid hits all land, and
        // replaces every reduction stage listed below with one that removes nothing.
        if (!DivineCombatRules.isTrueDamage(event.getSource())) return;

        victim.invulnerableTime = 0;
        event.setInvulnerabilityTicks(0);
        zeroReduction(event, DamageContainer.Reduction.INVULNERABILITY);
        zeroReduction(event, DamageContainer.Reduction.ARMOR);
        zeroReduction(event, DamageContainer.Reduction.ENCHANTMENTS);
        zeroReduction(event, DamageContainer.Reduction.MOB_EFFECTS);
        zeroReduction(event, DamageContainer.Reduction.ABSORPTION);
        zeroReduction(event, DamageContainer.Reduction.INNATE_RESISTANCE);
    }

    /**
     * The modifier ignores the computed reduction and always returns 0.
     */
    private static void zeroReduction(LivingIncomingDamageEvent event, DamageContainer.Reduction reduction) {
        event.addReductionModifier(reduction, (container, amount) -> 0.0f);
    }

    /**
     * Runs last at LOWEST priority, scaling the final amount by the stage's protection: with
     * protection 0.4, 100 damage becomes 60. The max keeps the result from going negative if
     * protection exceeds 1.
     */
    private static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide || event.getNewDamage() <= 0.0f) return;
        if (!DivineEntityState.isDeity(target)) return;

        AscensionStage stage = DivineEntityState.getStage(target);
        float protection = DivineCombatRules.trueProtection(stage);
        if (protection <= 0.0f) return;
        event.setNewDamage(Math.max(0.0f, event.getNewDamage() * (1.0f - protection)));
    }

    /**
     * Only deity server players are handled; the stage is captured before the reset so the
     * announcement names the stage that was lost.
     */
    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !AscensionState.isDeity(player)) return;

        AscensionStage dyingStage = AscensionState.getStage(player);
        DeityTransformationVisuals.death(player);
        Twilight.end(player);
        AscensionState.setStage(player, AscensionStage.MORTAL);
        AscensionState.setDivineVisionEnabled(player, false);
        // Runs after vision is disabled, so it removes the divine night vision effect.
        syncDivineVisionEffect(player);
        DeityAttributes.remove(player);
        AscensionAnnouncer.fell(player, dyingStage);
    }

    /**
     * Any entity that DivineEntityState counts as a deity rejects harmful effects; the
     * AWAKENING_EXHAUSTION exception applies to players only.
     */
    private static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        if (!DivineEntityState.isDeity(target)) return;
        // The Awakening curse must land even though the divine are immune to all other harms.
        if (target instanceof Player
                && event.getEffectInstance().getEffect().value() == ModMobEffects.AWAKENING_EXHAUSTION.get()) return;
        if (event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    /**
     * A null candidate means the mob is dropping its target and is left alone; only targets that
     * DivineFear disallows are cleared.
     */
    private static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity candidate = event.getNewAboutToBeSetTarget();
        if (candidate == null || !DivineEntityState.isDeity(candidate)) return;
        if (!DivineFear.mayAggro(event.getEntity(), candidate, canAggroDeity(event.getEntity()))) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Entity types in the CAN_TARGET_DEITY tag or registered in the "divinity" namespace count as
     * able to aggro a deity.
     */
    private static boolean canAggroDeity(LivingEntity attacker) {
        if (attacker.getType().is(ModTags.EntityTypes.CAN_TARGET_DEITY)) return true;
        ResourceLocation key = EntityType.getKey(attacker.getType());
        return "divinity".equals(key.getNamespace());
    }

    /**
     * Called every tick and on each ascension, so burning is put out and air refilled
     * continuously.
     */
    private static void maintainNaturalImmunities(Player player) {
        // Divine nature needs no maintained effects for fire/drowning resistance.
        player.clearFire();
        player.setRemainingFireTicks(0);
        player.setAirSupply(player.getMaxAirSupply());
    }

    /**
     * Iterates over a copy because removeEffect changes the active-effect collection being looped
     * over.
     */
    private static void clearExistingNegativeEffects(Player player) {
        for (MobEffectInstance instance : new ArrayList<>(player.getActiveEffects())) {
            if (instance.getEffect().value() == ModMobEffects.AWAKENING_EXHAUSTION.get()) continue;
            if (instance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                player.removeEffect(instance.getEffect());
            }
        }
    }

    /**
     * Scans mobs within 128 blocks of the player's bounding box and clears only those currently
     * targeting this player that DivineFear disallows.
     */
    public static void clearCurrentNonDivinityAggro(Player player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(128.0))) {
            if (mob.getTarget() == player && !DivineFear.mayAggro(mob, player, canAggroDeity(mob))) {
                mob.setTarget(null);
            }
        }
    }

}
