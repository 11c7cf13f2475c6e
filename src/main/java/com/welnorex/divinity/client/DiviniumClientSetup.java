/*
 * Registers the Divinium bow's "pulling" and "pull" item-model properties during client setup and
 * binds the Divinium bolt entity type to its renderer. Both property functions check isUsing
 * first, so a bow that nobody is drawing reads 0 for each.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only registrations: the Divinium bow's pull properties, driven off
 * {@code useDuration} / {@code useItem}, and the Divinium bolt's renderer.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DiviniumClientSetup {

    private DiviniumClientSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Deferred with enqueueWork so the property registrations run on the main thread rather
        // than on the parallel setup thread.
        event.enqueueWork(() -> {
            // Item model overrides — apply only when the bow is being drawn.
            ItemProperties.register(ModItems.DIVINIUM_BOW.get(),
                    ResourceLocation.withDefaultNamespace("pulling"),
                    (stack, level, entity, seed) ->
                            isUsing(stack, entity) ? 1.0F : 0.0F);
            ItemProperties.register(ModItems.DIVINIUM_BOW.get(),
                    ResourceLocation.withDefaultNamespace("pull"),
                    (stack, level, entity, seed) -> {
                        if (!isUsing(stack, entity)) return 0.0F;
                        // Ticks held so far. isUsing has already ruled out a null entity here.
                        int dur = stack.getUseDuration(entity) - entity.getUseItemRemainingTicks();
                        float charge = dur / 20.0F;
                        // Eases the charge so that it reaches 1 at 20 ticks. For example, 10 ticks
                        // gives 0.5 and then (0.25 + 1) / 3 ≈ 0.42, while 30 ticks gives 1.75,
                        // which the next line caps to 1.
                        charge = (charge * charge + charge * 2.0F) / 3.0F;
                        return Math.min(charge, 1.0F);
                    });
        });
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.DIVINIUM_BOLT.get(), DiviniumBoltRenderer::new);
    }

    private static boolean isUsing(ItemStack stack, LivingEntity entity) {
        // Compares by identity, so only the exact stack in use counts as drawn. A null holder
        // gives false.
        return entity != null && entity.isUsingItem() && entity.getUseItem() == stack;
    }
}
