/*
 * Defines a message with no fields: its arrival under the divinity:arrow_tsunami_crossbow_stop id
 * is the whole signal. StreamCodec.unit puts no bytes on the wire and decodes every message as the
 * shared INSTANCE. Because the record has no components, any two instances are equal.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ArrowTsunamiCrossbowStopPayload() implements CustomPacketPayload {
    public static final ArrowTsunamiCrossbowStopPayload INSTANCE = new ArrowTsunamiCrossbowStopPayload();
    public static final Type<ArrowTsunamiCrossbowStopPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("divinity", "arrow_tsunami_crossbow_stop"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArrowTsunamiCrossbowStopPayload> STREAM_CODEC = StreamCodec.unit(
            INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
