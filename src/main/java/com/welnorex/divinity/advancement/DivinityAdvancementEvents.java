/*
 * Grants two manual advancements from player events on the server only. "exit" is granted on a
 * move from the Abyss into the End. "layer_2" is granted, checked every tenth tick, while a player
 * is in the Abyss at Y 224 or below.
 */
package com.welnorex.divinity.advancement;

import com.welnorex.divinity.worldgen.AbyssDimensions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class DivinityAdvancementEvents {
    /**
     * A check every 10 ticks runs about twice a second per player instead of every tick.
     */
    private static final int LAYER_CHECK_INTERVAL_TICKS = 10;

    private DivinityAdvancementEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivinityAdvancementEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(DivinityAdvancementEvents::onPlayerChangedDimension);
    }

    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Client-side players are skipped because advancements are tracked only on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!event.getTo().equals(Level.END)) {
            return;
        }
        // Arriving in the End from any other dimension grants nothing.
        if (event.getFrom().equals(AbyssDimensions.THE_ABYSS)) {
            DivinityAdvancements.award(player, "exit");
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Based on each player's own tick count, so the checks for different players fall on
        // different ticks.
        if (player.tickCount % LAYER_CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        if (!player.level().dimension().equals(AbyssDimensions.THE_ABYSS)) {
            return;
        }
        // The boundary is inclusive, so Y 224.0 qualifies and Y 224.5 does not. Later checks call
        // award again, but a criterion already granted stays granted.
        if (player.getY() > 224.0) {
            return;
        }
        DivinityAdvancements.award(player, "layer_2");
    }
}
