// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public class Material {
    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
    }
}
