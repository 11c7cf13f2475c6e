/*
 * Turns a vertical pair of matching carvable blocks into a statue, or rotates a statue its user
 * owns. useOn routes clicks on a statue to turn and otherwise finds the pair's lower block, checks
 * both blocks with carvable and the player's rights, then calls StatueBlock.carve on the server.
 * Clients return success after the checks without changing anything, and refuse only plays a sound
 * on the server.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.block.StatueBlock;
import com.welnorex.divinity.block.entity.StatueBlockEntity;
import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Sculptor's Chisel carves statues.
 *
 * <p>Right-click either half of a two-block stack of the same carvable block
 * and it becomes a statue facing the player, backed by a
 * {@link com.welnorex.divinity.block.entity.StatueBlockEntity}; the chisel
 * takes a point of durability.
 *
 * <p>Right-click a statue you own to turn it one notch of sixteen; sneaking
 * turns it the other way.
 */
public final class SculptorChiselItem extends Item {

    public SculptorChiselItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        // Without a player there is no facing or owner, so the click passes through.
        if (player == null) return InteractionResult.PASS;

        BlockState state = level.getBlockState(pos);

        // Turning an existing statue costs no durability.
        if (state.is(ModBlocks.STATUE.get())) return turn(level, pos, state, player);

        BlockPos lower;
        // The block above is checked first, so when the blocks above and below both match, the
        // clicked block counts as the lower one.
        if (level.getBlockState(pos.above()).is(state.getBlock())) {
            lower = pos;
        } else if (level.getBlockState(pos.below()).is(state.getBlock())) {
            lower = pos.below();
        } else {
            refuse(player, level, pos);
            return InteractionResult.FAIL;
        }

        BlockState material = level.getBlockState(lower);
        if (!carvable(level, lower, material) || !carvable(level, lower.above(), level.getBlockState(lower.above()))) {
            refuse(player, level, pos);
            return InteractionResult.FAIL;
        }
        if (!player.mayUseItemAt(lower, context.getClickedFace(), context.getItemInHand())
                || !player.mayUseItemAt(lower.above(), context.getClickedFace(), context.getItemInHand())) {
            return InteractionResult.FAIL;
        }
        // Clients stop here after the same checks, so nothing is carved client-side.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // Adding 180 degrees to the player's yaw makes the statue face the player.
        if (!StatueBlock.carve(level, lower, material, player, player.getYRot() + 180F)) {
            return InteractionResult.FAIL;
        }
        // Break particles and sound are shown for the material's state id at both cells.
        int materialId = Block.getId(material);
        level.levelEvent(2001, lower, materialId);
        level.levelEvent(2001, lower.above(), materialId);
        level.playSound(null, lower, net.minecraft.sounds.SoundEvents.UI_STONECUTTER_TAKE_RESULT,
                net.minecraft.sounds.SoundSource.BLOCKS, 1F, 0.8F);

        context.getItemInHand().hurtAndBreak(1, player,
                net.minecraft.world.entity.LivingEntity.getSlotForHand(context.getHand()));
        return InteractionResult.CONSUME;
    }

    private static InteractionResult turn(Level level, BlockPos pos, BlockState state, Player player) {
        // The block entity lives only at the statue's base cell, whichever half was clicked.
        BlockPos base = StatueBlock.base(state, pos);
        if (!(level.getBlockEntity(base) instanceof StatueBlockEntity statue)) return InteractionResult.PASS;
        if (!player.getUUID().equals(statue.ownerId()) && !player.isCreative()) {
            refuse(player, level, pos);
            return InteractionResult.FAIL;
        }
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Adding 15 modulo 16 turns one notch back: rotation 0 sneaking gives 15, and rotation 15
        // without sneaking gives 0.
        int step = player.isShiftKeyDown() ? 15 : 1;
        // Both halves get the same rotation so they stay in line; a half that is no longer a
        // statue is skipped.
        for (BlockPos half : new BlockPos[]{base, base.above()}) {
            BlockState s = level.getBlockState(half);
            if (s.is(ModBlocks.STATUE.get())) {
                level.setBlock(half, s.setValue(StatueBlock.ROTATION,
                        (s.getValue(StatueBlock.ROTATION) + step) % 16), Block.UPDATE_CLIENTS);
            }
        }
        level.playSound(null, base, statue.material().getSoundType().getHitSound(),
                net.minecraft.sounds.SoundSource.BLOCKS, 1F, 1F);
        return InteractionResult.CONSUME;
    }

    /** A solid, full, breakable block without a block entity. */
    public static boolean carvable(net.minecraft.world.level.BlockGetter level, BlockPos pos, BlockState state) {
        // Excludes air, blocks with block entities, non-model renderers, waterlogged or fluid
        // blocks, partial collision shapes, and unbreakable blocks, whose destroy speed is
        // negative.
        return !state.isAir()
                && !state.hasBlockEntity()
                && state.getRenderShape() == RenderShape.MODEL
                && state.getFluidState().isEmpty()
                && state.isCollisionShapeFullBlock(level, pos)
                && state.getDestroySpeed(level, pos) >= 0F;
    }

    private static void refuse(Player player, Level level, BlockPos pos) {
        // Clients play nothing, so only the server sends the failure sound.
        if (!level.isClientSide()) {
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.DISPENSER_FAIL,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.4F);
        }
    }
}
