/*
 * Carries one world position as three doubles. The stream codec writes x, y and z in order and
 * rebuilds the record from them on read.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S2C — a one-off ping at a hypercube beacon position. */
public record HypercubeBeaconPayload(double x, double y, double z) implements CustomPacketPayload {

    public static final Type<HypercubeBeaconPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "hypercube_beacon"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HypercubeBeaconPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // Three doubles take 24 bytes and keep full precision. The read lambda
                        // must take x, y and z in this same order.
                        buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                    },
                    buf -> new HypercubeBeaconPayload(buf.readDouble(), buf.readDouble(), buf.readDouble())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
