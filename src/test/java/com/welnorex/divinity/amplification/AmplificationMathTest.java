package com.welnorex.divinity.amplification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Gems and armour pieces make the amplification level; the level makes the blow. */
class AmplificationMathTest {

    @Test
    void gemsAndPiecesResonate() {
        assertEquals(6, AncientAmplificationMath.effectiveLevel(3, 2));
        // Gems past eight count no more: 1 + 8 + 2, not 1 + 12 + 3.
        assertEquals(11, AncientAmplificationMath.effectiveLevel(12, 1));
    }

    @Test
    void levelsReadAsClampedNumerals() {
        assertEquals("XIV", AncientAmplificationMath.roman(14));
        assertEquals("XX", AncientAmplificationMath.roman(25));
        assertEquals("0", AncientAmplificationMath.roman(-3));
    }

    @Test
    void theBlowAddsThenMultipliesThenAwakens() {
        // (5 + 3) x 1.15 x 1.5 at amplification I and awakening V.
        assertEquals(13.8f, AncientAmplificationMath.amplifiedBlow(5f, 1, 5), 1e-4f);
    }
}
