/*
 * Hooks both ends of LootTable.getRandomItems(LootContext). At the start it records the table's id
 * on the loot context. After the roll it hands that id, the returned stack list and the context to
 * DivineLootGuard.guard. Both hooks read getLootTableId, so within one roll they see the same id.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.enchantment.DivineLootGuard;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applied to LootTable itself, so every call to getRandomItems(LootContext) on any table passes
 * through both hooks below.
 */
@Mixin(LootTable.class)
public abstract class DivineLootGuardMixin {
    @Shadow public abstract ResourceLocation getLootTableId();

    /** Names the table on the context before the roll, so its functions can tell a divinity table. */
    @Inject(method = "getRandomItems(Lnet/minecraft/world/level/storage/loot/LootContext;)Lit/unimi/dsi/fastutil/objects/ObjectArrayList;",
            at = @At("HEAD"))
    private void divinity$nameTable(LootContext context, CallbackInfoReturnable<ObjectArrayList<ItemStack>> cir) {
        context.setQueriedLootTableId(getLootTableId());
    }

    /** Strips divine enchantments from the rolled stacks of tables outside the divinity namespace. */
    @Inject(method = "getRandomItems(Lnet/minecraft/world/level/storage/loot/LootContext;)Lit/unimi/dsi/fastutil/objects/ObjectArrayList;",
            at = @At("RETURN"))
    private void divinity$guardLoot(LootContext context, CallbackInfoReturnable<ObjectArrayList<ItemStack>> cir) {
        // At RETURN the list is the one the caller receives, so any in-place change guard makes to
        // it is what the caller gets.
        DivineLootGuard.guard(getLootTableId(), cir.getReturnValue(), context);
    }
}
