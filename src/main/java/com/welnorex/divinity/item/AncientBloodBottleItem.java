package com.welnorex.divinity.item;

import net.minecraft.world.item.Item;

/**
 * A bottle of Ancient Blood, one level of a blood cauldron: filled from a blood source or a
 * cauldron, poured back into a cauldron, and used in crafting, which hands back the glass bottle.
 */
public class AncientBloodBottleItem extends Item {

    public AncientBloodBottleItem(Properties properties) {
        super(properties);
    }
}
