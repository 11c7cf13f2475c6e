package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.ritual.altar.AltarRitualRegistries;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * The client's view of who is being raised, and to what.
 *
 * <p>Sealed ascension altars report their ascendant here, so client-side effects can tell which
 * player is being raised and into which stage.</p>
 *
 * <p>The ritual's target stage is resolved once per ritual id from the level's registry access and
 * cached, and every client-side read goes through {@link #targetOf}.</p>
 */
public final class AscensionFormation {

    private AscensionFormation() {}

    /** Game ticks a raising is kept after the altar last reported it. */
    private static final long HOLD = 10;

    /**
     * A rising: the altar, the target, and the game time we last saw it reported.
     *
     * <p>Progress is read from the altar's own charge, never counted here.</p>
     */
    public record Raise(DivineAltarBlockEntity altar, AscensionStage target, long seenAt) {

        /** The altar's charge for the frame being drawn. */
        public float progress(float partialTick) {
            return altar.progress(partialTick);
        }
    }

    /**
     * Keyed by player UUID, so a player has at most one raise; a later report replaces the earlier
     * one.
     */
    private static final Map<UUID, Raise> RAISED = new HashMap<>();

    /** Ritual id → ascended-into stage, resolved once per id. */
    private static final Map<ResourceLocation, AscensionStage> TARGETS = new HashMap<>();

    /**
     * Records the ascendant of a sealed ascension altar. Unsealed altars, and altars in their
     * encounter phase, are not tracked.
     */
    static void track(DivineAltarBlockEntity altar) {
        if (!altar.isSealed() || !"ascension".equals(altar.getOutcomeType())) return;
        // An altar in its encounter phase raises no one.
        if (altar.getPhase() == DivineAltarBlockEntity.Phase.ENCOUNTER) return;
        UUID ascendant = altar.getAscendant();
        if (ascendant == null || altar.getLevel() == null) return;

        AscensionStage target = targetOf(altar.getRitualId());
        if (target == AscensionStage.MORTAL) return;

        // seenAt is refreshed on every report, and tick drops the entry once HOLD ticks pass
        // without one.
        RAISED.put(ascendant, new Raise(altar, target, altar.getLevel().getGameTime()));
    }

    /**
     * Which tier an ascension ritual raises its champion into. {@link AscensionStage#MORTAL} for any
     * ritual that is not an ascension — including an id the client has never heard of, which should
     * degrade to mortal rather than to a crash.
     */
    public static AscensionStage targetOf(@Nullable ResourceLocation ritualId) {
        if (ritualId == null) return AscensionStage.MORTAL;
        AscensionStage cached = TARGETS.get(ritualId);
        // Misses resolved to MORTAL are cached as well, so an unknown id is looked up only once.
        if (cached != null) return cached;

        Minecraft mc = Minecraft.getInstance();
        // Without a level nothing is cached, so the next call tries again.
        if (mc.level == null) return AscensionStage.MORTAL;

        AscensionStage resolved = AltarRitualRegistries.get(mc.level.registryAccess(), ritualId)
                .filter(r -> r.outcome().isAscension())
                .map(r -> r.outcome().ascensionStage())
                .orElse(AscensionStage.MORTAL);

        // Bounded — rituals come from datapacks, and the id is reachable from synced data.
        if (TARGETS.size() > 64) TARGETS.clear();
        // The map peaks at 65 entries: the clear fires once it already holds 65, and this entry
        // starts it afresh.
        TARGETS.put(ritualId, resolved);
        return resolved;
    }

    /** Is this player being raised right now? */
    @Nullable
    public static Raise of(Player player) {
        Raise raise = RAISED.get(player.getUUID());
        if (raise == null) return null;
        DivineAltarBlockEntity altar = raise.altar();
        // The entry is dropped if the altar is gone, sits in another level, or no longer raises
        // this player.
        if (altar.isRemoved() || altar.getLevel() != player.level()
                || !altar.isRaising(player.getUUID())) {
            // Stale — drop it.
            RAISED.remove(player.getUUID());
            return null;
        }
        return raise;
    }

    static void tick(@Nullable ClientLevel level) {
        // With no level both maps are emptied, so targets resolved from one world's registries do
        // not carry into the next.
        if (level == null) {
            RAISED.clear();
            TARGETS.clear();
            return;
        }
        long now = level.getGameTime();
        // Removal goes through the iterator so the map can shrink while it is being walked.
        Iterator<Raise> it = RAISED.values().iterator();
        while (it.hasNext()) {
            Raise raise = it.next();
            if (raise.altar().isRemoved() || raise.altar().getLevel() != level
                    || now - raise.seenAt() > HOLD) {
                it.remove();
            }
        }
    }
}
