// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /**
     * Null here; Minecraft holds a 36-slot list of main inventory stacks.
     */
    public final NonNullList<ItemStack> items = null;
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() {
        return 9;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    /**
     * Never stores the stack here.
     */
    public boolean add(ItemStack stack) {
        return false;
    }

    public boolean contains(ItemStack stack) {
        return false;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        return -1;
    }

    public int getFreeSlot() {
        return -1;
    }

    public int getSuitableHotbarSlot() {
        return selected;
    }

    public void pickSlot(int slot) {
    }

    public void placeItemBackInInventory(ItemStack stack) {
    }

    /**
     * Zero here; Minecraft counts main, armor and offhand slots, 41.
     */
    @Override
    public int getContainerSize() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return null;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return null;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return null;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return false;
    }

    @Override
    public void clearContent() {
    }
}
