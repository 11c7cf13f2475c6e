/*
 * Raises the level that EnchantmentHelper.getItemEnchantmentLevel reports for a stack by passing
 * its result through DivineFortuneMath.
 */
package com.welnorex.divinity.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.welnorex.divinity.loot.DivineFortuneMath;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EnchantmentHelper.class)
public abstract class DivineFortuneLevelMixin {
    /** Adds the tool's Divine Fortune strength to the Fortune level an item is queried for. */
    @ModifyReturnValue(method = "getItemEnchantmentLevel", at = @At("RETURN"))
    private static int divinity$addDivineFortune(int level, Holder<Enchantment> enchantment, ItemStack stack) {
        // The hook runs for every enchantment queried; addDivineStrength gets the stack, the
        // enchantment and the game's level, and its return replaces the result.
        return DivineFortuneMath.addDivineStrength(stack, enchantment, level);
    }
}
