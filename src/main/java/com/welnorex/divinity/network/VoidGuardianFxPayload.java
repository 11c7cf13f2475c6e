/*
 * Encodes one effect event as a kind byte, two points, two floats and two entity ids, in that
 * fixed order. The decoder reads the same fields in the same order through left-to-right argument
 * evaluation. Points go through the private writeVec and readVec helpers at 24 bytes each. Entity
 * ids are shifted by one, so an unused -1 travels as 0.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * A Void Guardian effect. {@code kind} is one of the {@code KIND_*} ids; {@code a}/{@code b} two points;
 * {@code f1}/{@code f2} two float parameters; {@code id}/{@code other} entity ids (-1 when unused, sent
 * shifted by one so they stay non-negative on the wire).
 */
public record VoidGuardianFxPayload(int kind, Vec3 a, Vec3 b, float f1, float f2,
                                    int id, int other)
        implements CustomPacketPayload {

    /**
     * Kind ids are sent with writeByte and read back with readByte, which is signed, so a kind
     * must stay within 0 to 127 to decode to the same value. The current ids, 0 to 35, fit.
     */
    public static final int KIND_BLINK = 0;
    public static final int KIND_STRIKE_CHARGE = 1;
    public static final int KIND_STRIKE_DASH = 2;
    public static final int KIND_STRIKE_HIT = 3;
    public static final int KIND_LANCE_SUMMON = 4;
    public static final int KIND_LANCE_FIRE = 5;
    public static final int KIND_LANCE_IMPACT = 6;
    public static final int KIND_EXILE_MARK = 7;
    public static final int KIND_EXILE_BANISH = 8;
    public static final int KIND_EXILE_FIZZLE = 9;
    public static final int KIND_SEAL = 10;
    public static final int KIND_NOVA_CHARGE = 11;
    public static final int KIND_NOVA = 12;
    public static final int KIND_NEANT_CHARGE = 13;
    public static final int KIND_NEANT = 14;
    public static final int KIND_DEFLECT = 15;
    public static final int KIND_STUN = 16;
    public static final int KIND_AWAKEN = 17;
    public static final int KIND_PHASE = 18;
    public static final int KIND_DEATH = 19;
    public static final int KIND_SEAL_REJECT = 20;
    public static final int KIND_SEAL_BREAK = 21;
    public static final int KIND_AEGIS_DROP = 22;
    public static final int KIND_AEGIS_REFORM = 23;
    public static final int KIND_REFLECTION = 24;
    public static final int KIND_CONSTELLATION = 25;
    public static final int KIND_CONSTELLATION_HIT = 26;
    public static final int KIND_HORIZON = 27;
    public static final int KIND_RIPOSTE = 28;
    public static final int KIND_SANCTUARY = 29;
    public static final int KIND_SHELTER = 30;
    public static final int KIND_ARRIVE = 31;
    public static final int KIND_DISSOLVE = 32;
    public static final int KIND_TETHER_SNAP = 33;
    public static final int KIND_HORIZON_AIR = 34;
    public static final int KIND_SANCTUARY_AIR = 35;

    public static final Type<VoidGuardianFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "void_guardian_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoidGuardianFxPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // writeByte keeps only the low eight bits of the int.
                        buf.writeByte(pkt.kind);
                        // Both a and b must be non-null, because writeVec reads their fields
                        // directly.
                        writeVec(buf, pkt.a);
                        writeVec(buf, pkt.b);
                        buf.writeFloat(pkt.f1);
                        buf.writeFloat(pkt.f2);
                        // A varint spends five bytes on any negative number. Shifting by one turns
                        // the unused marker -1 into 0, a single byte, and turns an id of 42 into
                        // 43.
                        buf.writeVarInt(pkt.id + 1);
                        buf.writeVarInt(pkt.other + 1);
                    },
                    buf -> new VoidGuardianFxPayload(buf.readByte(), readVec(buf), readVec(buf),
                            buf.readFloat(), buf.readFloat(),
                            buf.readVarInt() - 1, buf.readVarInt() - 1));

    /**
     * Writes x, y and z as doubles, which is exactly the layout readVec expects.
     */
    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        // Reads x, y and z in the order writeVec wrote them.
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
