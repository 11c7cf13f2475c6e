/*
 * Client-only mod-bus hooks that wire the Stele to its client drawing: the block entity type gets
 * SteleRenderer, the Stele item gets the shared SteleItemRenderer, and each client resource reload
 * empties SteleEngravings so strips are read again.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Registers the Stele's block entity renderer and item renderer, and a reload listener
 *  that drops cached engravings when resources reload. */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SteleClientSetup {

    private SteleClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // SteleRenderer::new serves as the provider, so SteleRenderer needs a constructor taking
        // the provider's context.
        event.registerBlockEntityRenderer(ModBlockEntities.STELE.get(), SteleRenderer::new);
    }

    @SubscribeEvent
    public static void registerReload(RegisterClientReloadListenersEvent event) {
        // clear releases every registered engraving texture and empties the cache, so the next
        // picture call reloads its strip from the new resources.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> SteleEngravings.clear());
    }

    /** Every Stele item draws its own engraving through the shared renderer. */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The singleton is created on first use, when Minecraft's dispatcher and entity
                // models exist, and then shared by every Stele stack.
                return SteleItemRenderer.get();
            }
        }, ModItems.STELE.get());
    }
}
