/*
 * Follows one BehemothWounds instance through a sequence of blows and ticks. A blow on point 8
 * while the others live takes nothing. A blow far larger than point 0's maximum takes only that
 * maximum, destroys the point and wakes the beast. It stays WAKING until WAKE_TICKS have passed
 * since the blow, then turns FIGHTING. The destroyed point stays at 0 life long after the heal
 * delay.
 */
package com.welnorex.divinity.entity.behemoth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Blows on the behemoth's weak points and what the ticks after them make of it. */
class BehemothWoundsTest {

    @Test
    void aBlowTakesNoMoreThanThePointHasAndWakesTheBeastWhichThenFights() {
        BehemothWounds wounds = new BehemothWounds();
        // The arguments are point 8, damage 1.0 at tick 0, and a fresh Blow that the call fills
        // and returns.
        BehemothWounds.Blow blow = wounds.wound(8, 1.0, 0, new BehemothWounds.Blow());
        assertEquals(0.0, blow.taken, "point 8 is sealed while others live");

        double max = BehemothWeakPoints.max(0);
        // Ten times point 0's maximum, dealt at tick 100, reusing the same Blow object.
        wounds.wound(0, max * 10, 100, blow);
        // What is taken is capped at the point's full life, not the blow's size.
        assertEquals(max, blow.taken);
        assertTrue(blow.destroyed && blow.woke);
        assertEquals(BehemothWounds.WAKING, wounds.mood());

        wounds.tick(100 + BehemothWounds.WAKE_TICKS - 1);
        // One tick before WAKE_TICKS have passed since the blow at tick 100, the beast is still
        // WAKING.
        assertEquals(BehemothWounds.WAKING, wounds.mood());
        wounds.tick(100 + BehemothWounds.WAKE_TICKS);
        // At exactly 100 + WAKE_TICKS the mood turns FIGHTING, so the boundary tick is inclusive.
        assertEquals(BehemothWounds.FIGHTING, wounds.mood());
        // A time long after HEAL_DELAY gives healing every chance to run.
        wounds.tick(100 + BehemothWounds.HEAL_DELAY * 2);
        assertEquals(0.0, wounds.life(0), "a destroyed point does not heal");
    }
}
