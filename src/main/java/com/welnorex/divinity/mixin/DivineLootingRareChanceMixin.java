/*
 * Replaces the test of the random-chance condition with a Looting bonus when the attacker has a
 * divine Looting level, evaluating the enchanted chance at the combined formula strength instead
 * of the vanilla enchantment level.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.loot.DivineLootingMath;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceWithEnchantedBonusCondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Looting-conditioned loot rolls use the attacker's Divine Looting strength. */
@Mixin(LootItemRandomChanceWithEnchantedBonusCondition.class)
public abstract class DivineLootingRareChanceMixin {
    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void divinity$applyNativeDivineLootingChance(LootContext context,
            CallbackInfoReturnable<Boolean> cir) {
        LootItemRandomChanceWithEnchantedBonusCondition self =
                (LootItemRandomChanceWithEnchantedBonusCondition)(Object)this;
        if (!self.enchantment().is(Enchantments.LOOTING)) return;
        Entity entity = context.getParamOrNull(LootContextParams.ATTACKING_ENTITY);
        if (!(entity instanceof LivingEntity attacker)) return;
        DivineLootingMath.LootStrength strength = DivineLootingMath.getStrength(
                attacker, context.getParamOrNull(LootContextParams.DAMAGE_SOURCE));
        // Conditions for other enchantments, non-living attackers and attackers without a divine
        // level all leave the vanilla test in place.
        if (strength.divineLevel() <= 0) return;

        int formulaStrength = strength.combinedFormulaStrength();
        // A combined strength of zero or less uses the unenchanted chance, the same chance vanilla
        // uses for an attacker with no Looting.
        float chance = formulaStrength > 0
                ? self.enchantedChance().calculate(formulaStrength)
                : self.unenchantedChance();
        // The roll uses the context's random source, so a chance of 0.25 succeeds when nextFloat
        // returns less than 0.25, about one roll in four.
        cir.setReturnValue(context.getRandom().nextFloat() < chance);
    }
}
