package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.StatueBlockEntity;
import com.welnorex.divinity.faith.StatueData;
import com.welnorex.divinity.registry.ModBlocks;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RotationSegment;

/**
 * A player statue, two blocks high, carved with a Sculptor's Chisel out of two blocks of one
 * material. The lower half holds who it depicts and its material; it faces one of sixteen
 * directions. Breaking it gives back the two blocks it was carved from.
 */
public final class StatueBlock extends BaseEntityBlock {
    public static final MapCodec<StatueBlock> CODEC = simpleCodec(StatueBlock::new);

    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;

    public StatueBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER).setValue(ROTATION, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, ROTATION);
    }

    /** The way the statue faces, in degrees of yaw. */
    public static float yaw(BlockState state) {
        return state.hasProperty(ROTATION) ? RotationSegment.convertToDegrees(state.getValue(ROTATION)) : 0F;
    }

    public static boolean isLower(BlockState state) {
        return !state.hasProperty(HALF) || state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    /** The lower half of the statue {@code pos} is part of. */
    public static BlockPos base(BlockState state, BlockPos pos) {
        return isLower(state) ? pos : pos.below();
    }

    /** What the statue at {@code pos} is carved from; stone when that is unknown. */
    public static BlockState material(Level level, BlockPos pos) {
        BlockPos base = base(level.getBlockState(pos), pos);
        return level.getBlockEntity(base) instanceof StatueBlockEntity statue
                ? statue.material() : Blocks.STONE.defaultBlockState();
    }

    /**
     * Turns the two blocks from {@code lower} up into a statue of {@code player} facing {@code yaw},
     * carved from {@code material}. False when the statue could not be set.
     */
    public static boolean carve(Level level, BlockPos lower, BlockState material, Player player, float yaw) {
        BlockState statue = ModBlocks.STATUE.get().defaultBlockState()
                .setValue(ROTATION, RotationSegment.convertToSegment(yaw));
        // Flag 2 sends the change without neighbour updates, so neither half breaks the other
        // while only one of them is set.
        if (!level.setBlock(lower, statue, Block.UPDATE_CLIENTS)
                || !level.setBlock(lower.above(), statue.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL)) {
            return false;
        }
        if (!(level.getBlockEntity(lower) instanceof StatueBlockEntity entity)) {
            return false;
        }
        entity.carve(player.getGameProfile(), material);
        if (level instanceof ServerLevel server) {
            StatueData.get(server.getServer()).put(server, lower, entity.ownerId(), entity.ownerName(), material);
        }
        return true;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** A half whose partner is gone turns to air, taking the statue down. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        boolean lower = isLower(state);
        if (direction == (lower ? Direction.UP : Direction.DOWN)
                && (!neighbor.is(this) || isLower(neighbor) == lower)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            BlockPos base = base(state, pos);
            // Both halves pass here, but the statue gives its material back only once.
            if (level.getBlockEntity(base) instanceof StatueBlockEntity statue && !statue.given()) {
                statue.markGiven();
                Containers.dropItemStack(level, base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 0.5,
                        new ItemStack(statue.material().getBlock(), 2));
            }
            StatueData.get(server.getServer()).remove(server, base);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    // Only the lower half carries the block entity.

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return isLower(state) ? new StatueBlockEntity(pos, state) : null;
    }
}
