package com.welnorex.divinity.ascension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.item.HigherAscensionAppleItem;

import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

/** The ladder of stages and what each stage is worth. */
class AscensionRulesTest {

    @Test
    void eachStageNeedsTheOneBeforeIt() {
        assertEquals(AscensionStage.MORTAL, DeityAscensionEvents.prerequisiteOf(AscensionStage.DEITY));
        assertEquals(AscensionStage.DEITY, DeityAscensionEvents.prerequisiteOf(AscensionStage.CREATIVITY));
        assertEquals(AscensionStage.CREATIVITY, DeityAscensionEvents.prerequisiteOf(AscensionStage.TRUE_DEITY));
        assertTrue(AscensionStage.TRUE_DEITY.isAtLeast(AscensionStage.CREATIVITY));
    }

    @Test
    void higherApplesOnlyLeadToTheHigherStages() {
        assertThrows(IllegalArgumentException.class,
                () -> new HigherAscensionAppleItem(AscensionStage.DEITY, new Item.Properties()));
        assertThrows(IllegalArgumentException.class,
                () -> new HigherAscensionAppleItem(AscensionStage.MORTAL, new Item.Properties()));
    }

    @Test
    void unknownStoredStagesReadAsMortal() {
        assertEquals(AscensionStage.MORTAL, AscensionStage.fromId(7));
        assertEquals(AscensionStage.MORTAL, AscensionStage.fromId(-1));
        assertEquals(AscensionStage.TRUE_DEITY, AscensionStage.fromId(3));
    }

    @Test
    void attributesRiseWithTheStage() {
        assertEquals(20.0, DeityAttributes.maxHealth(AscensionStage.MORTAL));
        assertEquals(10_000.0, DeityAttributes.maxHealth(AscensionStage.DEITY));
        assertEquals(250_000.0, DeityAttributes.maxHealth(AscensionStage.TRUE_DEITY));
        assertEquals(0.0F, DeityAttributes.regenPerSecond(AscensionStage.MORTAL));
    }
}
