/*
 * Draws structure output directly into a WorldGenLevel: plain blocks map through AbyssPalette,
 * while chests, spawners, mobs, steles and doors are built with their properties and block
 * entities set. The bounds it reports come from the BoundingBox, with y clamped to the level's
 * build height. Every block write passes flag 2 alone, so the neighbour-update flag is never set.
 * Randomness for loot and for the spawner fallback comes from the stored seed and the block
 * position, so the same seed and position give the same roll.
 */
package com.welnorex.divinity.worldgen.build;

import com.welnorex.divinity.block.Steles;
import com.welnorex.divinity.block.entity.SteleBlockEntity;
import com.welnorex.divinity.block.stele.SteleScene;
import com.welnorex.divinity.registry.ModBlocks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.InclusiveRange;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The canvas a structure is drawn on during world generation: blocks go straight into the level in world
 * coordinates, bounded by the given box and the level's build height.
 */
public final class WorldCanvas implements Canvas {

    /**
     * Indexed by facing & 3: 0 north, 1 east, 2 south, 3 west; any int maps in, so 5 gives east
     * and -1 gives west.
     */
    private static final Direction[] DIRECTIONS = { Direction.NORTH, Direction.EAST,
            Direction.SOUTH, Direction.WEST };

    private final WorldGenLevel level;
    private final BoundingBox box;
    private final long seed;
    /**
     * One mutable position reused by put, solid and door to avoid allocating per block; each call
     * overwrites it, so a position taken from it must not be kept. chest, spawner and stele create
     * a fresh BlockPos, which they pass to several calls.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    public WorldCanvas(WorldGenLevel level, BoundingBox box, long seed) {
        this.level = level;
        this.box = box;
        this.seed = seed;
    }

    @Override
    public int minX() {
        return box.minX();
    }

    @Override
    public int minY() {
        // The level's lowest build height can lie above the box, in which case it wins.
        return Math.max(box.minY(), level.getMinBuildHeight());
    }

    @Override
    public int minZ() {
        return box.minZ();
    }

    @Override
    public int maxX() {
        return box.maxX();
    }

    @Override
    public int maxY() {
        // getMaxBuildHeight is exclusive, hence the -1 to get the highest y that can hold a block.
        return Math.min(box.maxY(), level.getMaxBuildHeight() - 1);
    }

    @Override
    public int maxZ() {
        return box.maxZ();
    }

    @Override
    public void put(int x, int y, int z, int mat) {
        level.setBlock(cursor.set(x, y, z), AbyssPalette.state(mat), 2);
    }

    @Override
    public boolean solid(int x, int y, int z) {
        // Any non-air state counts as solid, including fluids such as water.
        return !level.getBlockState(cursor.set(x, y, z)).isAir();
    }

    private RandomSource random(BlockPos pos) {
        // The seed is XORed with the packed position times a fixed constant, so each position gets
        // its own stream; a new RandomSource is created on every call.
        return RandomSource.create(seed ^ (pos.asLong() * -7046029254386353131L));
    }

    @Override
    public void chest(int x, int y, int z, int facing, int type, String lootTable) {
        BlockPos pos = new BlockPos(x, y, z);
        // CHEST_LEFT and CHEST_RIGHT choose a half of a double chest; any other value, including
        // unknown ones, gives a single chest.
        ChestType chestType = switch (type) {
            case CHEST_LEFT -> ChestType.LEFT;
            case CHEST_RIGHT -> ChestType.RIGHT;
            default -> ChestType.SINGLE;
        };
        BlockState state = ModBlocks.BEDROCK_CHEST.get().defaultBlockState()
                .setValue(ChestBlock.FACING, DIRECTIONS[facing & 3])
                .setValue(ChestBlock.TYPE, chestType);
        level.setBlock(pos, state, 2);
        // The loot seed comes from the world seed and the chest's position.
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                ResourceLocation.parse(lootTable));
        // Stores the loot table key and a seed drawn from the position's random on the chest's
        // block entity; a malformed id makes ResourceLocation.parse throw after the chest block is
        // already placed.
        RandomizableContainer.setBlockEntityLootTable(level, random(pos), pos, key);
    }

    @Override
    public void spawner(int x, int y, int z, String entity, int count, int range,
            int maxNearby, int minDelay, int maxDelay) {
        // An unknown entity id places nothing at all, not even the spawner block.
        Optional<EntityType<?>> type = EntityType.byString(entity);
        if (type.isEmpty()) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        level.setBlock(pos, Blocks.SPAWNER.defaultBlockState(), 2);
        // If the block entity is missing or of another kind, the bare spawner block stays as
        // placed.
        if (!(level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawner)) {
            return;
        }
        CompoundTag entityTag = new CompoundTag();
        entityTag.putString("id", entity);
        // The custom spawn rules allow block light and sky light over the full 0 to 15 range, so
        // light level does not block spawns.
        SpawnData data = new SpawnData(entityTag,
                Optional.of(new SpawnData.CustomSpawnRules(new InclusiveRange<>(0, 15),
                        new InclusiveRange<>(0, 15))), Optional.empty());
        Tag encoded = SpawnData.CODEC.encodeStart(NbtOps.INSTANCE, data).result().orElse(null);
        if (encoded == null) {
            // If encoding fails, fall back to a plain spawner for the entity type.
            spawner.setEntityId(type.get(), random(pos));
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("SpawnData", encoded);
        // The first spawn comes after 20 ticks and a player must be within 20 blocks; the int
        // arguments are cast to short, so values above 32767 wrap.
        tag.putShort("Delay", (short) 20);
        tag.putShort("MinSpawnDelay", (short) minDelay);
        tag.putShort("MaxSpawnDelay", (short) maxDelay);
        tag.putShort("SpawnCount", (short) count);
        tag.putShort("MaxNearbyEntities", (short) maxNearby);
        tag.putShort("RequiredPlayerRange", (short) 20);
        tag.putShort("SpawnRange", (short) range);
        // Loading the tag overwrites the spawner's settings with these values and the encoded
        // SpawnData.
        spawner.getSpawner().load(null, pos, tag);
    }

    @Override
    public void mob(String entity, double x, double y, double z, float yaw, int flags) {
        Optional<EntityType<?>> type = EntityType.byString(entity);
        if (type.isEmpty()) {
            return;
        }
        Entity created = type.get().create(level.getLevel());
        if (created instanceof Mob mob) {
            // Position and yaw are set first because finalizeSpawn looks up difficulty at the
            // mob's block position.
            mob.moveTo(x, y, z, yaw, 0);
            mob.setYHeadRot(yaw);
            mob.setYBodyRot(yaw);
            if ((flags & PERSIST) != 0) {
                mob.setPersistenceRequired();
            }
            // Mobs implementing StructureMob are told about the placement.
            if (mob instanceof StructureMob structureMob) {
                // Runs before finalizeSpawn and before the mob joins the level, so any changes the
                // hook makes are already in place for both.
                structureMob.divinity$placedByStructure(flags, yaw);
            }
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                    MobSpawnType.STRUCTURE, null);
            level.addFreshEntityWithPassengers(mob);
        } else if (created != null) {
            // Entities that are not mobs are only discarded; nothing is added to the level for
            // them.
            created.discard();
        }
    }

    @Override
    public void stele(int x, int y, int z, int facing, String scene, boolean base) {
        BlockPos pos = new BlockPos(x, y, z);
        // The first argument only records whether a scene id was given, so an unrecognised id
        // still gets the stone variant made for a scene.
        level.setBlock(pos, Steles.stone(scene != null, DIRECTIONS[facing & 3], base), 2);
        // An unknown scene id leaves the stone without a scene.
        SteleScene shows = scene == null ? null : SteleScene.byId(scene);
        if (shows == null) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof SteleBlockEntity stele) {
            stele.setScene(shows);
        }
    }

    @Override
    public void door(int x, int y, int z, int facing, boolean rightHinge) {
        BlockState lower = ModBlocks.BEDROCK_DOOR.get().defaultBlockState()
                .setValue(DoorBlock.FACING, DIRECTIONS[facing & 3])
                .setValue(DoorBlock.HINGE, rightHinge ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT)
                .setValue(DoorBlock.OPEN, false)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        // The lower half goes at y and the upper half at y+1, both closed and sharing facing and
        // hinge; nothing checks that y+1 is free before the upper half overwrites it.
        level.setBlock(cursor.set(x, y, z), lower, 2);
        level.setBlock(cursor.set(x, y + 1, z),
                lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
    }
}
