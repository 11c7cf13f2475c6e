// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    protected RenderFrameEvent() {
    }

    public static class Pre extends RenderFrameEvent {
        public Pre() {
        }
    }
}
