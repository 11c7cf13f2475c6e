package com.welnorex.divinity.miracle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.ascension.AscensionStage;

import org.junit.jupiter.api.Test;

/** The miracle a stored id names, and the stage it needs. */
class DivineMiracleTest {

    @Test
    void storedIdsNameTheirMiracleAndTheStageDecidesWhetherItIsAvailable() {
        assertNull(DivineMiracle.byId(0));
        DivineMiracle shaping = DivineMiracle.byId(3);
        assertSame(DivineMiracle.SHAPING, shaping);
        assertFalse(shaping.availableTo(AscensionStage.DEITY));
        assertTrue(shaping.availableTo(AscensionStage.CREATIVITY));
        assertTrue(DivineMiracle.byId(1).availableTo(AscensionStage.DEITY));
        assertFalse(DivineMiracle.byId(1).availableTo(AscensionStage.MORTAL));
    }
}
