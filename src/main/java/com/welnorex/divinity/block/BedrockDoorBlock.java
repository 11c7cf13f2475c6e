/*
 * Keeps a door shut against everything but a Bedrock Key. Placement forces OPEN and POWERED off,
 * the empty neighborChanged drops the redstone handling DoorBlock would do, and useItemOn toggles
 * the door only for the key and charges durability only when it opens.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A door of bedrock. No hand or redstone opens it, but a Bedrock Key does: unlocking it costs the
 * key one use, and the key shuts it again for free.
 */
public class BedrockDoorBlock extends DoorBlock {

    public BedrockDoorBlock(Properties properties) {
        // With the IRON set type DoorBlock does not open for a bare hand, and the door uses the
        // iron door sounds.
        super(BlockSetType.IRON, properties);
    }

    /** Placed shut, even beside a powered block. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // DoorBlock returns null when the door cannot be placed, and that refusal is passed on
        // unchanged.
        return state == null ? null : state.setValue(OPEN, false).setValue(POWERED, false);
    }

    /** Redstone neither opens nor shuts it. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (!stack.is(ModItems.BEDROCK_KEY.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The key toggles the door: a shut door opens and an open one shuts.
        boolean opening = !isOpen(state);
        setOpen(player, level, state, pos, opening);
        if (opening && !level.isClientSide()) {
            // Only opening costs the key one point of durability, on the server side; shutting
            // costs nothing.
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
            level.playSound(null, pos, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.0F, 0.6F);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }
}
