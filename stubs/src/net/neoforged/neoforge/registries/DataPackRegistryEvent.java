// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public abstract class DataPackRegistryEvent extends Event {
    /** Posted on the mod bus; keeps each data-pack registry the mod declares, for the launcher to list. */
    public static final class NewRegistry extends DataPackRegistryEvent {
        private final List<ResourceKey<? extends Registry<?>>> registries = new ArrayList<>();

        public NewRegistry() {
        }

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec, Codec<T> networkCodec) {
            registries.add(registryKey);
        }

        public List<ResourceKey<? extends Registry<?>>> getRegistries() {
            return Collections.unmodifiableList(registries);
        }
    }
}
