/*
 * Puts a bow carrying one enchantment at its maximum level 5 in the anvil's first slot and an
 * amplification gem in the second, then asks the menu for its result. The result slot should hold
 * the bow with that enchantment at 6 and a material cost of one gem. A bow with no enchantments
 * should give an empty result and a cost of 0, so the gem never produces an output by itself.
 */
package com.welnorex.divinity.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.StartTestSupport;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.junit.jupiter.api.Test;

/** The amplification gem on the divine anvil. */
class DivineAnvilMenuTest {

    @Test
    void theGemRaisesEveryEnchantmentPastItsMaximumAndNothingBareGivesNothing() throws Exception {
        StartTestSupport.start();
        // Holder.direct wraps an unregistered enchantment, so only its maximum level, 5, comes
        // into play.
        Holder<Enchantment> power = Holder.direct(new Enchantment() {
            @Override
            public int getMaxLevel() {
                return 5;
            }
        });
        ItemStack bow = new ItemStack(Items.BOW);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(power, 5);
        EnchantmentHelper.setEnchantments(bow, enchantments.toImmutable());

        DivineAnvilMenu menu = new DivineAnvilMenu(0, new Inventory(null));
        menu.getSlot(0).set(bow);
        menu.getSlot(1).set(new ItemStack(ModItems.AMPLIFICATION_GEM.get()));
        // The result is computed by an explicit call here and is read only after it.
        menu.createResult();
        ItemStack result = menu.getSlot(2).getItem();
        assertEquals(6, EnchantmentHelper.getEnchantmentsForCrafting(result).getLevel(power));
        assertEquals(1, menu.repairItemCountCost);

        // Replacing slot 0 leaves the gem in slot 1, so the empty result and zero cost come from
        // the bare bow.
        menu.getSlot(0).set(new ItemStack(Items.BOW));
        menu.createResult();
        assertTrue(menu.getSlot(2).getItem().isEmpty());
        assertEquals(0, menu.repairItemCountCost);
    }
}
