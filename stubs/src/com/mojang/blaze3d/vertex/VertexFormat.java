// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;

    VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
