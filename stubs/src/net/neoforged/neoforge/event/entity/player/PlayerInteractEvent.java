// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {}

    public static class EntityInteractSpecific {}

    public static class LeftClickBlock {
        public static class Action {}

    }

    public static class RightClickBlock {}

    public static class RightClickItem {}

}
