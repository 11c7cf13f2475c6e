/*
 * Wraps one plan, its int parameters and a seed as a structure piece whose bounding box comes from
 * the plan's bounds for those parameters. Each postProcess call draws the whole plan again through
 * a Draft limited to the part of the box inside the given chunk, and writes elsewhere are dropped.
 * The tag constructor reads the three values back under the same keys addAdditionalSaveData
 * writes.
 */
package com.welnorex.divinity.worldgen.build;

import com.welnorex.divinity.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * One plan instance as a structure piece.
 *
 * {@link #postProcess} draws the plan instance clipped to the intersection of the piece's box and the chunk box.
 * Plan, parameters and seed round-trip through NBT.
 */
public final class AbyssPlanPiece extends StructurePiece {

    private final int plan;
    private final int[] params;
    private final long seed;

    public AbyssPlanPiece(int plan, int[] params, long seed) {
        // Genstep depth 0; the box is computed from the caller's array before the copy below.
        super(ModStructures.ABYSS_PLAN_PIECE.get(), 0, box(plan, params));
        this.plan = plan;
        // Copied so later changes to the caller's array cannot make the drawn geometry disagree
        // with the box.
        this.params = params.clone();
        this.seed = seed;
    }

    public AbyssPlanPiece(CompoundTag tag) {
        super(ModStructures.ABYSS_PLAN_PIECE.get(), tag);
        plan = tag.getInt("AbyssPlan");
        params = tag.getIntArray("AbyssParams");
        seed = tag.getLong("AbyssSeed");
    }

    private static BoundingBox box(int plan, int[] params) {
        int[] b = Plans.get(plan).bounds(params);
        // bounds returns min x, y, z then max x, y, z.
        return new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    /** The piece's plan code. */
    public int plan() {
        return plan;
    }

    /** The piece's plan parameters. */
    public int[] params() {
        return params.clone();
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("AbyssPlan", plan);
        tag.putIntArray("AbyssParams", params);
        tag.putLong("AbyssSeed", seed);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        BoundingBox own = getBoundingBox();
        // Intersection of the piece box and the chunk box; e.g. piece x 10..40 with chunk x 32..47
        // gives 32..40.
        int ax = Math.max(own.minX(), chunkBox.minX());
        int ay = Math.max(own.minY(), chunkBox.minY());
        int az = Math.max(own.minZ(), chunkBox.minZ());
        int bx = Math.min(own.maxX(), chunkBox.maxX());
        int by = Math.min(own.maxY(), chunkBox.maxY());
        int bz = Math.min(own.maxZ(), chunkBox.maxZ());
        if (ax > bx || ay > by || az > bz) {
            return;
        }
        // The same seed goes to the canvas and to Draft, whose hashes depend only on seed and
        // position, so cells on both sides of a chunk border get the same choices.
        Plans.get(plan).draw(new Draft(new WorldCanvas(level, new BoundingBox(ax, ay, az, bx, by, bz), seed), seed),
                params);
    }
}
