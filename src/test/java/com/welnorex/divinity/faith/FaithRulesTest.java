/*
 * Pins the faith rules with sample values. Caps stop growth but never pull an existing value back.
 * Faith fades over time only above a floor, keeps its sign, and is held at MAX for a priest. Tier
 * boundaries fall into the outer tier, and NaN reads as INDIFFERENT. Praise and blame scores rise
 * with faith and fear. A gathering whose priest cannot be found ends up with no members and no
 * priest.
 */
package com.welnorex.divinity.faith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** How faith moves, fades and reads as a tier and as gossip, and who leads a prayer. */
class FaithRulesTest {

    @Test
    void capsStopGrowthButNeverPullBack() {
        // 85 plus 3 gives 88, still under the cap of 90.
        assertEquals(88f, Faith.apply(85f, 3f, 90f));
        // 95 is already above the cap of 90: it stays 95 rather than growing or being pulled down
        // to 90.
        assertEquals(95f, Faith.apply(95f, 3f, 90f));
        // Negative faith mirrors this: -60 minus 12 gives -72, within the cap of -90.
        assertEquals(-72f, Faith.apply(-60f, -12f, -90f));
        assertEquals(-95f, Faith.apply(-95f, -12f, -90f));
        // 99 plus 5 against a cap of 120 gives 100, so the result still stops at 100.
        assertEquals(100f, Faith.apply(99f, 5f, 120f));
    }

    @Test
    void fadesOnlyAboveTheFloorAndKeepsItsSign() {
        FaithData.Bond bond = new FaithData.Bond();
        bond.value = 50f;
        bond.stamp = 0;
        // Stamped at 0 and read at 48,000, a value of 50 fades to 46.
        assertEquals(46f, Faith.effective(bond, 48_000), 1e-4);
        bond.value = -50f;
        // -50 fades by the same amount to -46, keeping its sign.
        assertEquals(-46f, Faith.effective(bond, 48_000), 1e-4);
        bond.value = 31f;
        // After 240,000, 31 fades only to 30, while 25 does not move at all.
        assertEquals(30f, Faith.effective(bond, 240_000), 1e-4);
        bond.value = 25f;
        assertEquals(25f, Faith.effective(bond, 240_000), 1e-4);
        bond.value = 50f;
        bond.stamp = 48_000;
        // A stamp later than the reading time gives no fade rather than growth.
        assertEquals(50f, Faith.effective(bond, 0), "a stamp after now does not fade");
        bond.priest = true;
        // A priest bond reads as Faith.MAX whatever its stored value and age.
        assertEquals(Faith.MAX, Faith.effective(bond, 240_000));
    }

    @Test
    void tiersJoinBoundaryValuesToTheOuterTier() {
        // Exactly 10 is CURIOUS while 9.9 is INDIFFERENT, so a boundary value belongs to the outer
        // tier.
        assertEquals(FaithLevel.CURIOUS, FaithLevel.of(10f));
        assertEquals(FaithLevel.INDIFFERENT, FaithLevel.of(9.9f));
        assertEquals(FaithLevel.WARY, FaithLevel.of(-10f));
        assertEquals(FaithLevel.TERRIFIED, FaithLevel.of(-60f));
        assertEquals(FaithLevel.DEVOUT, FaithLevel.of(100f));
        // NaN matches no range and reads as INDIFFERENT.
        assertEquals(FaithLevel.INDIFFERENT, FaithLevel.of(Float.NaN));
    }

    @Test
    void reputationPraisesBelieversAndBlamesTheFearful() {
        // Praise is 0 at 10, 13 at 20, 30 at 30 and 100 at 100.
        assertEquals(0, FaithReputation.praise(10f));
        assertEquals(13, FaithReputation.praise(20f));
        assertEquals(30, FaithReputation.praise(30f));
        assertEquals(100, FaithReputation.praise(100f));
        // Blame is 0 at -10, 23 at -20, 100 at -30 and 500 at -100.
        assertEquals(0, FaithReputation.blame(-10f));
        assertEquals(23, FaithReputation.blame(-20f));
        assertEquals(100, FaithReputation.blame(-30f));
        assertEquals(500, FaithReputation.blame(-100f));
    }

    @Test
    void aGatheringWhosePriestIsDroppedHasNoLeader() throws Exception {
        UUID priest = UUID.randomUUID();
        // A gathering keyed "k" in a fresh level at the origin, with the given priest and an empty
        // list.
        FaithPrayers.Gathering g = new FaithPrayers.Gathering("k", new ServerLevel(), BlockPos.ZERO,
                UUID.randomUUID(), 0, priest, List.of());
        // The priest joins as the only member, flagged true.
        g.members.put(priest, new FaithPrayers.Member(priest, Vec3.ZERO, FaithLevel.BELIEVER, 0, true));
        // lead is private, so it is reached by reflection and invoked statically with a null
        // receiver.
        Method lead = FaithPrayers.class.getDeclaredMethod("lead", FaithPrayers.Gathering.class);
        lead.setAccessible(true);
        // The level finds no entity for the priest, so the priest is dropped.
        lead.invoke(null, g);
        assertEquals(0, g.members.size());
        // Once the priest is dropped, both the member map and the priest field are cleared.
        assertNull(g.priest);
    }
}
