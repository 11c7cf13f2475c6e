/*
 * Carries an ability number and a tick count under the divinity:awakening_cooldown id; the ability
 * may be RESET_ALL, which is -1.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AwakeningCooldownPayload(int ability, int ticks) implements CustomPacketPayload {
    public static final int RESET_ALL = -1;
    public static final Type<AwakeningCooldownPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("divinity", "awakening_cooldown"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AwakeningCooldownPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // Shifting by one sends RESET_ALL as 0, a single VarInt byte instead of five; the
                // reader subtracts 1, so -1 comes back as -1.
                buf.writeVarInt(payload.ability + 1);
                // Negative tick counts are written as 0, so a payload built with -20 ticks is
                // received with 0.
                buf.writeVarInt(Math.max(0, payload.ticks));
            },
            buf -> new AwakeningCooldownPayload(buf.readVarInt() - 1, buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
