/*
 * Attaches and detaches transient attribute modifiers on a player for three states: the
 * level-scaled awakening buffs, the fixed exhaustion penalties and the charge lock. Each modifier
 * is keyed by a fixed id in the "divinity" namespace. ensureModifier leaves an existing modifier
 * under an id untouched, so awakening and exhaustion values only change after the matching remove
 * call. syncModifier replaces a modifier whenever its amount or operation differs, which suits
 * values recomputed on every call, such as the charge slow and the divine reach scale. Transient
 * modifiers are not written into the player's saved attribute data.
 */
package com.welnorex.divinity.amplification;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class AncientAwakeningAttributes {
    private static final ResourceLocation MAX_HEALTH_ID = id("ancient_awakening_max_health");
    private static final ResourceLocation MOVEMENT_SPEED_ID = id("ancient_awakening_movement_speed");
    private static final ResourceLocation ATTACK_SPEED_ID = id("ancient_awakening_attack_speed");
    private static final ResourceLocation ENTITY_REACH_ID = id("ancient_awakening_entity_reach");
    private static final ResourceLocation BLOCK_REACH_ID = id("ancient_awakening_block_reach");
    private static final ResourceLocation DIVINE_ENTITY_REACH_SCALE_ID = id("divine_awakening_entity_reach_scale");
    private static final ResourceLocation DIVINE_BLOCK_REACH_SCALE_ID = id("divine_awakening_block_reach_scale");
    private static final ResourceLocation ARMOR_ID = id("ancient_awakening_armor");
    private static final ResourceLocation TOUGHNESS_ID = id("ancient_awakening_toughness");
    private static final ResourceLocation KNOCKBACK_ID = id("ancient_awakening_knockback_resistance");
    public static final ResourceLocation CHARGE_MOVEMENT_ID = id("awakening_charge_movement_speed");
    private static final ResourceLocation CHARGE_JUMP_ID = id("awakening_charge_jump_strength");
    private static final ResourceLocation EXHAUSTION_MOVEMENT_ID = id("awakening_exhaustion_movement_speed");
    private static final ResourceLocation EXHAUSTION_ATTACK_SPEED_ID = id("awakening_exhaustion_attack_speed");
    private static final ResourceLocation EXHAUSTION_JUMP_ID = id("awakening_exhaustion_jump_strength");
    private static final ResourceLocation EXHAUSTION_MINING_ID = id("awakening_exhaustion_block_break_speed");
    /**
     * Under ADD_MULTIPLIED_TOTAL the attribute is multiplied by 1 plus the amount, so -0.80 leaves
     * 20% of movement speed, -0.90 leaves 10% of attack speed and -0.50 halves mining speed.
     */
    private static final double EXHAUSTION_MOVEMENT_PENALTY = -0.80D;
    private static final double EXHAUSTION_ATTACK_SPEED_PENALTY = -0.90D;
    private static final double EXHAUSTION_JUMP_PENALTY = -0.08D;
    private static final double EXHAUSTION_MINING_PENALTY = -0.50D;

    private AncientAwakeningAttributes() {
    }

    /**
     * Because ensureModifier skips ids already present, calling this again with a different level
     * changes nothing until removeAwakening has cleared the old modifiers.
     */
    public static void applyAwakening(Player player, int level, boolean preserveHealthRatio) {
        // The ratio is taken before the max-health modifier changes the maximum; a zero or
        // negative maximum falls back to 1 to avoid dividing by zero, and 15 of 20 gives 0.75.
        float healthRatio = player.getMaxHealth() <= 0.0F ? 1.0F : player.getHealth() / player.getMaxHealth();
        // The max-health amount is the multiplier minus 1, so a multiplier of 2.0 gives amount 1.0
        // and turns 20 max health into 40. The returned flag makes the first application rescale
        // health even when preserveHealthRatio is false.
        boolean healthWasMissing = ensureModifier(player, Attributes.MAX_HEALTH, MAX_HEALTH_ID, AncientAwakeningMath.maxHealthMultiplier(level) - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player, Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED_ID, AncientAwakeningMath.movementSpeedBonus(level), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID, AncientAwakeningMath.attackSpeedBonus(level), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player, Attributes.ENTITY_INTERACTION_RANGE, ENTITY_REACH_ID, AncientAwakeningMath.reachBonus(level), AttributeModifier.Operation.ADD_VALUE);
        ensureModifier(player, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID, AncientAwakeningMath.reachBonus(level), AttributeModifier.Operation.ADD_VALUE);
        ensureModifier(player, Attributes.ARMOR, ARMOR_ID, AncientAwakeningMath.armorBonus(level), AttributeModifier.Operation.ADD_VALUE);
        ensureModifier(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, AncientAwakeningMath.toughnessBonus(level), AttributeModifier.Operation.ADD_VALUE);
        // Knockback resistance gets a flat +1.0 at every level, which raises the default of 0 to
        // the attribute's upper bound of 1.
        ensureModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, 1.0D, AttributeModifier.Operation.ADD_VALUE);
        // Rescale current health to the same fraction of the new maximum
        if ((preserveHealthRatio || healthWasMissing) && player.isAlive()) {
            // With 15 of 20 (ratio 0.75) and a maximum that doubles to 40, health becomes 30. The
            // min keeps float rounding from pushing health above the maximum, and dead players are
            // skipped.
            player.setHealth(Math.min(player.getMaxHealth(), player.getMaxHealth() * healthRatio));
        }
    }

    /**
     * Health is rescaled only when preserveHealthRatio is true; for example, 30 of 40 (ratio 0.75)
     * becomes 15 of 20 once the max-health bonus is gone.
     */
    public static void removeAwakening(Player player, boolean preserveHealthRatio) {
        float healthRatio = player.getMaxHealth() <= 0.0F ? 1.0F : player.getHealth() / player.getMaxHealth();
        removeModifier(player, Attributes.MAX_HEALTH, MAX_HEALTH_ID);
        removeModifier(player, Attributes.MOVEMENT_SPEED, MOVEMENT_SPEED_ID);
        removeModifier(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID);
        removeModifier(player, Attributes.ENTITY_INTERACTION_RANGE, ENTITY_REACH_ID);
        removeModifier(player, Attributes.BLOCK_INTERACTION_RANGE, BLOCK_REACH_ID);
        // The divine reach scale multiplies reach, so it is cleared here as well, leaving no
        // enlarged reach once awakening ends.
        removeDivineReachScale(player);
        removeModifier(player, Attributes.ARMOR, ARMOR_ID);
        removeModifier(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID);
        removeModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID);
        if (preserveHealthRatio && player.isAlive()) {
            player.setHealth(Math.min(player.getMaxHealth(), player.getMaxHealth() * healthRatio));
        }
    }

    /**
     * Repeated calls add nothing once each penalty is present, so this can run every tick while
     * exhaustion lasts.
     */
    public static void applyExhaustion(Player player) {
        ensureModifier(player, Attributes.MOVEMENT_SPEED, EXHAUSTION_MOVEMENT_ID, EXHAUSTION_MOVEMENT_PENALTY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player, Attributes.ATTACK_SPEED, EXHAUSTION_ATTACK_SPEED_ID, EXHAUSTION_ATTACK_SPEED_PENALTY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player, Attributes.JUMP_STRENGTH, EXHAUSTION_JUMP_ID, EXHAUSTION_JUMP_PENALTY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        ensureModifier(player, Attributes.BLOCK_BREAK_SPEED, EXHAUSTION_MINING_ID, EXHAUSTION_MINING_PENALTY, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * When rooted, an amount of -1.0 multiplies movement by zero. Otherwise a slow of 0.3 leaves
     * 70% of movement speed. Each ADD_MULTIPLIED_TOTAL modifier multiplies on its own, so with
     * exhaustion (-0.8) and a slow of 0.5 the player keeps 0.2 × 0.5 = 10% of movement speed.
     */
    public static void applyChargeLock(Player player, double slow, boolean rooted) {
        syncModifier(player, Attributes.MOVEMENT_SPEED, CHARGE_MOVEMENT_ID, rooted ? -1.0D : -slow, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (rooted) {
            syncModifier(player, Attributes.JUMP_STRENGTH, CHARGE_JUMP_ID, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            // Switching from rooted to unrooted must drop the jump lock, otherwise jumping would
            // stay disabled while only the slow applies.
            removeModifier(player, Attributes.JUMP_STRENGTH, CHARGE_JUMP_ID);
        }
    }

    public static void removeChargeLock(Player player) {
        removeModifier(player, Attributes.MOVEMENT_SPEED, CHARGE_MOVEMENT_ID);
        removeModifier(player, Attributes.JUMP_STRENGTH, CHARGE_JUMP_ID);
    }

    public static void removeExhaustion(Player player) {
        removeModifier(player, Attributes.MOVEMENT_SPEED, EXHAUSTION_MOVEMENT_ID);
        removeModifier(player, Attributes.ATTACK_SPEED, EXHAUSTION_ATTACK_SPEED_ID);
        removeModifier(player, Attributes.JUMP_STRENGTH, EXHAUSTION_JUMP_ID);
        removeModifier(player, Attributes.BLOCK_BREAK_SPEED, EXHAUSTION_MINING_ID);
    }

    /**
     * A size multiplier of 1 or less removes the scale, so this can only enlarge reach. A
     * multiplier of 1.5 gives amount 0.5. Multiplied-total modifiers apply after flat ADD_VALUE
     * bonuses, so the awakening reach bonus is scaled too.
     */
    public static void syncDivineReachScale(Player player, int level) {
        double sizeMultiplier = DivineAwakeningMath.totalSizeMultiplier(player, level);
        if (sizeMultiplier <= 1.0D) {
            removeDivineReachScale(player);
            return;
        }

        syncModifier(player, Attributes.ENTITY_INTERACTION_RANGE, DIVINE_ENTITY_REACH_SCALE_ID, sizeMultiplier - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        syncModifier(player, Attributes.BLOCK_INTERACTION_RANGE, DIVINE_BLOCK_REACH_SCALE_ID, sizeMultiplier - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static void removeDivineReachScale(Player player) {
        removeModifier(player, Attributes.ENTITY_INTERACTION_RANGE, DIVINE_ENTITY_REACH_SCALE_ID);
        removeModifier(player, Attributes.BLOCK_INTERACTION_RANGE, DIVINE_BLOCK_REACH_SCALE_ID);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("divinity", path);
    }

    // Adds the modifier only if absent; returns true when it was newly added
    private static boolean ensureModifier(Player player, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        // A player without this attribute gets nothing added, and the call returns false.
        if (instance != null && !instance.hasModifier(id)) {
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
            return true;
        }
        return false;
    }

    private static void syncModifier(Player player, Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }

        AttributeModifier existing = instance.getModifier(id);
        // The 1e-6 tolerance stops a recomputed amount that differs only by floating-point
        // rounding from triggering a remove and re-add on every call.
        if (existing != null && existing.operation() == operation && Math.abs(existing.amount() - amount) <= 1.0E-6D) {
            return;
        }

        // The old modifier must be removed first, because adding a modifier whose id is already
        // present on the attribute throws.
        if (existing != null) {
            instance.removeModifier(id);
        }
        instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void removeModifier(Player player, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attribute);
        // Checking first lets every remove method run when its modifiers are absent, with no
        // effect in that case.
        if (instance != null && instance.hasModifier(id)) {
            instance.removeModifier(id);
        }
    }
}
