/*
 * Carries one effect cue for the Ancient Enderman fights, colossus variants included, as a kind
 * byte, two vectors, two floats and an offset varint id. Encoding writes every field regardless of
 * kind, so each cue costs at least 58 bytes: 1 for the kind, 48 for the vectors, 8 for the floats
 * and at least 1 for the id.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Effect cue for the Ancient Enderman's abilities. {@code kind} picks the effect; {@code a}/{@code b}
 * carry two vectors, {@code f1}/{@code f2} two scalars and {@code id} a small int.
 */
public record AncientEnderFxPayload(int kind, Vec3 a, Vec3 b, float f1, float f2, int id) implements CustomPacketPayload {
    /**
     * Kinds run from 0 through 40 with no gaps, each written as one byte. readByte sign-extends,
     * so the list can grow to 127 before values come back negative.
     */
    public static final int KIND_BLINK_OUT = 0;
    public static final int KIND_BLINK_MARK = 1;
    public static final int KIND_BLINK_IN = 2;
    public static final int KIND_VOID_BLAST = 3;
    public static final int KIND_RIFT = 4;
    public static final int KIND_RIFT_ERUPT = 5;
    public static final int KIND_METEOR = 6;
    public static final int KIND_DARKEN = 7;
    public static final int KIND_GRAVITY_LIFT = 8;
    public static final int KIND_GRAVITY_CRUSH = 9;
    public static final int KIND_SINGULARITY_FORM = 10;
    public static final int KIND_SINGULARITY = 11;
    public static final int KIND_COLLAPSE = 12;
    public static final int KIND_STASIS = 13;
    public static final int KIND_STASIS_END = 14;
    public static final int KIND_LANCE = 15;
    public static final int KIND_SHOCKWAVE = 16;
    public static final int KIND_AWAKEN = 17;
    public static final int KIND_SKY_RIFT = 18;
    public static final int KIND_PORTAL = 19;
    public static final int KIND_SWIPE = 20;
    public static final int KIND_BEAM = 21;
    public static final int KIND_DEATH = 22;
    public static final int KIND_DIVE = 23;
    /**
     * The colossus kinds, 24 to 28 and 36 to 40, are numbers separate from the plain BLINK, BEAM,
     * SWIPE, DIVE and DEATH kinds, so matching one never matches the other.
     */
    public static final int KIND_COLOSSUS_BLINK_OUT = 24;
    public static final int KIND_COLOSSUS_BLINK_MARK = 25;
    public static final int KIND_COLOSSUS_BLINK_IN = 26;
    public static final int KIND_COLOSSUS_BEAM = 27;
    public static final int KIND_COLOSSUS_SWIPE = 28;
    public static final int KIND_TELEKINESIS = 29;
    public static final int KIND_CLOD_HELD = 30;
    public static final int KIND_CLOD_THROWN = 31;
    public static final int KIND_GREAT_HOLE_GATHER = 32;
    public static final int KIND_GREAT_HOLE = 33;
    public static final int KIND_GREAT_HOLE_IMPLODE = 34;
    public static final int KIND_GREAT_HOLE_BREAK = 35;
    public static final int KIND_COLOSSUS_DIVE = 36;
    public static final int KIND_COLOSSUS_SCREAM = 37;
    public static final int KIND_COLOSSUS_DEATH = 38;
    public static final int KIND_COLOSSUS_ROAR = 39;
    public static final int KIND_COLOSSUS_SUMMON = 40;

    public static final Type<AncientEnderFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "ancient_ender_fx"));
    // id is shifted by one on the wire so -1 encodes as a non-negative varint
    public static final StreamCodec<RegistryFriendlyByteBuf, AncientEnderFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeByte(p.kind);
                writeVec(buf, p.a);
                writeVec(buf, p.b);
                buf.writeFloat(p.f1);
                buf.writeFloat(p.f2);
                // Id -1 is sent as varint 0 in one byte. Id 200 becomes 201, which needs two
                // varint bytes because only values below 128 fit in one.
                buf.writeVarInt(p.id + 1);
            },
            buf -> new AncientEnderFxPayload(buf.readByte(), readVec(buf), readVec(buf),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt() - 1));

    /**
     * Each vector costs 24 bytes, three doubles in x, y, z order, and readVec reads them back in
     * the same order.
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
