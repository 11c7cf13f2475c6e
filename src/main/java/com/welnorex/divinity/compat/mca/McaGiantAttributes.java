/*
 * Gives a villager fixed, permanent attribute bonuses, each stored under its own
 * divinity-namespaced modifier id. The public ensure walks the attributes in turn and hands each
 * to the private ensure. The private ensure leaves a modifier alone when its operation and amount
 * already match, and otherwise writes it over by id. Calling it again on the same villager is
 * therefore harmless and adds nothing twice.
 */
package com.welnorex.divinity.compat.mca;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Permanent attribute modifiers that carry a villager from ordinary to giant:
 * health, damage, armour, toughness, knockback and scale.
 */
public final class McaGiantAttributes {

    /**
     * Added flat to the attribute with ADD_VALUE, so a villager with a base max health of 20 ends
     * at 520.
     */
    public static final double BONUS_MAX_HEALTH = 500.0D;
    public static final double BONUS_ATTACK_DAMAGE = 100.0D;
    public static final double BONUS_ARMOR = 30.0D;
    public static final double BONUS_TOUGHNESS = 30.0D;
    public static final double BONUS_KNOCKBACK_RESISTANCE = 0.6D;
    public static final double BONUS_ATTACK_KNOCKBACK = 5.0D;
    public static final double BONUS_ATTACK_REACH = 10.0D;
    /**
     * With ADD_MULTIPLIED_BASE the result is base plus base times this, so a base scale of 1.0
     * becomes 2.25 when no other modifiers apply.
     */
    public static final double GIANT_SCALE_BONUS = 1.25D;

    /**
     * These ids are the only way the modifiers are found again; changing one would leave the
     * modifier saved under the old id on existing villagers while a second one is added.
     */
    private static final ResourceLocation MAX_HEALTH_ID = id("mca_giant_max_health");
    private static final ResourceLocation ATTACK_DAMAGE_ID = id("mca_giant_attack_damage");
    private static final ResourceLocation ARMOR_ID = id("mca_giant_armor");
    private static final ResourceLocation TOUGHNESS_ID = id("mca_giant_toughness");
    private static final ResourceLocation KNOCKBACK_ID = id("mca_giant_knockback_resistance");
    private static final ResourceLocation ATTACK_KNOCKBACK_ID = id("mca_giant_attack_knockback");
    private static final ResourceLocation SCALE_ID = id("mca_giant_scale");

    private McaGiantAttributes() {
    }

    /** Places the full bestowed stature only where it is absent or has drifted. */
    public static void ensure(LivingEntity villager) {
        ensure(villager, Attributes.MAX_HEALTH, MAX_HEALTH_ID, BONUS_MAX_HEALTH,
                AttributeModifier.Operation.ADD_VALUE);
        ensure(villager, Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE_ID, BONUS_ATTACK_DAMAGE,
                AttributeModifier.Operation.ADD_VALUE);
        ensure(villager, Attributes.ARMOR, ARMOR_ID, BONUS_ARMOR,
                AttributeModifier.Operation.ADD_VALUE);
        ensure(villager, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, BONUS_TOUGHNESS,
                AttributeModifier.Operation.ADD_VALUE);
        ensure(villager, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID,
                BONUS_KNOCKBACK_RESISTANCE, AttributeModifier.Operation.ADD_VALUE);
        ensure(villager, Attributes.ATTACK_KNOCKBACK, ATTACK_KNOCKBACK_ID,
                BONUS_ATTACK_KNOCKBACK, AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_BASE adds 1.25 times the base scale, and the modifier
        // is replaced by id, so reapplying it never compounds.
        ensure(villager, Attributes.SCALE, SCALE_ID, GIANT_SCALE_BONUS,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    private static void ensure(LivingEntity villager, Holder<Attribute> attr,
            ResourceLocation modifierId, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = villager.getAttribute(attr);
        // An entity whose type has no such attribute is skipped for this bonus, while the other
        // bonuses are still applied.
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.getModifier(modifierId);
        // Exact comparison is used. A modifier with this id but a different amount or operation
        // counts as drift and is overwritten.
        if (existing != null
                && existing.operation() == op
                && Double.compare(existing.amount(), amount) == 0) {
            return;
        }
        // Being permanent, the modifier is saved with the entity, so ensure only needs to repair
        // it, not re-add it on every load.
        instance.addOrReplacePermanentModifier(new AttributeModifier(modifierId, amount, op));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("divinity", path);
    }
}
