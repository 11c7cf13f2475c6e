package com.welnorex.divinity.amplification;

import com.welnorex.divinity.faith.Faith;
import com.welnorex.divinity.motion.DivineFlightCarve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Block destruction of the awakening abilities: the beam carves a disc perpendicular to its
 * direction ({@link #beam}), the energy orb queues a {@link #crater} that is carved over several
 * ticks. Controlled by the game rule {@code divinityAwakeningDestroys} (default true).
 */
@EventBusSubscriber(modid = "divinity")
public final class AwakeningCarve {

    /**
     * Null until init runs. enabled treats null as switched on.
     */
    public static GameRules.Key<GameRules.BooleanValue> RULE;

    /** Max blocks torn per beam. */
    static final int BEAM_MAX = 4000;
    /** Max blocks torn per crater job and tick. */
    static final int CRATER_PER_TICK = 3000;
    /**
     * Same limit as in orbCraterRadius, so any radius passed to crater is cut to 20 whatever the
     * caller sent.
     */
    static final double CRATER_MAX_RADIUS = 20.0;

    /** One queued crater. */
    private static final class Job {

        final ServerLevel level;
        final UUID owner;
        final long[] cells; // BlockPos.asLong
        /**
         * Index of the next cell to try. It only grows, and the job ends once it reaches
         * cells.length.
         */
        int next;

        Job(ServerLevel level, UUID owner, long[] cells) {
            this.level = level;
            this.owner = owner;
            this.cells = cells;
        }

    }

    /**
     * Written by crater and drained by the server tick. It is emptied on server stop so no job
     * outlives its level.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    private AwakeningCarve() {
    }

    /** Registers the game rule once. */
    public static synchronized void init() {
        // The guard lets init be called again without registering the rule twice.
        if (RULE == null) {
            RULE = GameRules.register("divinityAwakeningDestroys", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.create(true));
        }
    }

    /** True unless the game rule is registered and switched off. */
    public static boolean enabled(Level level) {
        return RULE == null || level.getGameRules().getBoolean(RULE);
    }

    /**
     * Checks the player's interaction rights and posts a BlockEvent.BreakEvent with the player
     * as breaker, so protection mods can cancel the tear.
     */
    static boolean mayTear(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // Position rights are checked first, so no BreakEvent is posted for blocks the player may
        // not touch.
        if (!player.mayInteract(level, pos) || player.blockActionRestricted(level, pos,
                player.gameMode.getGameModeForPlayer())) {
            return false;
        }
        BlockEvent.BreakEvent evt = new BlockEvent.BreakEvent(level, pos, state, player);
        // A listener that cancels the event leaves the block standing.
        return !NeoForge.EVENT_BUS.post(evt).isCanceled();
    }

    private static boolean tear(ServerPlayer player, ServerLevel level, DivineFlightCarve.View view,
            BlockPos pos) {
        BlockState state = view.state(pos);
        if (state != null && DivineFlightCarve.carvable(level, pos, state)
                && mayTear(player, level, pos, state)) {
            // leaves the block's fluid behind (air for dry blocks)
            level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
            return true;
        }
        return false;
    }

    /** Carves a radius × depth disc around the impact, perpendicular to dir; returns the blocks torn. */
    public static int beam(ServerPlayer player, Vec3 impact, Vec3 dir, double radius, double depth) {
        ServerLevel level = player.serverLevel();
        if (!enabled(level) || radius <= 0) {
            return 0;
        }
        var view = new DivineFlightCarve.View(level);
        int torn = 0;
        // The cells come nearest to the axis first, so when BEAM_MAX cuts the loop short, the
        // centre of the disc is already gone.
        for (long packed : disc(impact, dir, radius, depth)) {
            // Only blocks actually torn count toward the cap. Air, refused or uncarvable cells use
            // none of it.
            if (torn >= BEAM_MAX) {
                break;
            }
            if (tear(player, level, view, BlockPos.of(packed))) {
                torn++;
            }
        }
        if (torn > 0) {
            Faith.terror(player, impact, 32.0);
        }
        return torn;
    }

    /** All cells inside the radius × depth cylinder around axis dir, nearest to the axis first. */
    static long[] disc(Vec3 center, Vec3 dir, double radius, double depth) {
        Vec3 d = dir.normalize();
        // radius + depth bounds the cylinder along every world axis, whatever dir points to.
        double reach = radius + depth;
        double r2 = radius * radius;
        List<long[]> found = new ArrayList<>();
        // y limited to the range BlockPos.asLong can pack
        int y0 = Math.max(-2048, (int) Math.floor(center.y - reach));
        int y1 = Math.min(2047, (int) Math.floor(center.y + reach));
        for (int x = (int) Math.floor(center.x - reach); x <= (int) Math.floor(center.x + reach); x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = (int) Math.floor(center.z - reach); z <= (int) Math.floor(center.z + reach); z++) {
                    double px = x + 0.5 - center.x;
                    double py = y + 0.5 - center.y;
                    double pz = z + 0.5 - center.z;
                    // Projection onto the axis. The |along| ≤ depth test makes the disc 2 × depth
                    // thick.
                    double along = px * d.x + py * d.y + pz * d.z;
                    if (Math.abs(along) > depth) {
                        continue;
                    }
                    // Squared distance from the axis, by Pythagoras.
                    double across = px * px + py * py + pz * pz - along * along;
                    if (across <= r2) {
                        // The squared distance, times 10000, is kept as a long sort key.
                        found.add(new long[] { BlockPos.asLong(x, y, z), (long) (across * 10000) });
                    }
                }
            }
        }
        // List.sort is stable, so cells at equal distance keep their x, y, z scan order.
        found.sort((a, b) -> Long.compare(a[1], b[1]));
        long[] out = new long[found.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = found.get(i)[0];
        }
        return out;
    }

    /** Queues a crater; it is carved over several ticks. */
    public static void crater(ServerPlayer player, Vec3 center, double radius) {
        ServerLevel level = player.serverLevel();
        double r = Math.min(CRATER_MAX_RADIUS, radius);
        if (!enabled(level) || r < 1) {
            return;
        }
        List<BlockPos> ball = DivineFlightCarve.ball(center, r, Integer.MAX_VALUE);
        long[] cells = new long[ball.size()];
        int n = 0;
        for (BlockPos pos : ball) {
            // Ragged edge: in the outer zone (ratio > 0.85) a quarter of the cells, chosen by
            // position hash, stay intact.
            double ratio = Vec3.atCenterOf(pos).distanceTo(center) / r;
            if (ratio > 0.85 && ((pos.getX() * 31 + pos.getY() * 17 + pos.getZ() * 7) & 3) == 0) {
                continue;
            }
            cells[n++] = pos.asLong();
        }
        // Trims the slots left empty by skipped edge cells.
        JOBS.add(new Job(level, player.getUUID(), Arrays.copyOf(cells, n)));
        // The terror radius is at least 32, and 40 at the capped crater radius of 20.
        Faith.terror(player, center, Math.max(32.0, r * 2.0));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (JOBS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(job.owner);
            // The rest of the crater is dropped if the owner logs out, changes level, or the rule
            // is turned off.
            if (owner == null || owner.serverLevel() != job.level || !enabled(job.level)) {
                it.remove();
                continue;
            }
            var view = new DivineFlightCarve.View(job.level);
            int torn = 0;
            // The per-tick budget counts torn blocks only, so one tick may scan many more cells
            // than CRATER_PER_TICK.
            while (job.next < job.cells.length && torn < CRATER_PER_TICK) {
                if (tear(owner, job.level, view, BlockPos.of(job.cells[job.next++]))) {
                    torn++;
                }
            }
            if (job.next >= job.cells.length) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        JOBS.clear();
    }

}
