// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(String name) {
    static final VertexFormatElement POSITION = new VertexFormatElement("Position");
    static final VertexFormatElement COLOR = new VertexFormatElement("Color");
    static final VertexFormatElement UV0 = new VertexFormatElement("UV0");
    static final VertexFormatElement UV1 = new VertexFormatElement("UV1");
    static final VertexFormatElement UV2 = new VertexFormatElement("UV2");
    static final VertexFormatElement NORMAL = new VertexFormatElement("Normal");
}
