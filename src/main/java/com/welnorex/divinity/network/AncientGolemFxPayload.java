package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Effect cue for the Ancient Golem's fight. {@code kind} picks the effect; {@code a}/{@code b}
 * carry two vectors, {@code f1}/{@code f2} two scalars and {@code id}/{@code other} two small ints.
 */
public record AncientGolemFxPayload(int kind, Vec3 a, Vec3 b, float f1, float f2, int id, int other) implements CustomPacketPayload {
    /**
     * Kinds run 0 to 10 and travel as one signed byte, so any new kind must stay at or below 127.
     */
    public static final int KIND_PUNCH_CHARGE = 0;
    public static final int KIND_PUNCH = 1;
    public static final int KIND_CLAP_CHARGE = 2;
    public static final int KIND_CLAP = 3;
    public static final int KIND_GRAB_TETHER = 4;
    public static final int KIND_GRAB_HOLD = 5;
    public static final int KIND_GRAB_IMPACT = 6;
    public static final int KIND_SLAM = 7;
    public static final int KIND_SWEEP = 8;
    public static final int KIND_ROAR = 9;
    public static final int KIND_BREAK_FREE = 10;

    public static final Type<AncientGolemFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "ancient_golem_fx"));
    // id and other are shifted by one on the wire so -1 encodes as a non-negative varint
    public static final StreamCodec<RegistryFriendlyByteBuf, AncientGolemFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The fixed part before the varints is 1 + 24 + 24 + 4 + 4 = 57 bytes.
                buf.writeByte(p.kind);
                writeVec(buf, p.a);
                writeVec(buf, p.b);
                buf.writeFloat(p.f1);
                buf.writeFloat(p.f2);
                // Integer.MAX_VALUE overflows to MIN_VALUE here and wraps back on read, so every
                // int round-trips.
                buf.writeVarInt(p.id + 1);
                // other is written after id, and the reader's two readVarInt calls take them in
                // that same order.
                buf.writeVarInt(p.other + 1);
            },
            buf -> new AncientGolemFxPayload(buf.readByte(), readVec(buf), readVec(buf),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt() - 1, buf.readVarInt() - 1));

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
