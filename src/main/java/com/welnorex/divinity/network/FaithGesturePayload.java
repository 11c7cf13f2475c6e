/*
 * Carries an entity id, a gesture code and a duration in ticks. The stream codec writes the three
 * values as VarInts and reads them back in the same order.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S2C — a faith gesture made by an entity, lasting {@code ticks}. */
public record FaithGesturePayload(int entityId, int gesture, int ticks) implements CustomPacketPayload {

    public static final Type<FaithGesturePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "faith_gesture"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FaithGesturePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // A VarInt takes one byte for values from 0 to 127, so small codes and
                        // short durations stay compact. A negative value such as -1 takes five
                        // bytes.
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.gesture);
                        buf.writeVarInt(p.ticks);
                    },
                    buf -> new FaithGesturePayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
