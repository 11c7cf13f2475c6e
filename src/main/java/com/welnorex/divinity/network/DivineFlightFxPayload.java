package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C — a divine flight moment to draw: its kind (0 the sonic boom, 1 a crash blast), the flying
 * player's entity id, where it happens, the heading and its strength.
 */
public record DivineFlightFxPayload(int kind, int entity, double x, double y, double z,
                                    float dx, float dy, float dz, float strength) implements CustomPacketPayload {

    public static final Type<DivineFlightFxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "divine_flight_fx"));

    /** Read back in the order it is written; reordering either side shifts every field. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DivineFlightFxPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.kind);
                        buf.writeVarInt(p.entity);
                        buf.writeDouble(p.x);
                        buf.writeDouble(p.y);
                        buf.writeDouble(p.z);
                        buf.writeFloat(p.dx);
                        buf.writeFloat(p.dy);
                        buf.writeFloat(p.dz);
                        buf.writeFloat(p.strength);
                    },
                    buf -> new DivineFlightFxPayload(buf.readVarInt(), buf.readVarInt(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
