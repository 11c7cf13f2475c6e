/*
 * On the client mod bus, gives the three compass items one shared anonymous client extension whose
 * custom renderer is the AbyssCompassRenderer singleton.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client wiring for the compass items: attaches {@link AbyssCompassRenderer}, which is
 * created lazily on first use.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AbyssCompassClient {

    private AbyssCompassClient() {
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The same extension object serves all three items, so they share one renderer and its
        // needle state.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is fetched at render time rather than at registration, so the
                // client's dispatcher and models it reads already exist when it is first built.
                return AbyssCompassRenderer.get();
            }
        }, new Item[]{ModItems.CASTLE_COMPASS.get(), ModItems.OUBLIETTE_COMPASS.get(),
                ModItems.END_TREASURE_COMPASS.get()});
    }
}
