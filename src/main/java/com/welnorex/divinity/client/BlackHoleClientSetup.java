/*
 * Hooks the tiny black and white holes into client rendering: placed block entities get their own
 * renderers, and the matching items get a custom item renderer through client item extensions.
 * Both are registered from mod-bus setup events, on the client only.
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

@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlackHoleClientSetup {

    private BlackHoleClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The game calls each constructor reference with the renderer provider context to build
        // the renderer for that block entity type.
        event.registerBlockEntityRenderer(ModBlockEntities.TINY_BLACK_HOLE.get(), TinyBlackHoleRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TINY_WHITE_HOLE.get(), TinyWhiteHoleRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Each item gets its own extension, so the two items draw with different renderers.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return TinyBlackHoleItemRenderer.get();
            }
        }, ModItems.TINY_BLACK_HOLE.get());

        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return TinyWhiteHoleItemRenderer.get();
            }
        }, ModItems.TINY_WHITE_HOLE.get());
    }
}
