package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.welnorex.divinity.worldgen.build.AbyssPlanPiece;
import com.welnorex.divinity.worldgen.build.Plans;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Bedrock Castle: a planned keep sited on a clear plain of the Abyss, away from the spawn area.
 * The ground height at the keep's centre and at its stair foot, {@link #STAIR_FOOT} blocks along +Z,
 * are both handed to the plan piece.
 */
public final class BedrockCastleStructure extends Structure {
    public static final MapCodec<BedrockCastleStructure> CODEC = simpleCodec(BedrockCastleStructure::new);

    /** Distance along +Z from the keep's centre to the stair foot whose ground height is sampled. */
    private static final int STAIR_FOOT = 80;

    public BedrockCastleStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        // Keep out of the 320-block square around spawn.
        if (Math.abs(x) < 320 && Math.abs(z) < 320) return Optional.empty();
        // AbyssShape is taken from the Abyss generator's random state, so any other generator
        // places no castle.
        if (!(context.chunkGenerator() instanceof AbyssChunkGenerator)) return Optional.empty();

        AbyssShape shape = AbyssChunkGenerator.shape(context.randomState());
        if (!shape.plainIsClear(x, z, 64)) return Optional.empty();
        int g = shape.groundHeight(x, z);
        // The foot is sampled 80 blocks along +Z, so a keep centred at z=1000 reads the ground at
        // z=1080.
        int foot = shape.groundHeight(x, z + STAIR_FOOT);

        // Seed for the plan piece's layout.
        long seed = context.random().nextLong();
        // Piece kind 1 gets its data in the order x, centre ground, z, stair-foot ground.
        return Optional.of(new GenerationStub(new BlockPos(x, g, z),
                builder -> builder.addPiece(new AbyssPlanPiece(Plans.CASTLE, new int[] {x, g, z, foot}, seed))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.BEDROCK_CASTLE.get();
    }
}
