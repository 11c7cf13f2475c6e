// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    /**
     * Gives EMPTY and leaves the list alone, while the game splits the stack out.
     */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) { return ItemStack.EMPTY; }
    public static ItemStack takeItem(List<ItemStack> items, int slot) { return ItemStack.EMPTY; }
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, boolean saveEmpty, HolderLookup.Provider registries) { return tag; }
    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {}
}
