/*
 * Defines a packet with no fields that marks an Arrow Tsunami crossbow shot. Its codec writes
 * nothing, so the packet type itself is the whole message.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Signals an Arrow Tsunami crossbow shot; the payload carries no data, {@link #INSTANCE} is the signal.
 */
public record ArrowTsunamiCrossbowFirePayload() implements CustomPacketPayload {
    public static final ArrowTsunamiCrossbowFirePayload INSTANCE = new ArrowTsunamiCrossbowFirePayload();
    public static final Type<ArrowTsunamiCrossbowFirePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "arrow_tsunami_crossbow_fire"));
    /**
     * unit decodes every received packet to INSTANCE, so receivers get one shared object and can't
     * tell separate shots apart by identity.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArrowTsunamiCrossbowFirePayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
