/*
 * Carries an optional point as a presence flag plus three doubles.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The stolen gaze's point, or none when {@code has} is false. */
public record StolenGazePayload(boolean has, double x, double y, double z) implements CustomPacketPayload {

    public static final Type<StolenGazePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "stolen_gaze"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StolenGazePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The coordinates are written whatever has is, so the body is always 25
                        // bytes (one flag byte and three eight-byte doubles) and the decoder reads
                        // it without branching. Per the record's contract, x, y and z mean nothing
                        // when has is false.
                        buf.writeBoolean(pkt.has);
                        buf.writeDouble(pkt.x);
                        buf.writeDouble(pkt.y);
                        buf.writeDouble(pkt.z);
                    },
                    buf -> new StolenGazePayload(buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
