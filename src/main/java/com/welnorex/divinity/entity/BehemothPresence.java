package com.welnorex.divinity.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Where the Behemoth is in each level, so readers need not hold a reference to the entity itself.
 */
public final class BehemothPresence {
    /** Its body and head position, when its voice starts, and the game time this was told. */
    public record Now(double x, double y, double z,
                      double headX, double headY, double headZ,
                      long voiceAt, long told) {
        /** Whether its voice is sounding at the given game time. */
        public boolean crying(long now) {
            // Long.MIN_VALUE means no cry is set. A cry lasts 250 ticks: with voiceAt 1000 it
            // sounds from tick 1000 through 1249.
            return voiceAt != Long.MIN_VALUE && now >= voiceAt && now < voiceAt + 250L;
        }

        /** Horizontal distance from it to a point. */
        public double flat(double px, double pz) {
            final var dx = px - x;
            final var dz = pz - z;
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    /**
     * One entry per dimension. Each tell replaces the last one for that level.
     */
    private static final Map<ResourceKey<Level>, Now> WHERE = new HashMap<>();

    private BehemothPresence() { }

    /** Records where it is in this level, stamped with the level's game time. */
    static void tell(final ServerLevel level, final double x, final double y, final double z,
                     final double headX, final double headY, final double headZ, final long voiceAt) {
        WHERE.put(level.dimension(), new Now(x, y, z, headX, headY, headZ, voiceAt, level.getGameTime()));
    }

    /** Where it is, if it has been told of within the last forty ticks. */
    public static Now of(final Level level) {
        final var now = WHERE.get(level.dimension());

        if (now == null) return null;

        // The age is measured against the reading level's clock, so the stamp is only meaningful
        // for the same dimension.
        final long since = level.getGameTime() - now.told();

        // A stamp from the future counts as stale, as does one older than 40 ticks. Told at 100,
        // it is returned through tick 140 and is null from 141.
        return since < 0 || since > 40 ? null : now;
    }

    /** Forgets it in one level. */
    static void forget(final ResourceKey<Level> dimension) {
        WHERE.remove(dimension);
    }

    /** Forgets it everywhere. */
    static void forgetAll() {
        WHERE.clear();
    }
}
