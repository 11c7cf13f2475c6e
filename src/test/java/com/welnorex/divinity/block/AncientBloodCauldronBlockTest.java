/*
 * Checks which block states accept a bottle of ancient blood: a vanilla empty cauldron or a blood
 * cauldron below MAX_LEVEL, but not a full one or a non-cauldron block.
 */
package com.welnorex.divinity.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.StartTestSupport;
import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Which cauldrons a bottle of ancient blood can be poured into. */
class AncientBloodCauldronBlockTest {

    @Test
    void anEmptyCauldronOrABloodOneNotYetFullTakesABottle() throws Exception {
        StartTestSupport.start();
        // The mod must be started first so the holder resolves to the registered block.
        BlockState blood = ModBlocks.ANCIENT_BLOOD_CAULDRON.get().defaultBlockState();
        assertTrue(AncientBloodCauldronBlock.takesBottle(Blocks.CAULDRON.defaultBlockState()));
        // One below MAX_LEVEL still has room for a bottle.
        assertTrue(AncientBloodCauldronBlock.takesBottle(
                blood.setValue(AncientBloodCauldronBlock.LEVEL, AncientBloodCauldronBlock.MAX_LEVEL - 1)));
        // At MAX_LEVEL the cauldron is full and refuses.
        assertFalse(AncientBloodCauldronBlock.takesBottle(
                blood.setValue(AncientBloodCauldronBlock.LEVEL, AncientBloodCauldronBlock.MAX_LEVEL)));
        // Any block that is not a cauldron refuses.
        assertFalse(AncientBloodCauldronBlock.takesBottle(Blocks.STONE.defaultBlockState()));
    }
}
