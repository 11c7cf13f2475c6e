// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Collections;
import java.util.Map;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class LevelChunk extends ChunkAccess {
    public Map<Structure, StructureStart> getAllStarts() { return Collections.emptyMap(); }
    public Map<Structure, LongSet> getAllReferences() { return Collections.emptyMap(); }
}
