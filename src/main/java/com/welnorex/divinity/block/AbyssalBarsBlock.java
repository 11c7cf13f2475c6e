package com.welnorex.divinity.block;

import net.minecraft.world.level.block.IronBarsBlock;

/**
 * Bars of the abyssal wall, the wards of the Abyss's buildings: they join like iron bars, only
 * creative players break them, no teleport passes them, and an Abyssal Heart's death dissolves
 * them.
 */
public class AbyssalBarsBlock extends IronBarsBlock {

    public AbyssalBarsBlock(Properties properties) {
        super(properties);
    }
}
