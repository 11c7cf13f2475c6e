/*
 * Registers on the client mod bus how each of the seven ancient giant entity types is drawn, plus
 * the extra shell model layer the iron golem uses.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.client.AncientGiantCreeperRenderer;
import com.welnorex.divinity.entity.client.AncientGiantEndermanRenderer;
import com.welnorex.divinity.entity.client.AncientGiantIronGolemModel;
import com.welnorex.divinity.entity.client.AncientGiantIronGolemRenderer;
import com.welnorex.divinity.entity.client.AncientGiantSkeletonRenderer;
import com.welnorex.divinity.entity.client.AncientGiantSpiderRenderer;
import com.welnorex.divinity.entity.client.AncientGiantWardenRenderer;
import com.welnorex.divinity.entity.client.AncientGiantZombieRenderer;
import com.welnorex.divinity.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * MOD bus, client only: these registration events fire during client loading and never on a
 * dedicated server.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AncientGiantClientSetup {

    private AncientGiantClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type gets its renderer constructor as a factory, and the game calls it when
        // it builds entity renderers.
        event.registerEntityRenderer(ModEntities.ANCIENT_GIANT_ZOMBIE.get(), AncientGiantZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.ANCIENT_GIANT_SKELETON.get(), AncientGiantSkeletonRenderer::new);
        event.registerEntityRenderer(ModEntities.ANCIENT_GIANT_CREEPER.get(), AncientGiantCreeperRenderer::new);
        event.registerEntityRenderer(ModEntities.ANCIENT_GIANT_SPIDER.get(), AncientGiantSpiderRenderer::new);
        event.registerEntityRenderer(ModEntities.ANCIENT_GIANT_ENDERMAN.get(), AncientGiantEndermanRenderer::new);
        event.registerEntityRenderer(ModEntities.ANCIENT_GIANT_IRON_GOLEM.get(), AncientGiantIronGolemRenderer::new);
        event.registerEntityRenderer(ModEntities.ANCIENT_GIANT_WARDEN.get(), AncientGiantWardenRenderer::new);
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(final EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Puts the golem's shell geometry from createShellLayer under SHELL_LAYER so its renderer
        // can bake that layer.
        event.registerLayerDefinition(AncientGiantIronGolemModel.SHELL_LAYER, AncientGiantIronGolemModel::createShellLayer);
    }
}
