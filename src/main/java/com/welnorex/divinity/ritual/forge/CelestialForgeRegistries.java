package com.welnorex.divinity.ritual.forge;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

/**
 * Datapack registry of the Celestial Forge rituals, synced to the client so
 * both sides see the same rituals.
 */
public final class CelestialForgeRegistries {
    private CelestialForgeRegistries() {}

    public static final ResourceKey<Registry<CelestialForgeRecipe>> CELESTIAL_FORGE_RITUAL =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("divinity", "celestial_forge_ritual"));

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(CelestialForgeRegistries::registerDatapackRegistry);
    }

    private static void registerDatapackRegistry(DataPackRegistryEvent.NewRegistry event) {
        // The same codec is used for loading and as the network codec, which is what syncs the
        // registry to clients.
        event.dataPackRegistry(CELESTIAL_FORGE_RITUAL, CelestialForgeRecipe.CODEC, CelestialForgeRecipe.CODEC);
    }

    /** The rituals loaded in this registry access, if the registry exists. */
    public static Optional<Registry<CelestialForgeRecipe>> registry(RegistryAccess access) {
        // Empty when this registry access holds no such registry.
        return access.registry(CELESTIAL_FORGE_RITUAL);
    }

    /** The ritual registered as {@code id}, or empty if not loaded. */
    public static Optional<CelestialForgeRecipe> get(RegistryAccess access, ResourceLocation id) {
        // An unknown id yields null from the registry, and that maps to empty.
        return registry(access).flatMap(registry -> Optional.ofNullable(registry.get(id)));
    }

    /**
     * The rituals in precedence order: highest {@code priority} first and,
     * at equal priority, by id.
     */
    public static List<java.util.Map.Entry<ResourceKey<CelestialForgeRecipe>, CelestialForgeRecipe>> sorted(RegistryAccess access) {
        // Entries are copied into a new list so sorting never touches the registry. A missing
        // registry gives an empty list.
        List<java.util.Map.Entry<ResourceKey<CelestialForgeRecipe>, CelestialForgeRecipe>> entries = new java.util.ArrayList<>();
        registry(access).ifPresent(registry -> entries.addAll(registry.entrySet()));
        // Priority is negated to sort in descending order. Ties fall back to the id string, which
        // keeps the order identical on both sides.
        entries.sort(java.util.Comparator
                .comparingInt((java.util.Map.Entry<ResourceKey<CelestialForgeRecipe>, CelestialForgeRecipe> e) -> -e.getValue().priority())
                .thenComparing(e -> e.getKey().location().toString()));
        return entries;
    }

    /**
     * Looks for the ritual that matches the core and the pylons (see
     * {@link CelestialForgeRecipe#matches}): highest {@code priority} first and,
     * at equal priority, the more specific one. {@code pylons} is the
     * contents of each pylon.
     */
    public static Optional<java.util.Map.Entry<ResourceKey<CelestialForgeRecipe>, CelestialForgeRecipe>> find(
            RegistryAccess access, ItemStack core, List<? extends List<ItemStack>> pylons) {
        java.util.Map.Entry<ResourceKey<CelestialForgeRecipe>, CelestialForgeRecipe> best = null;
        for (java.util.Map.Entry<ResourceKey<CelestialForgeRecipe>, CelestialForgeRecipe> entry : sorted(access)) {
            CelestialForgeRecipe recipe = entry.getValue();
            // Entries arrive sorted by descending priority, so once a match exists, any lower
            // priority can stop the scan. Before the first match, lower priorities are still
            // tried.
            if (best != null && recipe.priority() < best.getValue().priority()) break; // priority dominates specificity
            // Strictly greater keeps the earlier entry on equal specificity, which is the lower
            // id.
            if (recipe.matches(core, pylons)
                    && (best == null || recipe.specificity() > best.getValue().specificity()))
                best = entry;
        }
        return Optional.ofNullable(best);
    }
}
