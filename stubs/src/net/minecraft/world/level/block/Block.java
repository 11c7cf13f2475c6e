// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds and registers block states as the game does, but the id, shape, item, clone and drop
 * helpers here are fixed values or no-ops.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    /** Builds the block's states from the properties its createBlockStateDefinition adds. */
    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) { return null; }

    /** The block's settings as a record field; each read gives fresh default settings. */
    public static <B extends Block> RecordCodecBuilder<B, Properties> propertiesCodec() {
        MapCodec<Properties> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<Properties> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(Properties.of());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Properties value, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(out);
            }
        };
        return codec.forGetter(block -> block.properties);
    }

    protected MapCodec<? extends Block> codec() { return null; }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    /**
     * Gives null rather than the cuboid the game builds from these corners, measured in sixteenths
     * of a block.
     */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) { return null; }

    /**
     * Always zero here, where the game returns the state's registry id; stateById likewise gives
     * null.
     */
    public static int getId(@Nullable BlockState state) { return 0; }

    public static BlockState stateById(int id) { return null; }

    /**
     * Spawns nothing here, while the game drops the stack as an item entity; the dropResources
     * overloads are no-ops too.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {}

    public static void dropResources(BlockState state, Level level, BlockPos pos) {}

    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, @Nullable BlockEntity blockEntity) {}

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {}

    /**
     * Null here, where the game returns the block's item.
     */
    @Override
    public Item asItem() { return null; }

    public float defaultDestroyTime() { return properties.destroyTime(); }

    public float getExplosionResistance() { return properties.explosionResistance(); }

    protected boolean isRandomlyTicking(BlockState state) { return false; }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return false; }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {}

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return null; }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {}

    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {}

    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    public void onCaughtFire(BlockState state, Level level, BlockPos pos, @Nullable Direction face, @Nullable LivingEntity igniter) {}

    /**
     * Prints the hash code here, where the game prints the block's registry name.
     */
    @Override
    public String toString() { return "Block{" + Integer.toHexString(hashCode()) + "}"; }
}
