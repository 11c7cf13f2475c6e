/*
 * Holds the per-stage stat table for deity players and applies it as attribute modifiers. Each
 * stat is one permanent ADD_VALUE modifier under a fixed id in the "divinity" namespace, so
 * reapplying it replaces the old modifier instead of stacking. DeityAscensionEvents calls ensure
 * on every tick and at each ascension; ensure on a MORTAL player, and remove called directly,
 * strip all six modifiers and clamp health down to the new maximum. The max-health and
 * attack-damage modifiers subtract the vanilla base, so the total comes out at the stage value.
 */
package com.welnorex.divinity.ascension;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForgeMod;

public final class DeityAttributes {
    /**
     * Each stage multiplies the previous one: health goes 10,000 to 50,000 to 250,000, five times
     * per step.
     */
    public static final double DEITY_MAX_HEALTH = 10_000.0;
    public static final double DEITY_ATTACK_DAMAGE = 5_000.0;
    public static final double DEITY_ARMOR = 50.0;
    public static final double DEITY_TOUGHNESS = 50.0;
    public static final float DEITY_REGEN_PER_SECOND = 100.0f;

    public static final double CREATIVITY_MAX_HEALTH = 50_000.0;
    public static final double CREATIVITY_ATTACK_DAMAGE = 25_000.0;
    public static final double CREATIVITY_ARMOR = 100.0;
    public static final double CREATIVITY_TOUGHNESS = 100.0;
    public static final float CREATIVITY_REGEN_PER_SECOND = 500.0f;

    public static final double TRUE_DEITY_MAX_HEALTH = 250_000.0;
    public static final double TRUE_DEITY_ATTACK_DAMAGE = 100_000.0;
    public static final double TRUE_DEITY_ARMOR = 250.0;
    public static final double TRUE_DEITY_TOUGHNESS = 250.0;
    public static final float TRUE_DEITY_REGEN_PER_SECOND = 2_500.0f;

    private static final ResourceLocation MAX_HEALTH_ID = id("deity_natural_max_health");
    private static final ResourceLocation ATTACK_DAMAGE_ID = id("deity_natural_attack_damage");
    private static final ResourceLocation ARMOR_ID = id("deity_natural_armor");
    private static final ResourceLocation TOUGHNESS_ID = id("deity_natural_toughness");
    private static final ResourceLocation CREATIVE_FLIGHT_ID = id("deity_creative_flight");
    private static final ResourceLocation SHAPER_REACH_ID = id("shaper_block_reach");

    /**
     * Added to block interaction range only at CREATIVITY and above.
     */
    public static final double SHAPER_BLOCK_REACH_BONUS = 2.5;

    /**
     * Subtracted from the stage values so that base plus modifier hits the target: with a base of
     * 20, a DEITY modifier of 9,980 gives 10,000 max health.
     */
    private static final double VANILLA_PLAYER_MAX_HEALTH = 20.0;
    private static final double VANILLA_PLAYER_ATTACK_DAMAGE = 1.0;

    private DeityAttributes() {}

    /** Idempotent and exact. No tracked/snapshot state is needed to avoid stacking or drift. */
    public static void ensure(Player player) {
        AscensionStage stage = AscensionState.getStage(player);
        if (stage == AscensionStage.MORTAL) {
            remove(player);
            return;
        }

        ensureExactPermanent(player, Attributes.MAX_HEALTH, MAX_HEALTH_ID, maxHealth(stage) - VANILLA_PLAYER_MAX_HEALTH);
        ensureExactPermanent(player, Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE_ID, attackDamage(stage) - VANILLA_PLAYER_ATTACK_DAMAGE);
        ensureExactPermanent(player, Attributes.ARMOR, ARMOR_ID, armor(stage));
        ensureExactPermanent(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, toughness(stage));
        // Creative flight is granted at every deity stage with a value of 1.0.
        ensureExactPermanent(player, NeoForgeMod.CREATIVE_FLIGHT, CREATIVE_FLIGHT_ID, 1.0);
        // Creativity and above gain extra block reach; lower stages lose it.
        if (stage.isAtLeast(AscensionStage.CREATIVITY)) {
            ensureExactPermanent(player, Attributes.BLOCK_INTERACTION_RANGE, SHAPER_REACH_ID, SHAPER_BLOCK_REACH_BONUS);
        } else {
            remove(player, Attributes.BLOCK_INTERACTION_RANGE, SHAPER_REACH_ID);
        }
    }

    /** Stage-scaled divine regeneration, paid out in one-tick increments by {@code DeityAscensionEvents}. */
    public static float regenPerTick(Player player) {
        // Divides the per-second rate across 20 ticks: DEITY gives 5 per tick and TRUE_DEITY gives
        // 2,500 / 20 = 125.
        return regenPerSecond(AscensionState.getStage(player)) / 20.0f;
    }

    /**
     * MORTAL returns the vanilla values, so the delta that ensure would compute for it is 0.
     */
    public static double maxHealth(AscensionStage stage) {
        return switch (stage) {
            case DEITY -> DEITY_MAX_HEALTH;
            case CREATIVITY -> CREATIVITY_MAX_HEALTH;
            case TRUE_DEITY -> TRUE_DEITY_MAX_HEALTH;
            case MORTAL -> VANILLA_PLAYER_MAX_HEALTH;
        };
    }

    public static double attackDamage(AscensionStage stage) {
        return switch (stage) {
            case DEITY -> DEITY_ATTACK_DAMAGE;
            case CREATIVITY -> CREATIVITY_ATTACK_DAMAGE;
            case TRUE_DEITY -> TRUE_DEITY_ATTACK_DAMAGE;
            case MORTAL -> VANILLA_PLAYER_ATTACK_DAMAGE;
        };
    }

    public static double armor(AscensionStage stage) {
        return switch (stage) {
            case DEITY -> DEITY_ARMOR;
            case CREATIVITY -> CREATIVITY_ARMOR;
            case TRUE_DEITY -> TRUE_DEITY_ARMOR;
            case MORTAL -> 0.0;
        };
    }

    public static double toughness(AscensionStage stage) {
        return switch (stage) {
            case DEITY -> DEITY_TOUGHNESS;
            case CREATIVITY -> CREATIVITY_TOUGHNESS;
            case TRUE_DEITY -> TRUE_DEITY_TOUGHNESS;
            case MORTAL -> 0.0;
        };
    }

    /**
     * MORTAL regenerates nothing; the tick handler only calls regenPerTick for deities.
     */
    public static float regenPerSecond(AscensionStage stage) {
        return switch (stage) {
            case DEITY -> DEITY_REGEN_PER_SECOND;
            case CREATIVITY -> CREATIVITY_REGEN_PER_SECOND;
            case TRUE_DEITY -> TRUE_DEITY_REGEN_PER_SECOND;
            case MORTAL -> 0.0f;
        };
    }

    public static void remove(Player player) {
        remove(player, Attributes.MAX_HEALTH, MAX_HEALTH_ID);
        remove(player, Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE_ID);
        remove(player, Attributes.ARMOR, ARMOR_ID);
        remove(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID);
        remove(player, NeoForgeMod.CREATIVE_FLIGHT, CREATIVE_FLIGHT_ID);
        remove(player, Attributes.BLOCK_INTERACTION_RANGE, SHAPER_REACH_ID);
        // Without the max-health modifier, current health can exceed the new maximum (such as
        // 10,000 against 20), so it is clamped down.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Skips the write when a modifier with this id already has ADD_VALUE and exactly the same
     * amount (Double.compare equality). A different operation or amount is replaced with a new
     * permanent ADD_VALUE modifier.
     */
    static void ensureExactPermanent(
            LivingEntity entity,
            Holder<Attribute> attribute,
            ResourceLocation id,
            double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Attributes the entity lacks are skipped silently.
        if (instance == null) return;

        AttributeModifier current = instance.getModifier(id);
        if (current != null
                && current.operation() == AttributeModifier.Operation.ADD_VALUE
                && Double.compare(current.amount(), amount) == 0) {
            return;
        }
        instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void remove(Player player, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * All modifier ids live in the "divinity" namespace, the same namespace canAggroDeity uses for
     * entity types.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("divinity", path);
    }
}
