/*
 * Serializes a boss id followed by a bounded list of hazards. The bytes for each entry come from
 * PanoptesHazard's own write and read methods, which must mirror each other for the stream to stay
 * aligned.
 */
package com.welnorex.divinity.network;

import com.welnorex.divinity.entity.PanoptesHazard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A Panoptes boss's hazard list; at most {@code MAX} entries go over the wire. */
public record PanoptesHazardsPayload(int bossId, List<PanoptesHazard> hazards) implements CustomPacketPayload {

    public static final Type<PanoptesHazardsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "panoptes_hazards"));

    /**
     * The cap is applied on both the encoding and the decoding side of the codec.
     */
    private static final int MAX = 256;

    public static final StreamCodec<RegistryFriendlyByteBuf, PanoptesHazardsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeVarInt(pkt.bossId);
                        // Entries beyond MAX are dropped without notice; for example, a list of
                        // 300 hazards sends the count 256 and only the first 256 entries.
                        int n = Math.min(pkt.hazards.size(), MAX);
                        buf.writeVarInt(n);
                        for (int i = 0; i < n; i++) pkt.hazards.get(i).write(buf);
                    },
                    buf -> {
                        int bossId = buf.readVarInt();
                        // The decoder caps the count as well, which bounds both the list size it
                        // allocates and the number of entries it reads.
                        int n = Math.min(buf.readVarInt(), MAX);
                        List<PanoptesHazard> hazards = new ArrayList<>(n);
                        // Each PanoptesHazard.read consumes exactly the bytes one write produced,
                        // so the hazards are rebuilt in their original order.
                        for (int i = 0; i < n; i++) hazards.add(PanoptesHazard.read(buf));
                        return new PanoptesHazardsPayload(bossId, hazards);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
