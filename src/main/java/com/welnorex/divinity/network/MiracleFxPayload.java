package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C — client-side fx for a miracle of the given {@code kind}. {@code entity} is the target
 * entity id, or -1 for effects centered on the world position {@code x,y,z}.
 */
public record MiracleFxPayload(int kind, double x, double y, double z, float size, int entity)
        implements CustomPacketPayload {

    /**
     * Values of kind; each travels as a one-byte varint.
     */
    public static final int PURIFIED = 0;
    public static final int REBORN = 1;
    public static final int BLESSED = 2;
    public static final int REVEALED = 3;

    /** World-centered kinds (no target entity). */
    public MiracleFxPayload(int kind, double x, double y, double z, float size) {
        // -1 marks a world-centered effect; as a varint it takes five bytes.
        this(kind, x, y, z, size, -1);
    }

    public static final Type<MiracleFxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "miracle_fx"));
    /**
     * Wire order is kind, x, y, z, size, entity; the decoder must read them in exactly this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MiracleFxPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.kind);
                        buf.writeDouble(p.x);
                        buf.writeDouble(p.y);
                        buf.writeDouble(p.z);
                        buf.writeFloat(p.size);
                        buf.writeVarInt(p.entity);
                    },
                    buf -> new MiracleFxPayload(buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readFloat(), buf.readVarInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
