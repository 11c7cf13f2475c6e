/*
 * Carries an annihilator hand index and mode index in two bytes, written and read in that order.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sets an annihilator hand's mode; both values travel as single bytes.
 */
public record AnnihilatorModePayload(int hand, int mode) implements CustomPacketPayload {
    public static final Type<AnnihilatorModePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "annihilator_mode"));
    /**
     * writeByte keeps only the low 8 bits and readByte sign-extends, so hand and mode round-trip
     * unchanged only from -128 to 127. For example, 200 would decode as -56.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AnnihilatorModePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeByte(payload.hand);
                buf.writeByte(payload.mode);
            },
            buf -> new AnnihilatorModePayload(buf.readByte(), buf.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
