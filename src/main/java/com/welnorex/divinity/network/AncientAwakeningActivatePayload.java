/*
 * Defines an empty signal packet for Ancient Awakening activation. Its codec writes no bytes and
 * decodes to the shared INSTANCE.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Signals that the Ancient Awakening was activated; the payload carries no data.
 */
public record AncientAwakeningActivatePayload() implements CustomPacketPayload {
    public static final AncientAwakeningActivatePayload INSTANCE = new AncientAwakeningActivatePayload();
    public static final Type<AncientAwakeningActivatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "ancient_awakening_activate"));
    /**
     * unit compares the encoded value with INSTANCE. A record with no components equals every
     * other instance of itself, so any instance encodes, and decoding always returns INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AncientAwakeningActivatePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
