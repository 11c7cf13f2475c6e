/*
 * Fixes the break progress of blocks in the DIVINIUM_PICKAXE_BREAKABLE tag when the player's main
 * hand holds the Divinium pickaxe; other tools and all untagged blocks keep vanilla's progress
 * calculation.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the Divinium pickaxe slowly break blocks tagged as Divinium-pickaxe-breakable. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class DiviniumDestroyProgressMixin {
    /**
     * Share of a full break added each tick: 1 / 0.00066666666 is about 1500 ticks, or 75 seconds
     * at 20 ticks per second.
     */
    private static final float BEDROCK_PROGRESS_PER_TICK = 0.00066666666F;

    @Inject(method = "getDestroyProgress", at = @At("HEAD"), cancellable = true)
    private void divinity$allowBedrockMining(Player player, BlockGetter level, BlockPos pos,
            CallbackInfoReturnable<Float> cir) {
        BlockState state = (BlockState)(Object)this;
        if (!state.is(ModTags.Blocks.DIVINIUM_PICKAXE_BREAKABLE)) return;
        ItemStack held = player.getMainHandItem();
        // Only the main hand counts, and the fixed value replaces vanilla's result entirely, so
        // Efficiency and Haste do not change it.
        if (held.is(ModItems.DIVINIUM_PICKAXE.get())) {
            cir.setReturnValue(BEDROCK_PROGRESS_PER_TICK);
        }
    }
}
