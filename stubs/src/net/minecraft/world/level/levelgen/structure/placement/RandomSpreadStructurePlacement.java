// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    public int spacing() { return 0; }
    public ChunkPos getPotentialStructureChunk(long seed, int regionX, int regionZ) { return null; }
    public BlockPos getLocatePos(ChunkPos chunk) { return null; }
}
