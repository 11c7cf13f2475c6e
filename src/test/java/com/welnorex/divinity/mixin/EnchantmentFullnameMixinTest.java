/*
 * Invokes the mixin's head handler by reflection on an unregistered enchantment with a chosen name
 * and maximum level, and reads the name that the handler puts into the cancellable callback. An
 * enchantment whose maximum level is 1 shows only its name at level 1. Sharpness at level 4 of 5
 * gets the Roman numeral IV.
 */
package com.welnorex.divinity.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The handler the mixin puts at the head of an enchantment's full name. */
class EnchantmentFullnameMixinTest {

    private static String fullname(String name, int maxLevel, int level) throws Exception {
        Method handler = EnchantmentFullnameMixin.class.getDeclaredMethod("divinity$romanEnchantmentLevels",
                Holder.class, int.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        Holder<Enchantment> enchantment = Holder.direct(new Enchantment() {
            @Override
            public Component description() {
                return Component.literal(name);
            }

            @Override
            public int getMaxLevel() {
                return maxLevel;
            }
        });
        // The callback is made cancellable because Mixin lets setReturnValue be called only on a
        // cancellable callback.
        CallbackInfoReturnable<Component> cir = new CallbackInfoReturnable<>("getFullname", true);
        handler.invoke(null, enchantment, level, cir);
        // getString flattens the returned component to plain text for the comparison.
        return cir.getReturnValue().getString();
    }

    @Test
    void aSingleLevelEnchantmentShowsNoNumeralAsVanillaDoes() throws Exception {
        assertEquals("Mending", fullname("Mending", 1, 1));
        assertEquals("Sharpness IV", fullname("Sharpness", 5, 4));
    }
}
