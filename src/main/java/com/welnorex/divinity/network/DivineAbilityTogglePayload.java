/*
 * Carries an ability number and an on/off flag under the divinity:divine_ability_toggle id,
 * written as a VarInt then a boolean byte and read back in that order.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DivineAbilityTogglePayload(int ability, boolean enabled) implements CustomPacketPayload {
    public static final Type<DivineAbilityTogglePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("divinity", "divine_ability_toggle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DivineAbilityTogglePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // Ability numbers 0 to 127 take one VarInt byte, making such a message two bytes;
                // a negative number takes five.
                buf.writeVarInt(payload.ability);
                buf.writeBoolean(payload.enabled);
            },
            buf -> new DivineAbilityTogglePayload(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
