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
        VoidGuardianFxPayload read = VoidGuardianFxPayload.STREAM_CODEC.decode(buf);
        assertEquals(sent.kind(), read.kind());
        assertEquals(sent.a(), read.a());
        assertEquals(sent.b(), read.b());
        assertEquals(-1, read.id());
        assertEquals(41, read.other());
        assertEquals(0, buf.readableBytes());
    }
}
