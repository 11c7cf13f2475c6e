package com.welnorex.divinity.amplification;

import com.welnorex.divinity.enchantment.DivineEnchantmentUpgradeService;
import com.welnorex.divinity.menu.DivineAnvilMenu;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/**
 * An Amplification Gem at a plain anvil: a gem on the right raises every enchantment on the left
 * item by one level, each only up to its own maximum, for the Divine Anvil's gem cost and one gem.
 * The Divine Anvil handles gems itself before this event, and climbs past the maximum.
 */
public final class AmplificationGemAnvilEvents {
    private AmplificationGemAnvilEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AmplificationGemAnvilEvents::onAnvilUpdate);
    }

    private static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        if (!right.is(ModItems.AMPLIFICATION_GEM.get())) {
            return;
        }
        ItemStack result = DivineEnchantmentUpgradeService.incrementAll(left, true);
        // With nothing to raise the gem is left to the anvil, which shows no result.
        if (result.isEmpty()) {
            return;
        }
        event.setOutput(result);
        event.setCost(DivineAnvilMenu.AMPLIFICATION_GEM_COST);
        event.setMaterialCost(1);
    }
}
