/*
 * Signals that the laser started, using a payload with no fields. Nothing is written to the wire,
 * and the unit codec decodes every message to the shared INSTANCE.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S — the player started the divine laser. */
public record DivineLaserStartPayload() implements CustomPacketPayload {

    public static final DivineLaserStartPayload INSTANCE = new DivineLaserStartPayload();
    public static final Type<DivineLaserStartPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "divine_laser_start"));
    /**
     * Because unit always yields INSTANCE, the message carries meaning only through its TYPE id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DivineLaserStartPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
