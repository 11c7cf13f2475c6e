// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        // Returns null in this stub without reading the stream, while the game's read decodes the
        // image data into a new NativeImage.
        return null;
    }

    public static NativeImage read(Format format, InputStream in) throws IOException {
        return null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public void downloadTexture(int level, boolean opaque) {
    }

    public void upload(int level, int x, int y, int srcX, int srcY, int width, int height, boolean blur,
                       boolean clamp, boolean mipmap, boolean autoClose) {
    }

    @Override
    public void close() {
    }

    public enum Format {
        RGBA
    }
}
