/*
 * Opens the amulet menu's container screen by handing PlainContainerScreen the menu's own size and
 * inventory offset.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationAmuletMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The held amulet's gem slots over the player's inventory. */
public final class AmplificationAmuletScreen extends PlainContainerScreen<AmplificationAmuletMenu> {

    public AmplificationAmuletScreen(AmplificationAmuletMenu menu, Inventory inventory, Component title) {
        // Taking WIDTH, HEIGHT and INVENTORY_Y from the menu keeps the drawn panel in line with
        // where the menu places its slots.
        super(menu, inventory, title, AmplificationAmuletMenu.WIDTH, AmplificationAmuletMenu.HEIGHT, AmplificationAmuletMenu.INVENTORY_Y,
                0xF0161420, 0xFFE8B84A);
    }
}
