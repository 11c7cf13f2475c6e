// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The defaults give false, null or empty, or do nothing, so block edits, spawns and entity queries
 * have no effect.
 */
public interface LevelAccessor extends LevelReader {
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return false; }
    default boolean removeBlock(BlockPos pos, boolean isMoving) { return false; }
    /**
     * Minecraft's shorter destroyBlock overloads chain to the four-argument one with a recursion
     * limit of 512; here each returns false.
     */
    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return false; }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) { return false; }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) { return false; }
    default boolean addFreshEntity(Entity entity) { return false; }
    default RandomSource getRandom() { return null; }
    default Difficulty getDifficulty() { return null; }
    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return null; }
    @Nullable
    default MinecraftServer getServer() { return null; }
    default void levelEvent(int type, BlockPos pos, int data) {}
    default void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {}
    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {}
    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, Vec3 pos) {}
    default void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {}
    default void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {}
    /**
     * Does nothing; Minecraft's default calls the overload below with volume and pitch 1.0.
     */
    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) {}
    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    default void scheduleTick(BlockPos pos, Block block, int delay) {}
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
    default List<? extends Player> players() { return Collections.emptyList(); }
    default List<Entity> getEntities(@Nullable Entity except, AABB box) { return Collections.emptyList(); }
    default List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) { return Collections.emptyList(); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return Collections.emptyList(); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return Collections.emptyList(); }
    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) { return null; }
    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) { return null; }
    @Nullable
    default Player getPlayerByUUID(UUID id) { return null; }
}
