package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.ColossusEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/**
 * When the local player dismounts a Colossus-related mount, re-sends the player's current shift
 * key state to the server so the server-side crouch state matches the key actually held.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientColossusCrouch {
    private ClientColossusCrouch() {
    }

    @SubscribeEvent
    public static void onDismount(EntityMountEvent event) {
        // The event fires on both sides and for mounting too; only client-side dismounts matter
        // here.
        if (!event.getLevel().isClientSide() || !event.isDismounting()) return;
        var minecraft = Minecraft.getInstance();
        var player = minecraft.player;
        var connection = minecraft.getConnection();
        // Without a player or an open connection there is nothing to resync.
        if (player == null || connection == null) return;
        // Only the local player's own dismount triggers a resync, not other riders.
        if (event.getEntityMounting() != player) return;
        Entity mount = event.getEntityBeingMounted();
        if (mount == null || !ColossusEvents.ours(mount)) return;
        // Report the shift key as it is right now: pressed or released.
        connection.send(new ServerboundPlayerCommandPacket(
                player, player.isShiftKeyDown()
                ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY
                : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
    }
}
