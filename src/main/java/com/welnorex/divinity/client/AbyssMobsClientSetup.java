/*
 * Registers the client-side rendering pieces for two mob entities and a full-screen overlay, one
 * handler per mod-bus event. The model layer definitions and the entity renderers are registered
 * in separate events. The overlay is registered in its own event.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.client.AbyssWatcherModel;
import com.welnorex.divinity.entity.client.AbyssWatcherRenderer;
import com.welnorex.divinity.entity.client.PanoptesEyeModel;
import com.welnorex.divinity.entity.client.PanoptesEyeRenderer;
import com.welnorex.divinity.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Dist.CLIENT keeps this subscriber from loading on a dedicated server, where these client
 * rendering classes don't exist.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AbyssMobsClientSetup {

    private AbyssMobsClientSetup() {
    }

    @SubscribeEvent
    public static void registerLayers(final EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(AbyssWatcherModel.LAYER, AbyssWatcherModel::createBodyLayer);
        event.registerLayerDefinition(PanoptesEyeModel.LAYER, PanoptesEyeModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerGuiLayers(final RegisterGuiLayersEvent event) {
        // registerAboveAll adds the overlay after every other registered GUI layer, so it draws
        // over the rest of the HUD.
        event.registerAboveAll(PanoptesVisionOverlay.LAYER, PanoptesVisionOverlay::render);
    }

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // get() resolves each deferred entity type here, when the renderer-registration event
        // fires.
        event.registerEntityRenderer(ModEntities.ABYSS_WATCHER.get(), AbyssWatcherRenderer::new);
        event.registerEntityRenderer(ModEntities.PANOPTES_EYE.get(), PanoptesEyeRenderer::new);
    }
}
