/*
 * Carries a single point as three floats, written and read in x, y, z order.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A pull toward the point (x, y, z). */
public record PanoptesPullPayload(float x, float y, float z) implements CustomPacketPayload {

    public static final Type<PanoptesPullPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "panoptes_pull"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PanoptesPullPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // Floats keep about seven significant digits, so large world coordinates
                        // lose fractional precision compared with doubles. Each payload body is
                        // twelve bytes.
                        buf.writeFloat(pkt.x);
                        buf.writeFloat(pkt.y);
                        buf.writeFloat(pkt.z);
                    },
                    buf -> new PanoptesPullPayload(buf.readFloat(), buf.readFloat(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
