package com.welnorex.divinity.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A payload written by its codec reads back the same, to the last byte. */
class PayloadCodecTest {

    @Test
    void voidGuardianEffectsRoundTripWithUnusedIds() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        VoidGuardianFxPayload sent = new VoidGuardianFxPayload(VoidGuardianFxPayload.KIND_SANCTUARY_AIR,
                new Vec3(1.5, -64.0, 3.25), new Vec3(0, 320, -7), 0.5f, 12f, -1, 41);
        VoidGuardianFxPayload.STREAM_CODEC.encode(buf, sent);
        // kind, two points, two floats, and each id shifted into a one-byte varint.
        assertEquals(1 + 24 + 24 + 4 + 4 + 1 + 1, buf.readableBytes());
        assertEquals(sent, VoidGuardianFxPayload.STREAM_CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
    }
}
