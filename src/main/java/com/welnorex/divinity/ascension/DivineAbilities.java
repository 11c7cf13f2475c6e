/*
 * Turns a deity's vision, flight mode and cloak on or off, and reads the flight and cloak flags
 * back from player attachments.
 */
package com.welnorex.divinity.ascension;

import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Server-side switch for deity abilities, gated on the player being a deity.
 */
public final class DivineAbilities {
    /**
     * Ability ids taken by set; any other value is silently ignored.
     */
    public static final int VISION = 0;
    public static final int FLIGHT = 1;
    public static final int CLOAK = 2;

    private DivineAbilities() {
    }

    /** Sets an ability if the player is a deity; otherwise a no-op. */
    public static void set(ServerPlayer player, int ability, boolean enabled) {
        if (!AscensionState.isDeity(player)) {
            return;
        }
        // Vision goes straight to DeityAscensionEvents with no unchanged-value check; flight and
        // cloak return early when the stored value already matches, so no attachment is written.
        if (ability == VISION) {
            DeityAscensionEvents.setDivineVision(player, enabled);
        } else if (ability == FLIGHT) {
            if (flightMode(player) == enabled) {
                return;
            }
            player.setData(ModAttachments.DIVINE_FLIGHT_MODE.get(), enabled);
        } else if (ability == CLOAK) {
            if (cloaked(player) == enabled) {
                return;
            }
            player.setData(ModAttachments.DIVINE_CLOAK.get(), enabled);
        }
    }

    public static boolean cloaked(Player player) {
        // An absent attachment reads as false, and hasData keeps getData from being called for it.
        return player.hasData(ModAttachments.DIVINE_CLOAK.get())
                && player.getData(ModAttachments.DIVINE_CLOAK.get());
    }

    public static boolean flightMode(Player player) {
        return player.hasData(ModAttachments.DIVINE_FLIGHT_MODE.get())
                && player.getData(ModAttachments.DIVINE_FLIGHT_MODE.get());
    }
}
