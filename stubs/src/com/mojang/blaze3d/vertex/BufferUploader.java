// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
    }
}
