/*
 * Carries a shape and a size as two varints, shape first, under the "divinity:shaping" id.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The current shaping selection: shape + size. */
public record ShapingPayload(int shape, int size) implements CustomPacketPayload {

    public static final Type<ShapingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "shaping"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShapingPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // Neither value is range-checked here. Values from 0 to 127 encode in one
                        // byte each, and negatives take five.
                        buf.writeVarInt(pkt.shape);
                        buf.writeVarInt(pkt.size);
                    },
                    buf -> new ShapingPayload(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
