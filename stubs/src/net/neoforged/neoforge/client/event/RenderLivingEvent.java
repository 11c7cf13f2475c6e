// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
    public static class Post<T, T1> {}

    public static class Pre<T, T1> {}

}
