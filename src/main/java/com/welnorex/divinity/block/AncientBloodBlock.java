package com.welnorex.divinity.block;

import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FlowingFluid;

/**
 * The block of Ancient Blood in the world. Filling bottles from it, its dispensers and its
 * meetings with lava are in {@link AncientBlood}.
 */
public class AncientBloodBlock extends LiquidBlock {

    public AncientBloodBlock(FlowingFluid fluid, Properties properties) {
        super(fluid, properties);
    }
}
