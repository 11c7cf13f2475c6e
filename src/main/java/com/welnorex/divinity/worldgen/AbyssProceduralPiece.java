package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * One procedurally built abyss site: a sunken memory garden, a vivarium sponge with a helix
 * stair, or a small room.
 *
 * postProcess writes only the blocks that fall inside the chunk being generated, so a piece
 * that spans a chunk border is drawn chunk by chunk. The block choices depend only on the
 * piece's own seed and position, so every chunk draws its share the same way.
 */
public final class AbyssProceduralPiece extends StructurePiece {

    /**
     * Kind codes stored in the piece's tag. Any value other than MEMORY or VIVARIUM is built and
     * boxed as ROOM.
     */
    public static final int MEMORY = 0;
    public static final int VIVARIUM = 1;
    public static final int ROOM = 2;

    /** Half-size of the memory footprint in blocks. */
    public static final int MEMORY_HALF = 15;
    /**
     * The lawn floor sits at oy - 6, so the rim's brick cap at oy stands six blocks above it.
     */
    public static final int MEMORY_DEPTH = 6;

    /** Half-size of the vivarium sponge in blocks; the sponge is 27 blocks across. */
    public static final int VIVARIUM_HALF = 13;

    /** Half-size of a single utility room in blocks. */
    public static final int ROOM_HALF = 4;

    /**
     * These resolve to the "divinity" namespace, for example divinity:chests/abyss_room.
     */
    private static final ResourceKey<LootTable> SPHERE_LOOT =
            loot("chests/abyss_monster_sphere");
    private static final ResourceKey<LootTable> MEMORY_LOOT =
            loot("chests/abyss_memory");
    private static final ResourceKey<LootTable> ROOM_LOOT =
            loot("chests/abyss_room");

    private final int kind;
    private final int ox;
    private final int oy;
    private final int oz;
    private final long seed;
    private final int lift;

    /**
     * liftOf runs twice because super needs the box before the fields are set. It is a pure
     * function of kind and seed, so the box and the field always agree.
     */
    public AbyssProceduralPiece(int kind, int ox, int oy, int oz, long seed) {
        super(ModStructures.ABYSS_PROCEDURAL_PIECE.get(), 0,
                box(kind, ox, oy, oz, liftOf(kind, seed)));
        this.kind = kind;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.seed = seed;
        this.lift = liftOf(kind, seed);
    }

    /**
     * The bounding box comes from the tag through super, not from box(), and lift is read back
     * rather than recomputed.
     */
    public AbyssProceduralPiece(CompoundTag tag) {
        super(ModStructures.ABYSS_PROCEDURAL_PIECE.get(), tag);
        this.kind = tag.getInt("AbyssKind");
        this.ox = tag.getInt("AbyssX");
        this.oy = tag.getInt("AbyssY");
        this.oz = tag.getInt("AbyssZ");
        this.seed = tag.getLong("AbyssSeed");
        this.lift = tag.getInt("AbyssLift");
    }

    private static ResourceKey<LootTable> loot(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("divinity", path));
    }

    /**
     * Only the vivarium is lifted, by 14 to 24 blocks. For example, if (seed >>> 13) mod 11 is 3,
     * the lift is 17.
     */
    private static int liftOf(int kind, long seed) {
        return kind == VIVARIUM ? 14 + Math.floorMod(seed >>> 13, 11) : 0;
    }

    /**
     * Each box must enclose every block its builder can write, because postProcess clips all
     * writes to the chunk, not to this box.
     */
    private static BoundingBox box(int kind, int ox, int oy, int oz, int lift) {
        return switch (kind) {
            // One block of slack beyond the rim wall.
            case MEMORY -> new BoundingBox(ox - MEMORY_HALF - 1, oy - MEMORY_DEPTH - 5, oz - MEMORY_HALF - 1,
                    ox + MEMORY_HALF + 1, oy + 14, oz + MEMORY_HALF + 1);
            // The extra 13 blocks of z cover the helix stair south of the sponge, whose outer ring
            // reaches oz + 23.
            case VIVARIUM -> new BoundingBox(ox - VIVARIUM_HALF, oy, oz - VIVARIUM_HALF,
                    ox + VIVARIUM_HALF, oy + lift + 27, oz + VIVARIUM_HALF + 13);
            // Z runs one further south than north so the box takes in the lamp outside the door at
            // oz + 6.
            default -> new BoundingBox(ox - ROOM_HALF - 2, oy - 1, oz - ROOM_HALF - 2,
                    ox + ROOM_HALF + 2, oy + 8, oz + ROOM_HALF + 3);
        };
    }

    /**
     * Keys must match the tag constructor exactly. A renamed key reads back as 0 on reload.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("AbyssKind", kind);
        tag.putInt("AbyssX", ox);
        tag.putInt("AbyssY", oy);
        tag.putInt("AbyssZ", oz);
        tag.putLong("AbyssSeed", seed);
        tag.putInt("AbyssLift", lift);
    }

    /**
     * The random argument is unused. Every choice comes from seed and block position, so each
     * chunk draws its share identically.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        Writer w = new Writer(level, chunkBox);
        switch (kind) {
            case MEMORY -> memory(w);
            case VIVARIUM -> vivarium(w);
            default -> room(w);
        }
    }

    /**
     * Clips every write to one chunk's box, so no call reaches into a neighbouring chunk.
     */
    private static final class Writer {
        private final WorldGenLevel level;
        private final BoundingBox box;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        Writer(WorldGenLevel level, BoundingBox box) {
            this.level = level;
            this.box = box;
        }

        boolean inside(int x, int y, int z) {
            return box.isInside(x, y, z);
        }

        /**
         * Flag 2 sends the change to clients without neighbour updates, so water and lava placed
         * here do not trigger updates while generating.
         */
        void set(int x, int y, int z, BlockState state) {
            if (box.isInside(x, y, z)) {
                level.setBlock(cursor.set(x, y, z), state, 2);
            }
        }

        /**
         * The range is intersected with the box. When it misses the box, a loop bound ends up
         * above its start and nothing is written.
         */
        void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
            int ax = Math.max(Math.min(x0, x1), box.minX());
            int bx = Math.min(Math.max(x0, x1), box.maxX());
            int ay = Math.max(Math.min(y0, y1), box.minY());
            int by = Math.min(Math.max(y0, y1), box.maxY());
            int az = Math.max(Math.min(z0, z1), box.minZ());
            int bz = Math.min(Math.max(z0, z1), box.maxZ());
            for (int x = ax; x <= bx; x++) {
                for (int z = az; z <= bz; z++) {
                    for (int y = ay; y <= by; y++) {
                        level.setBlock(cursor.set(x, y, z), state, 2);
                    }
                }
            }
        }

        /**
         * The loot seed mixes the caller's seed with the position, so two chests built from one
         * seed still roll differently.
         */
        void chest(int x, int y, int z, Direction facing, ResourceKey<LootTable> table, long seed) {
            if (!box.isInside(x, y, z)) {
                return;
            }
            BlockPos pos = new BlockPos(x, y, z);
            level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), 2);
            RandomizableContainer.setBlockEntityLootTable(level, RandomSource.create(seed ^ pos.asLong()), pos, table);
        }

        void spawner(int x, int y, int z, EntityType<?> type) {
            if (!box.isInside(x, y, z)) {
                return;
            }
            BlockPos pos = new BlockPos(x, y, z);
            level.setBlock(pos, Blocks.SPAWNER.defaultBlockState(), 2);
            if (level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawner) {
                spawner.setEntityId(type, level.getRandom());
            }
        }

        /**
         * Spawned only when its block is inside this chunk's box. Each position belongs to one
         * chunk, so each mob is added once. It is made persistent so it does not despawn.
         */
        void creature(EntityType<? extends Mob> type, int x, int y, int z, float yaw) {
            if (!box.isInside(x, y, z)) {
                return;
            }
            Mob mob = type.create(level.getLevel());
            if (mob == null) {
                return;
            }
            BlockPos pos = new BlockPos(x, y, z);
            mob.moveTo(x + 0.5, y, z + 0.5, yaw, 0);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.STRUCTURE, null);
            mob.setPersistenceRequired();
            level.addFreshEntityWithPassengers(mob);
        }
    }

    private static BlockState smooth() {
        return ModBlocks.SMOOTH_BEDROCK.get().defaultBlockState();
    }

    private static BlockState brick() {
        return ModBlocks.BEDROCK_BRICK.get().defaultBlockState();
    }

    private static BlockState tiles() {
        return ModBlocks.BEDROCK_TILES.get().defaultBlockState();
    }

    private static BlockState pillar() {
        return ModBlocks.BEDROCK_PILLAR.get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    }

    private static BlockState glimmer() {
        return ModBlocks.GLIMMERING_BEDROCK.get().defaultBlockState();
    }

    private static BlockState slab() {
        return ModBlocks.SMOOTH_BEDROCK_SLAB.get().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
    }

    private static BlockState stairs(Direction facing) {
        return ModBlocks.SMOOTH_BEDROCK_STAIRS.get().defaultBlockState()
                .setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, Half.BOTTOM);
    }

    /** A freestanding bedrock lamp: a pillar under a glowing head, capped with a slab. */
    private static void lamp(Writer w, int x, int y, int z) {
        w.fill(x, y, z, x, y + 2, z, pillar());
        w.set(x, y + 3, z, glimmer());
        w.set(x, y + 4, z, slab());
    }

    /**
     * Deterministic per-block noise in [0, 1). Pure function of the piece seed and the block, so
     * it gives the same answer in every chunk that touches a piece.
     */
    private double noise(int x, int y, int z, int salt) {
        // The salt keeps independent uses (3, 5, 7, 11, 17) from sharing a value at the same
        // block.
        long v = seed ^ (long) x * -7046_029_254_386_353_131L
                ^ (long) y * -4417_276_706_812_531_889L
                ^ (long) z * 1609_5879_293_928_391_61L
                ^ salt;
        v = (v ^ (v >>> 30)) * -4658_895_280_553_007_687L;
        v = (v ^ (v >>> 27)) * -7723_592_293_110_705_685L;
        v ^= v >>> 31;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (v >>> 11) * 0x1.0p-53;
    }

    /** Height of the lawn's mound around (-4, -4), up to three blocks. */
    private static int hill(int dx, int dz) {
        // The mound has radius 8. At (-4, -4) hd = 0 gives 3; at (0, -4) hd = 0.5 gives
        // round(2.25) = 2; from hd >= 1 it is flat.
        double hd = Math.sqrt((dx + 4) * (dx + 4) + (dz + 4) * (dz + 4)) / 8.0;
        return hd < 1.0 ? (int) Math.round(3.0 * (1.0 - hd * hd)) : 0;
    }

    private void memory(Writer w) {
        int r = MEMORY_HALF;
        int floor = oy - MEMORY_DEPTH;

        // A square pit: a bedrock rim wall around a carved-out lawn.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int x = ox + dx;
                int z = oz + dz;
                // Chebyshev distance, so the wall is a square ring at |dx| or |dz| = 15.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                if (ring == r) {
                    w.fill(x, floor - 4, z, x, oy - 1, z, smooth());
                    w.set(x, oy, z, brick());
                    continue;
                }
                // A bedrock layer under the lawn.
                w.fill(x, floor - 4, z, x, floor - 4, z, smooth());
                // Air above the lawn.
                w.fill(x, floor + 1, z, x, oy, z, Blocks.AIR.defaultBlockState());
                // Dirt with a grass top, raised into a mound.
                int hill = hill(dx, dz);
                // Dirt and grass come after the air fill, which reaches down to floor + 1. The
                // other order would carve the mound, which rises up to floor + 3.
                w.fill(x, floor - 3, z, x, floor - 1 + hill, z, Blocks.DIRT.defaultBlockState());
                w.set(x, floor + hill, z, Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }

        // A clay-lined pond south-east of the centre, ringed with sugar cane.
        for (int dx = 1; dx <= 9; dx++) {
            for (int dz = 1; dz <= 7; dz++) {
                // An ellipse centred at (5, 4) with semi-axes of about 3.5 in x and 2.4 in z.
                // Below e = 0.45 the water is two deep; the 1 to 1.5 band is the cane rim.
                double e = ((dx - 5.0) * (dx - 5.0)) / 12.0 + ((dz - 4.0) * (dz - 4.0)) / 6.0;
                int x = ox + dx;
                int z = oz + dz;
                if (e <= 1.0) {
                    w.set(x, floor - 2, z, Blocks.CLAY.defaultBlockState());
                    w.set(x, floor - 1, z, e < 0.45 ? Blocks.WATER.defaultBlockState() : Blocks.DIRT.defaultBlockState());
                    w.set(x, floor, z, Blocks.WATER.defaultBlockState());
                } else if (e <= 1.5 && noise(x, floor, z, 7) < 0.4) {
                    w.set(x, floor + 1, z, Blocks.SUGAR_CANE.defaultBlockState());
                }
            }
        }

        // A small mound of stone and ore in the north-east corner.
        for (int dx = 7; dx <= 13; dx++) {
            for (int dz = -13; dz <= -7; dz++) {
                double d = Math.sqrt((dx - 11) * (dx - 11) + (dz + 11) * (dz + 11));
                // A cone: d = 0 gives 3 blocks, d = 1 gives 2, d = 2 gives 1, and from about d =
                // 2.9 nothing.
                int depth = (int) Math.round(3.4 - d);
                int x = ox + dx;
                int z = oz + dz;
                for (int y = floor; y < floor + depth; y++) {
                    double ore = noise(x, y, z, 11);
                    // Roughly 22% coal, 10% iron, 6% copper, 22% cobblestone and 40% stone.
                    BlockState wall = ore < 0.22 ? Blocks.COAL_ORE.defaultBlockState()
                            : ore < 0.32 ? Blocks.IRON_ORE.defaultBlockState()
                            : ore < 0.38 ? Blocks.COPPER_ORE.defaultBlockState()
                            : ore < 0.60 ? Blocks.COBBLESTONE.defaultBlockState()
                            : Blocks.STONE.defaultBlockState();
                    w.set(x, y, z, wall);
                }
            }
        }

        // A bedrock platform in the south-east corner with a single lava block in a brick rim.
        int lx = ox + 12;
        int lz = oz + 12;
        for (int dx = 8; dx <= 14; dx++) {
            for (int dz = 8; dz <= 14; dz++) {
                w.set(ox + dx, floor, oz + dz, smooth());
            }
        }
        w.fill(lx - 1, floor, lz - 1, lx + 1, floor, lz + 1, brick());
        w.fill(lx - 1, floor - 1, lz - 1, lx + 1, floor - 1, lz + 1, smooth());
        // Written after the brick fill, so the centre of the 3x3 rim becomes lava over the smooth
        // layer below.
        w.set(lx, floor, lz, Blocks.LAVA.defaultBlockState());


        // Flowers, ferns and grass over the lawn, clear of the lava platform, the ore mound, the
        // foot of the stair, the oak trunk and the pond.
        for (int dx = -r + 1; dx <= r - 1; dx++) {
            for (int dz = -r + 1; dz <= r - 1; dz++) {
                // The lava platform in the south-east corner.
                if (dx >= 6 && dz >= 6) {
                    continue;
                }
                // The ore mound in the north-east corner.
                if (dx >= 6 && dz <= -6) {
                    continue;
                }
                // The foot of the south stair.
                if (dz >= r - 6 - 2 && Math.abs(dx) <= 2) {
                    continue;
                }
                // The oak trunk and the 3x3 around it.
                if (Math.max(Math.abs(dx + 4), Math.abs(dz + 4)) <= 1) {
                    continue;
                }
                // Wider than the cane band (e <= 1.5), so plants never land beside the cane.
                if (((dx - 5.0) * (dx - 5.0)) / 12.0 + ((dz - 4.0) * (dz - 4.0)) / 6.0 <= 1.7) {
                    continue;
                }
                int x = ox + dx;
                int z = oz + dz;
                int y = floor + hill(dx, dz) + 1;
                double roll = noise(x, y, z, 3);
                // About 5% flowers, 3% ferns, 22% short grass, 70% bare.
                if (roll < 0.05) {
                    // The value 6 can never be reached, so the index is 0 to 5 and default covers
                    // 5.
                    BlockState flower = switch ((int) (noise(x, y, z, 5) * 6)) {
                        case 0 -> Blocks.POPPY.defaultBlockState();
                        case 1 -> Blocks.DANDELION.defaultBlockState();
                        case 2 -> Blocks.CORNFLOWER.defaultBlockState();
                        case 3 -> Blocks.OXEYE_DAISY.defaultBlockState();
                        case 4 -> Blocks.AZURE_BLUET.defaultBlockState();
                        default -> Blocks.LILY_OF_THE_VALLEY.defaultBlockState();
                    };
                    w.set(x, y, z, flower);
                } else if (roll < 0.08) {
                    w.set(x, y, z, Blocks.FERN.defaultBlockState());
                } else if (roll < 0.30) {
                    w.set(x, y, z, Blocks.SHORT_GRASS.defaultBlockState());
                }
            }
        }

        // A three-wide stair from the south rim down to the lawn, solid below and open above.
        for (int k = 0; (k <= 6); k++) {
            // Step k sits at height oy - k. At k = 6 that is the floor, so the last step is a full
            // block flush with the lawn.
            int z = oz + r - k;
            for (int dx = -1; dx <= 1; dx++) {
                int x = ox + dx;
                w.fill(x, floor - 3, z, x, oy - k - 1, z, smooth());
                // The stairs face south, so the climb runs south toward the rim. At k = 0 this
                // replaces the rim's brick cap.
                w.set(x, oy - k, z, k == 6 ? smooth() : stairs(Direction.SOUTH));
                w.fill(x, oy - k + 1, z, x, oy + 3, z, Blocks.AIR.defaultBlockState());
            }
        }

        // Glimmering bedrock set into the lawn, with the block above cleared.
        int[][] crowns = {{-11, -4}, {3, -3}, {-4, 4}, {-4, -12}, {-10, 9}};
        // Placed after the plants, so the air above each crown clears any plant there.
        for (int[] crown : crowns) {
            w.set(ox + crown[0], floor + hill(crown[0], crown[1]), oz + crown[1], glimmer());
            w.set(ox + crown[0], floor + hill(crown[0], crown[1]) + 1, oz + crown[1], Blocks.AIR.defaultBlockState());
        }

        // Lampposts near the corners, a row of steps south of the pond and a chest against the
        // west wall.
        lamp(w, ox - r + 2, floor + 1, oz - r + 2);
        lamp(w, ox + r - 2, floor + 1, oz - r + 2);
        lamp(w, ox - r + 2, floor + 1, oz + r - 2);
        lamp(w, ox + r - 6, floor + 1, oz + r - 2);
        for (int dx = 3; dx <= 5; dx++) {
            w.set(ox + dx, floor + 1, oz + 10, stairs(Direction.SOUTH));
        }
        // Just inside the west rim, facing east into the lawn.
        w.chest(ox - r + 1, floor + 1, oz + 3, Direction.EAST, MEMORY_LOOT, seed);

        // An oak on the mound and livestock on the lawn.
        oak(w, ox - 4, floor + hill(-4, -4) + 1, oz - 4);
        w.creature(EntityType.SHEEP, ox - 1, floor + hill(-1, 1) + 1, oz + 1, 30);
        w.creature(EntityType.SHEEP, ox - 8, floor + hill(-8, -1) + 1, oz - 1, 200);
        w.creature(EntityType.COW, ox + 2, floor + hill(2, -7) + 1, oz - 7, 90);
        w.creature(EntityType.CHICKEN, ox - 9, floor + hill(-9, 6) + 1, oz + 6, 0);
        w.creature(EntityType.CHICKEN, ox - 6, floor + hill(-6, 8) + 1, oz + 8, 140);
    }

    private void oak(Writer w, int x, int y, int z) {
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        // Persistent so the leaves do not decay, since no log is tracked as holding them.
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        int trunk = 6;
        // Jittered leaf blobs.
        for (int dy = -1; dy <= 3; dy++) {
            int radius = dy <= 0 ? 3 : dy == 1 ? 3 : dy == 2 ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz + (dy > 1 ? dy * 0.6 : 0));
                    if (d > radius + 0.35) {
                        continue;
                    }
                    boolean corner = Math.abs(dx) == radius && Math.abs(dz) == radius;
                    if (corner && noise(x + dx, y + dy, z + dz, 17) < 0.6) {
                        continue;
                    }
                    // Layers run from y + 3 to y + 7. They are drawn before the trunk, so where
                    // they overlap the logs overwrite the leaves.
                    w.set(x + dx, y + trunk - 2 + dy, z + dz, leaves);
                }
            }
        }
        // The trunk with two sideways branch logs, rooted in dirt.
        w.fill(x, y, z, x, y + trunk - 1, z, log);
        w.set(x + 1, y + 3, z, Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        w.set(x, y + 4, z - 1, Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        // Replaces the grass under the trunk.
        w.set(x, y - 1, z, Blocks.DIRT.defaultBlockState());
    }

    private void vivarium(Writer w) {
        // The sponge floats lift blocks above oy, and the helix stair spans the gap.
        int y0 = oy + lift;
        int x0 = ox - VIVARIUM_HALF;
        int z0 = oz - VIVARIUM_HALF;

        // The sponge, 27 blocks across; its outer faces are brick.
        for (int i = 0; i < 27; i++) {
            for (int k = 0; k < 27; k++) {
                for (int j = 0; j < 27; j++) {
                    // Checked first, so cells outside this chunk skip the AbyssShape.menger call
                    // across all 27^3 cells.
                    if (!w.inside(x0 + i, y0 + j, z0 + k)) {
                        continue;
                    }
                    if (AbyssShape.menger(i, j, k, 3)) {
                        // Only filled cells on the outer faces turn to brick.
                        boolean shell = i == 0 || i == 26 || j == 0 || j == 26 || k == 0 || k == 26;
                        w.set(x0 + i, y0 + j, z0 + k, shell ? brick() : smooth());
                    }
                }
            }
        }

        // The centre cube is hollowed out, with a tiled floor and a doorway in each side wall.
        for (int i = 9; i <= 17; i++) {
            for (int k = 9; k <= 17; k++) {
                for (int j = 9; j <= 17; j++) {
                    // Doorways are 3 wide (12 to 14) and 3 high (j = 10 to 12), cut only in the
                    // side walls, so the floor and ceiling stay whole.
                    boolean wall = i == 9 || i == 17 || j == 9 || j == 17 || k == 9 || k == 17;
                    boolean door = j >= 10 && j <= 12
                            && ((i == 9 || i == 17) ? k >= 12 && k <= 14 : (k == 9 || k == 17) && i >= 12 && i <= 14);
                    w.set(x0 + i, y0 + j, z0 + k, (wall && !door)
                            ? (j == 9 ? tiles() : smooth()) : Blocks.AIR.defaultBlockState());
                }
            }
        }

        // Tiled floors along the four tunnels leading to the centre room.
        for (int i = 0; i < 27; i++) {
            for (int k = 0; k < 27; k++) {
                // Three-wide strips outside the centre cube, level with its floor at j = 9.
                boolean tunnelX = k >= 12 && k <= 14 && (i < 9 || i > 17);
                boolean tunnelZ = i >= 12 && i <= 14 && (k < 9 || k > 17);
                if (tunnelX || tunnelZ) {
                    w.set(x0 + i, y0 + 9, z0 + k, tiles());
                }
            }
        }

        // Four spawners inside the centre room.
        w.spawner(x0 + 11, y0 + 10, z0 + 11, EntityType.SKELETON);
        w.spawner(x0 + 11, y0 + 10, z0 + 15, EntityType.ZOMBIE);
        w.spawner(x0 + 15, y0 + 10, z0 + 11, EntityType.WITHER_SKELETON);
        w.spawner(x0 + 15, y0 + 10, z0 + 15, EntityType.CAVE_SPIDER);

        // One chest in each corner of the centre room.
        w.chest(x0 + 10, y0 + 10, z0 + 10, Direction.SOUTH, SPHERE_LOOT, seed + 1);
        // The seed offsets, plus the position mix in chest, give the four chests different loot
        // rolls.
        w.chest(x0 + 16, y0 + 10, z0 + 10, Direction.SOUTH, SPHERE_LOOT, seed + 2);
        w.chest(x0 + 10, y0 + 10, z0 + 16, Direction.NORTH, SPHERE_LOOT, seed + 3);
        w.chest(x0 + 16, y0 + 10, z0 + 16, Direction.NORTH, SPHERE_LOOT, seed + 4);

        // A helix stair south of the sponge around a pillar with a glimmering core, climbing in
        // half-block steps, 24 per turn, from oy + 1 up to the centre room's floor.
        int sx = ox;
        int sz = oz + VIVARIUM_HALF + 6;
        int top = y0 + 10;
        // Counted in half-blocks, because every step rises half a block.
        int steps = 2 * (top - (oy + 1));
        // Puts the last step in sector 6, due north of the pillar, where the walkway starts. For
        // example, lift 17 gives steps = 52 and phase = floorMod(-46, 24) = 2.
        int phase = Math.floorMod(6 - steps, 24);
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                int r = Math.max(Math.abs(dx), Math.abs(dz));
                int x = sx + dx;
                int z = sz + dz;
                if (r > 1) {
                    double angle = Math.atan2(dz, dx);
                    // Sector index 0 to 23, 15 degrees each, shifted by phase. Every ring from 2
                    // to 4 in a sector shares one step height.
                    int t = Math.floorMod((int) Math.floor((angle + Math.PI) / (2.0 * Math.PI) * 24.0) - phase, 24);
                    for (int turn = 0; 2 * (oy + 1) + turn * 24 + t <= 2 * top; turn++) {
                        int s2 = 2 * (oy + 1) + turn * 24 + t;
                        // s2 is the walking surface in half-blocks. An even s2 places a full block
                        // whose top is at s2 / 2; an odd s2 places a bottom slab at (s2 - 1) / 2.
                        if ((s2 & 1) == 0) {
                            w.set(x, s2 / 2 - 1, z, r == 4 ? brick() : smooth());
                        } else {
                            w.set(x, (s2 - 1) / 2, z, slab());
                        }
                    }
                } else {
                    // The core column reaches top + 1, above the highest step.
                    w.fill(x, oy + 1, z, x, top + 1, z, r == 0 ? glimmer() : pillar());
                }
            }
        }
        // A tiled walkway with headroom from the top of the stair north into the sponge.
        w.fill(sx - 1, top - 1, oz + VIVARIUM_HALF, sx + 1, top - 1, sz - 2, tiles());
        // The tiles at top - 1 = y0 + 9 match the tunnel floor. From x ox - 1 to ox + 1 the
        // walkway lines up with the south tunnel at i = 12 to 14.
        w.fill(sx - 1, top, oz + VIVARIUM_HALF, sx + 1, top + 2, sz - 2, Blocks.AIR.defaultBlockState());
    }

    private void room(Writer w) {
        int h = ROOM_HALF;
        for (int dx = -h; dx <= h; dx++) {
            for (int dz = -h; dz <= h; dz++) {
                int x = ox + dx;
                int z = oz + dz;
                boolean wall = Math.abs(dx) == h || Math.abs(dz) == h;
                // Brick under the walls, tiles inside.
                w.set(x, oy, z, wall ? brick() : tiles());
                for (int y = oy + 1; y <= oy + 5; y++) {
                    // The door is one wide and two high. The window is three wide at heights 2 and
                    // 3.
                    boolean door = dz == h && dx == 0 && y <= oy + 2;
                    boolean window = dz == -h && Math.abs(dx) <= 1 && y >= oy + 2 && y <= oy + 3;
                    // Walls with a door on the south side and a window on the north side.
                    w.set(x, y, z, (wall && !door && !window) ? smooth() : Blocks.AIR.defaultBlockState());
                }
                // A single glimmering block in the middle of the ceiling lights the room.
                w.set(x, oy + 6, z, dx == 0 && dz == 0 ? glimmer() : smooth());
                if (wall) {
                    // Slabs along the top of the walls, brick at the corners.
                    w.set(x, oy + 7, z, Math.abs(dx) == h && Math.abs(dz) == h ? brick() : slab());
                }
            }
        }
        // A row of stairs inside, near the north window.
        w.set(ox - 1, oy + 1, oz - 1, stairs(Direction.SOUTH));
        w.set(ox, oy + 1, oz - 1, stairs(Direction.SOUTH));
        w.set(ox + 1, oy + 1, oz - 1, stairs(Direction.SOUTH));
        // In the south-east inside corner, facing west.
        w.chest(ox + h - 1, oy + 1, oz + h - 1, Direction.WEST, ROOM_LOOT, seed);
        // A lamp outside, south of the door.
        lamp(w, ox + 2, oy + 1, oz + h + 2);
    }
}
