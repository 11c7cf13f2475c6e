/*
 * Keeps a two-block pylon together and sends its behaviour to the lower half's block entity.
 * Placement first checks for room above, then setPlacedBy calls ensurePillar on the base's block
 * entity. updateShape turns a half to air once its partner is no longer a matching half, so
 * removing one removes the other. Using either half opens the base's menu, capability caches at a
 * position are cleared whenever a pylon appears there or leaves, and only the server ticks.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.CelestialPylonBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A Celestial Pylon, two blocks high: the lower half is the real block and holds the offerings, the
 * upper half stands on it. Using either half opens the offerings; breaking either breaks both.
 */
public final class CelestialPylonBlock extends BaseEntityBlock {
    public static final MapCodec<CelestialPylonBlock> CODEC = simpleCodec(CelestialPylonBlock::new);

    /**
     * The vanilla double-block property, so the halves are stored as lower and upper.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public CelestialPylonBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF);
    }

    /**
     * The hasProperty check lets any state be tested: a state of another block counts as not
     * upper.
     */
    public static boolean isUpper(BlockState state) {
        return state.hasProperty(HALF) && state.getValue(HALF) == DoubleBlockHalf.UPPER;
    }

    /** The upper half that stands on {@code lower}. */
    public static BlockState upperOf(BlockState lower) {
        // Only HALF changes, so any other property of the lower state carries over.
        return lower.setValue(HALF, DoubleBlockHalf.UPPER);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The half above must be inside the world's height and replaceable; returning null refuses
        // the placement, so no lone lower half is ever placed.
        BlockPos above = context.getClickedPos().above();
        Level level = context.getLevel();
        // Both halves must fit before anything is placed.
        return level.isInWorldBounds(above) && level.getBlockState(above).canBeReplaced(context)
                ? defaultBlockState() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Acts only when the lower half's block entity exists at this position.
        if (level.getBlockEntity(pos) instanceof CelestialPylonBlockEntity base) {
            base.ensurePillar();
        }
    }

    /** A half whose partner is gone turns to air, taking the other with it. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        boolean upper = isUpper(state);
        // Each half looks only toward its partner: the lower half looks up and the upper half
        // looks down. For example, when a lower half gets an update from above and that block is
        // air, or is another lower half (isUpper false equals upper false), the check passes and
        // the lower half turns to air.
        if (direction == (upper ? Direction.DOWN : Direction.UP)
                && (!neighbor.is(this) || isUpper(neighbor) == upper)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking the upper half breaks the base as if it had been mined, so the base drops.
        if (!level.isClientSide() && isUpper(state)) {
            // On the server, breaking the upper half also breaks the lower half below it, since
            // the base holds the block entity.
            BlockPos below = pos.below();
            BlockState base = level.getBlockState(below);
            if (base.is(this) && !isUpper(base)) {
                // Drops come only for a non-creative player whose tool can harvest the base, and
                // the player is passed as the breaker.
                level.destroyBlock(below, !player.isCreative() && base.canHarvestBlock(level, below, player), player);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only a pylon that is new at this position clears the capability cache, not a state
        // change of an existing pylon; this runs for each half.
        if (!state.is(oldState.getBlock())) {
            level.invalidateCapabilities(pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped when the block stays a pylon, so a change of state keeps both the cache and the
        // contents.
        if (!state.is(newState.getBlock())) {
            level.invalidateCapabilities(pos);
            // Only the lower half has a block entity, so the upper half drops nothing; the drop
            // runs before super.onRemove clears the block entity.
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CelestialPylonBlockEntity base) {
                base.dropContents(level);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The upper half has no block entity, so use is redirected to the base below it.
        BlockPos basePos = isUpper(state) ? pos.below() : pos;
        if (!(level.getBlockEntity(basePos) instanceof CelestialPylonBlockEntity base)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Only the server opens the menu, with the base's block entity as its provider; the
            // client just swings.
            serverPlayer.openMenu(base);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    // Only the lower half carries the block entity.

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Returning null gives the upper half no block entity.
        return isUpper(state) ? null : new CelestialPylonBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker at all; on the server only the base's block entity type is
        // ticked.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.CELESTIAL_PYLON.get(), CelestialPylonBlockEntity::serverTick);
    }
}
