/*
 * Cancels any break of an abyssal barrier or abyssal bars by a player whose abilities lack
 * instabuild, as outside creative mode. register must be called once to attach the listener.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Abyssal barriers and bars can only be broken in creative mode. */
public final class AbyssalBarrierEvents {

    private AbyssalBarrierEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AbyssalBarrierEvents::onBlockBreak);
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Both block types share one rule, and a cancelled break leaves the block in place.
        if ((event.getState().is(ModBlocks.ABYSSAL_BARRIER.get()) || event.getState().is(ModBlocks.ABYSSAL_BARS.get()))
                && !event.getPlayer().getAbilities().instabuild) {
            event.setCanceled(true);
        }
    }
}
