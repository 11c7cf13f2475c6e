/*
 * Carries a speed and a three-part direction as one custom payload. The stream codec writes four
 * floats in a fixed order and reads them back into the record. type() returns the id that pairs
 * the payload with its codec.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S2C — impact of a divine flight: speed and direction at the collision. */
public record DivineFlightImpactPayload(float speed, float dx, float dy, float dz) implements CustomPacketPayload {

    public static final Type<DivineFlightImpactPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "divine_flight_impact"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DivineFlightImpactPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // Write order must match the read order, which is speed, dx, dy, dz, at 16
                        // bytes in all. Reordering either side swaps values without any error.
                        buf.writeFloat(p.speed);
                        buf.writeFloat(p.dx);
                        buf.writeFloat(p.dy);
                        buf.writeFloat(p.dz);
                    },
                    buf -> new DivineFlightImpactPayload(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
