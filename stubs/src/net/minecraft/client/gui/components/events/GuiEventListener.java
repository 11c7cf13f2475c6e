// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    void setFocused(boolean focused);

    boolean isFocused();
}
