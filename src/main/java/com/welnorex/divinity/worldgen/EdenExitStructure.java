/*
 * Structure that generates only in the single chunk EdenExitLocator picks for the world seed.
 * Every other chunk returns no stub; the target chunk gets one EdenExitPiece whose base is at the
 * locator's sky height.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Places Eden's End exit tower at a single deterministic location per world
 * seed.
 */
public final class EdenExitStructure extends Structure {

	/**
	 * The codec reads only the common StructureSettings; this structure has no extra fields.
	 */
	public static final MapCodec<EdenExitStructure> CODEC = simpleCodec(EdenExitStructure::new);
	private static final ResourceLocation TEMPLATE =
		ResourceLocation.fromNamespaceAndPath("divinity", "eden_exit");

	public EdenExitStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		// Cached per seed, so calling this for every chunk does not repeat the search.
		ChunkPos target = EdenExitLocator.locate(context.seed(), context.chunkGenerator(),
			context.heightAccessor(), context.randomState());
		if (!context.chunkPos().equals(target)) {
			return Optional.empty();
		}

		// Centres the template around the chunk middle; EdenExitMigrationEvents uses the same
		// offsets to find its portal.
		int startX = target.getMiddleBlockX() - 4;
		int startZ = target.getMiddleBlockZ() - 4;
		int startY = EdenExitLocator.skyBaseY(target, context.chunkGenerator(),
			context.heightAccessor(), context.randomState());

		BlockPos start = new BlockPos(startX, startY, startZ);
		return Optional.of(new GenerationStub(start, builder ->
			builder.addPiece(new EdenExitPiece(context.structureTemplateManager(), start, TEMPLATE))));
	}

	@Override
	public StructureType<?> type() {
		return ModStructures.EDEN_EXIT.get();
	}
}
