// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    /**
     * Null here, while the real default gives a full block shape.
     */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return null; }
    /**
     * Null here; the real default is MODEL.
     */
    protected RenderShape getRenderShape(BlockState state) { return null; }
    /**
     * This and the next method return null here, where the real defaults return pass results.
     */
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return null; }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return null; }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {}
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { return state; }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected boolean isPathfindable(BlockState state, PathComputationType type) { return false; }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) { return 0; }
    /**
     * The real default is 0.2 for a full collision shape and 1.0 otherwise, not 0.
     */
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return 0.0F; }
    protected boolean hasAnalogOutputSignal(BlockState state) { return false; }
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) { return 0; }
    /**
     * Always 0 here; the real method works progress out from hardness and the player's dig speed.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) { return 0.0F; }
    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }
    @Nullable
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    /** Settings a block is built from; every setter returns the same object so calls chain. */
    public static class Properties {
        private float destroyTime;
        private float explosionResistance;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            return copy(block);
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) {
            return copy(block);
        }

        /**
         * Only the two strength values are copied here; the real copies carry over the other
         * settings as well.
         */
        private static Properties copy(BlockBehaviour block) {
            Properties copy = new Properties();
            if (block != null && block.properties != null) {
                copy.destroyTime = block.properties.destroyTime;
                copy.explosionResistance = block.properties.explosionResistance;
            }
            return copy;
        }

        /**
         * These setters drop their argument and return this; the real Properties records each
         * setting.
         */
        public Properties mapColor(MapColor color) { return this; }
        public Properties sound(SoundType sound) { return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { return this; }
        public Properties pushReaction(PushReaction reaction) { return this; }
        public Properties noOcclusion() { return this; }
        public Properties noCollission() { return this; }
        public Properties noLootTable() { return this; }
        public Properties dynamicShape() { return this; }
        public Properties forceSolidOn() { return this; }
        public Properties ignitedByLava() { return this; }
        public Properties requiresCorrectToolForDrops() { return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) { return this; }
        public Properties isRedstoneConductor(StatePredicate predicate) { return this; }
        public Properties isSuffocating(StatePredicate predicate) { return this; }
        public Properties isViewBlocking(StatePredicate predicate) { return this; }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties explosionResistance(float explosionResistance) {
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public float destroyTime() { return destroyTime; }

        public float explosionResistance() { return explosionResistance; }
    }

    public abstract static class BlockStateBase {
        protected final Block owner;
        protected final Map<Property<?>, Object> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Object> values) {
            this.owner = owner;
            this.values = values;
        }

        public Block getBlock() { return owner; }

        public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

        /** The value of a property of this state; the property must belong to the block. */
        @SuppressWarnings("unchecked")
        public <T> T getValue(Property<T> property) {
            Object value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return (T) value;
        }

        public boolean is(Block block) { return owner == block; }
        /**
         * Always false here; the real check looks up the block in the tag.
         */
        public boolean is(TagKey<Block> tag) { return false; }
        /**
         * Always false here, even for air; the real state answers from its block.
         */
        public boolean isAir() { return false; }
        public FluidState getFluidState() { return null; }
        public RenderShape getRenderShape() { return null; }
        public SoundType getSoundType() { return null; }
        public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) { return null; }
        @Nullable
        public MenuProvider getMenuProvider(Level level, BlockPos pos) { return null; }
        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {}
        public boolean hasBlockEntity() { return false; }
        public boolean canBeReplaced() { return false; }
        public boolean canBeReplaced(BlockPlaceContext context) { return false; }
        /**
         * Always false here; the real default is true unless the block overrides it.
         */
        public boolean canSurvive(LevelReader level, BlockPos pos) { return false; }
        public boolean isSolid() { return false; }
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return false; }
        public boolean blocksMotion() { return false; }
        public boolean isRandomlyTicking() { return false; }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return false; }
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) { return false; }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return 0.0F; }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return 0.0F; }
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return null; }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return null; }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return null; }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return null; }
        /**
         * This and mirror return null here; the real state returns the transformed state.
         */
        public BlockState rotate(Rotation rotation) { return null; }
        public BlockState mirror(Mirror mirror) { return null; }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {}
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {}
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
        public void onBlockExploded(Level level, BlockPos pos, Explosion explosion) {}
        public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) { return false; }
        public ItemStack getCloneItemStack(HitResult target, LevelReader level, BlockPos pos, Player player) { return null; }
    }
}
