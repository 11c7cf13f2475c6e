/*
 * Binds the abyssal heart block entity's renderer on the client, through the mod-bus event that
 * collects block entity renderers.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModBlockEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AbyssalHeartClientSetup {

    private AbyssalHeartClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference serves as the provider and receives the loader's renderer
        // context.
        event.registerBlockEntityRenderer(ModBlockEntities.ABYSSAL_HEART.get(), AbyssalHeartRenderer::new);
    }
}
