package com.welnorex.divinity.ascension;

import com.welnorex.divinity.advancement.DivinityAdvancements;
import com.welnorex.divinity.faith.Faith;
import com.welnorex.divinity.motion.DivineFlightCarve;
import com.welnorex.divinity.motion.DivineFlightMath;
import com.welnorex.divinity.network.DivineFlightFxPayload;
import com.welnorex.divinity.registry.ModAttachments;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Deity flight: breaking the sound barrier, ramming living creatures on the
 * path, carving through terrain and striking on impact.
 */
public final class DivineFlight {

    /** Base top speed in blocks/tick, before flying-speed boosts. */
    private static final double BASE_SPEED = 2.8;
    /** Averaged speed, in blocks/tick, that breaks the sound barrier. */
    private static final double BREAK_AVG = 2.0;
    /** Boom is re-armed only once the average falls below this, not at every sample. */
    private static final double REARM_AVG = 1.4;
    /** Minimum speed, in blocks/tick, for ramming and carving. */
    private static final double GRIND_FLOOR = 1.0;

    // Cooldowns and memory expiries, in ticks.
    private static final int RAM_COOLDOWN = 10;
    private static final int IMPACT_COOLDOWN = 10;
    /** Ticks after awakening during which swept blocks are resent to the client. */
    private static final int AWAKENING_SYNC_TICKS = 20;
    /** How long a refused block stays refused. */
    private static final int REFUSED_TICKS = 40;
    /** Grace window for passing through blocks and for cached verdicts. */
    private static final int PASS_GRACE = 40;

    /** Largest single-tick displacement still treated as flight rather than a teleport. */
    private static double teleportLimit(Track track) {
        // At the base top of 2.8, a single tick may move up to 6.1 blocks before it counts as a
        // teleport.
        return track.top * 2.0 + 0.5;
    }

    /** Cap on a single recorded speed sample. */
    private static double tickCap(Track track) {
        // At the base top of 2.8, a sample is capped at 3.08 blocks.
        return track.top * 1.1;
    }

    /**
     * Flight speed for a player, in blocks/tick, raised by any flying-speed boost
     * but never lowered below the base.
     */
    public static double topSpeed(Player player) {
        return BASE_SPEED * Math.max(1.0, DivineFlightCarve.speedBoost(player.getAbilities().getFlyingSpeed()));
    }

    /**
     * Per-player track. {@code speeds} is a ring buffer of recorded per-tick
     * displacement; only averages and the maximum are ever read.
     */
    private static final class Track {
        Vec3 last;
        final double[] speeds = new double[4];
        int next;
        boolean boomed;
        /** Last tick a carve tore blocks. */
        long lastCarve = -1000L;
        /** Decaying top speed that sizes the per-tick allowances. */
        double top = BASE_SPEED;
        /** Movement allowance left for client moves. */
        double pathLeft;
        /** Block tear budget, refilled each tick. */
        int blocksLeft = 700;
        /** A client move arrived since the last tick. */
        boolean packetMoved;
        /** The player was teleported since the last tick. */
        boolean teleported;
        /** Last tick the player was allowed to pass through blocks. */
        long lastPass = -1000L;
        /** Game time a block was last refused; missing entries read Long.MIN_VALUE. */
        final Long2LongOpenHashMap refused = new Long2LongOpenHashMap();
        /** Chunk verdicts: negative = refused, positive = allowed; the magnitude is the verdict's tick. */
        final Long2LongOpenHashMap chunks = new Long2LongOpenHashMap();
        /** Game time the awakening was first seen, or Long.MIN_VALUE. */
        long awakenedAt = Long.MIN_VALUE;
        /** Last tick of an impact strike. */
        long lastImpact = -1000L;
        /** Entity id to the tick it was last rammed. */
        final Map<Integer, Long> rammed = new HashMap<>();

        Track() {
            // Absent keys read Long.MIN_VALUE rather than 0, so a block refused at game time 0 is
            // still told apart from one never refused.
            refused.defaultReturnValue(Long.MIN_VALUE);
        }

        /** Stop: forget the path and lose the barrier, so the next launch booms again. */
        void still() {
            last = null;
            Arrays.fill(speeds, 0.0);
            boomed = false;
        }

        /** Mean of the most recent {@code count} samples - the smoothed ground speed. */
        double average(int count) {
            double sum = 0;
            for (int i = 0; i < count; i++) {
                // floorMod walks back from the newest sample; with next = 0 and count = 3 it reads
                // slots 3, 2 and 1.
                sum += speeds[Math.floorMod(next - 1 - i, speeds.length)];
            }
            // Samples zeroed by still() count as zeros, so speed ramps up after a stop; at 2.5 per
            // tick, average(3) reads 0.83, 1.67 and then 2.5, and the boom comes on the third fast
            // tick.
            return sum / count;
        }

        /** Fastest sample in the buffer. */
        double recentMax() {
            double max = 0;
            for (double s : speeds) max = Math.max(max, s);
            return max;
        }

        boolean wasRefused(long pos, long tick) {
            long at = refused.get(pos);
            // The Long.MIN_VALUE check must come first: tick minus Long.MIN_VALUE overflows to a
            // negative number, which would pass the grace test and make every unseen block read as
            // refused.
            return at != Long.MIN_VALUE && tick - at <= PASS_GRACE;
        }
    }

    /**
     * Entries are dropped on logout, on dimension change and when the server stops.
     */
    private static final Map<UUID, Track> TRACKS = new HashMap<>();

    private DivineFlight() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Pre.class, DivineFlight::onTick);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
                e -> TRACKS.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class,
                e -> TRACKS.remove(e.getEntity().getUUID()));
        // Don't carry a dead server's paths into the next world.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> TRACKS.clear());

        // Note teleports at the lowest priority; they are never cancelled here.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                EntityTeleportEvent.class, e -> {
                    if (e.getEntity() instanceof ServerPlayer sp) {
                        Track t = TRACKS.get(sp.getUUID());
                        if (t != null) t.teleported = true;
                    }
                });

        // No suffocation while flying through blocks, or shortly after passing.
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> {
            if (e.getEntity() instanceof Player player && active(player)
                    && e.getSource().is(DamageTypes.IN_WALL)) {
                Track t = TRACKS.get(player.getUUID());
                if (DivineFlightCarve.passesThrough(player.getScale())
                        || (t != null && player.level().getGameTime() - t.lastPass < PASS_GRACE)) {
                    e.setCanceled(true);
                }
            }
        });
    }

    public static boolean active(Player player) {
        return AscensionState.isDeity(player)
                && DivineAbilities.flightMode(player)
                && player.getAbilities().flying
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.isDeadOrDying();
    }

    private static void onTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        boolean mode = AscensionState.isDeity(player) && DivineAbilities.flightMode(player);
        Track track = TRACKS.get(player.getUUID());
        if (!mode) {
            // Leaving flight mode stops the track but keeps it, along with its refusals and
            // cooldowns.
            if (track != null) track.still();
            return;
        }
        if (track == null) {
            track = new Track();
            TRACKS.put(player.getUUID(), track);
        }

        syncCarves(player);

        long tick = player.level().getGameTime();
        // Flying faster raises the allowance at once; slowing lets it decay.
        track.top = Math.max(topSpeed(player), track.top * 0.9);
        // Read and clear the per-tick flags before any early return.
        boolean packetMoved = track.packetMoved;
        boolean teleported = track.teleported;
        track.packetMoved = false;
        track.teleported = false;
        // Each tick adds tickCap + 0.25 and caps at teleportLimit. At top 2.8 that adds 3.33 and
        // caps at 6.1, so unspent allowance carries over about one tick.
        track.pathLeft = Math.min(teleportLimit(track), track.pathLeft + tickCap(track) + 0.25);
        int budget = DivineFlightCarve.budget(player.getScale());
        // The tear budget refills by one tick's budget and holds at most two ticks' worth.
        track.blocksLeft = Math.min(2 * budget, track.blocksLeft + budget);

        if (!DivineFlightCarve.awakened(player)) {
            track.awakenedAt = Long.MIN_VALUE;
        } else if (track.awakenedAt == Long.MIN_VALUE) {
            track.awakenedAt = tick;
        }

        // Expiry sweeps every 64 ticks, not per tick.
        if ((player.tickCount & 63) == 0) {
            track.rammed.values().removeIf(t -> tick - t > RAM_COOLDOWN);
            track.refused.long2LongEntrySet().removeIf(e -> tick - e.getLongValue() > REFUSED_TICKS);
        }

        Vec3 now = player.position();
        // The first tick after a stop only records the position; there is no segment yet to
        // measure.
        if (track.last == null) {
            track.last = now;
            return;
        }
        Vec3 from = track.last;
        double moved = now.distanceTo(from);
        track.last = now;

        // A teleport or anything past the teleport limit is an arrival: bank no speed, re-base.
        if (teleported || moved > teleportLimit(track)) {
            // still() clears last, so the arrival point is set again as the new base.
            track.still();
            track.last = now;
            return;
        }
        double speed = Math.min(moved, tickCap(track));
        track.speeds[track.next] = speed;
        track.next = (track.next + 1) % track.speeds.length;

        // Samples are still banked while flight mode is on but not actively flying, so resuming
        // flight starts from that history; only the boom is re-armed here.
        if (!active(player)) {
            track.boomed = false;
            return;
        }
        double average = track.average(3);

        // Hysteresis: between REARM_AVG and BREAK_AVG (1.4 to 2.0) the boom state is left as it
        // is, so wobbling near the threshold does not repeat the boom.
        if (!track.boomed && average >= BREAK_AVG) {
            track.boomed = true;
            boom(player, now.subtract(from));
            DivinityAdvancements.award(player, "sound_barrier");
        } else if (track.boomed && average < REARM_AVG) {
            track.boomed = false;
        }

        // Ram and carve need both a fast tick and a steady two-tick average.
        double steady = track.average(2);
        // Damage is driven by the lower of this tick's speed and the two-tick average, so one
        // spike cannot set it.
        double punch = Math.min(speed, steady);
        if (speed >= GRIND_FLOOR && steady >= GRIND_FLOOR) {
            ram(player, track, from, now, punch);
        }

        // Client moves carve in beforeMove; this covers movement that came without a packet.
        if (!packetMoved && steady >= GRIND_FLOOR) {
            carve(player, track, from, now, steady);
        }
        // Bodies that pass through blocks are not unstuck here; collision is waived for their
        // moves instead.
        if (!DivineFlightCarve.passesThrough(player.getScale())) unstick(player, track);
    }

    /**
     * Mirrors whether carving is enabled into the player's attachment, writing
     * only when it is missing or changed.
     */
    private static void syncCarves(ServerPlayer player) {
        boolean carves = DivineFlightCarve.enabled(player.serverLevel());
        if (!player.hasData(ModAttachments.DIVINE_FLIGHT_CARVES.get())
                || player.getData(ModAttachments.DIVINE_FLIGHT_CARVES.get()) != carves) {
            player.setData(ModAttachments.DIVINE_FLIGHT_CARVES.get(), carves);
        }
    }

    private static final Set<UUID> PASSING = new HashSet<>();

    /** Whether a move to the given position fits within the remaining movement allowance. */
    public static boolean outruns(ServerPlayer player, double x, double y, double z) {
        if (!active(player)) return false;
        Track t = TRACKS.get(player.getUUID());
        if (t == null || t.last == null) return false;
        // Checks the allowance without spending it; beforeMove is what spends it.
        return player.position().distanceTo(new Vec3(x, y, z)) <= t.pathLeft;
    }

    /**
     * Called before a client move is applied: spends the movement allowance,
     * carves along the move and, when the body may pass through blocks, lets it
     * move without collision for this move.
     */
    public static void beforeMove(ServerPlayer player, double x, double y, double z) {
        if (!active(player)) return;
        Track t = TRACKS.get(player.getUUID());
        if (t == null || t.last == null) return;
        t.packetMoved = true;
        Vec3 from = player.position();
        Vec3 to = new Vec3(x, y, z);
        double length = to.distanceTo(from);
        // Whether the move fits is decided before spending. A move over the allowance still spends
        // it, down to zero, but carves nothing.
        boolean within = length <= t.pathLeft;
        t.pathLeft = Math.max(0.0, t.pathLeft - length);
        if (within && !(length < 0.9)
                && DivineFlightCarve.enabled(player.level())) {
            long tick = player.level().getGameTime();
            // The carve speed is capped by the fastest measured sample, so a long client move
            // cannot claim more speed than was recorded.
            carve(player, t, from, to, Math.min(length, t.recentMax()));
            double scale = player.getScale();
            if (DivineFlightCarve.passesThrough(scale)) {
                // Pass only inside the world border and through nothing unbreakable or refused.
                AABB box = player.getBoundingBox().move(to.subtract(from));
                AABB swept = box.expandTowards(from.subtract(to));
                if (player.level().getWorldBorder().isWithinBounds(box)
                        && !DivineFlightCarve.meetsUnbreakable(player.level(), swept)
                        && !meetsRefused(t, swept, tick)) {
                    // Collision is waived for this one move only; PASSING records it so afterMove
                    // can restore noPhysics.
                    player.noPhysics = true;
                    PASSING.add(player.getUUID());
                    t.lastPass = tick;
                }
                return;
            }
        }
        return;
    }

    /** Whether the box touches any recently refused block. */
    private static boolean meetsRefused(Track track, AABB box, long tick) {
        for (Long2LongMap.Entry e : track.refused.long2LongEntrySet()) {
            if (tick - e.getLongValue() > PASS_GRACE) continue;
            if (box.intersects(new AABB(BlockPos.of(e.getLongKey())))) return true;
        }
        return false;
    }

    /** Called after the move: ends collision-free passage granted in {@link #beforeMove}. */
    public static void afterMove(ServerPlayer player) {
        // Only players granted passage in beforeMove are reset here.
        if (PASSING.remove(player.getUUID())) {
            // Spectators keep noPhysics.
            player.noPhysics = player.isSpectator();
        }
    }

    /**
     * Tears the carvable blocks along the swept path, within the tick budget and
     * only where the player may break them; refused blocks are resent to the
     * client. A fast hit after a pause in carving also craters and strikes.
     */
    private static void carve(ServerPlayer player, Track t, Vec3 from, Vec3 to, double speed) {
        ServerLevel level = player.serverLevel();
        if (!DivineFlightCarve.enabled(level) || t.blocksLeft <= 0) return;
        double scale = Math.max(1.0, player.getScale());
        double radius = DivineFlightCarve.radius(AscensionState.getStage(player), scale);
        long tick = level.getGameTime();
        Vec3 a = DivineFlightCarve.center(from, scale);
        Vec3 b = DivineFlightCarve.center(to, scale);
        // Awakened players do not tear here; they only ask for permission.
        if (DivineFlightCarve.awakened(player)) {
            // An awakening not yet seen by a tick also counts as late, so swept blocks are resent.
            boolean late = t.awakenedAt == Long.MIN_VALUE
                    || tick - t.awakenedAt <= AWAKENING_SYNC_TICKS;
            if (late || DivineFlightCarve.passesThrough(scale)) {
                ask(player, t, level, a, b, radius, tick,
                        DivineFlightCarve.passesThrough(scale), late);
            }
            return;
        }
        Vec3 ab = b.subtract(a);
        int budget = DivineFlightCarve.budget(scale);
        int limit = Math.min(t.blocksLeft, budget);
        DivineFlightCarve.View view = new DivineFlightCarve.View(level);
        LongArrayList torn = new LongArrayList();
        LongOpenHashSet tornSet = new LongOpenHashSet();
        List<BlockState> states = new ArrayList<>();
        LongOpenHashSet restore = null;
        int seen = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (long key : DivineFlightCarve.sweepPacked(a, b, radius)) {
            // Only carvable blocks count toward the budget, torn or not, which caps how many
            // blocks one sweep inspects.
            if (seen >= budget) break;
            pos.set(key);
            BlockState state = view.state(pos);
            if (state == null || !DivineFlightCarve.carvable(level, pos, state)) continue;
            seen++;
            // Blocks past the tear limit are resent like refused ones but are not recorded as
            // refused, so a later sweep may still tear them.
            boolean refused = torn.size() >= limit || t.wasRefused(key, tick);
            // An immutable copy is passed because pos is reused on the next iteration.
            if (!refused && !mayTear(player, level, pos.immutable(), state)) {
                t.refused.put(key, tick);
                refused = true;
            }
            if (refused) {
                if (restore == null) restore = new LongOpenHashSet();
                restore.add(key);
                continue;
            }
            torn.add(key);
            tornSet.add(key);
            states.add(state);
        }
        int count = torn.size();
        t.blocksLeft -= count;
        Vec3 first = null;
        double firstT = Double.MAX_VALUE;
        int shown = 0;
        int shows = DivineFlightCarve.passesThrough(scale) ? 6 : 4;
        // With 40 torn blocks and 4 shows, particles appear at indices 0, 10, 20 and 30; with 3
        // torn blocks the step is 5, so only index 0 shows.
        int every = Math.max(5, count / Math.max(1, shows));
        double length2 = ab.lengthSqr();
        for (int i = 0; i < count; i++) {
            pos.set(torn.getLong(i));
            BlockState state = states.get(i);
            double offset = DivineFlightCarve.axisDistance(pos, a, b);
            // Only blocks within max(1, radius/2) of the path axis can be the impact point.
            if (offset <= Math.max(1.0, radius * 0.5)) {
                // Earliest torn block near the axis, measured along the path.
                double along = length2 < 1.0e-9 ? 0.0
                        : Vec3.atCenterOf(pos).subtract(a).dot(ab) / length2;
                if (along < firstT) {
                    firstT = along;
                    first = Vec3.atCenterOf(pos);
                }
            }
            if (shown < shows && i % every == 0) {
                level.levelEvent(2001, pos.immutable(), Block.getId(state));
                shown++;
            }
            // Enclosed blocks are removed with lighter update flags.
            int flags = DivineFlightCarve.interior(view, pos, tornSet) ? 18 : 3;
            // The block is replaced by its fluid's legacy block, so a waterlogged block leaves its
            // water behind.
            level.setBlock(pos, state.getFluidState().createLegacyBlock(), flags);
        }
        // Refused blocks are resent before the empty check, so the client is corrected even when
        // nothing was torn.
        if (restore != null) restore(player, level, restore);
        if (count == 0) return;

        Faith.terror(player, b, 24.0);

        // A fast hit after a pause in carving counts as an impact.
        boolean fromTheAir = tick - t.lastCarve >= 6;
        t.lastCarve = tick;
        if (fromTheAir
                && speed >= DivineFlightMath.IMPACT_SPEED
                && tick - t.lastImpact >= IMPACT_COOLDOWN
                && first != null) {
            t.lastImpact = tick;
            Vec3 dirVec = to.subtract(from);
            dirVec = dirVec.lengthSqr() < 1.0e-6 ? player.getLookAngle() : dirVec.normalize();
            crater(player, t, first, speed, scale);
            // The blast is centred 0.6 blocks back along the heading from the first block hit.
            strike(player, first.subtract(dirVec.scale(0.6)), dirVec, speed);
            // An impact re-arms the sound barrier.
            t.boomed = false;
        }
    }

    /**
     * When the body is wedged inside blocks, carve free the spot it stands on.
     */
    private static void unstick(ServerPlayer player, Track track) {
        ServerLevel level = player.serverLevel();
        if (!DivineFlightCarve.enabled(level) || track.blocksLeft <= 0) return;
        // Deflating by 0.05 keeps resting against a surface from counting as being wedged.
        if (level.getBlockCollisions(player, player.getBoundingBox().deflate(0.05)).iterator().hasNext()) {
            Vec3 at = player.position();
            // Zero-length sweep: carve only around the current position.
            carve(player, track, at, at, 0.0);
        }
    }

    /** Resends the given blocks and their block entities to the player. */
    private static void restore(ServerPlayer player, ServerLevel level, LongOpenHashSet positions) {
        Long2ObjectOpenHashMap<ShortOpenHashSet> sections = new Long2ObjectOpenHashMap<>();
        LongIterator iterator = positions.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            BlockPos pos = BlockPos.of(key);
            sections.computeIfAbsent(SectionPos.asLong(pos), s -> new ShortOpenHashSet())
                    .add(SectionPos.sectionRelativePos(pos));
        }
        for (Long2ObjectMap.Entry<ShortOpenHashSet> entry : sections.long2ObjectEntrySet()) {
            SectionPos section = SectionPos.of(entry.getLongKey());
            ShortOpenHashSet set = entry.getValue();
            // A lone block goes as a single block update; several in one section share one section
            // packet.
            if (set.size() == 1) {
                player.connection.send(new ClientboundBlockUpdatePacket(
                        level, section.relativeToBlockPos(set.iterator().nextShort())));
            } else {
                LevelChunk chunk = level.getChunk(section.x(), section.z());
                int index = level.getSectionIndexFromSectionY(section.y());
                // A section outside the chunk's section range is skipped.
                if (index < 0 || index >= chunk.getSectionsCount()) continue;
                player.connection.send(new ClientboundSectionBlocksUpdatePacket(
                        section,
                        set,
                        chunk.getSection(index)));
            }
            // Block entity data is resent separately, since the block packets carry only block
            // states.
            for (short relative : set) {
                BlockEntity blockEntity = level.getBlockEntity(section.relativeToBlockPos(relative));
                if (blockEntity == null) continue;
                Packet<ClientGamePacketListener> update = blockEntity.getUpdatePacket();
                if (update != null) player.connection.send(update);
            }
        }
    }

    /**
     * Awakening branch of {@link #carve}: tears nothing, but records which swept
     * blocks may not be broken and optionally resends the swept blocks.
     */
    private static void ask(ServerPlayer player, Track t, ServerLevel level,
            Vec3 a, Vec3 b, double radius, long tick, boolean asks, boolean restore) {
        int budget = DivineFlightCarve.budget(Math.max(1.0, player.getScale()));
        DivineFlightCarve.View view = new DivineFlightCarve.View(level);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        LongOpenHashSet shown = restore ? new LongOpenHashSet() : null;
        int seen = 0;
        for (long key : DivineFlightCarve.sweepPacked(a, b, radius)) {
            if (seen >= budget) break;
            pos.set(key);
            BlockState state = view.state(pos);
            if (state == null || !DivineFlightCarve.carvable(level, pos, state)) continue;
            seen++;
            if (shown != null) shown.add(key);
            // Without asks the blocks are only collected for resending; no permission is checked.
            if (!asks || t.wasRefused(key, tick)) continue;
            if (!player.mayInteract(level, pos)
                    || player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) {
                t.refused.put(key, tick);
                continue;
            }
            // The break event is asked once per chunk and the verdict cached for a while.
            long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            long verdict = t.chunks.get(chunk);
            // A verdict of 0 is the map's default and means no cached verdict; a cached verdict
            // expires once its tick is more than PASS_GRACE ago.
            if (verdict == 0 || tick - Math.abs(verdict) > PASS_GRACE) {
                boolean allowed = !NeoForge.EVENT_BUS.post(
                        new BlockEvent.BreakEvent(level, pos.immutable(), state, player)).isCanceled();
                // Clamping to at least 1 keeps a verdict made at tick 0 from being stored as 0,
                // which would read as missing and lose its sign.
                verdict = allowed ? Math.max(1L, tick) : -Math.max(1L, tick);
                t.chunks.put(chunk, verdict);
            }
            // A refusal is recorded per block, including when the verdict came from the cache, so
            // later sweeps skip it through wasRefused.
            if (verdict < 0) t.refused.put(key, tick);
        }
        // Keep the verdict cache from growing without bound.
        if (t.chunks.size() > 256) {
            t.chunks.long2LongEntrySet().removeIf(e -> tick - Math.abs(e.getLongValue()) > PASS_GRACE);
        }
        if (shown != null && !shown.isEmpty()) restore(player, level, shown);
    }

    private static boolean mayTear(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // Ask both the interaction checks and the break event.
        if (!player.mayInteract(level, pos)
                || player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) return false;
        return !NeoForge.EVENT_BUS.post(
                new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
    }

    /**
     * Tears a ball of blocks around an impact point, sized by speed, scale and
     * ascension stage.
     */
    private static void crater(ServerPlayer player, Track track, Vec3 at, double speed, double scale) {
        ServerLevel level = player.serverLevel();
        // power runs from 0 at 1.25 to 1 at 2.8; at 2.0 it is about 0.48, giving base 3.2, 6.4 at
        // scale 4, and 8.3 for TRUE_DEITY, which is capped at 8.
        float power = (float) Mth.clamp((speed - DivineFlightMath.IMPACT_SPEED)
                / (DivineFlightMath.MAX_SPEED - DivineFlightMath.IMPACT_SPEED), 0.0, 1.0);
        double base = 2.0 + 2.5 * power;
        base *= Math.sqrt(scale);
        double stageFactor = switch (AscensionState.getStage(player)) {
            case CREATIVITY -> 1.15;
            case TRUE_DEITY -> 1.30;
            default -> 1.0;
        };
        double r = Math.min(8.0, base * stageFactor);
        long tick = level.getGameTime();
        DivineFlightCarve.View view = new DivineFlightCarve.View(level);
        for (BlockPos pos : DivineFlightCarve.ball(at, r, 1600)) {
            // Near the rim, leave a scattered quarter of the blocks standing.
            double dist = Vec3.atCenterOf(pos).distanceTo(at) / r;
            // dist is relative to r, so only blocks past 82% of the radius can be skipped.
            if (dist > 0.82 && (pos.getX() * 31 + pos.getY() * 17 + pos.getZ() * 7 & 3) == 0) continue;
            BlockState state = view.state(pos);
            if (state == null || !DivineFlightCarve.carvable(level, pos, state)) continue;
            long key = pos.asLong();
            if (track.wasRefused(key, tick)) continue;
            if (!mayTear(player, level, pos, state)) {
                track.refused.put(key, tick);
                continue;
            }
            level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
        }
        Faith.terror(player, at, 32.0);
    }

    /** The sonic boom: sounds, a ring of cloud particles and a client effect packet. */
    private static void boom(ServerPlayer player, Vec3 motion) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0.0, 0.9, 0.0);
        Vec3 dir = motion.lengthSqr() < 1.0e-6 ? player.getLookAngle() : motion.normalize();

        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 2.5F, 1.7F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5F, 1.4F);
        level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        Vec3[] b = basis(dir);
        int ring = 36;
        for (int i = 0; i < ring; i++) {
            double a = i * Math.PI * 2.0 / ring;
            Vec3 out = b[0].scale(Math.cos(a)).add(b[1].scale(Math.sin(a)));
            Vec3 p = at.add(out.scale(1.2));
            // Count 0 makes the offsets a direction, so each cloud moves outward from the ring at
            // speed 0.35.
            level.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 0, out.x, out.y, out.z, 0.35);
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new DivineFlightFxPayload(0, player.getId(), at.x, at.y, at.z,
                        (float) dir.x, (float) dir.y, (float) dir.z, 1.0F));
    }

    /**
     * Damages and throws living targets near the segment just flown, each at most
     * once per {@link #RAM_COOLDOWN} ticks.
     */
    private static void ram(ServerPlayer player, Track track, Vec3 from, Vec3 to, double speed) {
        ServerLevel level = player.serverLevel();
        long tick = level.getGameTime();
        Vec3 dir = to.subtract(from).normalize();
        double scale = Math.max(1.0, player.getScale());
        AABB swept = new AABB(from, to)
                .expandTowards(0.0, player.getBbHeight(), 0.0)
                .inflate(1.3 * scale);
        float power = DivineFlightMath.fraction(speed);
        // Kinetic damage, scaled by rank and speed.
        float damage = DivineFlightMath.RAM_DAMAGE
                * DivineFlightMath.rankMultiplier(AscensionState.getStage(player))
                * (0.25F + 0.75F * (float) Math.pow(power, 1.3));
        DamageSource source = player.damageSources().playerAttack(player);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, swept, e -> canStrike(player, e))) {
            Vec3 c = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            double reach = 0.9 * scale + target.getBbWidth() * 0.5;
            // The path is measured at 0.9 × scale above the feet, against reach plus half the
            // target's height.
            if (distanceToSegment(c, from.add(0.0, 0.9 * scale, 0.0),
                    to.add(0.0, 0.9 * scale, 0.0)) > reach + target.getBbHeight() * 0.5) continue;
            Long last = track.rammed.get(target.getId());
            if (last != null && tick - last < RAM_COOLDOWN) continue;
            // The cooldown is recorded before hurt, so a target that takes no damage is still not
            // hit again for RAM_COOLDOWN ticks.
            track.rammed.put(target.getId(), tick);
            // No push, particles or sound unless the damage landed.
            if (!target.hurt(source, damage)) continue;
            // Forward along the path joined with an outward throw.
            Vec3 away = c.subtract(to).normalize();
            Vec3 push = dir.scale(0.8 * speed)
                    .add(away.scale(0.6))
                    .add(0.0, 0.35 + 0.3 * power, 0.0);
            target.push(push.x, push.y, push.z);
            // Marks the push to be sent to the client.
            target.hurtMarked = true;
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 14, 0.3, 0.3, 0.3, 0.4);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                    SoundSource.PLAYERS, 1.4F, 0.6F + 0.3F * power);
        }
    }

    /** Never the wielder, an ally or an owned pet; players only when PvP allows. */
    private static boolean canStrike(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.isAlive() || target.isSpectator() || target.isAlliedTo(player)) return false;
        if (target instanceof OwnableEntity owned
                && player.getUUID().equals(owned.getOwnerUUID())) return false;
        // PvP follows the server's own permission.
        if (target instanceof Player other) {
            // With no server, players are never struck.
            return player.getServer() != null && player.getServer().isPvpAllowed() && player.canHarmPlayer(other);
        }
        return target.isAttackable();
    }

    /**
     * Client-reported impact. The claimed speed is capped by the measured one, and
     * the strike only lands where a collision is found along the heading.
     */
    public static void impact(ServerPlayer player, float claimed, Vec3 dir) {
        // Non-finite values and headings longer than 2 are dropped outright.
        if (!Float.isFinite(claimed) || !Double.isFinite(dir.x) || !Double.isFinite(dir.y)
                || !Double.isFinite(dir.z) || dir.lengthSqr() > 4.0) return;
        if (!active(player) || !player.isAlive()) return;
        Track t = TRACKS.get(player.getUUID());
        if (t == null) return;
        long tick = player.level().getGameTime();
        double measured = t.recentMax();
        // The claimed speed never exceeds the fastest measured sample.
        double speed = Math.min(claimed, measured);
        if (speed < DivineFlightMath.IMPACT_SPEED || tick - t.lastImpact < IMPACT_COOLDOWN) return;
        Vec3 heading = dir.lengthSqr() < 1.0e-6
                ? player.getLookAngle()
                : dir.normalize();
        Vec3 contact = contact(player, heading, speed + 0.6);
        if (contact == null) return;
        // The cooldown starts only when a contact is found, so a miss does not use it up.
        t.lastImpact = tick;
        strike(player, contact.add(0.0, 0.6, 0.0)
                .add(heading.scale(0.6)), heading, speed);
        t.boomed = false;
    }

    /** Last collision-free position along the heading before a collision, or null if none within reach. */
    private static Vec3 contact(ServerPlayer player, Vec3 heading, double reach) {
        AABB box = player.getBoundingBox();
        double free = 0.0;
        // Steps of 0.25 out to reach; the epsilon keeps the last step from being lost to
        // floating-point drift. If the first step collides, the current position is returned.
        for (double d = 0.25; d <= reach + 1.0e-6; d += 0.25) {
            if (!player.level().noCollision(player, box.move(heading.scale(d)))) {
                return player.position().add(heading.scale(free));
            }
            free = d;
        }
        return null;
    }

    /**
     * Impact blast: damages and throws nearby targets with falloff, then plays
     * particles, sounds and a client effect packet.
     */
    static void strike(ServerPlayer player, Vec3 at, Vec3 heading, double speed) {
        ServerLevel level = player.serverLevel();
        float power = (float) Mth.clamp((speed - DivineFlightMath.IMPACT_SPEED)
                / (DivineFlightMath.MAX_SPEED - DivineFlightMath.IMPACT_SPEED), 0.0, 1.0);
        // At full power the radius is 7.5 × sqrt(scale); scales below 1 count as 1.
        double radius = (2.5 + 5.0 * power) * Math.sqrt(Math.max(1.0, player.getScale()));
        float damage = DivineFlightMath.IMPACT_DAMAGE
                * DivineFlightMath.rankMultiplier(AscensionState.getStage(player))
                * (0.35F + 0.65F * power);
        DamageSource source = player.damageSources().playerAttack(player);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius), e -> canStrike(player, e))) {
            Vec3 c = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            double d = c.distanceTo(at);
            if (d > radius) continue;
            // Damage and throw fall from full at the centre to 40% at the radius.
            float falloff = (float) (1.0 - 0.6 * d / radius);
            if (!target.hurt(source, damage * falloff)) continue;
            // A target at the centre is thrown along the heading, since the outward direction is
            // undefined there.
            Vec3 away = d < 1.0e-3 ? heading : c.subtract(at).normalize();
            Vec3 push = away.scale((0.6 + 1.6 * power) * falloff).add(0.0, 0.4 + 0.5 * power, 0.0);
            target.push(push.x, push.y, push.z);
            target.hurtMarked = true;
        }

        // The particle block is taken from 0.9 ahead of the blast, or one block below it when that
        // spot is air.
        BlockPos hit = BlockPos.containing(at.add(heading.scale(0.9)));
        BlockState state = level.getBlockState(hit);
        if (state.isAir()) {
            hit = BlockPos.containing(at.x, at.y - 1.0, at.z);
            state = level.getBlockState(hit);
        }
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, state),
                    at.x, at.y, at.z, 60 + (int) (220.0F * power), 1.0 + radius * 0.2, 0.4, 1.0 + radius * 0.2, 0.3 + 0.4 * power);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 4 + (int) (8.0F * power),
                radius * 0.25, 0.3, radius * 0.25, 0.0);
        if (power > 0.5F) {
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 30 + (int) (60.0F * power),
                radius * 0.3, 0.2, radius * 0.3, 0.15);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 2.0F + 2.0F * power, 0.7F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.5F + 2.0F * power, 0.8F - 0.25F * power);

        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new DivineFlightFxPayload(1, player.getId(), at.x, at.y, at.z,
                        (float) heading.x, (float) heading.y, (float) heading.z, power));
    }

    /** Distance from {@code p} to the segment {@code a-b}. */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double length = ab.lengthSqr();
        // The projection is clamped so points past either end measure to the nearest endpoint.
        double t = length < 1.0e-9 ? 0.0 : Mth.clamp(p.subtract(a).dot(ab) / length, 0.0, 1.0);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /** Orthonormal basis perpendicular to {@code normal}. */
    private static Vec3[] basis(Vec3 normal) {
        Vec3 n = normal.normalize();
        // When the normal is nearly vertical, crossing with the up axis would degenerate, so the x
        // axis is used.
        Vec3 u = Math.abs(n.y) < 0.99 ? n.cross(new Vec3(0.0, 1.0, 0.0)).normalize()
                : n.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
        return new Vec3[]{u, n.cross(u).normalize()};
    }
}
