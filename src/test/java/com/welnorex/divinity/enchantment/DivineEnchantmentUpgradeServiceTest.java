/*
 * Checks incrementAll on a stack of three bows carrying two enchantments, one at its maximum of 5
 * and one at 1 of a maximum of 2. With the cap on, the result is a single bow with each level
 * raised only up to its own maximum, and a second call returns empty. With the cap off, levels
 * pass their maximum. The last call on the original bow still sees punch at 1, so the earlier call
 * must not change its input.
 */
package com.welnorex.divinity.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.junit.jupiter.api.Test;

/** One level onto every enchantment, within the enchantments' own maxima or up to 255. */
class DivineEnchantmentUpgradeServiceTest {

    /**
     * Wraps an anonymous enchantment directly in a holder, with no registry. Only its maximum
     * level is set.
     */
    private static Holder<Enchantment> enchantment(int maxLevel) {
        return Holder.direct(new Enchantment() {
            @Override
            public int getMaxLevel() {
                return maxLevel;
            }
        });
    }

    @Test
    void everyEnchantmentGainsALevelStoppingAtItsOwnMaximumOnlyWhenAsked() {
        Holder<Enchantment> power = enchantment(5);
        Holder<Enchantment> punch = enchantment(2);
        // A count of three shows the result is a single item whatever the input count.
        ItemStack bow = new ItemStack(Items.BOW, 3);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(power, 5);
        enchantments.set(punch, 1);
        EnchantmentHelper.setEnchantments(bow, enchantments.toImmutable());

        ItemStack natural = DivineEnchantmentUpgradeService.incrementAll(bow, true);
        assertEquals(1, natural.getCount());
        // Power is already at its maximum of 5, so with the cap it stays 5.
        assertEquals(5, EnchantmentHelper.getEnchantmentsForCrafting(natural).getLevel(power));
        assertEquals(2, EnchantmentHelper.getEnchantmentsForCrafting(natural).getLevel(punch));
        // When no enchantment can rise any further, an empty stack comes back.
        assertTrue(DivineEnchantmentUpgradeService.incrementAll(natural, true).isEmpty(), "all at their maximum");

        ItemStack divine = DivineEnchantmentUpgradeService.incrementAll(bow, false);
        // Without the cap, power passes its maximum and goes from 5 to 6.
        assertEquals(6, EnchantmentHelper.getEnchantmentsForCrafting(divine).getLevel(power));
        // Punch still goes from 1 to 2, which shows the first call left the original bow's
        // enchantments unchanged.
        assertEquals(2, EnchantmentHelper.getEnchantmentsForCrafting(divine).getLevel(punch));
    }
}
