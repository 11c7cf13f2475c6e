/*
 * Carries a single boolean flag, encoded as one byte, under the "divinity:panoptes_vision" id.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Switches the Panoptes vision; carries a single {@code first} flag. */
public record PanoptesVisionPayload(boolean first) implements CustomPacketPayload {

    public static final Type<PanoptesVisionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "panoptes_vision"));

    /**
     * That one byte is the whole payload body, and writing or reading the flag is the only work
     * the codec does.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PanoptesVisionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeBoolean(pkt.first),
                    buf -> new PanoptesVisionPayload(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returning the static TYPE ties every instance to the id its codec is registered under.
        return TYPE;
    }
}
