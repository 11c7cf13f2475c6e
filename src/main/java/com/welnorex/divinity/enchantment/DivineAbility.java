package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModEnchantments;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * The cyclable weapon abilities. Each maps to an enchantment and carries the bit
 * used by {@link com.welnorex.divinity.registry.ModDataComponents#DISABLED_ABILITIES}
 * (a set bit means the ability is switched off). Declaration order is the order
 * used when naming combined modes.
 */
public enum DivineAbility {
    KNOCKBACK(0, ModEnchantments.DIVINE_KNOCKBACK, () -> Items.PISTON),
    HEAT_WAVE(1, ModEnchantments.DIVINE_FIRE_ASPECT, () -> Items.BLAZE_POWDER),
    SWEEP(2, ModEnchantments.DIVINE_SWEEPING_EDGE, () -> Items.GOLDEN_SWORD),
    CHANNELING(3, ModEnchantments.DIVINE_CHANNELING, () -> Items.LIGHTNING_ROD),
    TSUNAMI(4, ModEnchantments.ARROW_TSUNAMI, () -> Items.SPECTRAL_ARROW);

    private final int bit;
    private final ResourceKey<Enchantment> enchantment;
    private final Supplier<Item> icon;

    DivineAbility(int index, ResourceKey<Enchantment> enchantment, Supplier<Item> icon) {
        // The bit is persisted in item data, so reordering or reusing an index changes what
        // existing disabled masks mean. Indices must stay unique and below 31.
        this.bit = 1 << index;
        this.enchantment = enchantment;
        this.icon = icon;
    }

    public int bit() {
        return bit;
    }

    public ResourceKey<Enchantment> enchantment() {
        return enchantment;
    }

    /** Icon item representing this ability. */
    public Item icon() {
        // The supplier is resolved on each call, so the item is looked up only when the icon is
        // needed.
        return icon.get();
    }

    public String translationKey() {
        // Example: HEAT_WAVE gives "ability.divinity.heat_wave".
        return "ability.divinity." + name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable(translationKey());
    }
}
