// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    default Optional<Resource> getResource(ResourceLocation location) {
        return Optional.empty();
    }

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return this.getResource(location).orElseThrow(() -> new FileNotFoundException(String.valueOf(location)));
    }
}
