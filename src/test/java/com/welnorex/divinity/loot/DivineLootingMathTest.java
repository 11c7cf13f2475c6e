package com.welnorex.divinity.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Divine looting counts in full to III, then grows by a square root. */
class DivineLootingMathTest {

    @Test
    void strengthJoinsTheCurveAtThree() {
        assertEquals(3.0, DivineLootingMath.effectiveLevel(3));
        assertEquals(5.0, DivineLootingMath.effectiveLevel(8), 1e-9);
        assertEquals(0.0, DivineLootingMath.effectiveLevel(-2));
        assertEquals(35, DivineLootingMath.divineStrength(4));
        assertEquals(0, DivineLootingMath.divineStrength(0));
    }

    @Test
    void experienceDoublesThenGrowsLinearly() {
        assertEquals(1L, DivineLootingMath.xpMultiplier(0));
        assertEquals(8L, DivineLootingMath.xpMultiplier(3));
        assertEquals(10L, DivineLootingMath.xpMultiplier(4));
    }
}
