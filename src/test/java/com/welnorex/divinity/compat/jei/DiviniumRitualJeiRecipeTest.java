/*
 * Checks that each ritual shown in JEI is one the ritual events would actually run. The test
 * reaches the private nested RitualRecipe class and its match, createResult and durationTicks
 * methods by reflection. For each shown recipe it fills a chest with the ingredients in order. It
 * then expects a ritual to match, its result item to equal the shown result, and its tick duration
 * to equal the shown seconds times 20.
 */
package com.welnorex.divinity.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welnorex.divinity.StartTestSupport;
import com.welnorex.divinity.ritual.DiviniumRitualEvents;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

/** JEI shows the Divinium rituals the events run, with the same counts. */
class DiviniumRitualJeiRecipeTest {

    @Test
    void eachShownRitualIsTheOneItsIngredientsStartAndGivesItsResult() throws Exception {
        StartTestSupport.start();
        // Looks up the nested class by its binary name with "$", so renaming or moving it breaks
        // the test.
        Class<?> recipes = Class.forName(DiviniumRitualEvents.class.getName() + "$RitualRecipe");
        Method match = recipes.getDeclaredMethod("match", ChestBlockEntity.class);
        match.setAccessible(true);
        Method result = recipes.getDeclaredMethod("createResult", ChestBlockEntity.class);
        result.setAccessible(true);
        Method ticks = recipes.getDeclaredMethod("durationTicks");
        ticks.setAccessible(true);

        List<DiviniumRitualJeiRecipe> shown = DiviniumRitualJeiRecipe.all();
        // Exactly two rituals must be shown.
        assertEquals(2, shown.size());
        for (DiviniumRitualJeiRecipe recipe : shown) {
            // Null is passed as the chest's block state.
            ChestBlockEntity chest = new ChestBlockEntity(BlockPos.ZERO, null);
            for (int slot = 0; slot < recipe.ingredients().size(); slot++) {
                // Slot i receives a copy of the first option of ingredient i, so the chest never
                // shares a stack with the recipe's list.
                chest.setItem(slot, recipe.ingredients().get(slot).get(0).copy());
            }
            // Invoked with a null receiver, so match is static. A null result means the chest
            // contents start no ritual.
            Object ritual = match.invoke(null, chest);
            assertNotNull(ritual, recipe.id() + " starts no ritual");
            // Only the items are compared, not the counts.
            assertEquals(recipe.results().get(0).getItem(), ((ItemStack) result.invoke(ritual, chest)).getItem(), recipe.id().toString());
            // Twenty ticks per second, so a recipe shown as 30 seconds must last 600 ticks.
            assertEquals(recipe.durationSeconds() * 20, (int) ticks.invoke(ritual), recipe.id().toString());
        }
    }
}
