package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.AncientHeartBlockEntity;
import com.welnorex.divinity.client.AncientHeartClient;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModSounds;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The heart. It beats for players close enough to hear it and now and then
 * drips Ancient Blood into a cauldron below.
 */
public class AncientHeartBlock extends BaseEntityBlock {

    public static final MapCodec<AncientHeartBlock> CODEC = simpleCodec(AncientHeartBlock::new);

    /** The way it faces. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    // --- Dripping -----------------------------------------------------------

    /** Chance per random tick to add a bottle to the cauldron below. */
    public static final float CHANCE = 15f / 256f;

    /** How far down it looks for a cauldron. */
    public static final int REACH = 10;

    /** Chance per animate tick to show a drip; the cauldron fills either way. */
    public static final float SHOWN_DROP = 0.08f;

    // --- The beat -----------------------------------------------------------

    /** Ticks between beats. */
    public static final int PERIOD = 32;

    /** The tick within each period on which it beats. */
    public static final int BEAT_TICK = 2;

    /** How far it can be heard, in blocks. */
    public static final double HEARD = 12.0;

    public static final float VOLUME = 0.6f;

    public static final float APEX_X = 6.0f;

    public static final float APEX_Y = 0.5f;

    public static final float APEX_Z = 8.75f;

    /** The column a drop falls through; a block whose collision meets it stops the drop. */
    private static final VoxelShape DROP_COLUMN = Block.box(6, 0, 6, 10, 16, 10);

    /** The heart's outline. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(2.5, 5, 3, 13.5, 12, 13),
            Block.box(4, 0.5, 5, 10.5, 5, 12),
            Block.box(2, 12, 3.5, 14, 16, 12.75));

    public AncientHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The heart faces the player placing it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that mirror gives for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AncientHeartBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client gets a ticker; the beat is purely a local sound.
        if (!level.isClientSide) return null;
        return createTickerHelper(type, ModBlockEntities.ANCIENT_HEART.get(), (blockLevel, blockPos, blockState, heart) ->
                beat(blockLevel, blockPos, blockState, heart));
    }

    /** Offsets each heart's beat by its position, so hearts side by side don't beat as one. */
    public static int phase(BlockPos pos) {
        // Multiplying by an odd constant and keeping the top five bits gives 0 to 31, which spans
        // exactly one PERIOD.
        return (int) ((pos.asLong() * -7046029254386353131L) >>> 59);
    }

    /**
     * Plays the beat once every {@link #PERIOD} ticks, if a player is within
     * {@link #HEARD} blocks.
     */
    public static void beat(Level level, BlockPos pos, BlockState state, AncientHeartBlockEntity heart) {
        // For example, a heart with phase 30 beats whenever the game time mod 32 is 4.
        if ((level.getGameTime() + phase(pos)) % PERIOD != BEAT_TICK) return;

        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;

        // This compares squared distances, so 12 blocks becomes 144 and no square root is needed.
        double range = HEARD * HEARD;
        if (level.players().stream().noneMatch(p -> p.distanceToSqr(x, y, z) < range)) return;

        // Client-local: the ticker only runs on the client.
        level.playLocalSound(x, y, z, ModSounds.ANCIENT_HEART_BEAT.get(), SoundSource.BLOCKS,
                VOLUME, 0.95f + level.getRandom().nextFloat() * 0.1f, false);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The cheap roll comes first, so most random ticks never search for a cauldron.
        if (random.nextFloat() >= CHANCE) return;

        BlockPos cauldron = cauldronBelow(level, pos);
        if (cauldron == null) return;

        // addBottle checks the cauldron again, so the sound and event only happen when it actually
        // fills.
        if (AncientBloodCauldronBlock.addBottle(level, cauldron)) {
            level.playSound(null, cauldron, SoundEvents.POINTED_DRIPSTONE_DRIP_LAVA_INTO_CAULDRON,
                    SoundSource.BLOCKS, 1.0f, 0.75f + random.nextFloat() * 0.1f);
            level.gameEvent(GameEvent.BLOCK_CHANGE, cauldron, GameEvent.Context.of(level.getBlockState(cauldron)));
        }
    }

    /** Drips, for the eye — the cauldron fills whether or not we draw these. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.nextFloat() >= SHOWN_DROP) return;

        AncientHeartClient.drip(level, pos, state.getValue(FACING), random);
    }

    /**
     * The cauldron this heart drips into: straight down, through nothing a drop
     * cannot fall through, within {@link #REACH}.
     */
    @Nullable
    public static BlockPos cauldronBelow(Level level, BlockPos pos) {
        BlockPos.MutableBlockPos step = pos.mutable();

        // This checks the 1 to 10 blocks directly below the heart.
        for (int i = 1; i <= REACH; i++) {
            step.move(Direction.DOWN);
            if (level.isOutsideBuildHeight(step.getY())) return null;

            BlockState stepped = level.getBlockState(step);
            // A cauldron that can take a bottle is accepted before its own shape is tested. Its
            // walls would otherwise stop the drop.
            if (AncientBloodCauldronBlock.takesBottle(stepped)) return step.immutable();

            // The first block that stops the drop ends the search; nothing beyond it is looked at.
            if (!fallsThrough(level, step, stepped)) return null;
        }
        return null;
    }

    /**
     * Whether a drop falls through this block: air, or a block that is neither
     * solid nor holding fluid and whose collision misses {@link #DROP_COLUMN}.
     */
    static boolean fallsThrough(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.isAir()) return true;
        // The order matters. Air passes at once, solid blocks and fluid-holding blocks
        // (waterlogged ones included) stop the drop, and only then is the collision shape tested.
        if (state.isSolidRender(level, pos)) return false;
        if (!state.getFluidState().isEmpty()) return false;

        // The column is the centre 4×4 pixels, full height. A block whose collision stays outside
        // it, such as a thin wall edge, lets the drop pass.
        return !Shapes.joinIsNotEmpty(DROP_COLUMN, state.getCollisionShape(level, pos), BooleanOp.AND);
    }

}
