/*
 * Filters the candidate pool that EnchantRandomlyFunction stores during run, removing entries that
 * DivineLootGuard.divine flags unless the queried loot table is in the divinity namespace.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.enchantment.DivineLootGuard;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.EnchantRandomlyFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(EnchantRandomlyFunction.class)
public abstract class DivineEnchantRandomlyMixin {
    @ModifyVariable(method = "run", at = @At("STORE"))
    private List<Holder<Enchantment>> divinity$withoutDivine(List<Holder<Enchantment>> pool,
            ItemStack stack, LootContext context) {
        // Tables in the divinity namespace keep divine entries, as DivineLootGuard exempts them;
        // DivineLootGuardMixin names the table on the context before the roll.
        if ("divinity".equals(context.getQueriedLootTableId().getNamespace())) return pool;
        // The first scan avoids building a new list when nothing is divine, so the original pool
        // passes through as is; otherwise a filtered list replaces it, and a pool of only divine
        // entries becomes empty.
        return pool.stream().anyMatch(DivineLootGuard::divine)
                ? pool.stream().filter(enchantment -> !DivineLootGuard.divine(enchantment)).toList()
                : pool;
    }
}
