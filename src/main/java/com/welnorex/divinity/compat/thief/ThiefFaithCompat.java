/*
 * When the mod with id "thief" is loaded, looks up its crime event class and three public fields
 * by reflection and subscribes a listener for that event. Each crime by a recognised ServerPlayer
 * is mapped to a cost pair by its weight name. That pair is applied to each listed PathfinderMob
 * witness that believes and whose faith in that player is above the pair's floor. The Field
 * statics are written once by register and then read by onCrime.
 */
package com.welnorex.divinity.compat.thief;

import com.welnorex.divinity.faith.Faith;
import com.welnorex.divinity.faith.FaithLevel;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Read-only compatibility with Thief.
 *
 * <p>What it gives us is the exact crime and its explicit witness list. The listener is
 * compile-time independent so the mod still loads when Thief is absent.
 */
public final class ThiefFaithCompat {
    private static final String CRIME_EVENT =
            "io.github.mortuusars.thief.neoforge.api.event.CrimeCommitedEvent";

    /**
     * Set only by register, before the listener is added, so onCrime never reads a null Field.
     */
    private static Field criminal;
    private static Field crime;
    private static Field witnesses;

    private ThiefFaithCompat() {
    }

    public static void register() {
        // With the mod absent, the event class is never loaded and no listener is added.
        if (!ModList.get().isLoaded("thief")) return;
        try {
            Class<? extends Event> type = (Class<? extends Event>) Class.forName(CRIME_EVENT);
            criminal = type.getField("criminal");
            crime = type.getField("crime");
            witnesses = type.getField("witnesses");
            // Reached only after all three fields resolved; any earlier failure skips subscription
            // entirely.
            NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, ThiefFaithCompat::onCrime);
            LogUtils.getLogger().info("[Divinity/Thief] The faithful see their god's crimes.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // On failure the compat simply stays off; the rest of the mod is unaffected.
            LogUtils.getLogger().warn("[Divinity/Thief] Thief is here but its crimes could not be read ({})", e.toString());
        }
    }

    /**
     * Index 0 is passed to Faith.witnessedCrime as the amount. Index 1 is a faith floor that a
     * witness must exceed and is also passed on. Any unmatched name, including "null", falls to
     * the light default; for example "MEDIUM" gives {8, AFRAID threshold}.
     */
    static float[] cost(String weight) {
        return switch (weight) {
            case "HEAVY" -> new float[]{15f, -60f};
            case "MEDIUM" -> new float[]{8f, FaithLevel.AFRAID.threshold};
            default -> new float[]{3f, FaithLevel.WARY.threshold};
        };
    }

    private static void onCrime(Event event) {
        try {
            // Crimes by non-players or by players Faith does not recognise are ignored.
            if (!(criminal.get(event) instanceof ServerPlayer god) || !Faith.recognised(god)) return;
            Object weight = crime.get(event);
            // Enum constants are matched by name; other values go through String.valueOf, so a
            // null crime becomes "null" and takes the default tier.
            float[] cost = cost(weight instanceof Enum<?> e ? e.name() : String.valueOf(weight));
            Object seen = witnesses.get(event);
            // A witness value that is not a List means no witness is affected.
            if (!(seen instanceof List<?> list)) return;
            for (Object o : list) {
                // Witnesses at or below the floor are left untouched, as are non-mob or
                // unbelieving entries.
                if (o instanceof PathfinderMob witness && Faith.believes(witness)
                        && Faith.faith(witness, god.getUUID()) > cost[1])
                    Faith.witnessedCrime(witness, god, cost[0], cost[1]);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Crimes whose fields can no longer be read are skipped.
        }
    }
}
