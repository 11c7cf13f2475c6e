/*
 * During renderer-layer registration, attaches one new DivineFormLayer to the renderer of each
 * player skin model.
 */
package com.welnorex.divinity.client;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Adds the divine form layer to every player renderer. */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DeityClientSetup {
    private DeityClientSetup() {
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Skin renderers that are not PlayerRenderer instances are skipped.
            if (!(event.getSkin(skin) instanceof PlayerRenderer renderer)) continue;

            renderer.addLayer(new DivineFormLayer(renderer));
        }
    }
}
