/*
 * Accessor that exposes a creative tab's private display-items generator, the callback that fills
 * its item list.
 */
package com.welnorex.divinity.mixin;

import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeTab.class)
public interface CreativeModeTabAccessor {
    @Accessor("displayItemsGenerator")
    CreativeModeTab.DisplayItemsGenerator divinity$generator();
}
