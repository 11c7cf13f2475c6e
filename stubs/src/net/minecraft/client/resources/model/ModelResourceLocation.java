// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, "standalone");
    }

    @Override
    public String toString() {
        return id + "#" + variant;
    }
}
