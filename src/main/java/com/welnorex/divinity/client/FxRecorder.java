package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

/**
 * A vertex consumer that only remembers what is written to it: each vertex's position and colour,
 * kept until {@link #clear} so a whole draw can be collected first and handed to a real buffer
 * later with {@link #replay}. Texture, overlay, light and normal are not kept.
 */
final class FxRecorder implements VertexConsumer {
    /** Three floats a vertex. Grows by doubling and is kept across clears. */
    private float[] positions = new float[3 * 1024];
    /** One packed 0xAARRGGBB colour a vertex; a vertex given no colour stays opaque white. */
    private int[] colours = new int[1024];
    private int count;

    /** Forgets every recorded vertex; the arrays keep their grown size. */
    void clear() {
        count = 0;
    }

    boolean isEmpty() {
        return count == 0;
    }

    /** Writes every recorded vertex into {@code out}, in the order it was recorded. */
    void replay(VertexConsumer out) {
        for (int i = 0; i < count; i++) {
            int c = colours[i];
            out.addVertex(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2])
                    .setColor(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, c >>> 24);
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (count == colours.length) {
            positions = Arrays.copyOf(positions, positions.length * 2);
            colours = Arrays.copyOf(colours, colours.length * 2);
        }
        positions[count * 3] = x;
        positions[count * 3 + 1] = y;
        positions[count * 3 + 2] = z;
        colours[count] = 0xFFFFFFFF;
        count++;
        return this;
    }

    /** Colours the vertex added last; before any vertex there is nothing to colour. */
    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (count > 0) colours[count - 1] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
