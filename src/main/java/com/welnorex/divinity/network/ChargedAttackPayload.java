/*
 * Carries a charged flag and the two rotation floats yRot and xRot under the
 * divinity:charged_attack id, built with StreamCodec.composite so the record accessors supply each
 * field and the canonical constructor rebuilds it.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChargedAttackPayload(
        boolean charged,
        float yRot,
        float xRot
) implements CustomPacketPayload {
    public static final Type<ChargedAttackPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("divinity", "charged_attack"));

    /**
     * Fields go in the listed order, one byte for the flag and four for each float, nine bytes in
     * all; reordering the pairs changes the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChargedAttackPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, ChargedAttackPayload::charged,
                    ByteBufCodecs.FLOAT, ChargedAttackPayload::yRot,
                    ByteBufCodecs.FLOAT, ChargedAttackPayload::xRot,
                    ChargedAttackPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
