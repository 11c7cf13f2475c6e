/*
 * Registers the altar ritual data-pack registry and answers every lookup against it. Lookups go
 * through sorted(), which drops retired rituals and orders the rest by descending priority and
 * then by id. find() scans that list for an exact match, and closest() picks the heart-matching
 * ritual with the fewest unplaced offerings. register() must be given the mod event bus before
 * data packs load. When the registry is absent from a RegistryAccess, lookups return empty, an
 * empty list or false.
 */
package com.welnorex.divinity.ritual.altar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

public final class AltarRitualRegistries {
    public static final ResourceKey<Registry<AltarRitual>> DIVINE_ALTAR_RITUAL = ResourceKey.createRegistryKey(
            ResourceLocation.fromNamespaceAndPath("divinity", "divine_altar_ritual"));

    private AltarRitualRegistries() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(AltarRitualRegistries::registerDatapackRegistry);
    }

    private static void registerDatapackRegistry(DataPackRegistryEvent.NewRegistry event) {
        // The same codec is passed as the network codec, so entries are synced to clients in the
        // data-pack format.
        event.dataPackRegistry(DIVINE_ALTAR_RITUAL, AltarRitual.CODEC, AltarRitual.CODEC);
    }

    public static Optional<Registry<AltarRitual>> registry(RegistryAccess access) {
        return access.registry(DIVINE_ALTAR_RITUAL);
    }

    public static Optional<AltarRitual> get(RegistryAccess access, ResourceLocation id) {
        // registry.get returns null for an unknown id, which becomes an empty Optional here.
        return registry(access).flatMap(registry -> Optional.ofNullable(registry.get(id)));
    }

    /**
     * Returns a new mutable list, in the fixed order that find and closestAmong depend on.
     */
    public static List<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> sorted(RegistryAccess access) {
        List<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> entries = new ArrayList<>();
        registry(access).ifPresent(registry -> registry.entrySet().stream()
                .filter(entry -> !entry.getValue().retired())
                .forEach(entries::add));
        // Negating priority sorts highest first, and ties are broken by the id string so the order
        // is deterministic. For example, a:10, b:10 and c:5 sort as a, b, c.
        entries.sort(Comparator.comparingInt((Map.Entry<ResourceKey<AltarRitual>, AltarRitual> e) -> -e.getValue().priority())
                .thenComparing(e -> e.getKey().location().toString()));
        return entries;
    }

    public static Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> find(RegistryAccess access,
                                                                                  ItemStack heart,
                                                                                  List<? extends List<ItemStack>> pillars,
                                                                                  boolean[] standing) {
        return find(access, heart, pillars, standing, ritual -> true);
    }

    /**
     * Returns the most specific matching ritual within the highest priority tier that has any
     * match, or empty if none match. Rituals rejected by accept are skipped but do not end the
     * scan.
     */
    public static Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> find(RegistryAccess access,
                                                                                  ItemStack heart,
                                                                                  List<? extends List<ItemStack>> pillars,
                                                                                  boolean[] standing,
                                                                                  Predicate<AltarRitual> accept) {
        Map.Entry<ResourceKey<AltarRitual>, AltarRitual> best = null;
        for (Map.Entry<ResourceKey<AltarRitual>, AltarRitual> entry : sorted(access)) {
            AltarRitual ritual = entry.getValue();
            // The list is sorted by priority, so once a match exists, every later entry with a
            // lower priority can only lose.
            if (best != null && ritual.priority() < best.getValue().priority()) {
                break;
            }
            if (!accept.test(ritual) || !ritual.matches(heart, pillars, standing)) {
                continue;
            }
            // A later entry wins a tie only with strictly greater specificity, so equal
            // specificity keeps the first id in sort order.
            if (best == null || ritual.specificity() > best.getValue().specificity()) {
                best = entry;
            }
        }
        return Optional.ofNullable(best);
    }

    public static Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> findIgnoringCircle(RegistryAccess access,
                                                                                                ItemStack heart,
                                                                                                List<? extends List<ItemStack>> pillars) {
        // Marking all eight pillars as standing means the circle state never rules out a match.
        boolean[] all = new boolean[AltarSanctuary.PILLARS];
        Arrays.fill(all, true);
        return find(access, heart, pillars, all);
    }

    public static Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> closest(RegistryAccess access,
                                                                                     ItemStack heart,
                                                                                     List<? extends List<ItemStack>> pillars,
                                                                                     Predicate<AltarRitual> allowed) {
        Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> found = closestAmong(access, heart, pillars, allowed);
        // If no allowed ritual shares the heart, the search repeats over all rituals rather than
        // returning empty.
        return found.isPresent() ? found : closestAmong(access, heart, pillars, ritual -> true);
    }

    private static Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> closestAmong(RegistryAccess access,
                                                                                           ItemStack heart,
                                                                                           List<? extends List<ItemStack>> pillars,
                                                                                           Predicate<AltarRitual> allowed) {
        if (heart.isEmpty()) {
            return Optional.empty();
        }
        Map.Entry<ResourceKey<AltarRitual>, AltarRitual> best = null;
        int bestMissing = Integer.MAX_VALUE;
        for (Map.Entry<ResourceKey<AltarRitual>, AltarRitual> entry : sorted(access)) {
            AltarRitual ritual = entry.getValue();
            // Only rituals that declare a heart and accept this one are ranked, so heartless
            // rituals never appear as suggestions.
            if (ritual.heart().isEmpty() || !ritual.heartIs(heart) || !allowed.test(ritual)) {
                continue;
            }
            int missing = missingOfferings(ritual, ritual.bestAssignment(pillars));
            // Fewer missing offerings wins, and equal counts go to strictly higher specificity.
            // Otherwise the earlier entry in sort order is kept.
            if (missing < bestMissing || (missing == bestMissing && best != null
                    && ritual.specificity() > best.getValue().specificity())) {
                best = entry;
                bestMissing = missing;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * byPillar holds one offering index per pillar, and negative or out-of-range values count as
     * nothing placed. The result counts offerings assigned to no pillar, and duplicates count
     * once. With 3 offerings and byPillar {0, -1, 0, 2}, only offering 1 is unplaced, so the
     * result is 1.
     */
    public static int missingOfferings(AltarRitual ritual, int[] byPillar) {
        boolean[] placed = new boolean[ritual.offerings().size()];
        for (int ingredient : byPillar) {
            if (ingredient >= 0 && ingredient < placed.length) {
                placed[ingredient] = true;
            }
        }
        int missing = 0;
        for (boolean p : placed) {
            if (!p) {
                missing++;
            }
        }
        return missing;
    }

    public static boolean isHeart(RegistryAccess access, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        Optional<Registry<AltarRitual>> registry = registry(access);
        if (registry.isEmpty()) {
            return false;
        }
        // This scans in registry order rather than sorted order and returns true on the first
        // non-retired heart match.
        for (AltarRitual ritual : registry.get()) {
            if (!ritual.retired() && ritual.heart().isPresent() && ritual.heart().get().matches(stack)) {
                return true;
            }
        }
        return false;
    }

    public static Component ritualName(ResourceLocation id, AltarRitual ritual) {
        List<ItemStack> results = ritual.outcome().resultStacks();
        // The fallback is the hover name of the first result stack, or the id path when the
        // outcome gives no stacks.
        String fallback = results.isEmpty() ? id.getPath() : results.get(0).getHoverName().getString();
        // For the id divinity:sun_rite, the key is ritual.divinity.divine_altar.sun_rite.
        return Component.translatableWithFallback(
                "ritual." + id.getNamespace() + ".divine_altar." + id.getPath(), fallback);
    }
}
