/*
 * Client-only mod-bus wiring for the celestial blocks: the crucible and pylon block entity types
 * get their renderers, and the pylon's menu type opens CelestialPylonScreen.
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
 * Dist.CLIENT limits this subscriber to the client side, where the renderer and screen classes
 * exist.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CelestialForgeClientSetup {

    private CelestialForgeClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // The crucible is drawn by CelestialForgeRenderer.
        event.registerBlockEntityRenderer(ModBlockEntities.CELESTIAL_CRUCIBLE.get(), CelestialForgeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CELESTIAL_PYLON.get(), CelestialPylonRenderer::new);
    }

    @SubscribeEvent
    public static void registerScreens(final RegisterMenuScreensEvent event) {
        // Each time the menu opens, a new screen is built from the menu, inventory and title.
        event.register(
                ModMenus.CELESTIAL_PYLON.get(),
                (menu, inventory, title) -> new CelestialPylonScreen(menu, inventory, title)
        );
    }
}
