/*
 * Sends the chosen miracle as a single int. The stream codec writes and reads it as one VarInt.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S — the player picked a miracle. */
public record MiracleSelectPayload(int miracle) implements CustomPacketPayload {

    public static final Type<MiracleSelectPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "miracle_select"));
    /**
     * The codec does no range check, so any int, including a negative one, arrives exactly as
     * sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MiracleSelectPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeVarInt(p.miracle),
                    buf -> new MiracleSelectPayload(buf.readVarInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
