/*
 * Tests the ascension ladder after starting the mod. Each stage needs the one below it, and
 * ascending to MORTAL is refused. The higher-apple item rejects DEITY. Unknown stored ids read as
 * MORTAL. Regeneration per tick depends on the player's stage.
 */
package com.welnorex.divinity.ascension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.item.HigherAscensionAppleItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ladder of stages and what each stage is worth. */
class AscensionRulesTest {

    @BeforeAll
    static void start() throws Exception {
        com.welnorex.divinity.StartTestSupport.start();
    }

    /** A living player with no stage stored: a mortal. */
    private static ServerPlayer player() {
        // An anonymous subclass built with null arguments and no stage stored, so it reads as
        // MORTAL.
        return new ServerPlayer(null, null) { };
    }

    @Test
    void eachStageNeedsTheOneBeforeIt() {
        // The chain runs MORTAL, DEITY, CREATIVITY, TRUE_DEITY, each stage requiring the previous
        // one.
        assertEquals(AscensionStage.MORTAL, DeityAscensionEvents.prerequisiteOf(AscensionStage.DEITY));
        assertEquals(AscensionStage.DEITY, DeityAscensionEvents.prerequisiteOf(AscensionStage.CREATIVITY));
        assertEquals(AscensionStage.CREATIVITY, DeityAscensionEvents.prerequisiteOf(AscensionStage.TRUE_DEITY));
        assertTrue(AscensionStage.TRUE_DEITY.isAtLeast(AscensionStage.CREATIVITY));
    }

    @Test
    void aMortalCannotAscendToMortal() {
        // completeAscension returns false when the target is MORTAL.
        assertFalse(DeityAscensionEvents.completeAscension(player(), AscensionStage.MORTAL));
    }

    @Test
    void higherApplesOnlyLeadToTheHigherStages() {
        // The constructor throws IllegalArgumentException when given DEITY as its stage.
        assertThrows(IllegalArgumentException.class,
                () -> new HigherAscensionAppleItem(AscensionStage.DEITY, new Item.Properties()));
    }

    @Test
    void unknownStoredStagesReadAsMortal() {
        // Id 7 matches no stage and falls back to MORTAL, while id 3 reads as TRUE_DEITY.
        assertEquals(AscensionStage.MORTAL, AscensionStage.fromId(7));
        assertEquals(AscensionStage.TRUE_DEITY, AscensionStage.fromId(3));
    }

    @Test
    void regenerationIsPaidPerTickByStage() {
        ServerPlayer player = player();
        // A mortal regenerates nothing per tick.
        assertEquals(0f, DeityAttributes.regenPerTick(player));
        AscensionState.setStage(player, AscensionStage.TRUE_DEITY);
        // After the stage is set to TRUE_DEITY, the same player regenerates 125 per tick.
        assertEquals(125f, DeityAttributes.regenPerTick(player));
    }
}
