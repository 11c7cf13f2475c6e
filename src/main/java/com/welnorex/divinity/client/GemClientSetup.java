/*
 * Sets up client-side rendering for gems. The gem block entity type is bound to GemRenderer, and
 * all four gem items share one client extension whose custom item renderer comes from
 * GemItemRenderer.get().
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-only gem wiring: binds the gem's block entity to {@link GemRenderer}
 * and gives all four gem items the {@link GemItemRenderer}.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GemClientSetup {

    private GemClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.GEM.get(), GemRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // A single anonymous extension instance is registered for all four items, so each of them
        // takes its renderer from the same method.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is taken from GemItemRenderer.get() rather than built here, so this
                // extension creates no renderer of its own.
                return GemItemRenderer.get();
            }
        }, ModItems.VOID_GEM.get(), ModItems.LIGHT_GEM.get(),
                ModItems.DARKNESS_GEM.get(), ModItems.PRIMORDIAL_GEM.get());
    }
}
