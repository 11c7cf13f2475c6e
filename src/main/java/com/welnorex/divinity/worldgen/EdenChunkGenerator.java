/*
 * Generates Eden as noise-based terrain whose noise range is rebuilt to start at Y -208 with a
 * height of 512. The original settings holder is kept so the codec writes the settings it was
 * given. Once the noise fill finishes, rare giant mountains are stamped in as stone columns. After
 * the surface rules run, submerged and coastal columns get sand and mountain tops get stone and
 * snow caps. Both passes rebuild the same mountain from the world's RandomState and the chunk's
 * 4096-block cell, so they agree without shared state.
 */
package com.welnorex.divinity.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Noise-based generator for Eden: the given noise settings resized to Eden's vertical range,
 * plus rare giant mountains and sandy finishing of submerged and coastal columns.
 */
public final class EdenChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * The getter returns sourceSettings rather than the adapted settings, so decoding the written
     * data runs adaptSettings again and rebuilds the same generator.
     */
    public static final MapCodec<EdenChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(generator -> generator.sourceSettings)
    ).apply(instance, instance.stable(EdenChunkGenerator::new)));

    /**
     * Names the positional random factory taken from the RandomState, so mountain placement
     * depends on that state and the cell coordinates.
     */
    private static final ResourceLocation TERRAIN_RANDOM =
            ResourceLocation.fromNamespaceAndPath("divinity", "eden_giant_mountains");
    private static final int MOUNTAIN_CELL_SIZE = 4096;
    /**
     * Mountain-chunk columns whose ocean-floor top is at or above this Y get bare stone finishing;
     * at or above SNOW_START_Y they get a snow cap instead.
     */
    private static final int ROCKY_MOUNTAIN_Y = 300;
    private static final int SNOW_START_Y = 740;
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState SAND = Blocks.SAND.defaultBlockState();
    private static final BlockState SNOW_BLOCK = Blocks.SNOW_BLOCK.defaultBlockState();
    private final Holder<NoiseGeneratorSettings> sourceSettings;

    public EdenChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> sourceSettings) {
        // The adapted settings are wrapped in a direct holder before super runs, which is why
        // adaptSettings must be static.
        super(biomeSource, Holder.direct(adaptSettings(sourceSettings.value())));
        this.sourceSettings = sourceSettings;
    }

    /**
     * Copies the given settings, replacing only the noise range with Eden's minimum Y and height.
     */
    private static NoiseGeneratorSettings adaptSettings(NoiseGeneratorSettings vanilla) {
        NoiseSettings baseNoise = vanilla.noiseSettings();
        // The new range runs from Y -208 to Y 303; the horizontal and vertical sampling sizes are
        // copied unchanged.
        NoiseSettings edenNoise = NoiseSettings.create(
                -208,
                512,
                baseNoise.noiseSizeHorizontal(),
                baseNoise.noiseSizeVertical()
        );

        return new NoiseGeneratorSettings(
                edenNoise,
                vanilla.defaultBlock(),
                vanilla.defaultFluid(),
                vanilla.noiseRouter(),
                vanilla.surfaceRule(),
                vanilla.spawnTarget(),
                vanilla.seaLevel(),
                vanilla.disableMobGeneration(),
                vanilla.aquifersEnabled(),
                vanilla.oreVeinsEnabled(),
                vanilla.useLegacyRandomSource()
        );
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        // Mountains are added after the parent's asynchronous fill completes and before surface
        // building, so the surface rules and the finishing pass both see the mountain stone.
        return super.fillFromNoise(blender, randomState, structureManager, chunk).thenApply(generated -> {
            addRareGiantMountains(generated, randomState);
            return generated;
        });
    }

    @Override
    public void buildSurface(
            WorldGenRegion region,
            StructureManager structureManager,
            RandomState randomState,
            ChunkAccess chunk
    ) {
        super.buildSurface(region, structureManager, randomState, chunk);
        applyEdenSurfaceFinishing(chunk, randomState);
    }

    private static void addRareGiantMountains(ChunkAccess chunk, RandomState randomState) {
        int minBlockX = chunk.getPos().getMinBlockX();
        int minBlockZ = chunk.getPos().getMinBlockZ();
        MountainCell cell = mountainCellForChunk(minBlockX, minBlockZ, randomState);
        if (!cell.enabled() || !mountainIntersectsChunk(cell, minBlockX, minBlockZ)) {
            return;
        }

        // Writes go straight to sections, which skips heightmap upkeep, so both worldgen
        // heightmaps are raised by hand after each column.
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        LevelChunkSection[] sections = chunk.getSections();
        // Each section is acquired once for the whole pass and released in the finally block even
        // if a write throws. fillStoneColumnFast writes without locking and relies on this.
        for (LevelChunkSection section : sections) {
            section.acquire();
        }

        try {
            for (int localX = 0; localX < 16; localX++) {
                int worldX = minBlockX + localX;
                for (int localZ = 0; localZ < 16; localZ++) {
                    int worldZ = minBlockZ + localZ;
                    double contribution = mountainHeightContribution(worldX, worldZ, cell);
                    if (contribution < 1.0D) {
                        continue;
                    }

                    // Example: an ocean floor top of 80 and a contribution of 500.4 give targetY
                    // 580, and stone fills Y 81 to 580; no column rises above Y 1017.
                    int baseTop = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ) - 1;
                    baseTop = Math.max(baseTop, -207);
                    int targetY = Math.min(1017, baseTop + (int) Math.round(contribution));
                    if (targetY <= baseTop) {
                        continue;
                    }

                    fillStoneColumnFast(chunk, localX, localZ, baseTop + 1, targetY);
                    worldSurface.update(localX, targetY, localZ, STONE);
                    oceanFloor.update(localX, targetY, localZ, STONE);
                }
            }
        } finally {
            for (LevelChunkSection section : sections) {
                section.release();
            }
        }
    }

    /**
     * Fills startY to endY inclusive, one section at a time. For Y 81 to 100, section (81 + 208)
     * >> 4 = 18 is filled up to its top at Y 95, then section 19 from Y 96 to 100. Because -208 is
     * a multiple of 16, y & 15 gives the in-section Y for negative heights too.
     */
    private static void fillStoneColumnFast(ChunkAccess chunk, int localX, int localZ, int startY, int endY) {
        int y = startY;
        while (y <= endY) {
            // Section index relative to Eden's minimum Y of -208
            int sectionIndex = (y + 208) >> 4;
            LevelChunkSection section = chunk.getSection(sectionIndex);
            int sectionTopY = Math.floorDiv(y, 16) * 16 + 15;
            int stopY = Math.min(endY, sectionTopY);
            while (y <= stopY) {
                section.setBlockState(localX, y & 15, localZ, STONE, false);
                y++;
            }
        }
    }

    /**
     * Gives submerged and coastal columns a sandy shelf in place of stone, dirt, grass, gravel or
     * clay, and leaves giant-mountain surfaces as bare stone below their snow caps.
     */
    private static void applyEdenSurfaceFinishing(ChunkAccess chunk, RandomState randomState) {
        int minBlockX = chunk.getPos().getMinBlockX();
        int minBlockZ = chunk.getPos().getMinBlockZ();
        MountainCell cell = mountainCellForChunk(minBlockX, minBlockZ, randomState);
        boolean mountainChunk = cell.enabled() && mountainIntersectsChunk(cell, minBlockX, minBlockZ);
        // Sea level here is the fixed value 63, not the one in the noise settings.
        int seaLevel = 63;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int localX = 0; localX < 16; localX++) {
            int worldX = minBlockX + localX;
            for (int localZ = 0; localZ < 16; localZ++) {
                int worldZ = minBlockZ + localZ;
                int worldTop = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, localX, localZ) - 1;
                int floorTop = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ) - 1;

                // A floor top of 64 counts as coastal even when the world surface stands at 70,
                // because the floor test allows one block above sea level.
                boolean submerged = worldTop <= seaLevel || floorTop <= seaLevel + 1;
                if (submerged) {
                    // Up to four blocks are checked, from the lower of the two tops downward, and
                    // only the listed natural blocks turn to sand.
                    int topSolid = Math.min(floorTop, worldTop);
                    for (int depth = 0; depth < 4; depth++) {
                        int y = topSolid - depth;
                        // Never writes at or below Y -208.
                        if (y <= -208) {
                            break;
                        }
                        pos.set(worldX, y, worldZ);
                        BlockState current = chunk.getBlockState(pos);
                        if (current.is(Blocks.STONE) || current.is(Blocks.DEEPSLATE)
                                || current.is(Blocks.DIRT) || current.is(Blocks.GRASS_BLOCK)
                                || current.is(Blocks.GRAVEL) || current.is(Blocks.CLAY)) {
                            chunk.setBlockState(pos, SAND, false);
                        }
                    }
                }

                if (mountainChunk && floorTop >= ROCKY_MOUNTAIN_Y) {
                    double contribution = mountainHeightContribution(worldX, worldZ, cell);
                    if (contribution <= 0.0D) {
                        continue;
                    }

                    int topSolid = floorTop;
                    // At or above Y 740 the top becomes snow over three stone; lower peaks get
                    // five stone blocks. Either way the blocks are overwritten whatever they were.
                    if (topSolid >= SNOW_START_Y) {
                        pos.set(worldX, topSolid, worldZ);
                        chunk.setBlockState(pos, SNOW_BLOCK, false);
                        for (int depth = 1; depth <= 3; depth++) {
                            pos.set(worldX, topSolid - depth, worldZ);
                            chunk.setBlockState(pos, STONE, false);
                        }
                    } else {
                        for (int depth = 0; depth <= 4; depth++) {
                            pos.set(worldX, topSolid - depth, worldZ);
                            chunk.setBlockState(pos, STONE, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the cell from block coordinates with floorDiv, so block -16 falls in cell -1. The
     * random source is seeded from the cell and the same five values are drawn in the same order
     * on each call, so repeated calls give the same cell. Centres fall 900 to 3195 blocks into the
     * cell and radii are 360 to 540. Every mountain disc therefore stays inside its own cell, and
     * checking only the chunk's cell is enough.
     */
    private static MountainCell mountainCellForChunk(int minBlockX, int minBlockZ, RandomState randomState) {
        int cellX = Math.floorDiv(minBlockX, MOUNTAIN_CELL_SIZE);
        int cellZ = Math.floorDiv(minBlockZ, MOUNTAIN_CELL_SIZE);
        PositionalRandomFactory randomFactory = randomState.getOrCreateRandomFactory(TERRAIN_RANDOM);
        RandomSource random = randomFactory.at(cellX * 43 + 7, 20_001, cellZ * 47 + 13);

        boolean enabled = random.nextInt(100) < 18;
        int centerX = cellX * MOUNTAIN_CELL_SIZE + 900 + random.nextInt(MOUNTAIN_CELL_SIZE - 1800);
        int centerZ = cellZ * MOUNTAIN_CELL_SIZE + 900 + random.nextInt(MOUNTAIN_CELL_SIZE - 1800);
        int radius = 360 + random.nextInt(181);
        int height = 780 + random.nextInt(151);
        return new MountainCell(enabled, centerX, centerZ, radius, height);
    }

    /** Returns whether the deterministic Eden giant-mountain terrain can intersect this X/Z area. */
    public static boolean giantMountainIntersectsArea(int centerX, int centerZ, int areaRadius, RandomState randomState) {
        // Checks every cell touched by the square around the area, passing cell corners as block
        // coordinates so mountainCellForChunk can be reused. Distances use long arithmetic, and
        // circles that only touch do not count.
        int minCellX = Math.floorDiv(centerX - areaRadius, MOUNTAIN_CELL_SIZE);
        int maxCellX = Math.floorDiv(centerX + areaRadius, MOUNTAIN_CELL_SIZE);
        int minCellZ = Math.floorDiv(centerZ - areaRadius, MOUNTAIN_CELL_SIZE);
        int maxCellZ = Math.floorDiv(centerZ + areaRadius, MOUNTAIN_CELL_SIZE);
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                MountainCell cell = mountainCellForChunk(cellX * MOUNTAIN_CELL_SIZE, cellZ * MOUNTAIN_CELL_SIZE, randomState);
                if (!cell.enabled()) {
                    continue;
                }
                long dx = (long) centerX - cell.centerX();
                long dz = (long) centerZ - cell.centerZ();
                long combinedRadius = (long) areaRadius + cell.radius();
                if (dx * dx + dz * dz < combinedRadius * combinedRadius) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean mountainIntersectsChunk(MountainCell cell, int minBlockX, int minBlockZ) {
        int maxBlockX = minBlockX + 15;
        int maxBlockZ = minBlockZ + 15;
        // Clamping the centre into the chunk's 16 by 16 box gives the chunk block nearest the
        // centre; the strict comparison leaves out a chunk whose nearest block lies exactly on the
        // rim.
        int nearestX = Math.max(minBlockX, Math.min(cell.centerX(), maxBlockX));
        int nearestZ = Math.max(minBlockZ, Math.min(cell.centerZ(), maxBlockZ));
        long dx = (long) cell.centerX() - nearestX;
        long dz = (long) cell.centerZ() - nearestZ;
        long radiusSquared = (long) cell.radius() * cell.radius();
        return dx * dx + dz * dz < radiusSquared;
    }

    /**
     * t runs from 1 at the centre to 0 at the rim, and the smoothstep value is multiplied by t
     * once more. At half the radius, t = 0.5 gives 0.5 * 0.5 = 0.25, so a mountain 800 high adds
     * 200 blocks there. At the centre it adds the full height.
     */
    private static double mountainHeightContribution(int x, int z, MountainCell cell) {
        double dx = x - cell.centerX();
        double dz = z - cell.centerZ();
        double distanceSquared = dx * dx + dz * dz;
        double radiusSquared = (double) cell.radius() * cell.radius();
        if (distanceSquared >= radiusSquared) {
            return 0.0D;
        }

        double t = 1.0D - (Math.sqrt(distanceSquared) / cell.radius());
        double smoothProfile = t * t * (3.0D - 2.0D * t);
        double optimizedProfile = smoothProfile * t;
        return optimizedProfile * cell.height();
    }

    private record MountainCell(boolean enabled, int centerX, int centerZ, int radius, int height) {
    }
}
