package com.welnorex.divinity.client;

import com.welnorex.divinity.menu.DivineAltarPillarMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** A Divine Altar pillar's reliquary: its nine slots over the player's inventory. */
public final class DivineAltarPillarScreen extends PlainContainerScreen<DivineAltarPillarMenu> {

    public DivineAltarPillarScreen(DivineAltarPillarMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, DivineAltarPillarMenu.WIDTH, DivineAltarPillarMenu.HEIGHT, DivineAltarPillarMenu.INVENTORY_Y,
                0xF01A1610, 0xFFF2D27A);
    }
}
