/*
 * Declares resource keys for enchantments in the "divinity" namespace. Nothing is registered here,
 * because enchantments are data-driven; the keys only name entries that must exist in the loaded
 * enchantment registry. Code that resolves a key through registry access finds an entry only if
 * the matching data is present. Adding a key here therefore also needs a data definition under the
 * same path.
 */
package com.welnorex.divinity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ModEnchantments {
    public static final ResourceKey<Enchantment> DIVINE_SHARPNESS = key("divine_sharpness");
    public static final ResourceKey<Enchantment> DIVINE_SMITE = key("divine_smite");
    public static final ResourceKey<Enchantment> DIVINE_BANE_OF_ARTHROPODS = key("divine_bane_of_arthropods");
    public static final ResourceKey<Enchantment> DIVINE_POWER = key("divine_power");
    public static final ResourceKey<Enchantment> DIVINE_PUNCH = key("divine_punch");
    public static final ResourceKey<Enchantment> DIVINE_FLAME = key("divine_flame");
    public static final ResourceKey<Enchantment> DIVINE_FIRE_ASPECT = key("divine_fire_aspect");
    public static final ResourceKey<Enchantment> DIVINE_KNOCKBACK = key("divine_knockback");
    public static final ResourceKey<Enchantment> DIVINE_SWEEPING_EDGE = key("divine_sweeping_edge");
    public static final ResourceKey<Enchantment> DIVINE_LOOTING = key("divine_looting");
    public static final ResourceKey<Enchantment> DIVINE_FORTUNE = key("divine_fortune");
    public static final ResourceKey<Enchantment> DIVINE_PIERCING = key("divine_piercing");
    public static final ResourceKey<Enchantment> DIVINE_PROTECTION = key("divine_protection");
    public static final ResourceKey<Enchantment> DIVINE_FIRE_PROTECTION = key("divine_fire_protection");
    public static final ResourceKey<Enchantment> DIVINE_FEATHER_FALLING = key("divine_feather_falling");
    public static final ResourceKey<Enchantment> DIVINE_RESPIRATION = key("divine_respiration");
    public static final ResourceKey<Enchantment> DIVINE_SWIMMING = key("divine_swimming");
    /**
     * Unlike the other keys, ARROW_TSUNAMI and ETERNAL carry no "divine_" prefix. The path must
     * still match the data file name exactly.
     */
    public static final ResourceKey<Enchantment> ARROW_TSUNAMI = key("arrow_tsunami");
    public static final ResourceKey<Enchantment> ETERNAL = key("eternal");
    public static final ResourceKey<Enchantment> DIVINE_CHANNELING = key("divine_channeling");

    private ModEnchantments() {
    }

    /**
     * For example, key("eternal") builds divinity:eternal in the ENCHANTMENT registry. The path
     * must be a valid resource path, or ResourceLocation rejects it when the class loads.
     */
    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("divinity", name));
    }
}
