/*
 * Registers EndCityTreasureLootModifier's codec as a global loot modifier serializer, so loot
 * modifier data files can select it by id.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.loot.EndCityTreasureLootModifier;
import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModLootModifiers {

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "divinity");

    /**
     * The supplier returns the existing shared CODEC rather than building one, and data files
     * refer to it as divinity:end_city_treasure.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<EndCityTreasureLootModifier>> END_CITY_TREASURE =
            LOOT_MODIFIERS.register("end_city_treasure", () -> EndCityTreasureLootModifier.CODEC);

    private ModLootModifiers() {}

    /**
     * The codec exists only once this register is attached to the mod event bus and registration
     * fires.
     */
    public static void register(IEventBus modEventBus) {
        LOOT_MODIFIERS.register(modEventBus);
    }
}
