/*
 * Carries one ability number under the divinity:awakening_ability_select id, written as a VarInt
 * and read back into a new record; what the number selects is left to the code that sends and
 * handles it.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AwakeningAbilitySelectPayload(int ability) implements CustomPacketPayload {
    public static final Type<AwakeningAbilitySelectPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("divinity", "awakening_ability_select"));
    /**
     * A VarInt takes one byte for values 0 to 127, but any negative number takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AwakeningAbilitySelectPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeVarInt(payload.ability),
            buf -> new AwakeningAbilitySelectPayload(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
