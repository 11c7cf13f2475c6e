// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.dimension;

public final class DimensionType {
    public boolean hasSkyLight() { return false; }

    public boolean hasCeiling() { return false; }
}
