/*
 * Generates abyss terrain column by column from an AbyssShape seeded by the world's random state.
 * fillFromNoise asks the shape for one material byte per y and may carve behemoth trails into it,
 * sparing columns near the mod's structures. It then maps each byte through a shared block-state
 * palette and writes non-air blocks directly into chunk sections, updating two heightmaps.
 * getBaseHeight and getBaseColumn answer from the same shape, so structure placement sees the same
 * ground. Surface building, carvers and mob spawning do nothing.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.block.AbyssalBarrierBlock;
import com.welnorex.divinity.entity.behemoth.BehemothLair;
import com.welnorex.divinity.registry.ModBlocks;
import com.mojang.serialization.MapCodec;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class AbyssChunkGenerator extends ChunkGenerator {
	/**
	 * The biome source is the only serialized field; the terrain comes from the random state at
	 * run time.
	 */
	public static final MapCodec<AbyssChunkGenerator> CODEC = BiomeSource.CODEC
			.fieldOf("biome_source")
			.xmap(AbyssChunkGenerator::new, ChunkGenerator::getBiomeSource)
			.stable();

	/**
	 * The random factory for this id, positioned at 0,0,0, yields the single long that seeds the
	 * shape, so the same world seed gives the same seed value.
	 */
	private static final ResourceLocation TERRAIN_RANDOM = ResourceLocation.fromNamespaceAndPath("divinity", "abyss_terrain");

	/**
	 * The random state is held weakly, so the cache does not keep a discarded world state
	 * reachable.
	 */
	private record ShapeCache(WeakReference<RandomState> randomState, AbyssShape shape) {
	}

	/**
	 * A single-entry cache shared across worker threads; volatile makes a newly stored record
	 * visible to all of them. Two threads that miss at once each build a shape from the same seed,
	 * and the last write wins.
	 */
	private static volatile ShapeCache shapeCache;
	/**
	 * The palette is indexed by AbyssShape material bytes and built on first use, when the mod
	 * block holders are read.
	 */
	private static volatile BlockState[] states;

	// Trails are not carved in columns within this many blocks of the mod's own structures, interior included.
	private static final int SPARED_AROUND = 3;

	public AbyssChunkGenerator(BiomeSource biomeSource) {
		super(biomeSource);
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	public static AbyssShape shape(RandomState randomState) {
		ShapeCache cache = shapeCache;
		// The comparison is by identity: a different RandomState, or one already collected so that
		// get() returns null, forces a rebuild.
		if (cache != null && cache.randomState().get() == randomState) {
			return cache.shape();
		}
		long seed = randomState.getOrCreateRandomFactory(TERRAIN_RANDOM).at(0, 0, 0).nextLong();
		AbyssShape shape = new AbyssShape(seed);
		shapeCache = new ShapeCache(new WeakReference<RandomState>(randomState), shape);
		return shape;
	}

	// Floor height of the lower layer at the given column.
	public static int sampleLayerTwoSurfaceHeight(int x, int z, RandomState randomState) {
		AbyssShape shape = shape(randomState);
		return shape.depthsFloorHeight(x, z);
	}

	/**
	 * Concurrent first callers may each build an array with the same contents; the last one
	 * assigned is kept. Pillar, slab and stair variants get fixed axis, half and facing values so
	 * that each material byte names exactly one state.
	 */
	private static BlockState[] states() {
		BlockState[] s = states;
		if (s != null) {
			return s;
		}
		s = new BlockState[AbyssShape.MATERIALS];
		s[AbyssShape.AIR] = Blocks.AIR.defaultBlockState();
		s[AbyssShape.BEDROCK] = Blocks.BEDROCK.defaultBlockState();
		s[AbyssShape.SMOOTH] = ModBlocks.SMOOTH_BEDROCK.get().defaultBlockState();
		s[AbyssShape.BRICK] = ModBlocks.BEDROCK_BRICK.get().defaultBlockState();
		s[AbyssShape.TILES] = ModBlocks.BEDROCK_TILES.get().defaultBlockState();
		BlockState pillar = ModBlocks.BEDROCK_PILLAR.get().defaultBlockState();
		s[AbyssShape.PILLAR] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
		s[AbyssShape.PILLAR_X] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
		s[AbyssShape.PILLAR_Z] = pillar.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
		s[AbyssShape.GLIMMER] = ModBlocks.GLIMMERING_BEDROCK.get().defaultBlockState();
		s[AbyssShape.BARRIER] = ModBlocks.ABYSSAL_BARRIER.get().defaultBlockState();
		BlockState slab = ModBlocks.SMOOTH_BEDROCK_SLAB.get().defaultBlockState();
		s[AbyssShape.SLAB] = slab.setValue(SlabBlock.TYPE, SlabType.BOTTOM);
		s[AbyssShape.SLAB_TOP] = slab.setValue(SlabBlock.TYPE, SlabType.TOP);
		BlockState stairs = ModBlocks.SMOOTH_BEDROCK_STAIRS.get().defaultBlockState()
				.setValue(StairBlock.HALF, Half.BOTTOM)
				.setValue(StairBlock.SHAPE, StairsShape.STRAIGHT);
		s[AbyssShape.STAIRS_N] = stairs.setValue(StairBlock.FACING, Direction.NORTH);
		s[AbyssShape.STAIRS_S] = stairs.setValue(StairBlock.FACING, Direction.SOUTH);
		s[AbyssShape.STAIRS_E] = stairs.setValue(StairBlock.FACING, Direction.EAST);
		s[AbyssShape.STAIRS_W] = stairs.setValue(StairBlock.FACING, Direction.WEST);
		states = s;
		return s;
	}

	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
		AbyssShape shape = shape(randomState);
		BlockState[] palette = states();

		// Trails are carved only when a lair exists for this random state and has marks for this
		// chunk; otherwise the structure lookup is skipped and spared stays empty.
		BehemothLair lair = BehemothLairs.of(randomState);
		BehemothLair.Marks marks = lair == null ? null : lair.marks(chunk.getPos().x, chunk.getPos().z);
		List<BoundingBox> spared = marks == null ? List.of() : ours(chunk, structureManager);

		Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
		Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

		int x0 = chunk.getPos().getMinBlockX();
		int z0 = chunk.getPos().getMinBlockZ();
		// This is the section index of the dimension's bottom y. Column index y goes to section
		// firstSection + y/16 at local y%16; for example, index 37 lands two sections up at local
		// y 5.
		int firstSection = chunk.getSectionIndex(AbyssDimensions.MIN_Y);
		byte[] column = new byte[AbyssDimensions.HEIGHT];
		LevelChunkSection[] sections = chunk.getSections();
		// All sections are locked for the whole write and released in finally, so an exception
		// partway through a column still frees them.
		for (LevelChunkSection section : sections) {
			section.acquire();
		}
		try {
			for (int dx = 0; dx < 16; dx++) {
				for (int dz = 0; dz < 16; dz++) {
					// The same array is reused for all 256 columns, so the result relies on
					// column() writing every index.
					shape.column(x0 + dx, z0 + dz, column);
					if (marks != null && !spared(spared, x0 + dx, z0 + dz)) {
						BehemothTrailCarver.carve(marks, shape, x0 + dx, z0 + dz, column);
					}
					int top = -1;
					for (int y = 0; y < column.length; y++) {
						byte material = column[y];
						// Air bytes are not written, which also makes top the highest non-air
						// index.
						if (material == AbyssShape.AIR) {
							continue;
						}
						// The false argument skips per-call locking, which the acquire above
						// already covers.
						sections[firstSection + (y >> 4)].setBlockState(dx, y & 15, dz, palette[material], false);
						top = y;
					}
					// A column of all air leaves both heightmaps untouched. Heightmaps take
					// absolute y, so top index 1400 becomes y 760.
					if (top >= 0) {
						BlockState topState = palette[column[top]];
						oceanFloor.update(dx, AbyssDimensions.MIN_Y + top, dz, topState);
						worldSurface.update(dx, AbyssDimensions.MIN_Y + top, dz, topState);
					}
				}
			}
		} finally {
			for (LevelChunkSection section : sections) {
				section.release();
			}
		}
		return CompletableFuture.completedFuture(chunk);
	}

	/**
	 * Collects the bounding boxes of valid divinity structure starts referenced by this chunk
	 * whose top reaches the upper layer, each grown by SPARED_AROUND on every side.
	 */
	private static List<BoundingBox> ours(ChunkAccess chunk, StructureManager structureManager) {
		Registry<Structure> structures = structureManager.registryAccess().registryOrThrow(Registries.STRUCTURE);
		List<BoundingBox> boxes = new ArrayList<>();
		// Only the mod's own structures reaching into the upper layer are spared.
		for (StructureStart start : structureManager.startsForStructure(chunk.getPos(), structure -> {
			ResourceLocation key = structures.getKey(structure);
			return key != null && key.getNamespace().equals("divinity");
		})) {
			BoundingBox box = start.getBoundingBox();
			if (start.isValid() && box.maxY() >= AbyssDimensions.UPPER_LAYER_BOTTOM_Y) {
				boxes.add(box.inflatedBy(SPARED_AROUND));
			}
		}
		return boxes;
	}

	/**
	 * Only x and z are tested, so a spared column is left uncarved over its full height. Bounds
	 * are inclusive: an inflated box with minX 100 spares x=100 but not 99.
	 */
	private static boolean spared(List<BoundingBox> boxes, int x, int z) {
		for (BoundingBox box : boxes) {
			if (x >= box.minX() && x <= box.maxX() && z >= box.minZ() && z <= box.maxZ()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types heightmapType, LevelHeightAccessor heightAccessor, RandomState randomState) {
		// Adding one turns the top solid y into the first free y above it. The heightmap type is
		// ignored, so every type gets the same answer.
		return shape(randomState).groundHeight(x, z) + 1;
	}

	@Override
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
		// No trail carving happens here, so this column shows the plain shape even where a
		// generated chunk had a trail cut.
		byte[] column = new byte[AbyssDimensions.HEIGHT];
		shape(randomState).column(x, z, column);
		BlockState[] palette = states();
		BlockState[] result = new BlockState[AbyssDimensions.HEIGHT];
		for (int i = 0; i < column.length; i++) {
			result[i] = palette[column[i]];
		}
		return new NoiseColumn(AbyssDimensions.MIN_Y, result);
	}

	@Override
	public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
	}

	@Override
	public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
	}

	@Override
	public void spawnOriginalMobs(WorldGenRegion region) {
	}

	@Override
	public int getGenDepth() {
		return AbyssDimensions.HEIGHT;
	}

	@Override
	public int getSeaLevel() {
		// Sea level is set to the dimension's bottom y.
		return AbyssDimensions.MIN_Y;
	}

	@Override
	public int getMinY() {
		return AbyssDimensions.MIN_Y;
	}

	@Override
	public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
		// This is a fixed spawn y that does not depend on the sampled ground.
		return 769;
	}

	@Override
	public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {
		// Shows the shape's description at the cursor, plus both layer heights for the same
		// column.
		AbyssShape shape = shape(randomState);
		info.add("Abyss: " + shape.describe(pos.getX(), pos.getZ(), pos.getY()));
		info.add("Abyss plain: " + shape.groundHeight(pos.getX(), pos.getZ()) + " / floor of light: " + shape.depthsFloorHeight(pos.getX(), pos.getZ()));
	}
}
