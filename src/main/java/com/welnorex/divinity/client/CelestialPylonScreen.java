/*
 * Screen for a CelestialPylonMenu that takes its width, height and inventory row from the menu's
 * constants and leaves everything else to PlainContainerScreen.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.menu.CelestialPylonMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** A Celestial Pylon's offerings: its nine slots over the player's inventory. */
public final class CelestialPylonScreen extends PlainContainerScreen<CelestialPylonMenu> {

    public CelestialPylonScreen(CelestialPylonMenu menu, Inventory inventory, Component title) {
        // The last two arguments are fixed 32-bit values handed on unchanged to
        // PlainContainerScreen.
        super(menu, inventory, title, CelestialPylonMenu.WIDTH, CelestialPylonMenu.HEIGHT, CelestialPylonMenu.INVENTORY_Y,
                0xF0180F22, 0xFFD27AE8);
    }
}
