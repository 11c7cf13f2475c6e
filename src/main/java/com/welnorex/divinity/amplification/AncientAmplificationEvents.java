/*
 * Server-side glue that turns a player's amplification level into game effects. Armor and curio
 * changes mark the player's equipment dirty. Each post-tick refreshes the level unless exhausted.
 * When the level changes or a 20-tick safety deadline passes, it reapplies the visible effect and
 * the knockback modifier and awards advancements. Outgoing player attacks are scaled at highest
 * priority through AncientAmplificationMath.amplifiedBlow, incoming damage is cut at lowest
 * priority by the level's resistance fraction, and regeneration runs every fifth tick.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.ascension.DivineCombatRules;
import com.welnorex.divinity.registry.ModMobEffects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

public final class AncientAmplificationEvents {
    /**
     * Regeneration fires when tickCount is a multiple of this, and each heal is scaled by this
     * over 20 so healing per second matches the table value.
     */
    private static final int REGEN_INTERVAL_TICKS = 5;
    /**
     * Even with an unchanged level, the effect and modifier are re-checked this often, which
     * restores them if something else removed them.
     */
    private static final int SAFETY_SYNC_INTERVAL_TICKS = 20;
    /**
     * A fixed id lets the modifier be found, replaced and removed across syncs instead of
     * stacking.
     */
    private static final ResourceLocation KNOCKBACK_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("divinity", "ancient_amplification_knockback_resistance");

    private AncientAmplificationEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AncientAmplificationEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(AncientAmplificationEvents::onEquipmentChange);
        NeoForge.EVENT_BUS.addListener(AncientAmplificationEvents::onCurioChange);
        // Highest priority applies the attack scaling ahead of normal-priority listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, AncientAmplificationEvents::onIncomingDamage);
        // Lowest priority makes the resistance cut act on the damage after other listeners have
        // changed it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AncientAmplificationEvents::onDamagePre);
    }

    /**
     * Only humanoid armor slot changes count, so hand swaps are ignored. Awakening is notified
     * first, then the equipment level is marked for recomputation on a later tick.
     */
    private static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof Player player
                && !player.level().isClientSide
                && event.getSlot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
            AncientAwakeningEvents.onAmplificationEquipmentChanged(player);
            AmplificationStateManager.markEquipmentDirty(player);
        }
    }

    /**
     * Curio changes take the same path as armor changes, without a slot filter.
     */
    private static void onCurioChange(CurioChangeEvent event) {
        if (event.getEntity() instanceof Player player && !player.level().isClientSide) {
            AncientAwakeningEvents.onAmplificationEquipmentChanged(player);
            AmplificationStateManager.markEquipmentDirty(player);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide) {
            return;
        }
        // ensureInitialized runs every tick so the state exists before any of its fields are read.
        AmplificationState state = AncientAwakeningEvents.ensureInitialized(player);
        int effectiveLevel;
        // Exhausted players get level 0 and skip the equipment refresh, so the effect and
        // knockback resistance are stripped on the next sync.
        if (state.phase() == AmplificationState.Phase.EXHAUSTED) {
            effectiveLevel = 0;
        } else {
            AmplificationStateManager.refreshEquipmentIfDue(player);
            effectiveLevel = state.effectiveLevel();
        }
        // Comparing against the last applied level means syncs happen only on a change or at the
        // safety deadline, not every tick.
        boolean levelChanged = state.appliedAmplificationLevel() != effectiveLevel;
        boolean safetyDue = player.tickCount >= state.nextAmplificationSafetyTick();
        if (levelChanged || safetyDue) {
            syncVisibleEffect(player, effectiveLevel);
            // levelChanged is passed as forceReplace, so a safety-only pass keeps an existing
            // modifier and only re-adds a missing one.
            syncKnockbackResistance(player, effectiveLevel, levelChanged);
            state.setAppliedAmplificationLevel(effectiveLevel);
            state.setNextAmplificationSafetyTick(player.tickCount + SAFETY_SYNC_INTERVAL_TICKS);
            // Advancements are awarded on each sync pass with a positive level, and level 20 or
            // more also grants the maximum one.
            if (player instanceof ServerPlayer serverPlayer && effectiveLevel > 0) {
                DivinityAdvancements.award(serverPlayer, "amplified");
                if (effectiveLevel >= AncientAmplificationMath.MAX_LEVEL) {
                    DivinityAdvancements.award(serverPlayer, "amplification_xx");
                }
            }
        }
        // Example: level 4 heals 3.3 × 0.25 = 0.825 HP every five ticks.
        if (effectiveLevel > 0 && player.tickCount % REGEN_INTERVAL_TICKS == 0) {
            applyRegeneration(player, effectiveLevel);
        }
        // Visuals update every tick, including at level 0.
        AmplificationVisualState.update(player, state, effectiveLevel);
    }

    /**
     * Only player-attack damage from a player with a positive amount is scaled, and either
     * amplification or awakening alone is enough. Example: amplification 1 with no awakening turns
     * a raw 10 into (10 + 3) × 1.15 = 14.95.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!event.getSource().is(DamageTypeTags.IS_PLAYER_ATTACK)
                || !(event.getSource().getEntity() instanceof Player attacker)
                || attacker.level().isClientSide
                || event.getAmount() <= 0.0F) {
            return;
        }
        int level = getActiveLevel(attacker);
        int awakeningLevel = AncientAwakeningEvents.getAwakeningLevel(attacker);
        if (level <= 0 && awakeningLevel <= 0) {
            return;
        }
        event.setAmount(AncientAmplificationMath.amplifiedBlow(
                event.getAmount(),
                level,
                awakeningLevel));
    }

    /**
     * Kill-command damage and true damage bypass the cut. Example: level 3 gives resistance 0.35,
     * so 10 incoming damage becomes 6.5, and the result is clamped at zero.
     */
    private static void onDamagePre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof Player player)
                || player.level().isClientSide
                || event.getNewDamage() <= 0.0F
                || event.getSource().is(DamageTypes.GENERIC_KILL)
                || DivineCombatRules.isTrueDamage(event.getSource())) {
            return;
        }
        int level = getActiveLevel(player);
        if (level <= 0) {
            return;
        }
        float resistance = AncientAmplificationMath.damageResistance(level);
        event.setNewDamage(Math.max(0.0F, event.getNewDamage() * (1.0F - resistance)));
    }

    /**
     * Reads the equipment level directly rather than the cached effective level used by the tick
     * handler, though an exhausted state still forces 0.
     */
    public static int getActiveLevel(Player player) {
        AmplificationState state = AncientAwakeningEvents.ensureInitialized(player);
        if (state.phase() == AmplificationState.Phase.EXHAUSTED) {
            return 0;
        }
        return AmplificationStateManager.equipmentLevel(player);
    }

    /**
     * Level 0 removes the effect. Otherwise the amplifier is the level minus one, so level 1 shows
     * as amplifier 0, and an existing infinite effect at the right amplifier is left alone.
     */
    private static void syncVisibleEffect(Player player, int level) {
        MobEffectInstance current = player.getEffect(ModMobEffects.ANCIENT_AMPLIFICATION);
        if (level <= 0) {
            if (current != null) {
                player.removeEffect(ModMobEffects.ANCIENT_AMPLIFICATION);
            }
            return;
        }
        int amplifier = level - 1;
        if (current != null
                && current.getAmplifier() == amplifier
                && current.isInfiniteDuration()) {
            return;
        }
        // Removing first lets a lower amplifier take over from a higher one, since adding over an
        // existing effect keeps the stronger instance.
        if (current != null) {
            player.removeEffect(ModMobEffects.ANCIENT_AMPLIFICATION);
        }
        // The effect has infinite duration, is ambient, hides particles and shows its icon.
        player.addEffect(new MobEffectInstance(
                ModMobEffects.ANCIENT_AMPLIFICATION,
                MobEffectInstance.INFINITE_DURATION,
                amplifier,
                true,
                false,
                true));
    }

    /**
     * Skips dead or full-health players and heals a quarter second's worth of the table rate per
     * call.
     */
    private static void applyRegeneration(Player player, int level) {
        if (!player.isAlive() || player.getHealth() >= player.getMaxHealth()) {
            return;
        }
        float hpPerSecond = AncientAmplificationMath.regenerationHpPerSecond(level);
        if (hpPerSecond > 0.0F) {
            player.heal(hpPerSecond * (REGEN_INTERVAL_TICKS / 20.0F));
        }
    }

    /**
     * Resistance 0 removes the modifier. With forceReplace false an existing modifier is kept;
     * otherwise it is removed and re-added so the new value takes the id's place.
     */
    private static void syncKnockbackResistance(Player player, int level, boolean forceReplace) {
        AttributeInstance knockback = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback == null) {
            return;
        }
        boolean hasModifier = knockback.hasModifier(KNOCKBACK_MODIFIER_ID);
        float resistance = AncientAmplificationMath.knockbackResistance(level);
        if (resistance <= 0.0F) {
            if (hasModifier) {
                knockback.removeModifier(KNOCKBACK_MODIFIER_ID);
            }
            return;
        }
        if (hasModifier && !forceReplace) {
            return;
        }
        if (hasModifier) {
            knockback.removeModifier(KNOCKBACK_MODIFIER_ID);
        }
        // ADD_VALUE adds the table value straight onto the attribute, which reaches 1.0 from level
        // 8 upward.
        knockback.addTransientModifier(new AttributeModifier(
                KNOCKBACK_MODIFIER_ID,
                resistance,
                AttributeModifier.Operation.ADD_VALUE));
    }
}
