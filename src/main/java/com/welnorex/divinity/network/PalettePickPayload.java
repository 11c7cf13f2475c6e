/*
 * Wraps one item stack, which may be empty, as a custom payload under the "divinity:palette_pick"
 * id and serializes it with the optional item-stack codec.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Carries a picked item stack (may be empty). */
public record PalettePickPayload(ItemStack stack) implements CustomPacketPayload {

    public static final Type<PalettePickPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "palette_pick"));

    /**
     * OPTIONAL_STREAM_CODEC is used instead of the plain stack codec because it also encodes an
     * empty stack, so a pick of nothing still round-trips.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PalettePickPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.stack),
                    buf -> new PalettePickPayload(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returning the static TYPE ties every instance to the id the codec is registered with.
        return TYPE;
    }
}
