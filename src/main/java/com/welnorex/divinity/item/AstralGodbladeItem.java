/*
 * Defines a one-per-stack, fire-resistant, unbreakable sword whose attribute modifiers are built
 * once at construction. They start from the vanilla Netherite sword helper and add two main-hand
 * reach bonuses, and the result is fed into the properties before the sword constructor runs. The
 * overrides force the enchantment glint, hide the durability bar and set enchantability.
 */
package com.welnorex.divinity.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;

/**
 * The Astral Godblade: an unbreakable, fire-resistant sword with enormous attack damage and speed
 * and extra entity and block reach while held in the main hand.
 */
public final class AstralGodbladeItem extends SwordItem {
    private static final ResourceLocation ENTITY_REACH_ID = ResourceLocation.fromNamespaceAndPath("divinity", "astral_godblade_entity_reach");
    private static final ResourceLocation BLOCK_REACH_ID = ResourceLocation.fromNamespaceAndPath("divinity", "astral_godblade_block_reach");

    /**
     * ADD_VALUE adds these to the holder's base ranges; with vanilla bases of 3 and 4.5, entity
     * reach becomes 9 and block reach 13.5.
     */
    private static final double ENTITY_REACH_BONUS = 6.0D;
    private static final double BLOCK_REACH_BONUS = 9.0D;

    /**
     * The vanilla helper adds the Netherite tier's damage bonus of 4, giving a 9999 modifier; with
     * a player's base of 1, that is 10000 damage per hit.
     */
    private static final float BASE_DAMAGE_PARAMETER = 9_995.0F;

    /**
     * Added to the player's base attack speed of 4, this gives 104, so the attack cooldown refills
     * almost at once.
     */
    private static final float ATTACK_SPEED_MODIFIER = 100.0F;

    public AstralGodbladeItem(Properties properties) {
        // Unbreakable(false) stops durability loss and hides the Unbreakable tooltip line.
        super(Tiers.NETHERITE, properties
                .attributes(createGodbladeAttributes())
                .fireResistant()
                .stacksTo(1)
                .component(DataComponents.UNBREAKABLE, new Unbreakable(false)));
    }

    private static ItemAttributeModifiers createGodbladeAttributes() {
        ItemAttributeModifiers vanilla = SwordItem.createAttributes(
                Tiers.NETHERITE,
                BASE_DAMAGE_PARAMETER,
                ATTACK_SPEED_MODIFIER);

        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();

        // Each vanilla entry is copied into a fresh builder so the two reach entries can be
        // appended to the same set.
        for (ItemAttributeModifiers.Entry entry : vanilla.modifiers()) {
            builder.add(entry.attribute(), entry.modifier(), entry.slot());
        }

        builder.add(
                Attributes.ENTITY_INTERACTION_RANGE,
                new AttributeModifier(
                        ENTITY_REACH_ID,
                        ENTITY_REACH_BONUS,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        builder.add(
                Attributes.BLOCK_INTERACTION_RANGE,
                new AttributeModifier(
                        BLOCK_REACH_ID,
                        BLOCK_REACH_BONUS,
                        AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        return builder.build();
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return false;
    }

    @Override
    public int getEnchantmentValue() {
        return 30;
    }
}
