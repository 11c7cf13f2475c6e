/*
 * Subscribes on the client mod bus to the renderer-registration event. It binds
 * EdenPortalBlockEntityRenderer to the Eden portal block entity type and GatewayKeeperRenderer to
 * the Gateway Keeper entity type. Both types are looked up with get() inside the handler, so their
 * registry entries must already be filled when the event fires.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.client.GatewayKeeperRenderer;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only mod-bus hook that binds the renderers of the portal block entity type and its keeper.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EdenPortalClientSetup {
    private EdenPortalClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Constructor references act as factories taking the renderer context, so the game builds
        // the renderer instances itself.
        event.registerBlockEntityRenderer(
                ModBlockEntities.EDEN_PORTAL.get(), EdenPortalBlockEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.GATEWAY_KEEPER.get(), GatewayKeeperRenderer::new);
    }
}
