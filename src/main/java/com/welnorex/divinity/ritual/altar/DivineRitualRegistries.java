/*
 * Declares the divinity:divine_ritual registry key and, once register is called with the mod event
 * bus, adds it as a datapack registry decoded by DivineRitualDefinition.CODEC.
 */
package com.welnorex.divinity.ritual.altar;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

public final class DivineRitualRegistries {
    public static final ResourceKey<Registry<DivineRitualDefinition>> DIVINE_RITUAL =
            ResourceKey.createRegistryKey(
                    ResourceLocation.fromNamespaceAndPath("divinity", "divine_ritual")
            );

    private DivineRitualRegistries() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(DivineRitualRegistries::registerDatapackRegistry);
    }

    private static void registerDatapackRegistry(DataPackRegistryEvent.NewRegistry event) {
        // The same codec is passed as the network codec, so definitions are synced to clients and
        // decoded there with the same catalyst limit.
        event.dataPackRegistry(DIVINE_RITUAL, DivineRitualDefinition.CODEC, DivineRitualDefinition.CODEC);
    }
}
