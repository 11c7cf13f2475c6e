// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.chunk;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Every method returns a fixed null, zero or empty value and stores nothing, unlike the game's
 * chunk, which holds its blocks.
 */
public abstract class ChunkAccess implements BlockGetter {
    public ChunkPos getPos() { return null; }
    public LevelChunkSection[] getSections() { return new LevelChunkSection[0]; }
    public LevelChunkSection getSection(int index) { return null; }
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return null; }
    public int getHeight(Heightmap.Types type, int x, int z) { return 0; }
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) { return null; }
    public void setUnsaved(boolean unsaved) {}
    public <T> T getData(AttachmentType<T> type) { return null; }
    public <T> T getData(Supplier<AttachmentType<T>> type) { return null; }
}
