package com.welnorex.divinity.amplification;

import com.welnorex.divinity.item.AmplificationAmuletItem;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/**
 * Setting gems into an amulet at an anvil: an amulet on the left and Amplification Gems on the
 * right give the amulet with its empty slots filled, one gem to a slot, for one level per gem set.
 * Gems on anything else are left to the anvil, where the Divine Anvil amplifies enchantments.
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
        if (!(left.getItem() instanceof AmplificationAmuletItem amulet)
                || !right.is(ModItems.AMPLIFICATION_GEM.get())) {
            return;
        }
        ItemStack result = left.copyWithCount(1);
        AmplificationGemItemHandler gems = new AmplificationGemItemHandler(result, amulet.getGemCapacity());
        int set = 0;
        for (int slot = 0; slot < gems.getSlots() && set < right.getCount(); slot++) {
            if (gems.getStackInSlot(slot).isEmpty()) {
                gems.setStackInSlot(slot, right.copyWithCount(1));
                set++;
            }
        }
        // A full amulet takes no gem, and the anvil shows no result.
        if (set == 0) {
            return;
        }
        event.setOutput(result);
        event.setCost(set);
        event.setMaterialCost(set);
    }
}
