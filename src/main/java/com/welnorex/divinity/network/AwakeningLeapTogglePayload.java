/*
 * Carries one boolean under the divinity:awakening_leap_toggle id; the codec writes it as a single
 * byte and reads it back into a new record, so the payload body is exactly one byte.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AwakeningLeapTogglePayload(boolean enabled) implements CustomPacketPayload {
    public static final Type<AwakeningLeapTogglePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("divinity", "awakening_leap_toggle"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AwakeningLeapTogglePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBoolean(payload.enabled),
            buf -> new AwakeningLeapTogglePayload(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
