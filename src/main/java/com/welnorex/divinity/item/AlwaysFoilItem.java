/*
 * An item base whose every stack renders with the enchantment glint, whatever components it
 * carries.
 */
package com.welnorex.divinity.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Always shows the enchantment glint. */
public class AlwaysFoilItem extends Item {

    public AlwaysFoilItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
