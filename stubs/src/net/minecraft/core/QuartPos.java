// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core;

/** Biome cells of 4 blocks. */
public final class QuartPos {
    private QuartPos() {
    }

    public static int toBlock(int quart) { return quart << 2; }
}
