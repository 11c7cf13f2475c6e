// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    public AbstractTexture getTexture(ResourceLocation location) {
        return null;
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
    }

    public void release(ResourceLocation location) {
    }
}
