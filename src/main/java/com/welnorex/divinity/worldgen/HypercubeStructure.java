/*
 * Places the Hypercube as a single structure start in the Abyss. Each chunk asks HypercubeLocator
 * for the one target chunk from the world seed, generator and random state, and only that chunk
 * gets a generation stub. The stub sits at the chunk's middle column, at the layer two surface
 * height, and adds one AbyssPlanPiece built from the HYPERCUBE plan.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.welnorex.divinity.worldgen.build.AbyssPlanPiece;
import com.welnorex.divinity.worldgen.build.Plans;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Structure wrapper for {@link HypercubeLocator}'s single placement: generates
 *  only in the located chunk and drops an {@link AbyssPlanPiece} on the layer two
 *  surface there. */
public final class HypercubeStructure extends Structure {
    public static final MapCodec<HypercubeStructure> CODEC = Structure.simpleCodec(HypercubeStructure::new);

    public HypercubeStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Any other chunk generator returns no stub at all, so the locator and the layer-two
        // height sampling only run with AbyssChunkGenerator.
        if (!(context.chunkGenerator() instanceof AbyssChunkGenerator)) return Optional.empty();

        ChunkPos target = HypercubeLocator.locate(context.seed(), context.chunkGenerator(),
                context.heightAccessor(), context.randomState());
        // Every chunk other than the located one gets nothing back here.
        if (!context.chunkPos().equals(target)) return Optional.empty();

        int cx = target.getMiddleBlockX();
        int cz = target.getMiddleBlockZ();
        int y = AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(cx, cz, context.randomState());
        // The piece seed is drawn from the context random before the stub is built, and the
        // builder lambda captures it together with cx, y and cz.
        long seed = context.random().nextLong();
        BlockPos pos = new BlockPos(cx, y, cz);
        return Optional.of(new GenerationStub(pos,
                builder -> builder.addPiece(new AbyssPlanPiece(Plans.HYPERCUBE, new int[]{cx, y, cz}, seed))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.HYPERCUBE.get();
    }
}
