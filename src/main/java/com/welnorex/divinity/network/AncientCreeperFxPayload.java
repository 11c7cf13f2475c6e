/*
 * Packs one Ancient Creeper effect cue into a kind byte, two vectors of three doubles each and two
 * floats. That comes to 57 bytes, written and read in the same fixed order.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Effect cue for the Ancient Creeper's abilities. {@code kind} picks the effect; {@code a}/{@code b}
 * carry two vectors and {@code size}/{@code time} two scalars.
 */
public record AncientCreeperFxPayload(int kind, Vec3 a, Vec3 b, float size, float time) implements CustomPacketPayload {
    public static final int KIND_BLAST = 0;
    public static final int KIND_SHELL = 1;
    public static final int KIND_RING = 2;
    public static final int KIND_FINAL_BREATH = 3;
    /**
     * Kind values skip 4. Because readByte sign-extends, a new kind may use 4 or any value up to
     * 127 and still decode as written.
     */
    public static final int KIND_SHOCKWAVE = 5;
    public static final int KIND_FIRE_BLAST = 6;
    public static final int KIND_GREAT_CATACLYSM = 7;

    /**
     * WAVE_ values form their own numbering from 0 to 2, which overlaps the KIND_ numbers, so the
     * two sets can't be told apart by value alone.
     */
    public static final int WAVE_GROUND = 0;
    public static final int WAVE_SPHERE = 1;
    public static final int WAVE_CONE = 2;

    public static final Type<AncientCreeperFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "ancient_creeper_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AncientCreeperFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeByte(p.kind);
                writeVec(buf, p.a);
                writeVec(buf, p.b);
                buf.writeFloat(p.size);
                buf.writeFloat(p.time);
            },
            buf -> new AncientCreeperFxPayload(buf.readByte(), readVec(buf), readVec(buf),
                    buf.readFloat(), buf.readFloat()));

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
