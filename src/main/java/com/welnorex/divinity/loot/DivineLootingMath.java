/*
 * Turns a Divine Looting level into an effective level, a strength, a drop multiplier and an XP
 * multiplier. getStrength reads the vanilla and divine Looting levels off the weapon that dealt
 * the kill, and LootStrength adds vanilla Looting to the divine strength.
 */
package com.welnorex.divinity.loot;

import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModEnchantments;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Pure Divine Looting math.
 *
 * Formula summary:
 * - special drop multiplier: 1 + effective level
 * - XP multiplier: 2^L for levels 1-3, 2(L+1) for levels past III
 * - non-special drops: Fortune-equivalent strength = vanilla Looting + divine strength
 */
public final class DivineLootingMath {
    public static final int DIVINE_STRENGTH_PER_LEVEL = 10;
    public static final int FULL_LEVELS = 3;

    private DivineLootingMath() {}

    /**
     * Levels up to 3 count fully, and negative levels count as 0. Above 3 the curve is
     * 2*sqrt(L+1)-1, which meets the linear part at 3 (2*2-1 = 3) and grows more slowly. Level 8
     * gives 2*3-1 = 5.
     */
    public static double effectiveLevel(int level) {
        if (level <= FULL_LEVELS) {
            return Math.max(0, level);
        }

        return 2.0D * Math.sqrt(level + 1.0D) - 1.0D;
    }

    public static int divineStrength(int level) {
        if (level <= 0) {
            return 0;
        }
        // The result is ten times the effective level, rounded. Level 3 gives 30, level 8 gives
        // 50, and level 4 gives round(10*(2*sqrt5-1)) = 35.
        return (int) Math.round(DIVINE_STRENGTH_PER_LEVEL * effectiveLevel(level));
    }

    /**
     * Levels of 0 or below give a multiplier of 1, so drops stay unchanged.
     */
    public static double specialDropMultiplier(int level) {
        return 1.0D + effectiveLevel(level);
    }

    /**
     * Levels 1 to 3 double each time (2, 4, 8). Past that the growth is linear: level 4 gives 10
     * and level 5 gives 12.
     */
    public static long xpMultiplier(int level) {
        if (level <= 0) {
            return 1L;
        }
        if (level <= FULL_LEVELS) {
            return 1L << level;
        }
        return 2L * (level + 1L);
    }

    /**
     * The weapon behind the damage, or empty when there is none or the damage
     * came from the Divinium Annihilator.
     */
    public static ItemStack killingWeapon(@Nullable DamageSource source) {
        // A null source, or damage from the Divinium Annihilator, yields an empty stack, so
        // getStrength returns NONE.
        if (source == null || source.is(ModDamageTypes.DIVINIUM_ANNIHILATOR)) {
            return ItemStack.EMPTY;
        }

        ItemStack weapon = source.getWeaponItem();
        return weapon == null ? ItemStack.EMPTY : weapon;
    }

    public static LootStrength getStrength(LivingEntity attacker, @Nullable DamageSource source) {
        ItemStack weapon = killingWeapon(source);
        if (weapon.isEmpty()) {
            return LootStrength.NONE;
        }

        // getHolderOrThrow throws if either Looting enchantment is missing from the registry.
        var registry = attacker.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        var vanillaLooting = registry.getHolderOrThrow(Enchantments.LOOTING);
        var divineLooting = registry.getHolderOrThrow(ModEnchantments.DIVINE_LOOTING);

        int vanillaLevel = Math.max(0, EnchantmentHelper.getTagEnchantmentLevel(vanillaLooting, weapon));
        int divineLevel = Math.max(0, EnchantmentHelper.getTagEnchantmentLevel(divineLooting, weapon));
        return new LootStrength(vanillaLevel, divineLevel);
    }

    public record LootStrength(int vanillaLevel, int divineLevel) {
        public static final LootStrength NONE = new LootStrength(0, 0);

        public int divineStrength() {
            return DivineLootingMath.divineStrength(divineLevel);
        }

        public int combinedFormulaStrength() {
            // Adding in long avoids int overflow before the value is clamped to Integer.MAX_VALUE.
            long strength = (long) vanillaLevel + divineStrength();
            return strength >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) strength;
        }
    }
}
