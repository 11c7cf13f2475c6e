/*
 * Reports that the beam ended, with a single flag encoded as one boolean. Two shared constants
 * cover both flag values, so senders can reuse them instead of allocating.
 */
package com.welnorex.divinity.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** C2S — the beam ended; {@code interrupted} marks whether it was interrupted. */
public record DivineLaserStopPayload(boolean interrupted) implements CustomPacketPayload {

    public static final DivineLaserStopPayload INSTANCE = new DivineLaserStopPayload(false);
    public static final DivineLaserStopPayload INTERRUPTED = new DivineLaserStopPayload(true);
    public static final Type<DivineLaserStopPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("divinity", "divine_laser_stop"));
    /**
     * The composite codec writes the BOOL read through interrupted() and passes the decoded flag
     * to the constructor. A decoded false equals INSTANCE and a decoded true equals INTERRUPTED,
     * since records compare by field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DivineLaserStopPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, DivineLaserStopPayload::interrupted, DivineLaserStopPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
