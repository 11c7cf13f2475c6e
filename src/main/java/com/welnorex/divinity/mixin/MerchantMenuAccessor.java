/*
 * Exposes MerchantMenu's private trader field as divinity$trader, so other code can read which
 * merchant a trading menu serves.
 */
package com.welnorex.divinity.mixin;

import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MerchantMenu.class)
public interface MerchantMenuAccessor {
    @Accessor("trader")
    Merchant divinity$trader();
}
