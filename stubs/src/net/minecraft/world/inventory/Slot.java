// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu slot over one index of a container; it reads and writes through the container. */
public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return this.container.getItem(this.slot); }
    public boolean hasItem() { return !this.getItem().isEmpty(); }
    public void set(ItemStack stack) {
        this.container.setItem(this.slot, stack);
        this.setChanged();
    }
    public void setByPlayer(ItemStack stack) { this.set(stack); }
    public void setChanged() { this.container.setChanged(); }
    public ItemStack remove(int amount) { return this.container.removeItem(this.slot, amount); }
    public void onTake(Player player, ItemStack stack) { this.setChanged(); }
    public ItemStack safeTake(int count, int decrement, Player player) { return ItemStack.EMPTY; }
    public boolean mayPlace(ItemStack stack) { return true; }
    public boolean mayPickup(Player player) { return true; }
    public int getMaxStackSize() { return this.container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(this.getMaxStackSize(), stack.getMaxStackSize()); }
}
