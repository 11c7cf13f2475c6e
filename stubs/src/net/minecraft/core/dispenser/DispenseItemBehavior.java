// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

/** What a dispenser does with an item; gives back the stack left in the slot. */
@FunctionalInterface
public interface DispenseItemBehavior {
    ItemStack dispense(BlockSource source, ItemStack stack);
}
