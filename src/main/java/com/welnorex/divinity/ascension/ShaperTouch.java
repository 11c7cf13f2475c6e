/*
 * Gives players at Creativity or above, outside spectator mode, fast block breaking, harvest of
 * any block, and drops placed straight into their inventory. Nothing runs until register is
 * called, which adds the three listeners to the NeoForge event bus; each listener gates on
 * hasTouch.
 */
package com.welnorex.divinity.ascension;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * Block handling from the Creativity stage on: near-instant breaking, harvest
 * of any block, and drops moved straight into the inventory.
 */
public final class ShaperTouch {
    private ShaperTouch() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOW,
                PlayerEvent.BreakSpeed.class,
                ShaperTouch::onBreakSpeed
        );
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOW,
                PlayerEvent.HarvestCheck.class,
                ShaperTouch::onHarvestCheck
        );
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                BlockDropsEvent.class,
                ShaperTouch::onBlockDrops
        );
    }

    public static boolean hasTouch(Player player) {
        return AscensionState.isAtLeast(player, AscensionStage.CREATIVITY) && !player.isSpectator();
    }

    private static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (!hasTouch(player) || event.isCanceled()) {
            return;
        }
        BlockState state = event.getState();
        // With no position given, hardness is read at the origin position instead.
        BlockPos pos = event.getPosition().orElse(null);
        float hardness = pos == null
                ? state.getDestroySpeed(player.level(), BlockPos.ZERO)
                : state.getDestroySpeed(player.level(), pos);
        if (hardness < 0) {
            return;
        }
        // Scaled with hardness so the block breaks at once.
        float instant = hardness * 100.0F + 1.0F;
        if (event.getNewSpeed() < instant) {
            event.setNewSpeed(instant);
        }
    }

    private static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        if (hasTouch(event.getEntity())) {
            event.setCanHarvest(true);
        }
    }

    private static void onBlockDrops(BlockDropsEvent event) {
        // Creative players are skipped; the lowest priority lets other listeners change the drop
        // list first.
        if (event.isCanceled() || !(event.getBreaker() instanceof ServerPlayer player)
                || !hasTouch(player) || player.isCreative()) {
            return;
        }
        Iterator<ItemEntity> drops = event.getDrops().iterator();
        while (drops.hasNext()) {
            ItemEntity drop = drops.next();
            // Works on a copy so the drop entity's stack is replaced only once the outcome is
            // known.
            ItemStack stack = drop.getItem().copy();
            if (stack.isEmpty()) {
                continue;
            }
            // Inventory.add shrinks the copy by what fit: a full fit removes the drop from the
            // list so it never spawns, and a partial fit puts the remainder back on the drop
            // entity.
            player.getInventory().add(stack);
            if (stack.isEmpty()) {
                drops.remove();
            } else {
                drop.setItem(stack);
            }
        }
    }
}
