/*
 * Signals that the current knockback should stop, using a payload with no fields. The unit codec
 * writes nothing and decodes every message to INSTANCE, with its TYPE id as the only
 * distinguishing data.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S — stop the knockback in progress. */
public record KnockbackStopPayload() implements CustomPacketPayload {

    public static final KnockbackStopPayload INSTANCE = new KnockbackStopPayload();
    public static final Type<KnockbackStopPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "knockback_stop"));
    public static final StreamCodec<RegistryFriendlyByteBuf, KnockbackStopPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
