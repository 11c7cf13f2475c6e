package com.welnorex.divinity.client;

import com.welnorex.divinity.network.AncientAwakeningActivatePayload;
import com.welnorex.divinity.network.DivineLaserStartPayload;
import com.welnorex.divinity.network.DivineLaserStopPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

// Teclas de activación en cliente: envían al servidor la activación del despertar y el inicio y fin del láser.

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AncientAwakeningClientEvents {

    private static final String CATEGORY = "key.categories.divinity";

    public static final KeyMapping AWAKENING_KEY = new KeyMapping("key.divinity.ancient_awakening",
            InputConstants.Type.KEYSYM, InputConstants.KEY_R, CATEGORY);
    public static final KeyMapping DIVINE_LASER_KEY = new KeyMapping("key.divinity.divine_laser", InputConstants.Type.KEYSYM,
            InputConstants.KEY_H, CATEGORY);
    /**
     * Last laser state sent to the server, so start and stop are sent only on a change, not every
     * tick.
     */
    private static boolean laserPacketActive;

    private AncientAwakeningClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            // Reset when there is no player or level so a new world does not start with the laser
            // marked on. No stop packet is sent here.
            laserPacketActive = false;
            return;
        }

        // Every queued click is drained each tick, even with a screen open, so clicks do not fire
        // later.
        while (AWAKENING_KEY.consumeClick()) {
            // Con una pantalla abierta (chat, inventario, pantallas modded) las pulsaciones se descartan para no
            // activar el efecto mientras se escribe.
            if (minecraft.screen != null)
                continue;
            PacketDistributor.sendToServer(AncientAwakeningActivatePayload.INSTANCE);
        }

        // The laser only counts as held with no screen open and the wheel closed.
        boolean controlsAvailable = minecraft.screen == null && !ClientAwakeningWheel.isOpen();
        boolean laserDown = controlsAvailable && DIVINE_LASER_KEY.isDown();
        if (laserDown != laserPacketActive) {
            // Si los controles dejan de estar disponibles (pantalla o rueda abierta) con la tecla aún pulsada,
            // se envía un stop interrumpido en vez del normal.
            boolean interrupted = !laserDown && !controlsAvailable && DIVINE_LASER_KEY.isDown();
            PacketDistributor.sendToServer(laserDown ? DivineLaserStartPayload.INSTANCE
                    : interrupted ? DivineLaserStopPayload.INTERRUPTED : DivineLaserStopPayload.INSTANCE);
            laserPacketActive = laserDown;
        }
    }
}
