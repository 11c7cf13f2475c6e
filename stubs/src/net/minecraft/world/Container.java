// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);
    void clearContent();

    /**
     * Zero and false here, where the game's defaults give a positive stack limit and allow placing
     * and taking.
     */
    default int getMaxStackSize() { return 0; }
    default int getMaxStackSize(ItemStack stack) { return 0; }
    default boolean canPlaceItem(int slot, ItemStack stack) { return false; }
    default boolean canTakeItem(Container target, int slot, ItemStack stack) { return false; }
    default void startOpen(Player player) {}
    default void stopOpen(Player player) {}

    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) { return false; }
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player, float distance) { return false; }
}
