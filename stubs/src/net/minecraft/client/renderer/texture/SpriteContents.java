// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    public ResourceLocation name() {
        return null;
    }
}
