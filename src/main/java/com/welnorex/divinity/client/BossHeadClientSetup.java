/*
 * Registers, on the client mod bus, how boss heads are drawn: the boss head block entity type gets
 * BossHeadBlockRenderer, and the boss head items get a custom item renderer. The items are
 * gathered from ModItems.BOSS_HEADS, one per BossHead constant, and share one
 * IClientItemExtensions.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.BossHead;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client wiring for the boss head blocks and items. */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BossHeadClientSetup {

    private BossHeadClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.BOSS_HEAD.get(), BossHeadBlockRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(final RegisterClientExtensionsEvent event) {
        // Sized to the number of constants and filled by ordinal, so each slot is set once.
        final Item[] items = new Item[BossHead.values().length];
        for (final BossHead head : BossHead.values()) {
            items[head.ordinal()] = ModItems.BOSS_HEADS.get(head).get();
        }
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Fetched from BossHeadItemRenderer.get() on each call rather than stored in the
                // extension.
                return BossHeadItemRenderer.get();
            }
        }, items);
    }
}
