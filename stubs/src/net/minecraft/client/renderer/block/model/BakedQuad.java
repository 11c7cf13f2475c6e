// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    public int[] getVertices() {
        return new int[0];
    }

    public Direction getDirection() {
        return null;
    }

    public boolean isShade() {
        return false;
    }
}
