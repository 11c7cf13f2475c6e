package com.welnorex.divinity.enchantment;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side handling of ability mode changes requested by the client:
 * steps the item in a hotbar slot one mode forward or backward.
 */
public final class DivineAbilityEvents {
    private DivineAbilityEvents() {}

    public static void select(ServerPlayer player, int slot, int step) {
        // Only hotbar slots are accepted, and dead or spectating players cannot change modes.
        if (!player.isAlive() || player.isSpectator()
                || slot < 0 || slot >= Inventory.getSelectionSize()) {
            return;
        }
        ItemStack stack = player.getInventory().getItem(slot);
        int present = DivineAbilities.presentMask(stack);
        if (present == 0 || step == 0) {
            // Nothing to cycle: resync the client's view of the inventory.
            player.inventoryMenu.sendAllDataToRemote();
            return;
        }
        // Stale bits for abilities no longer on the item are dropped first, so cycle can find the
        // current mode.
        int disabled = DivineAbilities.disabledMask(stack) & present;
        // Any positive step moves one mode forward and any negative step one mode back, whatever
        // its size.
        DivineAbilities.setDisabledMask(stack, DivineAbilities.cycle(present, disabled, step > 0 ? 1 : -1));
    }
}
