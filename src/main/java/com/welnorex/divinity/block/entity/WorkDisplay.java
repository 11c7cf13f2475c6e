package com.welnorex.divinity.block.entity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/**
 * Display copies of stacks: a plain stack of the same item, with its foil carried across as a glint override
 * component.
 */
public final class WorkDisplay {
	private WorkDisplay() {
	}

	/** The item to show for a held stack, or {@link ItemStack#EMPTY} when there is nothing to draw. */
	public static ItemStack of(ItemStack held) {
		if (held == null || held.isEmpty()) return ItemStack.EMPTY;
		// Only the item and its glint carry over. Count and every other component are dropped.
		var display = new ItemStack(held.getItem());
		if (held.hasFoil()) display.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		return display;
	}
}
