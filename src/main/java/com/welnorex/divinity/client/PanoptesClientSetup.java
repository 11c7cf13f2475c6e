/*
 * Registers renderer factories for the five Panoptes entity types, binding each registered type to
 * its renderer constructor during client mod loading.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.client.PanoptesEchoRenderer;
import com.welnorex.divinity.entity.client.PanoptesFragmentRenderer;
import com.welnorex.divinity.entity.client.PanoptesOculusRenderer;
import com.welnorex.divinity.entity.client.PanoptesRenderer;
import com.welnorex.divinity.entity.client.PanoptesStarRenderer;
import com.welnorex.divinity.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Listens on the mod bus because renderer registration is a mod lifecycle event, and only on the
 * client distribution, where renderers exist.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PanoptesClientSetup {

    private PanoptesClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.PANOPTES.get(), PanoptesRenderer::new);
        event.registerEntityRenderer(ModEntities.PANOPTES_ECHO.get(), PanoptesEchoRenderer::new);
        event.registerEntityRenderer(ModEntities.PANOPTES_FRAGMENT.get(), PanoptesFragmentRenderer::new);
        event.registerEntityRenderer(ModEntities.PANOPTES_OCULUS.get(), PanoptesOculusRenderer::new);
        event.registerEntityRenderer(ModEntities.PANOPTES_STAR.get(), PanoptesStarRenderer::new);
    }
}
