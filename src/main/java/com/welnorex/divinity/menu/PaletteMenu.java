package com.welnorex.divinity.menu;

import com.welnorex.divinity.miracle.PaletteRules;
import com.welnorex.divinity.registry.ModMenus;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Palette of Creation's menu. Its only slots are the player's inventory, under the grid that
 * PaletteScreen draws; everything taken from the grid goes through {@code CreationPalette.take}.
 */
public final class PaletteMenu extends AbstractContainerMenu {
    private static final int INVENTORY_X = 8;
    private static final int INVENTORY_Y = 150;
    private static final int HOTBAR_Y = 208;

    private static final int MAIN_END = 27;
    private static final int INVENTORY_END = 36;

    public PaletteMenu(int containerId, Inventory inventory) {
        super(ModMenus.CREATION_PALETTE.get(), containerId);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }
    }

    /** Shift-click moves a stack between the main inventory and the hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack result = source.copy();
        boolean moved = index < MAIN_END
                ? moveItemStackTo(source, MAIN_END, INVENTORY_END, false)
                : moveItemStackTo(source, 0, MAIN_END, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    /** The palette closes once the player may no longer use it. */
    @Override
    public boolean stillValid(Player player) {
        return PaletteRules.canUse(player);
    }
}
