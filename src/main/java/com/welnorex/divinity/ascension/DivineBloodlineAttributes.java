package com.welnorex.divinity.ascension;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Gives an entity of a divine bloodline the totals of its stage from {@link DeityAttributes}, as
 * permanent modifiers under fixed ids, so they are found and replaced rather than stacked.
 */
public final class DivineBloodlineAttributes {
    private static final ResourceLocation MAX_HEALTH_ID = id("bloodline_max_health");
    private static final ResourceLocation ATTACK_DAMAGE_ID = id("bloodline_attack_damage");
    private static final ResourceLocation ARMOR_ID = id("bloodline_armor");
    private static final ResourceLocation TOUGHNESS_ID = id("bloodline_toughness");

    private DivineBloodlineAttributes() {
    }

    /**
     * Idempotent. Max health and attack become offsets from the entity's own base, so a villager
     * of the DEITY bloodline with a base of 20 health gets +9,980.
     */
    public static void ensure(LivingEntity entity, AscensionStage stage) {
        ensureTotal(entity, Attributes.MAX_HEALTH, MAX_HEALTH_ID, DeityAttributes.maxHealth(stage));
        ensureTotal(entity, Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE_ID, DeityAttributes.attackDamage(stage));
        ensureTotal(entity, Attributes.ARMOR, ARMOR_ID, DeityAttributes.armor(stage));
        ensureTotal(entity, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID, DeityAttributes.toughness(stage));
    }

    private static void ensureTotal(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double total) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Attributes the entity lacks, such as a villager's attack damage, are skipped.
        if (instance == null) return;
        DeityAttributes.ensureExactPermanent(entity, attribute, id, total - instance.getBaseValue());
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("divinity", path);
    }
}
