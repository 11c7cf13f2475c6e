/*
 * Carries a kind, a parameter index and a float value, written as two varints and then a float, in
 * that order.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A Panoptes screen effect: its {@code kind}, a parameter slot {@code param}, and the {@code value} for it. */
public record PanoptesScreenPayload(int kind, int param, float value) implements CustomPacketPayload {

    public static final Type<PanoptesScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "panoptes_screen"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PanoptesScreenPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // A varint takes one byte for 0 to 127 but five bytes for any negative
                        // value. The codec does not range-check kind or param.
                        buf.writeVarInt(pkt.kind);
                        buf.writeVarInt(pkt.param);
                        buf.writeFloat(pkt.value);
                    },
                    buf -> new PanoptesScreenPayload(buf.readVarInt(), buf.readVarInt(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
