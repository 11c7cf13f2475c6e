// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.levelgen.structure;

import java.util.Collections;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public final class StructureStart {
    public BoundingBox getBoundingBox() { return null; }
    public ChunkPos getChunkPos() { return null; }
    public List<StructurePiece> getPieces() { return Collections.emptyList(); }
    public boolean isValid() { return false; }
}
