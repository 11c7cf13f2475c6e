// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public int getId() {
        return 0;
    }

    public void setFilter(boolean blur, boolean mipmap) {
    }

    public void bind() {
    }

    @Override
    public void close() {
    }
}
