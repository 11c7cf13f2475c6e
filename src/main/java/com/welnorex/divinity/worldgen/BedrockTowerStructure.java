/*
 * Picks a site for the planned tower at each candidate chunk's middle block. PlanSites decides
 * whether that spot is usable and supplies its ground height, and an empty answer means no tower
 * in this chunk. When a site is found, the stub sits at that ground height and adds exactly one
 * AbyssPlanPiece for Plans.TOWER. The piece gets the centre coordinates and a layout seed drawn
 * from the context random.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.welnorex.divinity.worldgen.build.AbyssPlanPiece;
import com.welnorex.divinity.worldgen.build.PlanSites;
import com.welnorex.divinity.worldgen.build.Plans;
import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Bedrock Tower: a planned tower placed on a levelled plain found by {@link PlanSites}.
 */
public final class BedrockTowerStructure extends Structure {
    public static final MapCodec<BedrockTowerStructure> CODEC = simpleCodec(BedrockTowerStructure::new);

    public BedrockTowerStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        OptionalInt ground = PlanSites.plainLevelled(context, x, z, 32, 8, 12);
        if (ground.isEmpty()) return Optional.empty();
        int g = ground.getAsInt();
        // Seed for the plan piece's layout.
        long seed = context.random().nextLong();
        // The stub position and the piece's {x, g, z} share one centre and ground height, so the
        // structure's recorded start matches where the plan is built.
        return Optional.of(new GenerationStub(new BlockPos(x, g, z),
                builder -> builder.addPiece(new AbyssPlanPiece(Plans.TOWER, new int[] {x, g, z}, seed))));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.BEDROCK_TOWER.get();
    }
}
