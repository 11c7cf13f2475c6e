package com.welnorex.divinity.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The Abyss splits at the barrier; the barrier belongs to the upper layer. */
class AbyssLayersTest {

    @Test
    void layersMeetAtTheBarrier() {
        assertEquals(AbyssDimensions.ABYSSAL_BARRIER_MIN_Y, AbyssDimensions.layerBottom(544));
        assertEquals(AbyssDimensions.MIN_Y, AbyssDimensions.layerBottom(543.9));
        assertEquals(AbyssDimensions.MAX_Y + 1, AbyssDimensions.layerTop(600));
        assertEquals(AbyssDimensions.ABYSSAL_BARRIER_MIN_Y, AbyssDimensions.layerTop(0));
    }
}
