/*
 * Raises the anvil screen's too-expensive cost threshold when the open screen carries the divine
 * anvil title, so that screen does not show the too-expensive label at costs of 40 or more; other
 * anvil screens keep the vanilla threshold.
 */
package com.welnorex.divinity.mixin;

import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(AnvilScreen.class)
public abstract class DivineAnvilScreenMixin {
    private static final Component DIVINE_ANVIL_TITLE =
            Component.translatable("container.divinity.divine_anvil");

    @ModifyConstant(method = "renderLabels", constant = @Constant(intValue = 40))
    private int divinity$removeTooExpensiveLabelForDivineAnvil(int vanillaLimit) {
        AnvilScreen self = (AnvilScreen)(Object)this;
        // The match compares the whole translatable title, so any screen built with this same key
        // counts; every other title gets back the unchanged 40.
        return self.getTitle().equals(DIVINE_ANVIL_TITLE) ? Integer.MAX_VALUE : vanillaLimit;
    }
}
