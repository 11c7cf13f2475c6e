/*
 * Registers client-only pieces on the mod event bus: a screen overlay layer, the renderer for the
 * hypercube gate block entity, and a custom item renderer for the Stolen Gaze item. Each handler
 * only hands an id, factory or callback to its registration event.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-only registration: the Panoptes HUD layer, the hypercube gate renderer and the Stolen Gaze item renderer. */
@EventBusSubscriber(modid = "divinity",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class HypercubeClientSetup {

    private HypercubeClientSetup() {}

    /** The Panoptes screen overlay, drawn above all other layers. */
    @SubscribeEvent
    public static void registerGuiLayers(
            RegisterGuiLayersEvent event) {
        // PanoptesHud::render is the layer's draw callback under this namespaced id.
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath(
                        "divinity", "panoptes_screen"),
                PanoptesHud::render);
    }

    @SubscribeEvent
    public static void registerRenderers(
            EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference acts as the factory, so the game builds the renderer itself
        // from its own context.
        event.registerBlockEntityRenderer(
                ModBlockEntities.HYPERCUBE_GATE.get(),
                HypercubeGateBlockEntityRenderer::new);
    }

    /** Gives the Stolen Gaze item its custom renderer. */
    @SubscribeEvent
    public static void registerClientExtensions(
            RegisterClientExtensionsEvent event) {
        // An anonymous extension whose only override supplies the item renderer, registered for
        // the single STOLEN_GAZE item.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Fetched on every call rather than stored, so whatever StolenGazeRenderer.get()
                // returns at that moment is used.
                return StolenGazeRenderer.get();
            }
        }, ModItems.STOLEN_GAZE.get());
    }
}
