// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() {
        return 0;
    }

    public int getDepthTextureId() {
        return 0;
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
    }
}
