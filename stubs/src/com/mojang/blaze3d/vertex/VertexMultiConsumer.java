// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.vertex;

public class VertexMultiConsumer {
    public static VertexConsumer create(VertexConsumer... consumers) {
        return consumers[0];
    }
}
