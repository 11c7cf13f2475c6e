/*
 * Encodes a kind byte, two points, three varints and two floats in a fixed order, and the decoder
 * reads them back in that same order. Its writeVec and readVec helpers are package-private so that
 * WhiteNovaBirthPayload can serialize its point the same way.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** A White Nova effect, selected by {@code kind}, with two points and its numeric parameters. */
public record WhiteNovaFxPayload(int kind, Vec3 seat, Vec3 core, int grow, int pour, int burst, float reach,
                                 float life) implements CustomPacketPayload {

    public static final Type<WhiteNovaFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "white_nova_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WhiteNovaFxPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // readByte is signed, so kind must stay within 0 to 127 to decode
                        // unchanged.
                        buf.writeByte(pkt.kind);
                        writeVec(buf, pkt.seat);
                        writeVec(buf, pkt.core);
                        // Varints take one byte for 0 to 127 and five for negatives. None of these
                        // three values is range-checked.
                        buf.writeVarInt(pkt.grow);
                        buf.writeVarInt(pkt.pour);
                        buf.writeVarInt(pkt.burst);
                        buf.writeFloat(pkt.reach);
                        buf.writeFloat(pkt.life);
                    },
                    buf -> new WhiteNovaFxPayload(buf.readByte(), readVec(buf), readVec(buf), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat()));

    /**
     * This helper is package-private so that WhiteNovaBirthPayload shares the layout. Both Vec3
     * arguments passed to this codec must be non-null.
     */
    static void writeVec(RegistryFriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    /**
     * Reads x, y and z in the order writeVec wrote them.
     */
    static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
