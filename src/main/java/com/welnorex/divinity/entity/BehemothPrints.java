package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothFootprint;
import com.welnorex.divinity.registry.ModAttachments;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The footprints the Behemoth presses into the ground. Each stamp hurts what stands under the foot
 * and queues the columns the foot sinks; the queue is worked off a budget at a time each tick.
 */
public final class BehemothPrints {
    /**
     * Must be registered as a damage type, since crush looks it up with registryOrThrow and
     * getHolderOrThrow on every stamp.
     */
    public static final ResourceKey<DamageType> STOMP = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("divinity", "behemoth_stomp"));

    /** The Abyss dimension. */
    private static final ResourceLocation ABYSS = ResourceLocation.fromNamespaceAndPath("divinity", "the_abyss");

    /** This mod's stone the Abyss is built of, which a stamp there may break although it is unbreakable. */
    private static final java.util.Set<String> ABYSS_STONES = java.util.Set.of(
            "smooth_bedrock", "bedrock_brick", "bedrock_tiles", "bedrock_pillar",
            "glimmering_bedrock", "smooth_bedrock_slab", "smooth_bedrock_stairs");

    /** How far down the stone around a crack has to be solid. */
    private static final int SOLID_UNDER_CRACK = 6;

    /** How deep a crack into the Abyss's floor goes. */
    private static final int MAX_CRACK = 2;

    /** Damage dealt to whatever a foot lands on. */
    private static final float STOMP_DAMAGE = 40.0F;

    /** Work pressed per tick, across all queued prints. */
    private static final int WORK_PER_TICK = 500;

    /** Prints queued per level at most; the oldest are dropped. */
    private static final int MAX_WAITING = 6;

    /** How far above the sole a column is still cleared. */
    private static final int CRUSH_HEIGHT = 64;

    /** Around the Abyss's centre, within this radius, no print is pressed. */
    private static final double THRESHOLD_SPARED = 180.0;

    /** How far below the ocean-floor heightmap the terrain search goes. */
    private static final int TERRAIN_SEARCH = 128;

    /** No ground was found. */
    static final int NO_GROUND = Integer.MIN_VALUE;

    /** How far above the generated surface built-looking stone still counts as ground. */
    private static final int NATURAL_MARGIN = 6;

    /** How many blocks under a found ground have to be solid. */
    private static final int SOLID_UNDER_GROUND = 3;

    /** How far below the sole ground may lie and still be pressed. */
    private static final int BELOW_SOLE = 20;

    /** How far below the foot the crush reaches. */
    private static final double CRUSH_BELOW = 12.0;

    /** How far above the foot the crush reaches. */
    private static final double CRUSH_ABOVE = 5.0;

    /** The most blocks one column may change. */
    private static final int MAX_CHANGED = 72;

    /**
     * Weak keys let a level's queue go once nothing else holds that level.
     */
    private static final Map<ServerLevel, ArrayDeque<Print>> PRINTS = new WeakHashMap<>();

    private BehemothPrints() { }

    /** One stamp's queued work. */
    private static final class Print {
        /** Whether it was struck in the Abyss. */
        final boolean abyss;

        /** The columns to press, each {x, z, depth}, and which chunks are spared. */
        final List<int[]> columns = new ArrayList<>();
        /**
         * Chunk position as a long, mapped to whether the chunk holds one of this mod's
         * structures.
         */
        final Map<Long, Boolean> spared = new HashMap<>();

        /** The generated surface, by 4×4 cell (see {@link #natural}). */
        final Map<Long, Integer> natural = new HashMap<>();
        /**
         * Index of the next column to press. Columns before it are done and are never revisited.
         */
        int next;

        /** The block height of the sole where the blow struck. */
        final int sole;

        Print(final boolean abyss, final int sole) {
            this.abyss = abyss;
            this.sole = sole;
        }

        /** The generated surface of a column, looked up once per 4×4 cell. */
        int natural(final ServerLevel level, final int x, final int z) {
            // The shift floors, so x from -4 to -1 all fall in cell -1 and x = -5 falls in cell
            // -2.
            final long key = ChunkPos.asLong(x >> 2, z >> 2);
            final var found = this.natural.get(key);

            if (found != null) return found;

            final int surface = generated(level, x, z);

            this.natural.put(key, surface);

            return surface;
        }

        /** Whether a chunk holds one of this mod's structures, looked up once per chunk. */
        boolean spared(final LevelChunk chunk, final ServerLevel level) {
            final long key = chunk.getPos().toLong();
            final var found = this.spared.get(key);

            if (found != null) return found;

            final boolean ours = holdsOurs(level, chunk);

            this.spared.put(key, ours);

            return ours;
        }
    }

    /** The surface as it was generated. */
    interface Natural {
        int height(int x, int z);
    }

    /**
     * Strikes a foot down: hurts what stands under it and, if the Behemoth may grief, queues the
     * columns the print sinks. Nothing is pressed near the Abyss's centre.
     */
    static void stamp(final ServerLevel level, final BehemothEntity behemoth,
                      final double x, final double y, final double z,
                      final float yaw, final double scale, final Set<UUID> spared) {
        // Turning each offset by the negated yaw and dividing by scale gives coordinates in the
        // foot's own unscaled frame, which is what BehemothFootprint.depth reads.
        final double radians = -Math.toRadians(yaw);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);

        // Runs before the grief check, so living things are hurt even when griefing is refused.
        crush(level, x, y, z, cos, sin, scale, spared);

        if (!EventHooks.canEntityGrief(level, behemoth)) return;

        final boolean abyss = abyss(level);

        // Measured from the Abyss's origin, not from the lair: within 180 blocks of x = 0, z = 0
        // no columns are queued.
        if (abyss && x * x + z * z < THRESHOLD_SPARED * THRESHOLD_SPARED) return;

        final var print = new Print(abyss, (int) Math.floor(y));
        // At scale 2 the square reaches 190 blocks each way, so up to 382 × 382 columns are
        // tested.
        final double reach = BehemothFootprint.REACH * scale;
        final int x0 = (int) Math.floor(x - reach);
        final int x1 = (int) Math.ceil(x + reach);
        final int z0 = (int) Math.floor(z - reach);
        final int z1 = (int) Math.ceil(z + reach);

        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                final double dx = bx + 0.5 - x;
                final double dz = bz + 0.5 - z;
                final double lx = (dx * cos - dz * sin) / scale;
                final double lz = (dx * sin + dz * cos) / scale;
                final int sink = BehemothFootprint.depth(lx, lz, false, bx, bz);

                if (sink > 0) {
                    // The plain depth only decides which columns are queued. In the Abyss, the
                    // depth stored is the one computed with the Abyss flag.
                    print.columns.add(new int[] {bx, bz, abyss ? BehemothFootprint.depth(lx, lz, true, bx, bz) : sink});
                }
            }
        }

        // Drop the oldest until one more fits, so a level never holds more than MAX_WAITING
        // prints. Columns of a dropped print are never pressed.
        final var prints = PRINTS.computeIfAbsent(level, $ -> new ArrayDeque<>());

        while (prints.size() >= MAX_WAITING) prints.poll();

        prints.add(print);
    }

    /** Hurts every living thing inside the foot's outline. */
    private static void crush(final ServerLevel level, final double x, final double y, final double z,
                              final double cos, final double sin, final double scale, final Set<UUID> spared) {
        final double reach = BehemothFootprint.REACH * scale;
        // The box spans 12 below to 5 above the foot's height, but only the footprint's outline
        // inside it is hurt.
        final AABB under = new AABB(x - reach, y - CRUSH_BELOW, z - reach, x + reach, y + CRUSH_ABOVE, z + reach);
        final DamageSource source = new DamageSource(
                level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(STOMP));

        for (final var victim : level.getEntitiesOfClass(LivingEntity.class, under, e ->
                !(e instanceof BehemothEntity)
                        && !(e instanceof Player pl && (pl.isCreative() || pl.isSpectator()))
                        // Those in the spared set are left alone.
                        && !spared.contains(e.getUUID()))) {
            final double dx = victim.getX() - x;
            final double dz = victim.getZ() - z;
            final double lx = (dx * cos - dz * sin) / scale;
            final double lz = (dx * sin + dz * cos) / scale;

            // Block coordinates of 0, 0 are passed, so the outline test here ignores which column
            // the victim stands in.
            if (BehemothFootprint.depth(lx, lz, false, 0, 0) > 0) victim.hurt(source, STOMP_DAMAGE);
        }
    }

    /** Presses what is queued, oldest print first, until the tick's budget is spent. */
    static void tick(final ServerLevel level) {
        final var prints = PRINTS.get(level);

        if (prints == null || prints.isEmpty()) return;

        // The budget is per level per tick. One column may cost more than what is left, so the
        // last press can overshoot it.
        int work = WORK_PER_TICK;
        // Shared scratch for press. Each call fills it from index 0 and reads back only what it
        // wrote.
        final int[] changed = new int[MAX_CHANGED];

        while (work > 0 && !prints.isEmpty()) {
            final var print = prints.peek();

            while (work > 0 && print.next < print.columns.size()) {
                final int[] column = print.columns.get(print.next++);

                work -= press(level, print, column[0], column[1], column[2], changed);
            }

            // A print leaves the queue only when every column is done. A partly pressed print
            // resumes at next on a later tick.
            if (print.next >= print.columns.size()) prints.poll();
        }
    }

    /** Presses one column and returns the work it cost. */
    private static int press(final ServerLevel level, final Print print, final int x, final int z,
                             final int depth, final int[] changed) {
        final var chunk = loaded(level, x, z);

        // The chunk and, at its edges, the neighbouring chunk must be loaded and ticking.
        if (chunk == null
                || !level.shouldTickBlocksAt(chunk.getPos().toLong())
                || (x & 15) == 0 && loaded(level, x - 1, z) == null
                || (x & 15) == 15 && loaded(level, x + 1, z) == null
                || (z & 15) == 0 && loaded(level, x, z - 1) == null
                || (z & 15) == 15 && loaded(level, x, z + 1) == null) {
            // A skipped column still costs 1 and is not retried, because next has already moved
            // past it.
            return 1;
        }

        if (print.spared(chunk, level)) return 1;

        final int work = 2;
        // The highest non-air block in the column.
        final int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;

        // In the Abyss the generated surface is the ground; elsewhere it is searched for.
        final int surface = print.abyss
                ? generated(level, x, z)
                : scanTerrain(level, x, z, (X, Z) -> print.natural(level, X, Z));

        // A failed search costs 6, since it read up to 128 blocks.
        if (surface == NO_GROUND) return work + 4;

        // The search returns the height just above the ground, so ground is the top solid block.
        final int ground = surface - 1;
        final var pos = new BlockPos.MutableBlockPos(x, ground, z);

        if (ground <= level.getMinBuildHeight()) return work;

        // Only ground within the band from 20 below to 64 above the sole is pressed. With sole 70
        // that is 50 to 134.
        if (ground > print.sole + CRUSH_HEIGHT) return work;

        if (ground < print.sole - BELOW_SOLE) return work;

        int count = 0;
        // Clearing never starts above sole + 64, even where the column stands taller.
        final int limit = Math.min(top, print.sole + CRUSH_HEIGHT);

        // Clear everything above the ground, from the top of the band down.
        for (int y = limit; y > ground && count < MAX_CHANGED; y--) {
            pos.setY(y);

            final var state = level.getBlockState(pos);

            if (state.isAir()) continue;

            // A waterlogged block is not plain fluid, so it is cleared below. If its water is a
            // source, flooded turns it into water.
            final var fluid = state.getFluidState();

            // Plain fluid is left alone.
            if (!fluid.isEmpty() && state.getBlock() == fluid.createLegacyBlock().getBlock()) continue;

            // Unbreakable blocks stay, except the Abyss's own stone in the Abyss.
            if (state.getDestroySpeed(level, pos) < 0) {
                // A negative destroy speed marks an unbreakable block.
                if (!print.abyss || !abyssStone(state)) continue;
            }

            clear(level, pos, state, flooded(level, pos, state));
            // Heights are kept so their neighbours can be updated once the whole column is done.
            changed[count++] = y;
        }

        // A column is sunk at most once; the chunk remembers which ones were.
        final int bit = (z & 15) << 4 | x & 15;
        // A bit index from 0 to 255 within the chunk, z * 16 + x, stored in word bit >> 6. Local x
        // 3, z 5 gives bit 83: word 1, bit 19.
        final long[] trodden = chunk.getData(ModAttachments.BEHEMOTH_TRODDEN);
        final boolean sunk = (trodden[bit >> 6] & 1L << (bit & 63)) != 0L;

        // There must be room for depth cleared blocks plus one hardened floor. With count 60, a
        // depth of 11 fits and 12 does not.
        if (!sunk && depth > 0 && count + depth + 1 <= MAX_CHANGED) {
            final int dug = print.abyss
                    ? crack(level, pos, ground, depth, changed, count)
                    : sink(level, pos, ground, depth, changed, count);

            // The column is marked only when something was dug. If sink or crack refused, a later
            // print may try it again.
            if (dug > count) {
                count = dug;
                trodden[bit >> 6] |= 1L << (bit & 63);
                // Marks the chunk changed so the updated attachment is written when the chunk
                // saves.
                chunk.setUnsaved(true);
            }
        }

        // The setBlock calls above pass 2 | 16, which leaves out the neighbour-notify flag, so
        // neighbour and shape updates happen only here.
        for (int i = 0; i < count; i++) {
            pos.setY(changed[i]);

            final var now = level.getBlockState(pos);

            level.updateNeighborsAt(pos, now.getBlock());
            now.updateNeighbourShapes(level, pos, 35, 511);
        }

        // 2 for the column plus 2 per block changed: ten changed blocks cost 22.
        return work + count * 2;
    }

    /** Sinks solid ground by {@code depth} blocks and hardens what the foot comes to rest on. */
    private static int sink(final ServerLevel level, final BlockPos.MutableBlockPos pos, final int ground,
                            final int depth, final int[] changed, int count) {
        // Every block from ground down to ground - depth - 1 must be present, dry and breakable,
        // or nothing is sunk. Depth 3 checks five blocks.
        for (int y = ground; y >= ground - depth - 1; y--) {
            final var state = level.getBlockState(pos.setY(y));

            if (state.isAir() || !state.getFluidState().isEmpty() || state.getDestroySpeed(level, pos) < 0) {
                return count;
            }
        }

        // Source water just above the ground makes the cleared blocks water and the floor mud.
        final FluidState over = level.getFluidState(pos.setY(ground + 1));
        final boolean wet = over.is(FluidTags.WATER) && over.isSource();
        int y;

        // Clears depth blocks, leaving y at ground - depth, the block the foot comes to rest on.
        for (y = ground; y > ground - depth; y--) {
            pos.setY(y);
            clear(level, pos, level.getBlockState(pos), wet);
            changed[count++] = y;
        }

        pos.setY(y);

        final var floor = level.getBlockState(pos);
        // Stone turns to gravel only when the block under it is solid.
        final boolean firm = level.getBlockState(pos.below()).isSolid();
        // Roll 0 to 9. Dirt becomes coarse dirt on 4 or more unless wet, otherwise mud. Stone
        // becomes gravel below 4.
        final var pressed = trodden(floor, wet, firm, level.random.nextInt(10));

        if (pressed != null) {
            level.setBlock(pos, pressed, 2 | 16);
            changed[count++] = y;
        }

        return count;
    }

    /** Cracks the Abyss's floor, only where the column and its four neighbours are solid Abyss stone. */
    private static int crack(final ServerLevel level, final BlockPos.MutableBlockPos pos, final int ground,
                             final int depth, final int[] changed, int count) {
        final int x = pos.getX();
        final int z = pos.getZ();

        // Side 0 is the column itself, 1 to 4 are its +x, -x, +z and -z neighbours.
        for (int side = 0; side < 5; side++) {
            final int sx = x + (side == 1 ? 1 : side == 2 ? -1 : 0);
            final int sz = z + (side == 3 ? 1 : side == 4 ? -1 : 0);

            // The column is checked from ground down to ground - 5. The neighbours are checked
            // from ground - 2 down, so their top two layers may be anything.
            for (int y = side == 0 ? ground : ground - 2; y > ground - SOLID_UNDER_CRACK; y--) {
                pos.set(sx, y, sz);

                final var state = level.getBlockState(pos);

                // Any block that is not Abyss stone, or is not a full opaque block, stops the
                // crack before anything changes.
                if (!state.is(Blocks.BEDROCK) && !abyssStone(state) || !state.isSolidRender(level, pos)) {
                    // Restores the column's x and z, because the caller keeps using pos with setY
                    // only.
                    pos.set(x, ground, z);
                    return count;
                }
            }
        }

        pos.set(x, ground, z);

        // Cracks leave air only, never water, and harden no floor.
        for (int y = ground; y > ground - depth; y--) {
            final var state = level.getBlockState(pos.setY(y));

            clear(level, pos, state, false);
            changed[count++] = y;
        }

        return count;
    }

    /** Whether a chunk holds, or references, one of this mod's structures. */
    static boolean holdsOurs(final ServerLevel level, final LevelChunk chunk) {
        final var structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);

        // Both references and starts count, so a chunk only crossed by a structure's pieces is
        // spared too.
        for (final var structure : chunk.getAllReferences().keySet()) {
            if (ours(structures, structure)) return true;
        }

        for (final var structure : chunk.getAllStarts().keySet()) {
            if (ours(structures, structure)) return true;
        }

        return false;
    }

    private static boolean ours(final Registry<Structure> structures, final Structure structure) {
        final ResourceLocation key = structures.getKey(structure);

        // A structure missing from the registry gives no key and is not treated as this mod's.
        return key != null && key.getNamespace().equals("divinity");
    }

    /** Bedrock or one of this mod's Abyss stones. */
    private static boolean abyssStone(final BlockState state) {
        if (state.is(Blocks.BEDROCK)) return true;

        final ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());

        return key.getNamespace().equals("divinity") && ABYSS_STONES.contains(key.getPath());
    }

    /** Blocks that are only ever natural ground. */
    static boolean natural(final BlockState state) {
        // Plain stone is left out here because it may also be built. It is handled by
        // builtOrNatural instead.
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) && !state.is(Blocks.STONE)
                || state.is(Tags.Blocks.ORES)
                || state.is(Blocks.CALCITE)
                || state.is(Blocks.DRIPSTONE_BLOCK)
                || state.is(Blocks.SMOOTH_BASALT)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(BlockTags.NYLIUM)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Blocks.END_STONE)
                || state.is(Blocks.BEDROCK);
    }

    /** Blocks that may be natural ground or built. */
    static boolean builtOrNatural(final BlockState state) {
        return state.is(Blocks.STONE)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.BLUE_ICE);
    }

    /**
     * Searches down from the ocean floor for natural ground and returns the height just above it,
     * or {@link #NO_GROUND}. Blocks that may be built count only below the generated surface plus a
     * margin, and only with solid blocks under them.
     */
    static int scanTerrain(final ServerLevel level, final int x, final int z, final Natural natural) {
        // Starts at the top ocean-floor block and looks at most 128 blocks down. The floor itself
        // is never read.
        final int surface = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
        final int floor = Math.max(level.getMinBuildHeight(), surface - TERRAIN_SEARCH);
        // The generated surface is only asked for once a block that may be built is met.
        int buried = NO_GROUND;
        final var at = new BlockPos.MutableBlockPos(x, surface, z);

        for (int y = surface; y > floor; y--) {
            final var state = level.getBlockState(at.setY(y));

            if (natural(state)) return y + 1;

            if (!builtOrNatural(state)) continue;

            if (buried == NO_GROUND) {
                final int found = natural.height(x, z);

                // An unknown generated surface lets built-looking blocks count at any depth. A
                // surface of 64 lets them count only below 70.
                buried = found == NO_GROUND || found <= level.getMinBuildHeight()
                        ? Integer.MAX_VALUE
                        : found + NATURAL_MARGIN;
            }

            // Returns the height above the block, matching what natural blocks return.
            if (y < buried && solidUnder(level, x, y, z)) return y + 1;
        }

        return NO_GROUND;
    }

    /** Whether the blocks just under a height are neither air nor fluid. */
    private static boolean solidUnder(final ServerLevel level, final int x, final int y, final int z) {
        final var at = new BlockPos.MutableBlockPos(x, y, z);

        for (int i = 1; i <= SOLID_UNDER_GROUND; i++) {
            final var state = level.getBlockState(at.setY(y - i));

            if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        }

        return true;
    }

    /** The chunk a block lies in if it is loaded right now, else {@code null}. */
    static LevelChunk loaded(final ServerLevel level, final int x, final int z) {
        // Never loads or generates a chunk. An unloaded chunk gives null.
        return level.getChunkSource().getChunkNow(x >> 4, z >> 4);
    }

    /** The surface this column would have as the world was generated. */
    static int generated(final ServerLevel level, final int x, final int z) {
        final ServerChunkCache chunks = level.getChunkSource();

        // Taken from the generator's noise, not the placed blocks, so nothing built in the world
        // moves it.
        return chunks.getGenerator().getBaseHeight(
                x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, chunks.randomState());
    }

    /** Whether the level is the Abyss. */
    static boolean abyss(final ServerLevel level) {
        return level.dimension().location().equals(ABYSS);
    }

    /** Whether a cleared block should become water rather than air. */
    private static boolean flooded(final ServerLevel level, final BlockPos pos, final BlockState state) {
        final var fluid = state.getFluidState();

        if (fluid.is(FluidTags.WATER) && fluid.isSource()) return true;

        // Ice over water.
        return state.is(BlockTags.ICE) && level.getFluidState(pos.below()).is(FluidTags.WATER);
    }

    /** Removes a block, spilling a container's contents (but not a jukebox's), and leaves air or water. */
    private static void clear(final ServerLevel level, final BlockPos pos, final BlockState state,
                              final boolean flooded) {
        final BlockEntity entity = level.getBlockEntity(pos);

        // Jukeboxes are cleared without spilling their contents.
        if (entity instanceof Container box && !(entity instanceof JukeboxBlockEntity)) {
            Containers.dropContents(level, pos, box);
        }

        level.setBlock(pos, flooded ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2 | 16);
    }

    /** What the block the foot comes to rest on is pressed into, or {@code null} to leave it. */
    private static BlockState trodden(BlockState state, final boolean flooded, boolean anchor, final int roll) {
        if (state.is(BlockTags.DIRT) || state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH)) {
            // Wet ground, or a roll under 4, gives mud.
            return !flooded && roll >= 4 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.MUD.defaultBlockState();
        }

        if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW) || state.is(BlockTags.ICE)) {
            return Blocks.PACKED_ICE.defaultBlockState();
        }

        if (state.is(Blocks.RED_SAND)) return Blocks.RED_SANDSTONE.defaultBlockState();

        if (state.is(BlockTags.SAND)) return Blocks.SANDSTONE.defaultBlockState();

        if (state.is(BlockTags.BASE_STONE_OVERWORLD) && anchor && roll < 4) return Blocks.GRAVEL.defaultBlockState();

        return null;
    }
}
