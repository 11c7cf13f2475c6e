/*
 * A block whose state keeps a redstone power level (0 to 15) and a facing that may be any of the
 * six directions. Placement takes the facing from where the placer is looking most and the power
 * from the strongest neighbour signal. After that, each neighbour change rereads the signal, and
 * the server writes the new power only when it differs. The block entity comes from
 * DivineReactorBlockEntity.create, and a side-specific tick method runs it.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.DivineReactorBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The Divine Reactor, a jet: its power is the redstone signal it receives, and the jet leaves
 * through the face it was placed looking toward.
 */
public final class DivineReactorBlock extends BaseEntityBlock {
    /**
     * Builds the block from properties alone, since its state holds nothing beyond the two
     * properties.
     */
    public static final MapCodec<DivineReactorBlock> CODEC = simpleCodec(DivineReactorBlock::new);

    /**
     * The standard power property, limited to 0 to 15.
     */
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    /**
     * The full facing property, so up and down are valid, unlike a horizontal block.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public DivineReactorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is facing down with no power until placement fills in real values.
        registerDefaultState(stateDefinition.any().setValue(POWER, 0).setValue(FACING, Direction.DOWN));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWER, FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Looking mostly down at the floor gives DOWN. The power is taken at once, so a reactor
        // placed beside a lit lever starts at 15.
        return defaultBlockState()
                .setValue(FACING, context.getNearestLookingDirection())
                .setValue(POWER, context.getLevel().getBestNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        // This is the highest signal arriving from any of the six sides, 0 to 15.
        int power = level.getBestNeighborSignal(pos);
        // Writing only on a change stops neighbour updates from setting the block again and again.
        // For example, a lever turned off moves POWER from 15 to 0 in one write.
        if (!level.isClientSide() && power != state.getValue(POWER)) {
            // UPDATE_ALL notifies neighbours and sends the new power to clients.
            level.setBlock(pos, state.setValue(POWER, power), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity comes through the entity class's factory rather than a constructor.
        return DivineReactorBlockEntity.create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns null for any type other than the registered reactor type; otherwise the tick
        // method matches the level's side.
        return createTickerHelper(type, ModBlockEntities.DIVINE_REACTOR.get(),
                level.isClientSide ? DivineReactorBlockEntity::clientTick : DivineReactorBlockEntity::serverTick);
    }
}
