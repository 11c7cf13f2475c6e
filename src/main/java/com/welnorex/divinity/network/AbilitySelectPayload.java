/*
 * Carries a request to move one weapon slot's selected ability forward or back by a signed step,
 * as two varints that a composite codec writes and reads in the same order.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Steps the selected ability for the given weapon slot by {@code step}.
 */
public record AbilitySelectPayload(int slot, int step) implements CustomPacketPayload {
    public static final Type<AbilitySelectPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "ability_select"));
    /**
     * composite writes slot and then step, and passes them back to the constructor in that order.
     * A negative step such as -1 still round-trips.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilitySelectPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AbilitySelectPayload::slot,
            ByteBufCodecs.VAR_INT, AbilitySelectPayload::step,
            AbilitySelectPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
