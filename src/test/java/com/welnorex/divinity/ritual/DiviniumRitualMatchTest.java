/*
 * Fills a chest with Divinium ritual ingredients and asks the ritual lookup which recipe the
 * contents call for. The ingot rite's ingredients are counted across stacks and slots: five gems
 * in slot 0 and three in slot 9 make eight. Seven amplification gems are one short, so nothing
 * matches until an eighth is added in slot 26.
 */
package com.welnorex.divinity.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welnorex.divinity.StartTestSupport;
import com.welnorex.divinity.registry.ModItems;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/** Which Divinium ritual a chest's contents call for. */
class DiviniumRitualMatchTest {

    /** The ritual the chest's contents match, by name, or null. */
    static String match(ChestBlockEntity chest) throws Exception {
        // RitualRecipe is a nested type, reached by its binary name with a dollar sign.
        Class<?> recipes = Class.forName(DiviniumRitualEvents.class.getName() + "$RitualRecipe");
        Method match = recipes.getDeclaredMethod("match", ChestBlockEntity.class);
        match.setAccessible(true);
        Object recipe = match.invoke(null, chest);
        // The lookup returns an enum constant or null, and only the constant's name is passed on.
        return recipe == null ? null : ((Enum<?>) recipe).name();
    }

    @Test
    void theIngotRitualNeedsExactlyEightOfEachAcrossAnyStacks() throws Exception {
        StartTestSupport.start();
        ChestBlockEntity chest = new ChestBlockEntity(BlockPos.ZERO, null);
        chest.setItem(0, new ItemStack(ModItems.DIVINE_GEM.get(), 5));
        // Gems split five and three over two separate slots still make the eight the rite needs.
        chest.setItem(9, new ItemStack(ModItems.DIVINE_GEM.get(), 3));
        chest.setItem(1, new ItemStack(Items.BEDROCK, 8));
        chest.setItem(2, new ItemStack(ModItems.NETHERSTAR_BLOCK.get(), 8));
        chest.setItem(3, new ItemStack(ModItems.AMPLIFICATION_GEM.get(), 7));
        assertNull(match(chest), "one gem short");
        chest.setItem(26, new ItemStack(ModItems.AMPLIFICATION_GEM.get()));
        assertEquals("DIVINIUM_INGOT", match(chest));
    }
}
