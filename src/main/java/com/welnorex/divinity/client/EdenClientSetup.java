/*
 * Registers on the client mod bus an EdenDimensionSpecialEffects instance under the Eden dimension
 * id, so the client uses it when rendering that dimension.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.worldgen.EdenDimensions;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EdenClientSetup {
    private EdenClientSetup() {
    }

    @SubscribeEvent
    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(EdenDimensions.EDEN_ID, new EdenDimensionSpecialEffects());
    }
}
