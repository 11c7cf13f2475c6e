package com.welnorex.divinity.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnorex.divinity.network.PanoptesScreenPayload;

import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.junit.jupiter.api.Test;

/** The Panoptes screen effects on the client end when the player leaves the level. */
class PanoptesClientTest {

    @Test
    void leavingALevelEndsAFadeADarknessAndADawn() {
        // Fade, darkness and dawn, as the server sends them.
        PanoptesClient.handleScreen(new PanoptesScreenPayload(1, 40, 0f));
        PanoptesClient.handleScreen(new PanoptesScreenPayload(4, 1, 200f));
        PanoptesClient.handleScreen(new PanoptesScreenPayload(12, 100, 0f));

        // The stand-in client has no level loaded.
        PanoptesClient.onClientTick(new ClientTickEvent.Post());
        assertEquals(-1, PanoptesClient.fadeStart);
        assertEquals(-1, PanoptesClient.darkStart);
        assertEquals(-1, PanoptesClient.dawnStart);
    }
}
