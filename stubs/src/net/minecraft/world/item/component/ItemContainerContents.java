// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents();

    public int getSlots() { return 0; }
    public ItemStack getStackInSlot(int slot) { return ItemStack.EMPTY; }
}
