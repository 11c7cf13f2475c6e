/*
 * Client-only setup that connects the five archetype mob types to their models and renderers. Each
 * layer location is bound to a model factory, with zombie, skeleton and enderman sharing the
 * humanoid model class but using different layer builders, while creeper and spider have their own
 * models. Each registered entity type is then bound to the constructor of its renderer class.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.client.ArchetypeCreeperModel;
import com.welnorex.divinity.entity.client.ArchetypeHumanoidModel;
import com.welnorex.divinity.entity.client.ArchetypeRenderers;
import com.welnorex.divinity.entity.client.ArchetypeSpiderModel;
import com.welnorex.divinity.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * bus = MOD because these registration events fire on the mod event bus, unlike the game-bus
 * render events AnnihilatorItemRenderer listens to.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArchetypeClientSetup {
    private ArchetypeClientSetup() {}

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Binds each archetype layer location to the method that builds its layer definition.
        event.registerLayerDefinition(ArchetypeRenderers.ZOMBIE_LAYER, ArchetypeHumanoidModel::createZombieLayer);
        event.registerLayerDefinition(ArchetypeRenderers.SKELETON_LAYER, ArchetypeHumanoidModel::createSkeletonLayer);
        event.registerLayerDefinition(ArchetypeRenderers.CREEPER_LAYER, ArchetypeCreeperModel::createBodyLayer);
        event.registerLayerDefinition(ArchetypeRenderers.SPIDER_LAYER, ArchetypeSpiderModel::createBodyLayer);
        event.registerLayerDefinition(ArchetypeRenderers.ENDERMAN_LAYER, ArchetypeHumanoidModel::createEndermanLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // get() unwraps each registered entity type, which is filled in by the time this event
        // fires.
        event.registerEntityRenderer(ModEntities.ARCHETYPE_ZOMBIE.get(), ArchetypeRenderers.ZombieArchetypeRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCHETYPE_SKELETON.get(), ArchetypeRenderers.SkeletonArchetypeRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCHETYPE_CREEPER.get(), ArchetypeRenderers.CreeperArchetypeRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCHETYPE_SPIDER.get(), ArchetypeRenderers.SpiderArchetypeRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCHETYPE_ENDERMAN.get(), ArchetypeRenderers.EndermanArchetypeRenderer::new);
    }
}
