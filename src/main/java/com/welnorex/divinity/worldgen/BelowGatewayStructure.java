/*
 * Places the Gateway entrance in exactly one chunk per seed. Every candidate chunk asks
 * BelowGatewayLocator for the target chunk and stops unless it is that chunk and the generator is
 * an AbyssChunkGenerator. At the target chunk's middle block it samples the ground height and the
 * depths floor height. It then adds a single OUBLIETTE plan piece given {x, g, z, floor} and a
 * seed from the context random.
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

/** The Gateway entrance, placed only in the chunk chosen by {@link BelowGatewayLocator}. */
public final class BelowGatewayStructure extends Structure {
    public static final MapCodec<BelowGatewayStructure> CODEC = simpleCodec(BelowGatewayStructure::new);

    public BelowGatewayStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The locator caches its result by seed, so only the first chunk to ask pays for the
        // candidate search.
        ChunkPos target = BelowGatewayLocator.locate(context.seed(), context.chunkGenerator(),
                context.heightAccessor(), context.randomState());
        if (!context.chunkPos().equals(target)
                || !(context.chunkGenerator() instanceof AbyssChunkGenerator)) return Optional.empty();

        // Reading the Abyss shape is reached only after the generator check above has passed.
        AbyssShape shape = AbyssChunkGenerator.shape(context.randomState());
        int x = target.getMiddleBlockX();
        int z = target.getMiddleBlockZ();
        int g = shape.groundHeight(x, z);
        // The piece receives both the surface height and the depths floor height of the same
        // column.
        int floor = shape.depthsFloorHeight(x, z);
        // Seed for the plan piece's layout.
        long seed = context.random().nextLong();
        return Optional.of(new GenerationStub(new BlockPos(x, g, z),
                builder -> builder.addPiece(new AbyssPlanPiece(
                        Plans.OUBLIETTE, new int[]{x, g, z, floor}, seed))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.BELOW_GATEWAY.get();
    }
}
