// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus();
}
