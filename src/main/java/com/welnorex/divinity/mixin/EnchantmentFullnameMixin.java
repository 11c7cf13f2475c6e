/*
 * Builds enchantment names with levels from EnchantmentLevelFormatter: divine enchantments go
 * through DivineEnchantmentHelper.divineName, and others get a gray or red name with the formatted
 * level after it.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.enchantment.DivineEnchantmentHelper;
import com.welnorex.divinity.enchantment.EnchantmentLevelFormatter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Enchantment.class)
public abstract class EnchantmentFullnameMixin {
    @Inject(method = "getFullname", at = @At("HEAD"), cancellable = true)
    private static void divinity$romanEnchantmentLevels(Holder<Enchantment> enchantment,
            int level, CallbackInfoReturnable<Component> cir) {
        // Levels of zero or less fall through to vanilla's naming.
        if (level <= 0) return;
        if (enchantment.is(DivineEnchantmentHelper.DIVINE)) {
            cir.setReturnValue(DivineEnchantmentHelper.divineName(
                    enchantment.value().description(), EnchantmentLevelFormatter.format(level)));
            return;
        }

        // Replace vanilla's localized numeral suffix with Divinity's level formatter.
        MutableComponent name = enchantment.value().description().copy();
        // The description is copied first, so styling and appending do not alter the enchantment's
        // own component; curses are red, everything else gray.
        name.withStyle(enchantment.is(EnchantmentTags.CURSE)
                ? ChatFormatting.RED : ChatFormatting.GRAY);
        // The level is left off only for level 1 of an enchantment whose maximum is 1, so Mending
        // shows no numeral while Sharpness at level 1 still shows one.
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ");
            name.append(Component.literal(EnchantmentLevelFormatter.format(level)));
        }
        cir.setReturnValue(name);
    }
}
