/*
 * Sends one Ancient Warden fight effect as a fixed record: a kind byte, two vectors, two floats
 * and two varint ints offset by one. The encoder and decoder lambdas must list the fields in the
 * same order. The decoder pulls them straight into the constructor, and nothing in the stream
 * marks where one field ends.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Effect cue for the Ancient Warden's fight. {@code kind} picks the effect; {@code a}/{@code b}
 * carry two vectors, {@code f1}/{@code f2} two scalars and {@code id}/{@code other} two small ints.
 */
public record AncientWardenFxPayload(int kind, Vec3 a, Vec3 b, float f1, float f2, int id, int other) implements CustomPacketPayload {
    /**
     * Kinds 0 to 30 are written as a single byte. Since readByte sign-extends, a kind above 127
     * would decode as a negative number.
     */
    public static final int KIND_MELEE = 0;
    public static final int KIND_SLAM = 1;
    public static final int KIND_MARK = 2;
    public static final int KIND_MARK_LOCK = 3;
    public static final int KIND_ERUPT = 4;
    public static final int KIND_GRASP_SEIZE = 5;
    public static final int KIND_GRASP_END = 6;
    public static final int KIND_DEVOUR = 7;
    public static final int KIND_DIG = 8;
    public static final int KIND_EMERGE_MARK = 9;
    public static final int KIND_EMERGE = 10;
    public static final int KIND_SONIC_CHARGE = 11;
    public static final int KIND_SONIC_BEAM = 12;
    public static final int KIND_SENTINEL = 13;
    public static final int KIND_SENTINEL_ALERT = 14;
    public static final int KIND_SENTINEL_BURST = 15;
    public static final int KIND_SENTINEL_FADE = 16;
    public static final int KIND_SOUL_DRAIN = 17;
    public static final int KIND_HARVEST_BREAK = 18;
    public static final int KIND_TIDE_RING = 19;
    public static final int KIND_ROAR = 20;
    public static final int KIND_PHASE = 21;
    public static final int KIND_DEATH = 22;
    public static final int KIND_STAGGER = 23;
    public static final int KIND_HEAR = 24;
    public static final int KIND_RISE = 25;
    /**
     * Numbering runs without gaps up to DARK_PULSE at 30. A new kind takes 31 or above, since
     * reusing a value would make two cues indistinguishable.
     */
    public static final int KIND_HEART_AWAKEN = 26;
    public static final int KIND_HEART_EXPOSED = 27;
    public static final int KIND_HEART_DESTROYED = 28;
    public static final int KIND_SEAL_DISSOLVE = 29;
    public static final int KIND_DARK_PULSE = 30;

    public static final Type<AncientWardenFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "ancient_warden_fx"));
    // id and other are shifted by one on the wire so -1 encodes as a non-negative varint
    public static final StreamCodec<RegistryFriendlyByteBuf, AncientWardenFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeByte(p.kind);
                writeVec(buf, p.a);
                writeVec(buf, p.b);
                buf.writeFloat(p.f1);
                buf.writeFloat(p.f2);
                // Both ints are shifted: id -1 and other -1 cost one byte each as varint 0, while
                // an id of 300 goes out as 301 in two bytes.
                buf.writeVarInt(p.id + 1);
                buf.writeVarInt(p.other + 1);
            },
            buf -> new AncientWardenFxPayload(buf.readByte(), readVec(buf), readVec(buf),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt() - 1, buf.readVarInt() - 1));

    /**
     * Each vector is written as doubles in x, y, z order, 24 bytes in all, and readVec rebuilds it
     * in that order.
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
