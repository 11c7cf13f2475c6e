/*
 * Keeps one BehemothLair per RandomState in a synchronized WeakHashMap, so an entry can be dropped
 * once its generation state is no longer referenced elsewhere. register adds a level-load
 * listener, and loading the Abyss server level creates its lair through of(ServerLevel). The
 * package-level of(RandomState) only reads the map and never creates a lair.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.entity.behemoth.BehemothLair;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/** One {@link BehemothLair} per generation state, created for the Abyss when it loads. */
public final class BehemothLairs {
    private static final Map<RandomState, BehemothLair> LAIRS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Guards against adding the load listener more than once when register is called repeatedly.
     */
    private static boolean registered;

    private BehemothLairs() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(BehemothLairs::onLevelLoad);
    }

    private static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == AbyssDimensions.THE_ABYSS) {
            of(level);
        }
    }

    public static BehemothLair of(ServerLevel level) {
        RandomState state = level.getChunkSource().randomState();
        // Holding the map's lock across get and put makes check-then-create atomic, so two threads
        // cannot build separate lairs for one state.
        synchronized (LAIRS) {
            BehemothLair lair = LAIRS.get(state);
            if (lair == null) {
                // The lair is centred on the middle block of the Gateway chunk. On a seed's first
                // lookup, locating that chunk samples terrain height at up to 48 candidates.
                ChunkPos oubliette = BelowGatewayLocator.locate(level);
                lair = new BehemothLair(level.getSeed(), oubliette.getMiddleBlockX(), oubliette.getMiddleBlockZ());
                LAIRS.put(state, lair);
            }
            return lair;
        }
    }

    static BehemothLair of(RandomState state) {
        // Returns null if no lair has been created for this state yet.
        return LAIRS.get(state);
    }
}
