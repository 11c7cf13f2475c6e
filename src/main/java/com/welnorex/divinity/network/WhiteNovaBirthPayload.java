/*
 * Carries an entity id and a source point. It reuses WhiteNovaFxPayload's package-private vector
 * helpers, so both payloads share the same 24-byte, three-double point layout.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** A White Nova birth: the entity id and the point it came from. */
public record WhiteNovaBirthPayload(int entityId, Vec3 from) implements CustomPacketPayload {

    public static final Type<WhiteNovaBirthPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "white_nova_birth"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WhiteNovaBirthPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.entityId);
                        // Changing WhiteNovaFxPayload.writeVec or readVec changes this payload's
                        // wire format as well.
                        WhiteNovaFxPayload.writeVec(buf, pkt.from);
                    },
                    buf -> new WhiteNovaBirthPayload(buf.readVarInt(), WhiteNovaFxPayload.readVec(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
