/*
 * Describes one step of a Behemoth vomit or call for the divinity:behemoth_vomit channel: a kind,
 * a lineage number, a start value, a tick count, three points and a yaw. The codec writes the
 * fields in declaration order and rebuilds a new record from them, turning each point into three
 * doubles through writeVec and readVec.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * One beat of a Behemoth's vomit or call; {@code kind} is one of
 * {@link #HEAVE}, {@link #EJECT}, {@link #LAND} or {@link #CALL}.
 */
public record BehemothVomitPayload(int kind, int lineage,
                                   long start, int ticks,
                                   Vec3 maw, Vec3 bend, Vec3 landing, float yaw
) implements CustomPacketPayload {

    public static final int HEAVE = 0;
    public static final int EJECT = 1;
    public static final int LAND = 2;
    public static final int CALL = 3;

    public static final Type<BehemothVomitPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "behemoth_vomit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BehemothVomitPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // kind and lineage go as single bytes read back signed, so only -128 to 127
                // survive; the four kinds, 0 to 3, fit.
                buf.writeByte(p.kind);
                buf.writeByte(p.lineage);
                buf.writeLong(p.start);
                buf.writeVarInt(p.ticks);
                writeVec(buf, p.maw);
                writeVec(buf, p.bend);
                writeVec(buf, p.landing);
                buf.writeFloat(p.yaw);
            },
            buf -> new BehemothVomitPayload(buf.readByte(), buf.readByte(), buf.readLong(), buf.readVarInt(),
                    readVec(buf), readVec(buf), readVec(buf), buf.readFloat()));

    /**
     * Writes x, y and z as 24 raw bytes; a null vector throws NullPointerException.
     */
    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
