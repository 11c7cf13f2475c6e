package com.welnorex.divinity.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S2C — the player's faith map: which nearby beings are known (name + faith) or not. Each entry
 *  also carries the target's faith toward another ({@code other}, empty when none, with
 *  {@code otherFaith} its alignment toward that one). */
public record FaithViewPayload(List<Entry> entries) implements CustomPacketPayload {

    /** One mapped being: entity id, whether it is known, its faith toward the player and toward
     *  {@code other}; {@code priest} marks priests. */
    public record Entry(int id, boolean known, int faith, String other, int otherFaith, boolean priest) {
        /** Non-priest entry. */
        public Entry(int id, boolean known, int faith, String other, int otherFaith) {
            this(id, known, faith, other, otherFaith, false);
        }
    }

    public static final Type<FaithViewPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "faith_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FaithViewPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entries.size());
                        for (Entry e : p.entries) {
                            buf.writeVarInt(e.id());
                            buf.writeBoolean(e.known());
                            // Faith goes out as a single byte and comes back signed, so only
                            // -128..127 survive the trip; 200 would read back as -56. The same
                            // holds for otherFaith.
                            buf.writeByte(e.faith());
                            // The other name is limited to 64 characters on write and on read;
                            // send "" when there is no other target.
                            buf.writeUtf(e.other(), 64);
                            buf.writeByte(e.otherFaith());
                            buf.writeBoolean(e.priest());
                        }
                    },
                    buf -> {
                        // entry count is capped at 512 on read
                        int n = Math.min(512, buf.readVarInt());
                        // The clamp also bounds this list's initial capacity, so a large count
                        // cannot presize a huge list.
                        List<Entry> entries = new ArrayList<>(n);
                        for (int i = 0; i < n; i++)
                            entries.add(new Entry(buf.readVarInt(), buf.readBoolean(), buf.readByte(),
                                    buf.readUtf(64), buf.readByte(), buf.readBoolean()));
                        return new FaithViewPayload(entries);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
