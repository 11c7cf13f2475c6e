/*
 * Keeps the Behemoth's expanding shock waves for each dimension and advances them on every server
 * tick. On each tick, every wave's front moves from its last age to its current age. Non-player
 * entities crossed by that ring are thrown outward, and the chunk sections the front has reached
 * are queued and scanned for leaves and glass to break. All waves of a level share one budget per
 * tick, so earlier waves in the list are served first, and a wave is dropped once it has finished.
 * register must run once so ticking happens; start only adds a wave to the shared static map,
 * which is emptied when a level unloads or the server stops.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothWave;
import com.welnorex.divinity.worldgen.AbyssDimensions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Expanding waves sent out by a Behemoth. Each wave's front grows with its
 * age; entities it passes over are thrown outwards once, and leaves and glass
 * within its break radius are broken chunk by chunk, nearest first, on a
 * budget shared by all waves of a level each tick.
 */
public final class BehemothWaves {

    /**
     * Work units, not blocks: each dequeued section costs 64 and each scanned section another
     * 4096, so one tick covers about a dozen full section scans across all waves.
     */
    private static final int LOOKED_PER_TICK = 49152;
    /**
     * Only while this lasts does a broken block get its one-in-four chance of showing a break
     * effect.
     */
    private static final int SHOWN_PER_TICK = 24;
    /**
     * Once this runs out, the section being scanned is paused mid-way and resumed next tick.
     */
    private static final int BROKEN_PER_TICK = 384;
    /**
     * Vertical reach in blocks below and above the wave centre for queued sections, clamped to the
     * build height.
     */
    private static final int BELOW = 48;
    private static final int ABOVE = 192;

    /**
     * An emptied list stays in the map, and onServerTick skips it.
     */
    private static final Map<ResourceKey<Level>, List<Wave>> WAVES = new HashMap<>();

    private static boolean registered;

    private BehemothWaves() {}

    /**
     * Calling this again is harmless, because the flag keeps each listener from being added twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(BehemothWaves::onServerTick);
        NeoForge.EVENT_BUS.addListener(BehemothWaves::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(BehemothWaves::onServerStopping);
    }

    /** Starts a wave; it only breaks blocks when {@code source} may grief. */
    public static void start(ServerLevel level, BehemothEntity source, int kind, double x, double y, double z) {
        Wave wave = new Wave(kind, x, y, z, level.getGameTime());
        // Without griefing, plan is never called, so chunks stays empty and done() is already
        // true; the wave only throws entities.
        if (EventHooks.canEntityGrief(level, source)) {
            wave.plan(level);
        }
        WAVES.computeIfAbsent(level.dimension(), key -> new ArrayList<>()).add(wave);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (WAVES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        for (ServerLevel level : server.getAllLevels()) {
            List<Wave> waves = WAVES.get(level.dimension());
            if (waves == null || waves.isEmpty()) {
                continue;
            }
            tick(level, waves);
        }
    }

    private static void tick(ServerLevel level, List<Wave> waves) {
        long now = level.getGameTime();
        boolean carrying = false;
        for (Wave wave : waves) {
            long age = now - wave.start;
            // Game time that has not advanced leaves moved false; lastAge never decreases, so from
            // is always taken at the furthest age reached.
            boolean moved = age > wave.lastAge;
            // from and to bound the ring swept this tick; with lastAge 4 and age 5 it runs from
            // front(4) to front(5), and on the first tick it starts at front(0).
            wave.from = BehemothWave.front(Math.max(0L, wave.lastAge));
            wave.to = BehemothWave.front(age);
            wave.lastAge = Math.max(wave.lastAge, age);
            // Throws only while the front is still inside the carrying radius and has actually
            // moved this tick.
            wave.carrying = moved && age >= 1L && wave.from < BehemothWave.carries(wave.kind);
            carrying |= wave.carrying;
        }
        // The scan over all entities is skipped when no wave is carrying.
        if (carrying) {
            carry(level, waves);
        }
        // One budget shared by all waves: blocks looked at, break effects shown, blocks broken.
        int[] budget = {LOOKED_PER_TICK, SHOWN_PER_TICK, BROKEN_PER_TICK};
        // Reaching first lets sections the front reaches this tick be broken in the same tick.
        for (Wave wave : waves) {
            wave.reach(level);
        }
        for (Wave wave : waves) {
            // Waves later in the list get nothing once the looked-at budget is spent.
            if (budget[0] <= 0) {
                break;
            }
            wave.breakSome(level, budget);
        }
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            long age = now - wave.start;
            // A game time earlier than the start drops the wave at once.
            if (age < 0L) {
                it.remove();
                continue;
            }
            // Gone once its front is past both radii and all its chunks are worked through.
            if (wave.from > Math.max(BehemothWave.carries(wave.kind), BehemothWave.breaks(wave.kind))
                    && wave.done()) {
                it.remove();
            }
        }
    }

    /**
     * Throws entities the carrying waves' fronts passed over this tick,
     * each at most once per wave.
     */
    private static void carry(ServerLevel level, List<Wave> waves) {
        // Candidates are gathered first; players, Behemoths, block-attached entities, spectators,
        // passengers, entities without physics and those steered by a player are never thrown.
        List<Entity> met = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity == null || entity instanceof Player || entity instanceof BehemothEntity
                    || entity instanceof BlockAttachedEntity || entity.isSpectator() || entity.isPassenger()
                    || entity.noPhysics || entity.isRemoved()
                    || entity.getControllingPassenger() instanceof Player) {
                continue;
            }
            met.add(entity);
        }
        for (Entity entity : met) {
            // Entities in positions that are not entity-ticking are left alone.
            if (entity.isRemoved() || !level.isPositionEntityTicking(entity.blockPosition())) {
                continue;
            }
            for (Wave wave : waves) {
                if (!wave.carrying || wave.carried.contains(entity.getId())) {
                    continue;
                }
                double dx = entity.getX() - wave.x;
                double dz = entity.getZ() - wave.z;
                // Distance is horizontal only; height is handled by the layer check.
                double d = Math.sqrt(dx * dx + dz * dz);
                // Only between last tick's front and this one's, within carrying range and the wave's layer.
                if (d <= wave.from || d > wave.to || d > BehemothWave.carries(wave.kind) || d < 1.0E-3
                        || !AbyssDimensions.sameLayer(level, entity.getY(), wave.y)) {
                    continue;
                }
                // Ids are recorded per wave, so an entity is thrown at most once by that wave.
                wave.carried.add(entity.getId());
                double out = BehemothWave.thrown(wave.kind, d);
                // The push points outward along the unit horizontal direction; for dx 3 and dz 4,
                // d is 5 and the direction is (0.6, 0.8), scaled by thrown and lifted at that
                // distance.
                entity.push(dx / d * out, BehemothWave.lifted(wave.kind, d), dz / d * out);
                // Marking it makes the server send the new velocity to clients.
                entity.hurtMarked = true;
            }
        }
    }

    /** Leaves and glass: the only blocks a wave breaks. */
    private static boolean breakable(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(Tags.Blocks.GLASS_BLOCKS)
                || state.is(Tags.Blocks.GLASS_PANES);
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            WAVES.remove(level.dimension());
        }
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        WAVES.clear();
    }

    private static final class Wave {
        final int kind;
        final double x;
        final double y;
        final double z;
        final long start;
        double from;
        double to;
        boolean carrying;
        /**
         * Starts at 0, so the first tick's ring begins at front(0).
         */
        long lastAge;
        final Set<Integer> carried = new HashSet<>();

        /** Chunks within breaking range, nearest first. */
        long[] chunks = new long[0];
        /**
         * Parallel to chunks: the distance from the centre to the nearest point of each chunk's
         * square, compared against the front in reach.
         */
        double[] chunkDistances = new double[0];
        /**
         * Index of the first planned chunk the front has not yet reached.
         */
        int nextChunk;

        /** Sections of reached chunks still to look into. */
        final ArrayDeque<int[]> sections = new ArrayDeque<>();

        /** Per chunk: whether it holds our prints and is spared. */
        final Map<Long, Boolean> spared = new HashMap<>();

        Wave(int kind, double x, double y, double z, long start) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.start = start;
        }

        /** Lists the chunks within breaking range, nearest to the centre first. */
        void plan(ServerLevel level) {
            double radius = BehemothWave.breaks(kind);
            // Chunk range of the square around the centre; for x 100 and radius 40 it is
            // floor(60/16)=3 to floor(140/16)=8.
            int minX = (int) Math.floor((x - radius) / 16.0);
            int maxX = (int) Math.floor((x + radius) / 16.0);
            int minZ = (int) Math.floor((z - radius) / 16.0);
            int maxZ = (int) Math.floor((z + radius) / 16.0);
            List<double[]> found = new ArrayList<>();
            for (int cx = minX; cx <= maxX; cx++) {
                for (int cz = minZ; cz <= maxZ; cz++) {
                    // Horizontal gap from x to the chunk's span, zero when x lies inside it; for x
                    // 100 and chunk 8 the span is 128 to 144, giving 28.
                    double ex = Math.max(0.0, Math.max(cx * 16.0 - x, x - (cx * 16.0 + 16)));
                    double ez = Math.max(0.0, Math.max(cz * 16.0 - z, z - (cz * 16.0 + 16)));
                    double d = Math.sqrt(ex * ex + ez * ez);
                    // Only chunks whose nearest point lies strictly inside the breaking radius are
                    // kept.
                    if (d < radius) {
                        found.add(new double[] { d, cx, cz });
                    }
                }
            }
            // Sorting lets reach stop at the first chunk beyond the front.
            found.sort((a, b) -> Double.compare(a[0], b[0]));
            chunks = new long[found.size()];
            chunkDistances = new double[found.size()];
            for (int i = 0; i < found.size(); i++) {
                double[] f = found.get(i);
                chunkDistances[i] = f[0];
                // cx goes in the high 32 bits and cz in the low 32, masked so a negative cz does
                // not overwrite cx; reach unpacks them with >> 32 and an int cast.
                chunks[i] = ((long) (int) f[1] << 32) | ((int) f[2] & 0xFFFFFFFFL);
            }
        }

        /** Queues the sections of chunks the front has newly reached. */
        void reach(ServerLevel level) {
            // Section indices cover y-48 to y+192, clamped to the build limits.
            int bottom = level.getSectionIndex(Math.max(level.getMinBuildHeight(), (int) Math.floor(y) - BELOW));
            int top = level.getSectionIndex(Math.min(level.getMaxBuildHeight() - 1, (int) Math.floor(y) + ABOVE));
            // Each planned chunk is reached exactly once, when the front's distance first covers
            // it.
            while (nextChunk < chunks.length && chunkDistances[nextChunk] <= to) {
                long key = chunks[nextChunk++];
                int cx = (int) (key >> 32);
                int cz = (int) key;
                for (int index = Math.max(0, bottom); index <= top; index++) {
                    // Job layout: chunk x, chunk z, section index, next block index to look at.
                    sections.add(new int[] { cx, cz, index, 0 });
                }
            }
        }

        boolean done() {
            return nextChunk >= chunks.length && sections.isEmpty();
        }

        void breakSome(ServerLevel level, int[] budget) {
            RandomSource random = level.random;
            double radius = BehemothWave.breaks(kind);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            while (budget[0] > 0 && budget[2] > 0 && !sections.isEmpty()) {
                int[] job = sections.poll();
                // getChunkNow does not load chunks; a job whose chunk is not loaded is dropped,
                // not requeued.
                LevelChunk chunk = level.getChunkSource().getChunkNow(job[0], job[1]);
                // Charged even when the section is then skipped.
                budget[0] -= 64;
                if (chunk == null || job[2] >= chunk.getSections().length
                        || !level.shouldTickBlocksAt(ChunkPos.asLong(job[0], job[1]))) {
                    continue;
                }
                LevelChunkSection section = chunk.getSection(job[2]);
                // The palette check skips sections that cannot hold leaves or glass without
                // reading their blocks.
                if (section.hasOnlyAir() || !section.maybeHas(BehemothWaves::breakable)) {
                    continue;
                }
                // Chunks holding our prints are left alone.
                if (spared.computeIfAbsent(chunk.getPos().toLong(), key -> BehemothPrints.holdsOurs(level, chunk))) {
                    continue;
                }
                budget[0] -= 16 * 16 * 16;
                int baseX = job[0] << 4;
                int baseY = level.getSectionYFromSectionIndex(job[2]) << 4;
                int baseZ = job[1] << 4;
                for (int ly = 0; ly < 16 && budget[2] > 0; ly++) {
                    for (int lz = 0; lz < 16 && budget[2] > 0; lz++) {
                        for (int lx = 0; lx < 16 && budget[2] > 0; lx++) {
                            // Blocks already looked at in an earlier tick are not rolled again.
                            int at = (ly << 8) | (lz << 4) | lx;
                            if (at < job[3]) {
                                continue;
                            }
                            // Advancing before the checks means a block that loses its roll is
                            // never rolled again by this wave.
                            job[3] = at + 1;
                            BlockState state = section.getBlockState(lx, ly, lz);
                            if (!breakable(state)) {
                                continue;
                            }
                            double dx = baseX + lx + 0.5 - x;
                            double dz = baseZ + lz + 0.5 - z;
                            double d = Math.sqrt(dx * dx + dz * dz);
                            // Blocks at or beyond the radius, or failing the chance for their
                            // distance, are passed over.
                            if (d >= radius || random.nextDouble() >= BehemothWave.breakChance(kind, d)) {
                                continue;
                            }
                            pos.set(baseX + lx, baseY + ly, baseZ + lz);
                            // Only blocks in the wave's own layer.
                            if (!AbyssDimensions.sameLayer(level, pos.getY(), y)) {
                                continue;
                            }
                            // Replaced by its fluid, so waterlogged blocks leave water behind.
                            level.setBlock(pos, state.getFluidState().createLegacyBlock(), 2);
                            budget[2]--;
                            if (budget[1] > 0 && random.nextInt(4) == 0) {
                                budget[1]--;
                                // Event 2001 is the vanilla block-break effect, played with the
                                // broken state's id.
                                level.levelEvent(2001, pos, Block.getId(state));
                            }
                        }
                    }
                }
                if (budget[2] <= 0) {
                    // Requeued at the front so the next tick resumes it. The rescan passes over
                    // blocks already looked at, since job[3] holds the next block to look at.
                    sections.addFirst(job);
                    return;
                }
            }
        }
    }
}
