/*
 * Describes one Amplification effect cue as a fixed-layout packet: a kind byte, two vectors of
 * three doubles each, two floats and two offset varints. The encoder always writes every field
 * whatever the kind. The decoder reads them back in the same order and passes them straight to the
 * record constructor.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Effect cue for the Amplification abilities. {@code kind} picks the effect; {@code a}/{@code b}
 * carry two vectors, {@code f1}/{@code f2} two scalars and {@code id}/{@code extra} two small ints.
 */
public record AmplificationFxPayload(int kind, Vec3 a, Vec3 b, float f1, float f2, int id, int extra) implements CustomPacketPayload {
    /**
     * Kind values go out through writeByte and come back through readByte, which sign-extends. A
     * new kind must stay between 0 and 127 to decode unchanged.
     */
    public static final int KIND_AWAKENING_START = 0;
    public static final int KIND_EXHAUSTION_COLLAPSE = 1;
    public static final int KIND_LEAP = 2;
    public static final int KIND_SLAM_ARM = 3;
    public static final int KIND_SLAM_IMPACT = 4;
    public static final int KIND_RELEASE = 5;
    public static final int KIND_ATTRACT_THROW = 6;
    public static final int KIND_ORB_THROW = 7;
    public static final int KIND_ORB_EXPLODE = 8;
    public static final int KIND_ORB_FIZZLE = 9;
    public static final int KIND_ATTRACT_IMPACT = 10;
    public static final int KIND_BARRAGE_SHOT = 11;
    public static final int KIND_BARRAGE_HIT = 12;
    public static final int KIND_PUNCH = 13;

    public static final Type<AmplificationFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "amplification_fx"));
    // id and extra are shifted by one on the wire so -1 encodes as a non-negative varint
    public static final StreamCodec<RegistryFriendlyByteBuf, AmplificationFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeByte(p.kind);
                writeVec(buf, p.a);
                writeVec(buf, p.b);
                buf.writeFloat(p.f1);
                buf.writeFloat(p.f2);
                // With the shift, id -1 goes out as 0 and id 41 as 42. Reading subtracts the one
                // again.
                buf.writeVarInt(p.id + 1);
                buf.writeVarInt(p.extra + 1);
            },
            buf -> new AmplificationFxPayload(buf.readByte(), readVec(buf), readVec(buf),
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
