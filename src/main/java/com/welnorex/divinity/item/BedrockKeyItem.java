/*
 * A plain item whose only added behaviour is that anvils accept bedrock, and nothing else, as its
 * repair material.
 */
package com.welnorex.divinity.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BedrockKeyItem extends Item {
    public BedrockKeyItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        return repairCandidate.is(Items.BEDROCK);
    }
}
