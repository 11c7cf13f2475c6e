/*
 * Takes over the Looting count function when DivineLootingMath reports a divine level for the
 * attacker, scaling the roll by the combined formula strength instead of vanilla's enchantment
 * level; other enchantments, non-living or missing attackers and a zero divine level fall through
 * to vanilla.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.loot.DivineLootingMath;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.EnchantedCountIncreaseFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the Looting count increase with Divinity's Divine Looting strength when the attacker
 * has Divine Looting. The rolled increase is multiplied by the combined formula strength, added to
 * the stack with overflow guarding, and vanilla's count limit is still applied.
 */
@Mixin(EnchantedCountIncreaseFunction.class)
public abstract class DivineLootingCountMixin {
    /**
     * The function's configured enchantment, per-level roll and count cap, read from the vanilla
     * instance.
     */
    @Shadow @Final private Holder<Enchantment> enchantment;
    @Shadow @Final private NumberProvider value;
    @Shadow @Final private int limit;

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void divinity$applyNativeDivineLootingCount(ItemStack stack, LootContext context,
            CallbackInfoReturnable<ItemStack> cir) {
        if (!enchantment.is(Enchantments.LOOTING)) return;
        Entity entity = context.getParamOrNull(LootContextParams.ATTACKING_ENTITY);
        if (!(entity instanceof LivingEntity attacker)) return;

        DivineLootingMath.LootStrength strength = DivineLootingMath.getStrength(
                attacker, context.getParamOrNull(LootContextParams.DAMAGE_SOURCE));
        if (strength.divineLevel() <= 0) return;

        int formulaStrength = strength.combinedFormulaStrength();
        // A divine level with a combined strength of zero or less returns the stack unchanged
        // instead of letting vanilla add its own Looting bonus.
        if (formulaStrength <= 0) {
            cir.setReturnValue(stack);
            return;
        }

        float rolledIncrease = value.getFloat(context);
        double rawBonus = formulaStrength * rolledIncrease;
        // The product is rounded as a float and capped at Integer.MAX_VALUE; for strength 5 and a
        // rolled 0.6 the bonus is round(3.0) = 3.
        int bonus = rawBonus >= Integer.MAX_VALUE
                ? Integer.MAX_VALUE : Math.round((float) rawBonus);
        if (bonus > 0) {
            // A rounded bonus of zero or less adds nothing; summing in long stops a near-maximal
            // count plus a large bonus from wrapping negative, and the sum is clamped to
            // Integer.MAX_VALUE.
            long grown = (long) stack.getCount() + bonus;
            stack.setCount(grown >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) grown);
        }
        // Preserve vanilla's count limit.
        if (limit > 0 && stack.getCount() > limit) stack.setCount(limit);
        cir.setReturnValue(stack);
    }
}
