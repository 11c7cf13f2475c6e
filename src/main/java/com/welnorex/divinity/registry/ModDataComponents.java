/*
 * Registers four item data component types under "divinity". Each is saved to disk with a codec
 * and synced to clients with a stream codec. The disk codec checks value ranges when loading;
 * VAR_INT on the network does not check ranges. register must be called with the mod event bus
 * before these types can be used.
 */
package com.welnorex.divinity.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.util.ExtraCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE,
            "divinity"
    );

    /**
     * NON_NEGATIVE_INT makes a saved negative value fail to decode. Zero is accepted.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> DISABLED_ABILITIES = COMPONENTS.registerComponentType(
            "disabled_abilities",
            builder -> builder.persistent(ExtraCodecs.NON_NEGATIVE_INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
    );

    /**
     * Valid range is 1 to 5 inclusive. A stored 0 or 6 fails to decode from saved data, but the
     * same value would still pass over the network.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ANNIHILATOR_LEVEL = COMPONENTS.registerComponentType(
            "annihilator_level",
            builder -> builder.persistent(Codec.intRange(1, 5))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
    );

    /**
     * Valid range is 0 to 3 inclusive, which gives four allowed values.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ANNIHILATOR_MODE = COMPONENTS.registerComponentType(
            "annihilator_mode",
            builder -> builder.persistent(Codec.intRange(0, 3))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
    );

    /**
     * Any string is accepted, including an empty one. No format is enforced by either codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> STELE_SCENE = COMPONENTS.registerComponentType(
            "stele_scene",
            builder -> builder.persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8)
    );

    private ModDataComponents() {
    }

    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
