/*
 * Signals that the knockback forcefield should start, using a payload with no fields. The unit
 * codec writes nothing and decodes every message to INSTANCE; the TYPE id alone separates it from
 * the charge message.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S — start the knockback forcefield. */
public record KnockbackForcefieldStartPayload() implements CustomPacketPayload {

    public static final KnockbackForcefieldStartPayload INSTANCE = new KnockbackForcefieldStartPayload();
    public static final Type<KnockbackForcefieldStartPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "knockback_forcefield_start"));
    public static final StreamCodec<RegistryFriendlyByteBuf, KnockbackForcefieldStartPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
