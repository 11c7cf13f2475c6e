package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.ArrowTsunamiEvents;
import com.welnorex.divinity.network.ArrowTsunamiCrossbowFirePayload;
import com.welnorex.divinity.network.ArrowTsunamiCrossbowStopPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of Arrow Tsunami: while right-click is held with a charged Tsunami crossbow in the
 * main hand, ask the server to fire every few ticks, and tell it to stop once the burst ends.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientArrowTsunamiEvents {

    // Armed by a main-hand right-click with an item; cleared as soon as the use key is released.
    private static boolean burstArmed;
    private static boolean crossbowBurstActive;
    private static int heldTicks;

    private ClientArrowTsunamiEvents() {
    }

    /**
     * Arming still happens when another handler has cancelled the right-click.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player's main-hand use on the client arms the burst.
        if (!event.getLevel().isClientSide()
                || event.getHand() != InteractionHand.MAIN_HAND
                || event.getEntity() != minecraft.player) {
            return;
        }
        burstArmed = true;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player or level, a running burst is still told to stop.
        if (minecraft.player == null || minecraft.level == null) {
            stopBurstIfNeeded();
            return;
        }

        ItemStack weapon = minecraft.player.getMainHandItem();
        // Disarm on release, and fire only on ticks the key is actually down.
        if (!minecraft.options.keyUse.isDown()) {
            burstArmed = false;
        }
        // No firing while a screen is open, even if the key stays down.
        boolean shouldBurst = minecraft.screen == null
                && burstArmed
                && minecraft.options.keyUse.isDown()
                && weapon.getItem() instanceof CrossbowItem
                && ArrowTsunamiEvents.isTsunamiWeapon(minecraft.player, weapon)
                && ArrowTsunamiEvents.isCrossbowCharged(weapon);

        if (!shouldBurst) {
            stopBurstIfNeeded();
            return;
        }
        // The first tick of a burst fires at once and restarts the counter.
        if (!crossbowBurstActive) {
            crossbowBurstActive = true;
            heldTicks = 0;
            PacketDistributor.sendToServer(ArrowTsunamiCrossbowFirePayload.INSTANCE, new CustomPacketPayload[0]);
            return;
        }

        heldTicks++;
        // After that it fires on every third tick, i.e. 3, 6, 9 ticks after the start.
        if (heldTicks % 3 == 0) {
            PacketDistributor.sendToServer(ArrowTsunamiCrossbowFirePayload.INSTANCE, new CustomPacketPayload[0]);
        }
    }

    /**
     * The stop packet goes out once per burst. The counter is reset either way.
     */
    private static void stopBurstIfNeeded() {
        if (!crossbowBurstActive) {
            heldTicks = 0;
            return;
        }
        crossbowBurstActive = false;
        heldTicks = 0;
        PacketDistributor.sendToServer(ArrowTsunamiCrossbowStopPayload.INSTANCE, new CustomPacketPayload[0]);
    }
}
