/*
 * Carries a take request made of a container id, an item stack that may be empty, and an integer
 * mode. They are encoded in that fixed order as a varint, an optional stack and another varint.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A take request against a container: {@code containerId} is the container, {@code stack} the slot's
 * contents (may be empty), and {@code mode} one of the constants below.
 */
public record PaletteTakePayload(int containerId, ItemStack stack, int mode) implements CustomPacketPayload {

    /**
     * Modes are plain ints sent as varints, and the codec never checks them, so any int decodes.
     * Each of these small values takes one byte on the wire.
     */
    public static final int STACK = 0;
    public static final int ONE = 1;
    public static final int INVENTORY = 2;
    public static final int TRASH = 3;
    public static final int RETURN = 4;

    public static final Type<PaletteTakePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "palette_take"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PaletteTakePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.containerId);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, pkt.stack);
                        buf.writeVarInt(pkt.mode);
                    },
                    buf -> new PaletteTakePayload(buf.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                            buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
