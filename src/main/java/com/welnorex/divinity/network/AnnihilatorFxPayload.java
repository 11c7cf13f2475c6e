package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Effect cue for the Annihilator. {@code kind} picks the effect; {@code at}/{@code to} carry two
 * positions, {@code level} and {@code hand} travel as single bytes.
 */
public record AnnihilatorFxPayload(int kind, Vec3 at, Vec3 to, int level, float size, int shooter, int hand) implements CustomPacketPayload {
    public static final int KIND_NOVA = 0;
    public static final int KIND_BOLT = 1;
    public static final int KIND_CHARGED = 2;

    public static final Type<AnnihilatorFxPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "annihilator_fx"));
    // shooter is shifted by one on the wire so -1 encodes as a non-negative varint
    public static final StreamCodec<RegistryFriendlyByteBuf, AnnihilatorFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // kind, level and hand each go out as one byte and come back signed, so each
                // round-trips only within -128 to 127.
                buf.writeByte(p.kind);
                writeVec(buf, p.at);
                writeVec(buf, p.to);
                buf.writeByte(p.level);
                buf.writeFloat(p.size);
                // Field order is kind, at, to, level, size, shooter, hand; the reader's arguments
                // must follow it exactly.
                buf.writeVarInt(p.shooter + 1);
                buf.writeByte(p.hand);
            },
            buf -> new AnnihilatorFxPayload(buf.readByte(), readVec(buf), readVec(buf),
                    buf.readByte(), buf.readFloat(), buf.readVarInt() - 1, buf.readByte()));

    /**
     * Each position is three full doubles, 24 bytes, with no rounding.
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
