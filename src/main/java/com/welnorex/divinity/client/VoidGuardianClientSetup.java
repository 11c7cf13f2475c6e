/*
 * Registers client-side rendering for the Void Guardian entity on the mod event bus: one handler
 * adds its body and shell model layer definitions, the other binds its renderer.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.client.VoidGuardianModel;
import com.welnorex.divinity.entity.client.VoidGuardianRenderer;
import com.welnorex.divinity.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the Void Guardian's model layers and renderer (mod bus, client). */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VoidGuardianClientSetup {

    /**
     * Only static event handlers live here, so the class is never instantiated.
     */
    private VoidGuardianClientSetup() {
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(VoidGuardianModel.LAYER, VoidGuardianModel::createBodyLayer);
        // The shell gets its own layer location and mesh factory, separate from the body.
        event.registerLayerDefinition(VoidGuardianModel.SHELL_LAYER, VoidGuardianModel::createShellLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The entity type is resolved with get() inside the handler, and the renderer is built per
        // context through the constructor reference.
        event.registerEntityRenderer(ModEntities.VOID_GUARDIAN.get(), VoidGuardianRenderer::new);
    }
}
