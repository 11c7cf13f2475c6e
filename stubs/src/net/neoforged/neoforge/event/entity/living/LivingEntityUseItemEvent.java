// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Start {}

    public static class Stop {}

    public static class Tick {}

}
