/*
 * Stores miracle ids in the player's DIVINE_MIRACLE attachment and changes the player's ascension
 * stage, expecting DivineMiracles.chosen to return a miracle only when one is stored and the
 * current stage allows it. Id 0 means no choice, SHAPING needs the CREATIVITY stage, and at MORTAL
 * even BLESSING gives null.
 */
package com.welnorex.divinity.miracle;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welnorex.divinity.StartTestSupport;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The miracle a player has chosen, as the key and the tick read it. */
class DivineMiracleTest {

    @Test
    void theStoredChoiceCountsOnlyWhileTheStageAllowsIt() throws Exception {
        StartTestSupport.start();
        ServerPlayer player = new ServerPlayer(null, null) { };
        AscensionState.setStage(player, AscensionStage.DEITY);
        assertNull(DivineMiracles.chosen(player), "0 is none");

        player.setData(ModAttachments.DIVINE_MIRACLE.get(), DivineMiracle.SHAPING.id());
        assertNull(DivineMiracles.chosen(player), "shaping needs creativity");
        // The stored id stays the same and only the stage rises, so the same SHAPING choice now
        // counts.
        AscensionState.setStage(player, AscensionStage.CREATIVITY);
        assertSame(DivineMiracle.SHAPING, DivineMiracles.chosen(player));

        player.setData(ModAttachments.DIVINE_MIRACLE.get(), DivineMiracle.BLESSING.id());
        AscensionState.setStage(player, AscensionStage.MORTAL);
        assertNull(DivineMiracles.chosen(player), "mortals get nothing");
    }
}
