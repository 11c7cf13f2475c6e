/*
 * Registers client-side pieces on the mod bus: a fixed buffer for each DivineGlint render type, a
 * tooltip component factory for VioletNameTooltip data, and, through enqueued setup work, an
 * enchanted-book item property and the enchantment name styler.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineEnchantmentHelper;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;

@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DivineItemVisualsClient {
    public static final ResourceLocation DIVINE_PREDICATE = ResourceLocation.fromNamespaceAndPath("divinity", "divine");

    private DivineItemVisualsClient() {
    }

    @SubscribeEvent
    public static void registerRenderBuffers(RegisterRenderBuffersEvent event) {
        // Registering every type gives each one a fixed buffer, and DivineGlint.canUse relies on
        // that buffer being present for GLINT_A.
        for (var type : DivineGlint.renderTypes()) {
            event.registerRenderBuffer(type);
        }
    }

    @SubscribeEvent
    public static void registerTooltipComponents(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(VioletNameTooltip.Data.class, VioletNameTooltip::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The property returns 1.0 for divine books and 0.0 otherwise, so book models can
            // switch on divinity:divine.
            ItemProperties.register(
                    Items.ENCHANTED_BOOK,
                    DIVINE_PREDICATE,
                    (stack, world, entity, seed) -> DivineEnchantmentHelper.isDivine(stack) ? 1.0F : 0.0F
            );
            // DivineEnchantmentHelper gets DivineTextStyle::enchantmentName as its name styler.
            DivineEnchantmentHelper.setNameStyler(DivineTextStyle::enchantmentName);
        });
    }
}
