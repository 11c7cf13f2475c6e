/*
 * Shoots two arrows from the registered bow and reads the bonus the bow writes into each arrow's
 * persistent data under BONUS_KEY. A power of 1.5 is expected to give half of BONUS, so the bonus
 * tracks how far the bow was drawn.
 */
package com.welnorex.divinity.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnorex.divinity.StartTestSupport;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.world.entity.projectile.Arrow;

import org.junit.jupiter.api.Test;

/** The ancient steel bow's arrows carry a bonus by how far the bow was drawn. */
class AncientSteelBowItemTest {

    @Test
    void theArrowKeepsTheDrawAsItsBonus() throws Exception {
        StartTestSupport.start();
        AncientSteelBowItem bow = ModItems.ANCIENT_STEEL_BOW.get();
        // Only the arrow's persistent data is read, so it is built with no shooter or level.
        Arrow halfDrawn = new Arrow(null, null);
        bow.shootProjectile(null, halfDrawn, 0, 1.5F, 1.0F, 0.0F, null);
        assertEquals(AncientSteelBowItem.BONUS / 2, halfDrawn.getPersistentData().getFloat(AncientSteelBowItem.BONUS_KEY));

        Arrow overdrawn = new Arrow(null, null);
        // If 1.5 gives half, then 4.5 lies past a full draw, so expecting exactly BONUS means the
        // bonus is capped rather than scaled up to one and a half times.
        bow.shootProjectile(null, overdrawn, 0, 4.5F, 1.0F, 0.0F, null);
        assertEquals(AncientSteelBowItem.BONUS, overdrawn.getPersistentData().getFloat(AncientSteelBowItem.BONUS_KEY));
    }
}
