/*
 * Builds a multi-block head. Each cell records its facing and its grid coordinates, and the
 * BossHead kind owns the grid geometry. The kind turns a cell's coordinates into the chin
 * position, each cell's world position and each cell's shape. The cells draw nothing themselves
 * and let light through. Removing a cell runs one sweep in onRemove that clears the other matching
 * cells and drops a single head item. The drop is skipped after a creative break. Two static
 * fields carry the creative flag into that sweep and stop the sweep from running again as cells
 * are cleared.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.entity.BossHead;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A boss head block: the head spans a grid of cell blocks, each carrying its
 * place in the grid ({@link #X}/{@link #Y}/{@link #Z}). The cells render
 * nothing themselves; only the first cell holds a {@link BossHeadBlockEntity}.
 */
public class BossHeadBlock extends Block implements EntityBlock {
    /**
     * The block is encoded by its kind's boss name. When decoding, an unknown name falls back to
     * ANCIENT_GIANT_ZOMBIE instead of failing.
     */
    public static final MapCodec<BossHeadBlock> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                            Codec.STRING.fieldOf("head").forGetter(block -> block.kind.boss),
                            propertiesCodec())
                    .apply(instance, (name, properties) -> new BossHeadBlock(
                            BossHead.byName(name) == null ? BossHead.ANCIENT_GIANT_ZOMBIE : BossHead.byName(name),
                            properties)));

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Each grid coordinate takes a value from 0 to 3.
     */
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 3);
    public static final IntegerProperty Y = IntegerProperty.create("y", 0, 3);
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, 3);

    /**
     * The kind supplies the grid sizes, cell positions, chin position, shapes and item.
     */
    private final BossHead kind;

    public BossHeadBlock(BossHead kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(X, 0)
                .setValue(Y, 0).setValue(Z, 0));
    }

    public BossHead kind() {
        return kind;
    }

    @Override
    protected MapCodec<BossHeadBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, X, Y, Z);
    }

    /** The state for one grid cell. */
    public BlockState cellState(Direction facing, int x, int y, int z) {
        // This builds new cells, and onRemove also uses it to check that a position still holds
        // exactly the cell expected there.
        return defaultBlockState().setValue(FACING, facing).setValue(X, x).setValue(Y, y).setValue(Z, z);
    }

    /** Only the first cell carries the {@link BossHeadBlockEntity}. */
    public static boolean first(BlockState state) {
        return state.getValue(X) == 0 && state.getValue(Y) == 0 && state.getValue(Z) == 0;
    }

    /** The chin position of the head that the cell at {@code pos} belongs to. */
    public BlockPos chin(BlockPos pos, BlockState state) {
        // The cell's position, facing and grid coordinates are handed to the kind, which maps them
        // back to the head's chin.
        return kind.chin(pos, state.getValue(FACING), state.getValue(X), state.getValue(Y), state.getValue(Z));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each cell takes its own shape from the kind, based on its facing and its place in the
        // grid.
        return kind.shape(state.getValue(FACING), state.getValue(X), state.getValue(Y), state.getValue(Z));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The cells draw no model of their own.
        return RenderShape.INVISIBLE;
    }

    /**
     * This override and the next two let light through the cells: skylight passes, no light is
     * blocked, and shading stays at full brightness.
     */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return first(state) ? new BossHeadBlockEntity(pos, state) : null;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns, and the grid coordinates are kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block gives the kind's item, whichever cell is picked.
        return new ItemStack(kind.item());
    }

    /** The cell a creative player is breaking; no head item drops for it. */
    private static @Nullable BlockPos breakingInCreative;

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // This runs only on the server, and only while the cell is still in the state being
        // broken. The field is static, so every boss head block shares it, and pos.immutable()
        // stores a position that cannot change afterward.
        if (!level.isClientSide && level.getBlockState(pos) == state) {
            breakingInCreative = player.isCreative() ? pos.immutable() : null;
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Not calling super skips the loot drop and any block-entity drops, keeping only the mined
     * statistic and the food exhaustion.
     */
    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
            @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Suppress the loot-table drop -- onRemove drops the single head item instead.
        player.awardStat(Stats.BLOCK_MINED.get(this));
        player.causeFoodExhaustion(0.005F);
    }

    /**
     * This flag is true while onRemove clears the other cells. Like breakingInCreative, it is
     * static and shared.
     */
    private static boolean removing;

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The sweep runs when the cell becomes a different block, on the server, and not for a
        // cell that a sweep already in progress is clearing.
        if (!newState.is(this) && !removing && !level.isClientSide) {
            // The creative flag is read and then cleared, so it affects only this one removal.
            boolean creative = pos.equals(breakingInCreative);
            breakingInCreative = null;
            // The flag is set before clearing so that each cleared cell's own onRemove skips the
            // sweep and drops no extra item. The finally block resets it even if the sweep throws.
            removing = true;
            try {
                Direction facing = state.getValue(FACING);
                BlockPos chin = chin(pos, state);
                int shown = 0;
                // The loop walks the full grid from the kind's sizes and maps each coordinate to a
                // world position through the chin.
                for (int x = 0; x < kind.across; x++) {
                    for (int y = 0; y < kind.up(); y++) {
                        for (int z = 0; z < kind.deep(); z++) {
                            BlockPos at = kind.cell(chin, facing, x, y, z);
                            // It skips the cell already being removed and any position that does
                            // not hold exactly this block's cell for those coordinates, so
                            // unrelated blocks and other heads are left alone.
                            if (at.equals(pos) || !level.getBlockState(at).equals(cellState(facing, x, y, z))) {
                                continue;
                            }
                            // Break particles for at most six cells.
                            if (shown++ < 6) {
                                level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, at,
                                        Block.getId(level.getBlockState(at)));
                            }
                            // Flags 35 add UPDATE_SUPPRESS_DROPS to the neighbour and client
                            // updates, so the cleared cells drop nothing.
                            level.setBlock(at, Blocks.AIR.defaultBlockState(), 35);
                        }
                    }
                }
                // No head item drops when broken in creative.
                if (!creative) {
                    // The single item drops at the broken cell, not at the chin.
                    popResource(level, pos, new ItemStack(kind.item()));
                }
            } finally {
                removing = false;
            }
        }
        // super.onRemove runs on every path, including the nested calls, and removes the first
        // cell's block entity when that cell goes.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
