package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.behemoth.BehemothLair;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.BehemothLairs;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Raises the Behemoth at its lair in the Abyss once a player comes near enough and high enough,
 * unless one is already on record.
 */
public final class BehemothRising {
    /** How far from the lair, horizontally, a player wakes it. */
    private static final double RISES_WITHIN = 21000;

    /** Keeps the lair's chunk loaded while it rises. */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("divinity_behemoth_rising",
            Comparator.comparingLong(ChunkPos::toLong), 600);

    private static boolean registered;

    private BehemothRising() { }

    public static void register() {
        if (registered) return;

        registered = true;

        NeoForge.EVENT_BUS.addListener(BehemothRising::onServerTick);
    }

    private static void onServerTick(final ServerTickEvent.Post event) {
        final var server = event.getServer();

        // Checks once a second, on the tick where the count modulo 20 is 7.
        if (server.getTickCount() % 20 != 7) return;

        final var level = server.getLevel(AbyssDimensions.THE_ABYSS);

        if (level == null) return;

        // One is already on record.
        if (BehemothState.get(server).record(level) != null) return;

        // Reached only when no Behemoth is on record for the Abyss.
        final var lair = BehemothLairs.of(level);

        if (!someoneNear(level, lair)) return;

        // Hold the lair's chunk and wait until it is loaded.
        {
            final ChunkPos at = new ChunkPos(Mth.floor(lair.lairX) >> 4, Mth.floor(lair.lairZ) >> 4);

            // The ticket is added again on every check while someone is near. The rise waits for a
            // later check if the chunk is not yet loaded.
            level.getChunkSource().addRegionTicket(TICKET, at, 1, at);

            if (level.getChunkSource().getChunkNow(at.x, at.z) == null) return;
        }

        rise(level, lair);
    }

    /**
     * Brings the Behemoth up out of the ground at the lair.
     *
     * @return the giant that rose, or {@code null} when the lair's ground was not there to rise from.
     */
    static BehemothEntity rise(final ServerLevel level, final BehemothLair lair) {
        final double ground = BehemothEntity.ground(level, lair.lairX, lair.lairZ);

        // NaN means no ground was found at the lair. Nothing is created, and a later check tries
        // again.
        if (Double.isNaN(ground)) return null;

        final var behemoth = ModEntities.BEHEMOTH.get().create(level);

        if (behemoth == null) return null;

        // A random facing, from -180 up to but not including 180 degrees.
        behemoth.rise(lair.lairX, ground, lair.lairZ, level.random.nextFloat() * 360.0F - 180.0F, 900.0F);
        behemoth.setTerritory(8000.0);

        final var state = BehemothState.get(level);

        // Remembered before it is added, and forgotten again if adding fails.
        state.remember(level, behemoth);

        // Forgetting the Behemoth on failure clears the record, so a later check may raise
        // another.
        if (!level.addFreshEntity(behemoth)) {
            state.forget(level, behemoth.getUUID());

            return null;
        }

        behemoth.broadcast(level);

        return behemoth;
    }

    private static boolean someoneNear(final ServerLevel level, final BehemothLair lair) {
        for (final var player : level.players()) {
            final double dx = player.getX() - lair.lairX;
            final double dz = player.getZ() - lair.lairZ;

            // Spectators and players below 576 never wake it.
            if (player.isSpectator() || player.getY() < 576) continue;

            // Squared distances are compared instead of taking a root. 21000² is 441,000,000,
            // which a double holds exactly.
            if (dx * dx + dz * dz <= RISES_WITHIN * RISES_WITHIN) return true;
        }

        return false;
    }
}
