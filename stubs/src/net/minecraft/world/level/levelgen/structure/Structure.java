// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /**
     * Returns null here, where the game builds a codec from the settings field and this factory.
     */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) { return null; }

    /** The common settings as a record field; the stand-in reads them as no settings. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return MapCodec.<StructureSettings>unit(null).forGetter(structure -> structure.settings);
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /**
     * Has no fields here; the game's settings carry biomes, spawn overrides, generation step and
     * terrain adaptation.
     */
    public static class StructureSettings {}

    public record GenerationContext(
            ChunkGenerator chunkGenerator,
            RandomState randomState,
            StructureTemplateManager structureTemplateManager,
            RandomSource random,
            long seed,
            ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor) {}

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {}
}
