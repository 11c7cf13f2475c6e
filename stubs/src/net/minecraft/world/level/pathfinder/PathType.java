// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    DANGER_OTHER,
    DAMAGE_OTHER
}
