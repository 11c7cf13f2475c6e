/*
 * Checks whom a tiny hole spares using levels whose game rules report the sparing rule on or off.
 * With the rule on, a player other than the placer is spared. The placer, a non-player and anyone
 * while the rule is off are not.
 */
package com.welnorex.divinity.hole;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.StartTestSupport;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Whom a tiny hole spares. */
class TinyHolesTest {

    /**
     * Every boolean rule reads false except SPARE_OTHERS, which reads as the given flag.
     */
    static Level levelWithSparing(boolean on) {
        GameRules rules = new GameRules() {
            @Override
            public boolean getBoolean(Key<BooleanValue> key) {
                // With on false, every boolean rule reads false, SPARE_OTHERS included.
                return on && key.equals(TinyHoles.SPARE_OTHERS);
            }
        };
        return new Level() {
            @Override
            public GameRules getGameRules() {
                return rules;
            }
        };
    }

    @Test
    void whileTheRuleIsOnOnlyPlayersOtherThanThePlacerAreSpared() throws Exception {
        // The mod is started before the sparing rule is used.
        StartTestSupport.start();
        ServerPlayer player = new ServerPlayer(null, null) { };
        Level on = levelWithSparing(true);
        // A random UUID stands for a placer other than this player, so the player is spared.
        assertTrue(TinyHoles.spared(on, player, UUID.randomUUID()));
        // Passing the player's own UUID as the placer means the player is not spared.
        assertFalse(TinyHoles.spared(on, player, player.getUUID()), "the placer");
        // An arrow is not a player, so it is not spared even with the rule on.
        assertFalse(TinyHoles.spared(on, new Arrow(null, null), UUID.randomUUID()), "not a player");
        // With the rule off, even another player is not spared.
        assertFalse(TinyHoles.spared(levelWithSparing(false), player, UUID.randomUUID()), "rule off");
    }
}
