/*
 * Refills a player's thirst through the "thirst" mod's attachment, found by registry lookup and
 * driven by reflection. ensure resolves the attachment type once and caches the outcome in
 * attempted and available. quench then reads the player's data object and resolves its methods,
 * caching them per class. It zeroes exhaustion when that is possible, sets thirst to FULL and
 * quenched to at least QUENCHED, and syncs when a sync method exists. A reflective or runtime
 * failure in quench clears available, and because attempted stays true, every later call returns
 * at once.
 */
package com.welnorex.divinity.compat.thirst;

import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Refills Thirst's player data through its public data attachment without a hard dependency. */
public final class ThirstCompat {
    private static final String MOD_ID = "thirst";
    private static final ResourceLocation ATTACHMENT = ResourceLocation.fromNamespaceAndPath(MOD_ID, "player_thirst");
    /**
     * Target levels; a player already at or above both is treated as refilled.
     */
    private static final int FULL = 20;
    private static final int QUENCHED = 5;

    /**
     * attempted guards the one-time lookup; available holds its result and is also cleared by
     * later failures.
     */
    private static boolean attempted;
    private static boolean available;
    private static AttachmentType<?> type;
    private static Method getThirst;
    private static Method setThirst;
    private static Method getQuenched;
    private static Method setQuenched;
    private static Method setExhaustion;
    private static Method sync;

    private ThirstCompat() {}

    public static void quench(ServerPlayer player) {
        if (!ensure()) return;
        try {
            Object thirst = data(player, type);
            // No data object on this player means nothing to refill.
            if (thirst == null) return;
            ensureMethods(thirst.getClass());
            // Exhaustion is reset before the early return, so it is cleared even for an already
            // full player.
            if (setExhaustion != null) setExhaustion.invoke(thirst, 0F);
            int level = ((Number) getThirst.invoke(thirst)).intValue();
            int quenched = ((Number) getQuenched.invoke(thirst)).intValue();
            // For example, level 20 with quenched 7 stops here, while level 20 with quenched 3
            // goes on to set 20 and 5.
            if (level >= FULL && quenched >= QUENCHED) return;
            setThirst.invoke(thirst, FULL);
            // Math.max keeps a higher existing value, so quenched 8 stays 8.
            setQuenched.invoke(thirst, Math.max(quenched, QUENCHED));
            // Sync runs only if the optional method was found.
            if (sync != null) sync.invoke(thirst, player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Thirst data that cannot be used turns this compatibility off.
            available = false;
        }
    }

    private static boolean ensure() {
        // The first outcome is final: a failed or absent lookup is never retried.
        if (attempted) return available;
        attempted = true;
        try {
            // The mod is absent, so available stays at its default false.
            if (!ModList.get().isLoaded(MOD_ID)) return false;
            type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ATTACHMENT);
            available = type != null;
        } catch (RuntimeException | LinkageError ignored) {
            available = false;
        }
        return available;
    }

    private static void ensureMethods(Class<?> owner) throws NoSuchMethodException {
        // Lookup is skipped while the cached methods' declaring class is a supertype of owner;
        // otherwise all six methods are resolved again.
        if (getThirst != null && getThirst.getDeclaringClass().isAssignableFrom(owner)) return;
        // A missing required method throws NoSuchMethodException, which quench catches, and that
        // turns the compat off.
        getThirst = owner.getMethod("getThirst");
        setThirst = owner.getMethod("setThirst", int.class);
        getQuenched = owner.getMethod("getQuenched");
        setQuenched = owner.getMethod("setQuenched", int.class);
        setExhaustion = optional(owner, "setExhaustion", float.class);
        sync = optional(owner, "updateThirstData", Player.class);
    }

    /**
     * Returns null instead of throwing, so a missing optional method only skips its step.
     */
    private static Method optional(Class<?> owner, String name, Class<?> parameter) {
        try {
            return owner.getMethod(name, parameter);
        } catch (NoSuchMethodException exception) {
            return null;
        }
    }

    /**
     * The raw cast lets a wildcard attachment type be passed to getData; the caller's assignment
     * decides T.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T data(Player player, AttachmentType<?> attachment) {
        return (T) player.getData((AttachmentType) attachment);
    }
}
