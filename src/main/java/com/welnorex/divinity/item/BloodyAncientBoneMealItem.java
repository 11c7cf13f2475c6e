/*
 * Spends one bone meal to call AncientBloodEmergence.raise at a block position, either where a
 * player uses it on a block face or in front of a dispenser. A raise result of zero or less counts
 * as failure and keeps the item. Success consumes one, and for a server player it also awards the
 * cursed_harvest advancement.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.entity.AncientBloodEmergence;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.OptionalDispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;

/** Used on a block or fired from a dispenser, raises an ancient blood emergence next to it. */
public class BloodyAncientBoneMealItem extends Item {
    public BloodyAncientBoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        // The emergence is centred on the block adjacent to the clicked face.
        BlockPos above = clicked.relative(context.getClickedFace());
        // The permission check is skipped when no player is attached to the context.
        if (player != null && !player.mayUseItemAt(clicked, context.getClickedFace(), context.getItemInHand())) {
            return InteractionResult.PASS;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel) {
            // Raising happens only on the server; a result of 0 or below means nothing emerged, so
            // the item is kept and the use passes.
            if (AncientBloodEmergence.raise(serverLevel, above, player) <= 0) {
                return InteractionResult.PASS;
            }
            if (player instanceof ServerPlayer sp) {
                DivinityAdvancements.award(sp, "cursed_harvest");
            }
            // consume skips the shrink for players with infinite materials, such as those in
            // creative mode.
            context.getItemInHand().consume(1, player);
            return InteractionResult.CONSUME;
        }
        // The client cannot see the server's outcome and reports success, so the hand swings.
        return InteractionResult.SUCCESS;
    }

    /**
     * Must run after item registration, since the registry lookup inside needs the bloody bone
     * meal item to exist.
     */
    public static void registerDispenser() {
        DispenserBlock.registerBehavior(ModItems.BLOODY_ANCIENT_BONE_MEAL.get(), new OptionalDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource source, ItemStack stack) {
                Direction frontFacing = source.state().getValue(DispenserBlock.FACING);
                BlockPos loadedBlockPos = source.pos().relative(frontFacing);

                // No player is passed here, and this path never awards the advancement.
                setSuccess(AncientBloodEmergence.raise(source.level(), loadedBlockPos, null) > 0);

                // On failure the stack comes back untouched, and the base behaviour plays the
                // dispenser's failure sound instead.
                if (isSuccess()) {
                    stack.shrink(1);
                }

                return stack;
            }
        });
    }
}
