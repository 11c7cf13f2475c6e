/*
 * Decides whether an item stack ignores wear, and restores its damage to zero when it does. A
 * stack counts as indestructible through the item tag or through any level of the eternal
 * enchantment, looked up in the holder's level registry. repairIfEternal builds on
 * isIndestructible.
 */
package com.welnorex.divinity.util;

import com.welnorex.divinity.registry.ModEnchantments;
import com.welnorex.divinity.registry.ModTags;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class DivineDurabilityRules {
	private DivineDurabilityRules() {
	}

	public static boolean isIndestructible(LivingEntity holder, ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		if (stack.is(ModTags.Items.INDESTRUCTIBLE)) {
			return true;
		}
		// The enchantment is resolved on each call from the holder's level. If the key is absent
		// from the registry, only the tag can make a stack indestructible.
		Registry<Enchantment> enchantments = holder.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
		Optional<Holder.Reference<Enchantment>> eternal = enchantments.getHolder(ModEnchantments.ETERNAL);
		return eternal.isPresent() && stack.getEnchantmentLevel(eternal.get()) > 0;
	}

	public static boolean repairIfEternal(LivingEntity holder, ItemStack stack) {
		// Returns false, leaving the stack untouched, when it cannot take damage, is already
		// whole, or is not indestructible.
		if (!stack.isDamageableItem() || stack.getDamageValue() <= 0 || !isIndestructible(holder, stack)) {
			return false;
		}
		stack.setDamageValue(0);
		return true;
	}
}
