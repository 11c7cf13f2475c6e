/*
 * Raises the result of CombatRules.getDamageAfterAbsorb to a floor of one fifth of the incoming
 * damage after vanilla's armor and toughness math has run.
 */
package com.welnorex.divinity.mixin;

import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caps what armor may soak to four fifths of any single blow.
 */
@Mixin(CombatRules.class)
public abstract class ArmorReductionCapMixin {
    private static final float DIVINITY_ARMOR_MAX_REDUCTION = 0.80f;

    @Inject(method = "getDamageAfterAbsorb(Lnet/minecraft/world/entity/LivingEntity;FLnet/minecraft/world/damagesource/DamageSource;FF)F", at = @At("RETURN"), cancellable = true)
    private static void divinity$capArmorReduction(LivingEntity entity, float damage, DamageSource source,
                                            float armor, float toughness, CallbackInfoReturnable<Float> cir) {
        // The negated test also lets zero, negative and NaN damage pass through untouched.
        if (!(damage > 0f)) return;
        float floor = damage * (1f - DIVINITY_ARMOR_MAX_REDUCTION);
        // E.g. damage 10 gives a floor of 2; if armor left 1.5, the result becomes 2, while 3
        // would stand.
        if (cir.getReturnValueF() < floor) cir.setReturnValue(floor);
    }
}
