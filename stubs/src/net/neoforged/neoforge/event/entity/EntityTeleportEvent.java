// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
    public static class ChorusFruit {}

    public static class EnderEntity {}

    public static class EnderPearl {}

    public static class SpreadPlayersCommand {}

    public static class TeleportCommand {}

}
