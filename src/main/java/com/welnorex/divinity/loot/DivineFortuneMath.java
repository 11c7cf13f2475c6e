/*
 * Adds Divine Fortune's strength to Fortune queries. addDivineStrength reads the tool's Divine
 * Fortune level through getStoredDivineFortuneLevel, converts it with
 * DivineLootingMath.divineStrength, and adds the result to the base Fortune strength.
 */
package com.welnorex.divinity.loot;

import com.welnorex.divinity.registry.ModEnchantments;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Fortune arithmetic for Divine Fortune.
 */
public final class DivineFortuneMath {
    private DivineFortuneMath() {}

    /**
     * When Fortune is queried on a tool that carries Divine Fortune, adds the
     * divine strength on top of the base Fortune strength, capped at
     * {@link Integer#MAX_VALUE}.
     */
    public static int addDivineStrength(ItemStack tool, Holder<Enchantment> queriedEnchantment, int baseFortuneStrength) {
        // Queries for any enchantment other than Fortune, and empty or null tools, get the base
        // strength back unchanged.
        if (tool == null || tool.isEmpty() || !queriedEnchantment.is(Enchantments.FORTUNE)) {
            return baseFortuneStrength;
        }

        int divineLevel = getStoredDivineFortuneLevel(tool);
        if (divineLevel <= 0) {
            return baseFortuneStrength;
        }

        long divineStrength = DivineLootingMath.divineStrength(divineLevel);
        // A negative base counts as 0 before adding. Example: base 3 and divine level 2 give 3 +
        // 20 = 23.
        long combined = Math.max(0, baseFortuneStrength) + divineStrength;
        // The sum is a long, so it cannot wrap before being clamped to Integer.MAX_VALUE.
        return combined >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) combined;
    }

    public static int getStoredDivineFortuneLevel(ItemStack tool) {
        if (tool == null || tool.isEmpty()) {
            return 0;
        }

        ItemEnchantments enchantments = tool.getTagEnchantments();
        // The first Divine Fortune entry decides the level, and a negative stored level reads as
        // 0.
        for (var entry : enchantments.entrySet()) {
            if (entry.getKey().is(ModEnchantments.DIVINE_FORTUNE)) {
                return Math.max(0, entry.getIntValue());
            }
        }
        return 0;
    }
}
