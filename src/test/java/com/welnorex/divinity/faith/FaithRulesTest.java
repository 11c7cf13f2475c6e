package com.welnorex.divinity.faith;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** How faith moves, fades and reads as a tier and as gossip. */
class FaithRulesTest {

    @Test
    void capsStopGrowthButNeverPullBack() {
        assertEquals(88f, Faith.apply(85f, 3f, 90f));
        assertEquals(95f, Faith.apply(95f, 3f, 90f));
        assertEquals(-72f, Faith.apply(-60f, -12f, -90f));
        assertEquals(-95f, Faith.apply(-95f, -12f, -90f));
        assertEquals(100f, Faith.apply(99f, 5f, 120f));
    }

    @Test
    void fadesOnlyAboveTheFloorAndKeepsItsSign() {
        FaithData.Bond bond = new FaithData.Bond();
        bond.value = 50f;
        bond.stamp = 0;
        assertEquals(46f, Faith.effective(bond, 48_000), 1e-4);
        bond.value = -50f;
        assertEquals(-46f, Faith.effective(bond, 48_000), 1e-4);
        bond.value = 31f;
        assertEquals(30f, Faith.effective(bond, 240_000), 1e-4);
        bond.value = 25f;
        assertEquals(25f, Faith.effective(bond, 240_000), 1e-4);
        bond.value = 50f;
        bond.stamp = 48_000;
        assertEquals(50f, Faith.effective(bond, 0), "a stamp after now does not fade");
        bond.priest = true;
        assertEquals(Faith.MAX, Faith.effective(bond, 240_000));
    }

    @Test
    void tiersJoinBoundaryValuesToTheOuterTier() {
        assertEquals(FaithLevel.CURIOUS, FaithLevel.of(10f));
        assertEquals(FaithLevel.INDIFFERENT, FaithLevel.of(9.9f));
        assertEquals(FaithLevel.WARY, FaithLevel.of(-10f));
        assertEquals(FaithLevel.TERRIFIED, FaithLevel.of(-60f));
        assertEquals(FaithLevel.DEVOUT, FaithLevel.of(100f));
        assertEquals(FaithLevel.INDIFFERENT, FaithLevel.of(Float.NaN));
    }

    @Test
    void reputationPraisesBelieversAndBlamesTheFearful() {
        assertEquals(0, FaithReputation.praise(10f));
        assertEquals(13, FaithReputation.praise(20f));
        assertEquals(30, FaithReputation.praise(30f));
        assertEquals(100, FaithReputation.praise(100f));
        assertEquals(0, FaithReputation.blame(-10f));
        assertEquals(23, FaithReputation.blame(-20f));
        assertEquals(100, FaithReputation.blame(-30f));
        assertEquals(500, FaithReputation.blame(-100f));
    }
}
