/*
 * Checks that the Annihilator level read from a stack is clamped to 1 to 5, and that level 1 is
 * kept by removing the data component.
 */
package com.welnorex.divinity.annihilator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welnorex.divinity.registry.ModDataComponents;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Annihilator's level lives on the stack, clamped to 1..5, level 1 by removing it. */
class AnnihilatorLevelTest {

    @BeforeAll
    static void start() throws Exception {
        com.welnorex.divinity.StartTestSupport.start();
    }

    @Test
    void levelsAreClampedAndOneIsStoredAsAbsence() {
        ItemStack stack = new ItemStack(ModItems.DIVINIUM_ANNIHILATOR.get());
        // A fresh stack carries no level component and reads as 1.
        assertEquals(1, AnnihilatorLevel.get(stack));
        AnnihilatorLevel.set(stack, 9);
        // The 9 that was set is clamped to 5.
        assertEquals(5, AnnihilatorLevel.get(stack));
        // At level 5 the stack reports eight lit sockets.
        assertEquals(8, AnnihilatorLevel.litSockets(stack));
        AnnihilatorLevel.set(stack, 0);
        assertEquals(1, AnnihilatorLevel.get(stack));
        // Setting 0 clamps to 1, which is stored as the component's absence rather than as a
        // value.
        assertFalse(stack.has(ModDataComponents.ANNIHILATOR_LEVEL.get()));
    }
}
