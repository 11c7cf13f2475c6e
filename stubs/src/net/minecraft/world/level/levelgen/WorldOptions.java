// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    public boolean generateStructures() { return false; }
}
