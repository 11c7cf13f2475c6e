// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

public abstract class ChunkSource {
    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return null; }
}
