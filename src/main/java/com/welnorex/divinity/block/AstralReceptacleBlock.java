/*
 * Sends each use of the receptacle to its block entity. useItemOn handles only one case, an empty
 * receptacle and a Godblade in hand, and passes every other case on so the game falls through to
 * useWithoutItem, which takes the blade when one is set. Both methods touch the block entity only
 * on the server and return a sided success so the client swings the arm without acting. onRemove
 * has the block entity drop its blade, and getTicker gives the block entity a client or a server
 * tick.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.AstralReceptacleBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModItems;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Astral Godblade's receptacle. Using it with an empty hand takes the blade (refused while an
 * Abyssal Heart still binds it); using it with a Godblade sets one in. Breaking it drops the blade.
 */
public final class AstralReceptacleBlock extends BaseEntityBlock {
    public static final MapCodec<AstralReceptacleBlock> CODEC = simpleCodec(AstralReceptacleBlock::new);

    public AstralReceptacleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // With no receptacle block entity here there is nothing to place into, so the default
        // interaction runs.
        if (!(level.getBlockEntity(pos) instanceof AstralReceptacleBlockEntity receptacle)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // An occupied receptacle is used as with an empty hand; any item but a Godblade keeps its
        // own use.
        if (receptacle.hasBlade() || !stack.is(ModItems.ASTRAL_GODBLADE.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the server places the blade; the client returns success without changing anything.
        if (level instanceof ServerLevel server) {
            receptacle.place(server, player, stack);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // An empty receptacle has nothing to hand out, so PASS lets a bare-handed use do nothing
        // here.
        if (!(level.getBlockEntity(pos) instanceof AstralReceptacleBlockEntity receptacle) || !receptacle.hasBlade()) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server) {
            receptacle.take(server, player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This runs only when the block becomes a different block, not on a state change of the
        // same block, and before super.onRemove clears the block entity, so the blade can still be
        // found.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof AstralReceptacleBlockEntity receptacle) {
            receptacle.dropBlade(level, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AstralReceptacleBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null unless the type is the receptacle's own; the cast to
        // ServerLevel holds because that lambda is chosen only when the level is not client-side.
        return createTickerHelper(type, ModBlockEntities.ASTRAL_RECEPTACLE.get(), level.isClientSide
                ? (blockLevel, blockPos, blockState, receptacle) -> receptacle.clientTick()
                : (blockLevel, blockPos, blockState, receptacle) -> receptacle.serverTick((ServerLevel) blockLevel, blockPos));
    }
}
