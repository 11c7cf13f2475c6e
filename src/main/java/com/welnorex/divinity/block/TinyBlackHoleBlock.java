/*
 * Gives a small animated block that does its work through a block entity. newBlockEntity creates a
 * TinyBlackHoleBlockEntity at the position, setPlacedBy records the placer's UUID on that entity,
 * and getTicker sends every tick to the entity's static clientTick or serverTick, depending on the
 * level's side. The block keeps no state of its own.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.TinyBlackHoleBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A Tiny Black Hole: a small block whose block entity draws nearby items and experience orbs in
 * and remembers who placed it. Its renderer draws it; the outline is a small cube at the centre.
 */
public final class TinyBlackHoleBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone through the one-argument
     * constructor, and codec() hands this instance out.
     */
    public static final MapCodec<TinyBlackHoleBlock> CODEC = simpleCodec(TinyBlackHoleBlock::new);

    /**
     * Block.box counts in sixteenths of a block, so 4 to 12 on each axis is a centred cube half a
     * block wide.
     */
    private static final VoxelShape SHAPE = Block.box(4, 4, 4, 12, 12, 12);

    public TinyBlackHoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so nothing shows unless the block
        // entity's renderer draws it.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** The hole remembers who placed it, whom the game rule may spare. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // placer is null when no entity did the placing, and then nothing is stored. The pattern
        // match also skips a missing block entity or one of another type.
        if (placer != null && level.getBlockEntity(pos) instanceof TinyBlackHoleBlockEntity hole) {
            hole.setPlacer(placer.getUUID());
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TinyBlackHoleBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper gives a ticker only when the requested type is TINY_BLACK_HOLE, and
        // null otherwise. The side is fixed when the ticker is made: the client lambda passes just
        // level and position, while the server one also passes the entity.
        return createTickerHelper(type, ModBlockEntities.TINY_BLACK_HOLE.get(), level.isClientSide
                ? (blockLevel, blockPos, blockState, hole) -> TinyBlackHoleBlockEntity.clientTick(blockLevel, blockPos)
                : (blockLevel, blockPos, blockState, hole) -> TinyBlackHoleBlockEntity.serverTick(blockLevel, blockPos, hole));
    }
}
