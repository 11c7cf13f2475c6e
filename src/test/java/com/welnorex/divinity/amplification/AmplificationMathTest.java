package com.welnorex.divinity.amplification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Gems and armour pieces make the amplification level. */
class AmplificationMathTest {

    @Test
    void gemsAndPiecesResonate() {
        assertEquals(20, AncientAmplificationMath.effectiveLevel(8, 4));
        assertEquals(6, AncientAmplificationMath.effectiveLevel(3, 2));
        // Gems past eight and pieces past four count no more.
        assertEquals(20, AncientAmplificationMath.effectiveLevel(12, 9));
        assertEquals(0, AncientAmplificationMath.effectiveLevel(-1, 0));
    }

    @Test
    void levelsReadAsClampedNumerals() {
        assertEquals("XIV", AncientAmplificationMath.roman(14));
        assertEquals("XX", AncientAmplificationMath.roman(25));
        assertEquals("0", AncientAmplificationMath.roman(-3));
    }
}
