/*
 * Registers the altar's client pieces on the mod event bus. During client setup it points the
 * altar block entity's static client hook at AltarSky::track and calls
 * ClientDivineMotion.install(). It also registers renderers for the altar and pillar block
 * entities and the screen for the pillar menu.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DivineAltarClientSetup {
    private DivineAltarClientSetup() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent evt) {
        // enqueueWork defers these static assignments to the main thread, since setup events can
        // be dispatched in parallel.
        evt.enqueueWork(() -> {
            DivineAltarBlockEntity.clientHook = AltarSky::track;
            ClientDivineMotion.install();
        });
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers evt) {
        evt.registerBlockEntityRenderer(ModBlockEntities.DIVINE_ALTAR.get(), DivineAltarBlockEntityRenderer::new);
        evt.registerBlockEntityRenderer(ModBlockEntities.DIVINE_ALTAR_PILLAR.get(), DivineAltarPillarRenderer::new);
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.DIVINE_ALTAR_PILLAR.get(),
                (menu, inventory, title) -> new DivineAltarPillarScreen(menu, inventory, title));
    }
}
