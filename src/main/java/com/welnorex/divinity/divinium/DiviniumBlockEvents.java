/*
 * Limits breaking of the divinium block for non-creative players to the divinium pickaxe. With any
 * other tool the break speed is forced to 0 and the server-side break event is cancelled. With the
 * pickaxe the speed is a fixed 0.35. Breaking bedrock with that pickaxe also drops a bedrock item.
 * register subscribes both listeners.
 */
package com.welnorex.divinity.divinium;

import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Divinium block mining rules. */
public final class DiviniumBlockEvents {
    private DiviniumBlockEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DiviniumBlockEvents::onBreakSpeed);
        NeoForge.EVENT_BUS.addListener(DiviniumBlockEvents::onBlockBreak);
    }

    private static boolean isDiviniumPickaxe(ItemStack stack) {
        return stack.is((Item) ModItems.DIVINIUM_PICKAXE.get());
    }

    private static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!event.getState().is(ModBlocks.DIVINIUM_BLOCK.get()) || event.getEntity().isCreative())
            return;
        // The value replaces the computed speed rather than scaling it, so the pickaxe's other
        // properties do not change it.
        if (!isDiviniumPickaxe(event.getEntity().getMainHandItem())) event.setNewSpeed(0F);
        else event.setNewSpeed(0.35F);
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Null players, client-side calls and creative players keep the normal behaviour.
        if (event.getPlayer() == null || event.getPlayer().level().isClientSide()
                || event.getPlayer().isCreative())
            return;
        ItemStack tool = event.getPlayer().getMainHandItem();
        if (event.getState().is(ModBlocks.DIVINIUM_BLOCK.get()) && !isDiviniumPickaxe(tool)) {
            // Cancelling keeps the block in place even if the speed check did not stop the break.
            event.setCanceled(true);
            return;
        }
        if (event.getState().is(Blocks.BEDROCK) && isDiviniumPickaxe(tool)) {
            // The bedrock item is dropped at the broken position in addition to whatever else the
            // break does.
            Block.popResource(event.getPlayer().level(), event.getPos(), new ItemStack(Items.BEDROCK));
        }
    }
}
