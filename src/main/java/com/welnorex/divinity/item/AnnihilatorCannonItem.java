package com.welnorex.divinity.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/**
 * The Annihilator cannon's block item. Its level (1 to 5) is the cannon's form: the placed cannon
 * takes it from the stack's component, and the item model shows it through the "form" property.
 */
public class AnnihilatorCannonItem extends BlockItem {

    public AnnihilatorCannonItem(Block block, Properties properties) {
        super(block, properties);
    }
}
