// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
