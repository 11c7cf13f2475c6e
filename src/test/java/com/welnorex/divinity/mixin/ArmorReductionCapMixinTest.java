/*
 * Calls the mixin's return handler by reflection with a hand-built callback that holds the vanilla
 * result. For a 10-point blow, a vanilla result below 2, one fifth of the blow, is raised to 2, so
 * armour absorbs at most four fifths. A vanilla result above that passes through unchanged.
 */
package com.welnorex.divinity.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The handler the mixin puts at the return of the armour absorption. */
class ArmorReductionCapMixinTest {

    private static float afterAbsorb(float damage, float vanilla) throws Exception {
        Method handler = ArmorReductionCapMixin.class.getDeclaredMethod("divinity$capArmorReduction",
                LivingEntity.class, float.class, DamageSource.class, float.class, float.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>("getDamageAfterAbsorb", true, vanilla);
        // The handler is static, so the receiver is null; the entity and the damage source are
        // null as well, with 20 and 8 as the two trailing float arguments.
        handler.invoke(null, null, damage, null, 20f, 8f, cir);
        return cir.getReturnValue();
    }

    @Test
    void armourSoaksAtMostFourFifthsOfABlow() throws Exception {
        // Vanilla would leave 0.5 of 10, absorbing 95 percent, so the handler lifts the result to
        // 2.
        assertEquals(2f, afterAbsorb(10f, 0.5f), 1e-6f);
        assertEquals(6f, afterAbsorb(10f, 6f), 1e-6f);
    }
}
