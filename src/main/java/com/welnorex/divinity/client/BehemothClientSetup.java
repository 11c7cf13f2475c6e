/*
 * Registers, on the client's mod event bus, a renderer that draws nothing for each of the three
 * Behemoth entity types, so they have a renderer but never appear on screen.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModEntities;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The Behemoth's entities are invisible. They still need a registered renderer,
 * so each gets one that draws nothing.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BehemothClientSetup {

    /**
     * Only static members, so no instances are made.
     */
    private BehemothClientSetup() {
    }

    /**
     * Called once when the renderer registration event fires; the three registrations do not
     * depend on each other.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.BEHEMOTH.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.BEHEMOTH_WEAK_POINT.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.BEHEMOTH_HEART.get(), NoopRenderer::new);
    }
}
