// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Holds every registry, one per registry key, made on first use. registry(key) gives (or makes) the
 * registry of a key; DeferredRegister reaches the same registries through it.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ROOT = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = registry(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));

    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE);

    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(Registries.CREATIVE_MODE_TAB);

    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);

    public static final Registry<Item> ITEM = registry(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));

    public static final Registry<SoundEvent> SOUND_EVENT = registry(Registries.SOUND_EVENT);

    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = registry(Registries.VILLAGER_PROFESSION);

    private BuiltInRegistries() {
    }

    /** The registry of that key, made empty on first use. */
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return registry(key, null);
    }

    /** As registry(key); a registry made here answers unknown ids with the default id's entry. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        return (Registry<T>) ROOT.computeIfAbsent(key.location(), id -> new Registry<>(key, defaultId));
    }

    /** The registry under that id if one was made, else null. */
    public static synchronized Registry<?> existing(ResourceLocation id) {
        return ROOT.get(id);
    }

    /** Every registry made so far, in order of making. */
    public static synchronized Collection<Registry<?>> registries() {
        return Collections.unmodifiableCollection(new java.util.ArrayList<>(ROOT.values()));
    }
}
