// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    public OnDatapackSyncEvent() {
    }
}
