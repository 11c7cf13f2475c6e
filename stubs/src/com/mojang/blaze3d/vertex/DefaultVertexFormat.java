// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat(List.of(VertexFormatElement.POSITION));
    public static final VertexFormat POSITION_COLOR =
        new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.COLOR));
    public static final VertexFormat POSITION_TEX =
        new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.UV0));
    public static final VertexFormat POSITION_TEX_COLOR =
        new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.UV0, VertexFormatElement.COLOR));
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of(VertexFormatElement.POSITION,
        VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV1, VertexFormatElement.UV2,
        VertexFormatElement.NORMAL));
}
