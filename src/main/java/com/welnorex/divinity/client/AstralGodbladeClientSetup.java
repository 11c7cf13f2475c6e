/*
 * Sets up the Astral Godblade's client-side rendering on the mod event bus, on the client only.
 * Each handler answers its own registration event and needs nothing from the others.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client registration for the Astral Godblade: its body model, its item renderer, and the
 * receptacle's block entity renderer.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AstralGodbladeClientSetup {

    private AstralGodbladeClientSetup() {}

    /**
     * An extra model is loaded and baked here even though no block state or item model refers to
     * it.
     */
    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Loads the blade body model as a standalone model.
        event.register(GodbladeVisuals.BODY_MODEL);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Only the custom renderer is overridden; every other client extension keeps its default
        // behaviour.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Hands back the one shared renderer, built on first request, after the game's
                // renderers exist, not during registration.
                return AstralGodbladeItemRenderer.get();
            }
        }, ModItems.ASTRAL_GODBLADE.get());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference is the provider that the game calls with a renderer context
        // whenever it builds block entity renderers.
        event.registerBlockEntityRenderer(ModBlockEntities.ASTRAL_RECEPTACLE.get(),
                AstralReceptacleRenderer::new);
    }
}
