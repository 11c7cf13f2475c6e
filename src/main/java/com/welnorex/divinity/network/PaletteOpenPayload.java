/*
 * Empty client-to-server signal asking the server to open the Creation Palette; ModNetworking
 * routes it to CreationPalette.open for the sending ServerPlayer.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: open the Creation Palette. */
public record PaletteOpenPayload() implements CustomPacketPayload {
    public static final PaletteOpenPayload INSTANCE = new PaletteOpenPayload();

    public static final Type<PaletteOpenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "palette_open"));

    /**
     * StreamCodec.unit writes no bytes and decodes every incoming packet to the shared INSTANCE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PaletteOpenPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
