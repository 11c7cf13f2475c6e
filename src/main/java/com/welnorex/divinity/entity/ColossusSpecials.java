package com.welnorex.divinity.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Limite le nombre de colosses qui lancent en même temps leur attaque spéciale contre une même cible.
 */
public final class ColossusSpecials {

    /** Nombre maximal de colosses sur une même cible. */
    public static final int AT_ONCE = 2;

    /**
     * Maps a target's UUID to the UUIDs of the colossi holding a slot on it; cleared when the
     * server stops.
     */
    private static final Map<UUID, Set<UUID>> BY_FOE = new HashMap<>();

    private ColossusSpecials() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent ignored) -> BY_FOE.clear());
    }

    /** {@code colossus} peut-il lancer son attaque spéciale sur {@code foe} ? Vrai s'il la tient déjà,
     *  ou s'il reste une place, auquel cas il la prend. */
    public static boolean claim(ColossusEntity colossus, LivingEntity foe) {
        // Only server levels take part; the client never claims.
        if (!(colossus.level() instanceof ServerLevel level)) {
            return false;
        }
        // Stale holders are purged on every call, checked against specialAgainst, so a colossus
        // that changed target frees its slot without release.
        Set<UUID> holders = BY_FOE.computeIfAbsent(foe.getUUID(), k -> new HashSet<>());
        for (Iterator<UUID> it = holders.iterator(); it.hasNext(); ) {
            UUID id = it.next();
            // On oublie les colosses disparus, morts ou passés à une autre cible.
            Entity e = level.getEntity(id);
            boolean held = e instanceof ColossusEntity c && c.isAlive() && foe.getUUID().equals(c.specialAgainst);
            if (!held) {
                it.remove();
            }
        }
        // A current holder is always accepted, even when the limit is already reached.
        if (holders.contains(colossus.getUUID())) {
            return true;
        }
        // With AT_ONCE at 2, a third live colossus is refused.
        if (holders.size() >= AT_ONCE) {
            return false;
        }
        holders.add(colossus.getUUID());
        // The purge above relies on specialAgainst, so it must match the key just used.
        colossus.specialAgainst = foe.getUUID();

        return true;
    }

    /** {@code colossus} quitte son {@code specialAgainst}. */
    public static void release(ColossusEntity colossus) {
        UUID foe = colossus.specialAgainst;
        if (foe == null) {
            return;
        }
        Set<UUID> holders = BY_FOE.get(foe);
        if (holders != null) {
            holders.remove(colossus.getUUID());
            // Empty sets are removed so the map does not keep entries for targets nobody holds.
            if (holders.isEmpty()) {
                BY_FOE.remove(foe);
            }
        }
    }

}
