/*
 * Carries one event of the divinity:divine_enchant_fx channel: a kind from the KIND_ constants,
 * two points, two floats and two numbers. The meaning of a, b, f1, f2, id and other depends on the
 * kind and is left to the sender and the handler. The ARROW_ constants are powers of two meant to
 * be combined as bits. The codec writes the fields in declaration order and the reader rebuilds
 * them in the same order.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record DivineEnchantFxPayload(
        int kind,
        Vec3 a,
        Vec3 b,
        float f1,
        float f2,
        int id,
        int other
) implements CustomPacketPayload {
    /**
     * kind is sent as one byte and read back signed, so each of these constants, all between 0 and
     * 21, fits without loss.
     */
    public static final int KIND_KNOCKBACK_STATE = 0;
    public static final int KIND_KNOCKBACK_RIPPLE = 1;
    public static final int KIND_KNOCKBACK_DEFLECT = 2;
    public static final int KIND_KNOCKBACK_BLAST = 3;
    public static final int KIND_SWEEP = 4;
    public static final int KIND_SWEEP_HIT = 5;
    public static final int KIND_HEAT_WAVE = 6;
    public static final int KIND_FIRE_BURST = 7;
    public static final int KIND_FLAME_WAVE = 8;
    public static final int KIND_PUNCH_WAVE = 9;
    public static final int KIND_ARROW_TRAIL = 10;
    public static final int KIND_PIERCE = 11;
    public static final int KIND_PROTECT_NEGATE = 12;
    public static final int KIND_FIRE_ABSORB = 13;
    public static final int KIND_DIVINE_LANDING = 14;
    public static final int KIND_SMITE = 15;
    public static final int KIND_BANE = 16;
    public static final int KIND_LOOT_BURST = 17;
    public static final int KIND_CHANNELING_BOLT = 19;
    public static final int KIND_CHANNELING_ARC = 20;
    public static final int KIND_CHANNELING_SHOCK = 21;

    /**
     * Powers of two, so they combine with | and are tested with &: ARROW_POWER | ARROW_FLAME is 5,
     * and 5 & ARROW_PUNCH is 0.
     */
    public static final int ARROW_POWER = 1;
    public static final int ARROW_PUNCH = 2;
    public static final int ARROW_FLAME = 4;
    public static final int ARROW_TSUNAMI = 8;

    public static final Type<DivineEnchantFxPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("divinity", "divine_enchant_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DivineEnchantFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeByte(payload.kind);
                writeVec(buf, payload.a);
                writeVec(buf, payload.b);
                buf.writeFloat(payload.f1);
                buf.writeFloat(payload.f2);
                // Both numbers are shifted by one so -1 goes as 0; the reader subtracts 1, and any
                // value from -1 to 126 fits in a single VarInt byte.
                buf.writeVarInt(payload.id + 1);
                buf.writeVarInt(payload.other + 1);
            },
            buf -> new DivineEnchantFxPayload(
                    buf.readByte(), readVec(buf), readVec(buf), buf.readFloat(), buf.readFloat(),
                    buf.readVarInt() - 1, buf.readVarInt() - 1));

    /**
     * Three raw doubles make 24 bytes per point, so the whole body is 1 + 48 + 8 + at least 2 = 59
     * bytes or more; a null point throws NullPointerException.
     */
    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
