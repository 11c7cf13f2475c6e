// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, ResourceLocation capeTexture, Model model) {
    public enum Model {
        SLIM,
        WIDE
    }
}
