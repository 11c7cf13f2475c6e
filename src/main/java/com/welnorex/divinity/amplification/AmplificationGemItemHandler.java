package com.welnorex.divinity.amplification;

import com.welnorex.divinity.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ComponentItemHandler;

/**
 * Gem storage backed by the amulet ItemStack's DataComponents.CONTAINER component.
 * Each slot holds at most one amplification gem.
 */
public final class AmplificationGemItemHandler extends ComponentItemHandler {
    public AmplificationGemItemHandler(ItemStack amuletStack, int slots) {
        super(amuletStack, DataComponents.CONTAINER, slots);
    }

    /**
     * Empty stacks must pass so a slot can be cleared. Anything other than a gem is refused.
     */
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return stack.isEmpty() || stack.is(ModItems.AMPLIFICATION_GEM.get());
    }

    @Override
    public int getSlotLimit(int slot) {
        // One gem per slot, so the slot count caps the gems an amulet can hold.
        return 1;
    }
}
