// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {}

    public static class Key {}

    public static class MouseButton {
        public static class Pre {}

    }

    public static class MouseScrollingEvent {}

}
