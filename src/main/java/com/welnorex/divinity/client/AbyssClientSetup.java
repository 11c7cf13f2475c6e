/*
 * Registers a new AbyssDimensionSpecialEffects instance under the Abyss dimension id, during
 * client-only dimension-effects registration on the mod event bus.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.worldgen.AbyssDimensions;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

/** Client-side registration for the Abyss's dimension-rendering effects. */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AbyssClientSetup {

    private AbyssClientSetup() {
    }

    @SubscribeEvent
    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // One instance is created per registration event and filed under THE_ABYSS_ID, so it
        // applies only where that id is the effects id in use.
        event.register(AbyssDimensions.THE_ABYSS_ID, new AbyssDimensionSpecialEffects());
    }
}
