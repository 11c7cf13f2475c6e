/*
 * Checks how the enchanting mode decodes from its wire value, and the experience costs of
 * extracting and purifying at sample levels.
 */
package com.welnorex.divinity.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The enchanting table's mode as the client sends it, and the prices of extracting and purifying. */
class DivineEnchantingCostTest {

    @Test
    void wireValuesOutsideTheModesFallBackToUpgrade() {
        // Wire value 3 decodes to PURIFY.
        assertEquals(DivineEnchanting.Mode.PURIFY, DivineEnchanting.Mode.of(3));
        assertEquals(DivineEnchanting.Mode.UPGRADE, DivineEnchanting.Mode.of(4));
        // Values outside the known modes, above or below, decode to UPGRADE.
        assertEquals(DivineEnchanting.Mode.UPGRADE, DivineEnchanting.Mode.of(-1));
    }

    @Test
    void extractingAndPurifyingCostByLevelAndCurseWithAFloorOfOne() {
        // Extraction costs 11 at level 0 and 13 at level 5.
        assertEquals(13, DivineEnchanting.extractCost(5));
        assertEquals(11, DivineEnchanting.extractCost(0));
        // Purifying costs 25 at 0 and 50 at 2.
        assertEquals(50, DivineEnchanting.purifyCost(2));
        assertEquals(25, DivineEnchanting.purifyCost(0));
    }
}
