// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    public float getU(float u) {
        return 0.0F;
    }

    public float getV(float v) {
        return 0.0F;
    }

    public SpriteContents contents() {
        return null;
    }
}
