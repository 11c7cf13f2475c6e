/*
 * Wires the divine enchanting table into the client at mod setup, pairing its menu type with its
 * screen and its block entity type with the renderer that draws the tome and work effects.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Subscribed on the mod bus and only for the client dist, so both handlers run only on the client
 * side.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DivineEnchantmentMachinesClientSetup {
    private DivineEnchantmentMachinesClientSetup() {}

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.DIVINE_ENCHANTING_TABLE.get(), DivineEnchantingTableScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.DIVINE_ENCHANTING_TABLE.get(),
                DivineEnchantingTableRenderer::new);
    }
}
