/*
 * Copies the stored gems onto a crafted divine amplification amulet. It does this on each
 * crafted-item event whose result is that amulet, taking the container contents of the plain
 * amplification amulet found in the crafting grid.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AmplificationAmuletCraftingEvents {
    private AmplificationAmuletCraftingEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AmplificationAmuletCraftingEvents::onItemCrafted);
    }

    /**
     * Only the first plain amulet in the grid is read, because the method returns after it. An
     * ingredient with no container component, or with one that has zero slots, leaves the result's
     * own component unchanged.
     */
    private static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        ItemStack crafted = event.getCrafting();
        if (!crafted.is(ModItems.DIVINE_AMPLIFICATION_AMULET.get())) {
            return;
        }

        Container matrix = event.getInventory();
        for (int slot = 0; slot < matrix.getContainerSize(); slot++) {
            ItemStack ingredient = matrix.getItem(slot);
            if (!ingredient.is(ModItems.AMPLIFICATION_AMULET.get())) {
                continue;
            }

            ItemContainerContents contents = ingredient.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
            if (contents.getSlots() > 0) {
                crafted.set(DataComponents.CONTAINER, contents);
            }
            return;
        }
    }
}
