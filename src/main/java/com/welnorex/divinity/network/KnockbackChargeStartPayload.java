/*
 * Signals that knockback charging began, using a payload with no fields. The unit codec writes
 * nothing and decodes every message to INSTANCE, so only the TYPE id tells this message apart from
 * the other knockback messages.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S — player started charging a knockback. */
public record KnockbackChargeStartPayload() implements CustomPacketPayload {

    public static final KnockbackChargeStartPayload INSTANCE = new KnockbackChargeStartPayload();
    public static final Type<KnockbackChargeStartPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "knockback_charge_start"));
    public static final StreamCodec<RegistryFriendlyByteBuf, KnockbackChargeStartPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
