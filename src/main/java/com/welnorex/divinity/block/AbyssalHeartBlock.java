package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.AbyssalHeartBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The heart of an abyssal lair. Its block entity runs the lair (see {@link AbyssalHeartBlockEntity});
 * the heart can only be mined while EXPOSED, and breaking it kills the lair and dissolves its seals.
 */
public class AbyssalHeartBlock extends BaseEntityBlock {
    public static final MapCodec<AbyssalHeartBlock> CODEC = simpleCodec(AbyssalHeartBlock::new);

    public static final EnumProperty<HeartState> STATE = EnumProperty.create("state", HeartState.class);

    public AbyssalHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(STATE, HeartState.DORMANT));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STATE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Only an exposed heart yields to mining; creative players break it at any time. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (state.getValue(STATE) != HeartState.EXPOSED && !player.isCreative()) {
            return 0.0F;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The block entity still stands here, so the seal lattice is found before it goes.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof AbyssalHeartBlockEntity heart) {
            heart.onDestroyed(server, pos, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AbyssalHeartBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The lair runs on the server; the client draws from the synced state alone.
        if (level.isClientSide) return null;
        return createTickerHelper(type, ModBlockEntities.ABYSSAL_HEART.get(),
                (blockLevel, blockPos, blockState, heart) -> heart.serverTick((ServerLevel) blockLevel, blockPos, blockState));
    }

    /** The lair's mode, kept in the blockstate so clients see it. */
    public enum HeartState implements StringRepresentable {
        DORMANT,
        GUARDED,
        EXPOSED;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
