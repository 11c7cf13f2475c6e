// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {}

    public static class BossBarOverlay {}

}
