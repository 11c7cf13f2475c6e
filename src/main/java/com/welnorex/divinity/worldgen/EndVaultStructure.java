package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A vault room buried entirely in end stone, placed away from the main island.
 *
 * <p>The structure finds its own depth below the lowest surface around it and
 * only generates where the room and a margin of rock on every side are solid
 * end stone.
 */
public final class EndVaultStructure extends Structure {

    /**
     * The structure has no settings of its own beyond the common structure settings, so the codec
     * wraps only those.
     */
    public static final MapCodec<EndVaultStructure> CODEC = simpleCodec(EndVaultStructure::new);

    private static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("divinity", "endvault");

    /**
     * Template size in blocks. A base Y of 39 fills Y 39 to 54, since HEIGHT is 16.
     */
    private static final int WIDTH = 23, HEIGHT = 16, DEPTH = 23;
    /**
     * Offset from the room's corner to its middle block: (23 - 1) / 2 = 11, so the room spans
     * originX - 11 to originX + 11.
     */
    private static final int HALF = 11;
    /** Solid rock required above the roof. */
    private static final int TOP_COVER = 5;
    /** Solid rock required below the floor. */
    private static final int BOTTOM_COVER = 3;
    /**
     * Rock required on each horizontal side of the room, which makes the checked area 27 by 27
     * columns.
     */
    private static final int HORIZONTAL_COVER = 2;

    /** Radius around the world origin within which no vault is placed. */
    private static final int MAIN_ISLAND_EXCLUSION_RADIUS = 1024;
    /**
     * Kept as a long because the squared distance it is compared with overflows an int far from
     * the origin. 1024 squared is 1,048,576.
     */
    private static final long MAIN_ISLAND_EXCLUSION_RADIUS_SQR =
            (long) MAIN_ISLAND_EXCLUSION_RADIUS * MAIN_ISLAND_EXCLUSION_RADIUS;

    public EndVaultStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    /**
     * Rejects the chunk with an empty result when it is too near the main island or when no buried
     * spot fits. The piece is only built from the returned stub.
     */
    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        int originX = chunk.getMiddleBlockX();
        int originZ = chunk.getMiddleBlockZ();

        // Keep clear of the main island.
        if ((long) originX * originX + (long) originZ * originZ < MAIN_ISLAND_EXCLUSION_RADIUS_SQR) return Optional.empty();

        // The room's corner, so that the room is centred on the chunk's middle block.
        int minX = originX - HALF;
        int minZ = originZ - HALF;
        // Passes the room's corner, not the chunk's middle. The cover ring is added around that
        // corner inside the method.
        Optional<Integer> baseY = findFullyBuriedY(context, minX, minZ);
        if (baseY.isEmpty()) return Optional.empty();

        BlockPos origin = new BlockPos(minX, baseY.get(), minZ);
        // The rotation pivot is the room's middle column, so every rotation maps the 23 by 23
        // footprint onto the same square that was checked for end stone.
        Rotation rotation = Rotation.getRandom(context.random());

        return Optional.of(new Structure.GenerationStub(origin,
                builder -> builder.addPiece(new EndVaultPiece(context.structureTemplateManager(), origin, rotation))));
    }

    /** Finds a base Y that puts the room, with its cover margins on every side,
     * entirely in end stone below the lowest surface around it, or empty when
     * no such Y fits in the world's build height. */
    private static Optional<Integer> findFullyBuriedY(Structure.GenerationContext context, int originX, int originZ) {
        ChunkGenerator generator = context.chunkGenerator();
        // Starts at the largest int so the first sampled column always replaces it. The 27 by 27
        // loop always samples at least once.
        int minSurface = Integer.MAX_VALUE;
        int minX = originX - HORIZONTAL_COVER;
        int maxX = originX + WIDTH - 1 + HORIZONTAL_COVER;
        int minZ = originZ - HORIZONTAL_COVER;
        int maxZ = originZ + DEPTH - 1 + HORIZONTAL_COVER;

        // The lowest surface over the room and its halo decides how deep the room goes.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // The worldgen heightmap is read from noise, so no chunk has to exist yet. Over
                // empty void the value is the minimum build height, and the depth check below then
                // rejects the spot.
                int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(), context.randomState());
                minSurface = Math.min(minSurface, surface);
            }
        }

        // For example, a lowest surface of 60 gives 60 - 5 - 16 = 39. The surface value is one
        // above the top block, so the roof cover is Y 55 to 59.
        int baseY = minSurface - TOP_COVER - HEIGHT;
        // Three blocks of floor cover must fit at or above the minimum build height.
        int minAllowedY = context.heightAccessor().getMinBuildHeight() + BOTTOM_COVER;
        if (baseY < minAllowedY) return Optional.empty();

        int bottom = baseY - BOTTOM_COVER;
        int top = baseY + HEIGHT - 1 + TOP_COVER;
        if (top >= context.heightAccessor().getMaxBuildHeight()) return Optional.empty();

        // This second pass reads whole noise columns: 729 columns of 24 blocks each (3 below, 16
        // room, 5 above). The first air or other block rejects the spot.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                NoiseColumn column = generator.getBaseColumn(x, z,
                        context.heightAccessor(), context.randomState());
                for (int y = bottom; y <= top; y++) {
                    BlockState state = column.getBlock(y);
                    // Every block of the room and its cover must be end stone.
                    if (!state.is(Blocks.END_STONE)) {
                        return Optional.empty();
                    }
                }
            }
        }
        return Optional.of(baseY);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.END_VAULT.get();
    }

    public static final class EndVaultPiece extends TemplateStructurePiece {
        public EndVaultPiece(StructureTemplateManager manager, BlockPos origin, Rotation rotation) {
            super(ModStructures.END_VAULT_PIECE.get(), 0, manager,
                    TEMPLATE, TEMPLATE.toString(), makeSettings(rotation), origin);
        }

        /**
         * Rebuilds the settings from the saved rotation. The key must match the one written in
         * addAdditionalSaveData, because Rotation.valueOf throws on any other name.
         */
        public EndVaultPiece(StructureTemplateManager manager, CompoundTag tag) {
            super(ModStructures.END_VAULT_PIECE.get(), tag, manager,
                    settings -> makeSettings(Rotation.valueOf(tag.getString("Rot"))));
        }

        /**
         * Loading must produce the same settings as generation, or a reloaded piece would be
         * placed and bounded differently. Structure blocks in the template are stripped and its
         * entities skipped.
         */
        private static StructurePlaceSettings makeSettings(Rotation rotation) {
            return new StructurePlaceSettings()
                    .setRotation(rotation)
                    // Rotate about the room's centre column.
                    .setRotationPivot(new BlockPos(HALF, 0, HALF))
                    .setMirror(Mirror.NONE)
                    .setIgnoreEntities(true)
                    .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            super.addAdditionalSaveData(context, tag);
            // Only the rotation is saved. The other settings are fixed in makeSettings.
            tag.putString("Rot", placeSettings.getRotation().name());
        }

        @Override
        protected void handleDataMarker(String markerName, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
            // Data markers are ignored.
        }
    }
}
