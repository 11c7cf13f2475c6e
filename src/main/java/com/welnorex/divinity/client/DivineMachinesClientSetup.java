/*
 * Client-only mod-bus listener that, during startup, ties the cannon and reactor block entities to
 * their renderers, has the cannon renderer's turret, gun and button models loaded, and gives the
 * cannon item a "form" property that item model overrides can read.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorLevel;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Registers the machine block entity renderers, the cannon's additional models, and the cannon item's
 * "form" property.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DivineMachinesClientSetup {
    private DivineMachinesClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.ANNIHILATOR_CANNON.get(),
                AnnihilatorCannonRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DIVINE_REACTOR.get(),
                DivineReactorRenderer::new);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Models no block state refers to are loaded and baked only if registered here, so every
        // variant in these four arrays is listed.
        for (var model : AnnihilatorCannonRenderer.TURRETS) event.register(model);
        for (var model : AnnihilatorCannonRenderer.GUNS) event.register(model);
        for (var model : AnnihilatorCannonRenderer.BUTTONS) event.register(model);
        for (var model : AnnihilatorCannonRenderer.BUTTONS_LIT) event.register(model);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread, because client setup events run
        // in parallel. The property maps the stack's level onto steps of a quarter: level 1 gives
        // 0, level 3 gives (3 - 1) / 4 = 0.5, level 5 gives 1.0.
        event.enqueueWork(() -> ItemProperties.register(ModItems.ANNIHILATOR_CANNON.get(),
                ResourceLocation.fromNamespaceAndPath("divinity", "form"),
                (stack, level, entity, seed) -> (AnnihilatorLevel.get(stack) - 1) / 4f));
    }
}
