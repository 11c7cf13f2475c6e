/*
 * Counts how many of the four armour slots hold their matching divinium piece, giving 0 to 4.
 */
package com.welnorex.divinity.divinium;

import com.welnorex.divinity.registry.ModItems;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public final class DiviniumArmorEffects {
    private DiviniumArmorEffects() {
    }

    /**
     * Each slot is checked only against its own piece, so a helmet and boots give 2, and a helmet
     * in the wrong slot would not count.
     */
    public static int countDiviniumArmor(Player player) {
        int pieces = 0;
        if (player.getItemBySlot(EquipmentSlot.HEAD).is((Item) ModItems.DIVINIUM_HELMET.get())) ++pieces;
        if (player.getItemBySlot(EquipmentSlot.CHEST).is((Item) ModItems.DIVINIUM_CHESTPLATE.get())) ++pieces;
        if (player.getItemBySlot(EquipmentSlot.LEGS).is((Item) ModItems.DIVINIUM_LEGGINGS.get())) ++pieces;
        if (player.getItemBySlot(EquipmentSlot.FEET).is((Item) ModItems.DIVINIUM_BOOTS.get())) ++pieces;
        return pieces;
    }
}
