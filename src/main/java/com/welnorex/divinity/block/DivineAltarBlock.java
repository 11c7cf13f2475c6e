package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One cell of a Divine Altar. See {@link AltarPart} for the layout; the centre is the real block of
 * the structure and holds the altar's block entity, which every part reaches through
 * {@link #altarOf}. Using any part uses the altar, striking it takes the heart back, and breaking a
 * part breaks the whole altar from its centre.
 */
public final class DivineAltarBlock extends BaseEntityBlock {
    public static final MapCodec<DivineAltarBlock> CODEC = simpleCodec(DivineAltarBlock::new);

    public static final EnumProperty<AltarPart> PART = EnumProperty.create("part", AltarPart.class);

    public DivineAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed block is always the centre. The other parts are written in setPlacedBy.
        registerDefaultState(stateDefinition.any().setValue(PART, AltarPart.CENTER));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    /** The part of an altar block; states without the property count as the centre. */
    public static AltarPart part(BlockState state) {
        return state.hasProperty(PART) ? state.getValue(PART) : AltarPart.CENTER;
    }

    /** Position of the centre of the altar {@code pos} is part of. */
    public static BlockPos centrePos(BlockPos pos, BlockState state) {
        AltarPart part = part(state);
        return pos.offset(-part.dx(), 0, -part.dz());
    }

    /** The altar's block entity, from any of its parts; null when the centre is gone. */
    @Nullable
    public static DivineAltarBlockEntity altarOf(Level level, BlockPos pos, BlockState state) {
        return level.getBlockEntity(centrePos(pos, state)) instanceof DivineAltarBlockEntity altar ? altar : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // All nine cells must be free before anything is placed; the clicked one is checked by
        // normal placement.
        for (AltarPart part : AltarPart.values()) {
            BlockPos at = part.from(pos);
            if (!part.isCenter() && (!level.getWorldBorder().isWithinBounds(at)
                    || !level.getBlockState(at).canBeReplaced(context))) {
                return null;
            }
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.isClientSide()) {
            return;
        }
        for (AltarPart part : AltarPart.values()) {
            if (!part.isCenter()) {
                level.setBlock(part.from(pos), state.setValue(PART, part), 3);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking an outer part breaks the centre as if it had been mined.
        if (!level.isClientSide() && !part(state).isCenter()) {
            BlockPos centre = centrePos(pos, state);
            BlockState centreState = level.getBlockState(centre);
            if (centreState.is(this) && part(centreState).isCenter()) {
                level.destroyBlock(centre, !player.isCreative() && centreState.canHarvestBlock(level, centre, player), player);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            level.invalidateCapabilities(pos);
            if (!level.isClientSide() && part(state).isCenter()) {
                if (level.getBlockEntity(pos) instanceof DivineAltarBlockEntity altar) {
                    altar.onBroken();
                }
                // The outer parts go with the centre, without drops of their own.
                for (AltarPart part : AltarPart.values()) {
                    BlockPos at = part.from(pos);
                    BlockState there = level.getBlockState(at);
                    if (!part.isCenter() && there.is(this) && part(there) == part) {
                        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                    }
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        DivineAltarBlockEntity altar = altarOf(level, pos, state);
        if (altar == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            altar.useWithItem(serverPlayer, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        DivineAltarBlockEntity altar = altarOf(level, pos, state);
        if (altar == null) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            altar.useEmptyHand(serverPlayer, player.isShiftKeyDown());
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /** A signal at any part may start a ritual, on its rising edge. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        DivineAltarBlockEntity altar = altarOf(level, pos, state);
        if (altar != null) {
            altar.checkRedstone();
        }
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        DivineAltarBlockEntity altar = altarOf(level, pos, state);
        return altar == null ? 0 : altar.comparatorSignal();
    }

    // Only the centre carries the block entity.

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return part(state).isCenter() ? new DivineAltarBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return createTickerHelper(type, ModBlockEntities.DIVINE_ALTAR.get(),
                level.isClientSide ? DivineAltarBlockEntity::clientTick : DivineAltarBlockEntity::serverTick);
    }
}
