/*
 * Restores an item's durability through DivineDurabilityRules.repairIfEternal after it is
 * enchanted at a table or taken from an anvil. register must be called for either listener to run.
 * Each listener passes the acting player and the resulting stack.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.util.DivineDurabilityRules;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;

/**
 * Applies the Eternal durability rule to items after they are enchanted or taken from an anvil.
 */
public final class EternalEvents {

    private EternalEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EternalEvents::onPlayerEnchantItem);
        NeoForge.EVENT_BUS.addListener(EternalEvents::onAnvilRepair);
    }

    private static void onPlayerEnchantItem(PlayerEnchantItemEvent event) {
        DivineDurabilityRules.repairIfEternal(event.getEntity(), event.getEnchantedItem());
    }

    /**
     * Uses the anvil's output stack, the item the player actually receives.
     */
    private static void onAnvilRepair(AnvilRepairEvent event) {
        DivineDurabilityRules.repairIfEternal(event.getEntity(), event.getOutput());
    }
}
