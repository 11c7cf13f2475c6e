/*
 * Asks for the vision overlay to be toggled, using a payload with no fields. The unit codec writes
 * nothing and decodes every message to the shared INSTANCE.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S — toggle the Divine Vision overlay. */
public record DivineVisionTogglePayload() implements CustomPacketPayload {

    public static final DivineVisionTogglePayload INSTANCE = new DivineVisionTogglePayload();
    public static final Type<DivineVisionTogglePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "divine_vision_toggle"));
    /**
     * Each message only flips the state, so two messages cancel out; the payload never carries the
     * wanted on or off state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DivineVisionTogglePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
