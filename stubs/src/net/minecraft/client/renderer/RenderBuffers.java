// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

public class RenderBuffers {
    public MultiBufferSource.BufferSource bufferSource() {
        return null;
    }

    public MultiBufferSource.BufferSource outlineBufferSource() {
        return null;
    }
}
