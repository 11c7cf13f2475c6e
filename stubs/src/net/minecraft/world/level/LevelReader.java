// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import java.util.Collections;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Every method here returns a fixed null, false, zero or empty list whatever its arguments. In the
 * game these read the world's chunks, biomes, heights, light, redstone signals and collisions.
 */
public interface LevelReader extends BlockGetter {
    default boolean isClientSide() { return false; }
    default RegistryAccess registryAccess() { return null; }
    default DimensionType dimensionType() { return null; }
    default Holder<Biome> getBiome(BlockPos pos) { return null; }
    default ChunkAccess getChunk(int x, int z) { return null; }
    default ChunkAccess getChunk(int x, int z, ChunkStatus status) { return null; }
    default ChunkAccess getChunk(BlockPos pos) { return null; }
    default boolean hasChunk(int x, int z) { return false; }
    default boolean hasChunkAt(BlockPos pos) { return false; }
    default boolean hasChunksAt(BlockPos from, BlockPos to) { return false; }
    default boolean hasChunksAt(int fromX, int fromZ, int toX, int toZ) { return false; }
    default boolean isEmptyBlock(BlockPos pos) { return false; }
    default boolean canSeeSky(BlockPos pos) { return false; }
    default boolean containsAnyLiquid(AABB box) { return false; }
    default int getHeight(Heightmap.Types type, int x, int z) { return 0; }
    default int getBrightness(LightLayer layer, BlockPos pos) { return 0; }
    default int getSignal(BlockPos pos, Direction direction) { return 0; }
    default boolean hasNeighborSignal(BlockPos pos) { return false; }
    default int getBestNeighborSignal(BlockPos pos) { return 0; }
    default boolean noCollision(AABB box) { return false; }
    default boolean noCollision(Entity entity) { return false; }
    default boolean noCollision(Entity entity, AABB box) { return false; }
    default boolean noBlockCollision(Entity entity, AABB box) { return false; }
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) { return Collections.emptyList(); }
    default boolean isUnobstructed(Entity entity) { return false; }
    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) { return false; }
}
