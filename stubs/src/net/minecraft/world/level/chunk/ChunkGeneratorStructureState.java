// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    public long getLevelSeed() { return 0L; }
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) { return Collections.emptyList(); }
}
