// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertices, DrawState drawState) {
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return drawState;
    }

    public ByteBuffer vertexBuffer() {
        return ByteBuffer.allocateDirect(0);
    }

    public void sortQuads(ByteBufferBuilder builder, VertexSorting sorting) {
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format) {}
}
