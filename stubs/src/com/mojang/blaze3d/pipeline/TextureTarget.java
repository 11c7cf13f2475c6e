// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        this.width = width;
        this.height = height;
    }
}
