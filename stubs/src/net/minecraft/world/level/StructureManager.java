// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Every lookup here gives null or an empty list. When nothing matches, the game's piece lookups
 * give an invalid start rather than null.
 */
public class StructureManager {
    public RegistryAccess registryAccess() { return null; }
    public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure, StructurePlacement placement, boolean skipKnownStructures) { return null; }
    @Nullable
    public StructureStart getStartForStructure(SectionPos section, Structure structure, ChunkAccess chunk) { return null; }
    public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> filter) { return Collections.emptyList(); }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return null; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, ResourceKey<Structure> key) { return null; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) { return null; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> filter) { return null; }
}
