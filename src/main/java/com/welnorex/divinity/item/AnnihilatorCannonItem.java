package com.welnorex.divinity.item;

import com.welnorex.divinity.annihilator.AnnihilatorLevel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * The Annihilator cannon's block item. Its level (1 to 5) is the cannon's form: the placed cannon
 * takes it from the stack's component, and the item model shows it through the "form" property.
 */
public class AnnihilatorCannonItem extends BlockItem {

    public AnnihilatorCannonItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.divinity.annihilator.level",
                        Component.translatable("enchantment.level." + AnnihilatorLevel.get(stack)))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
