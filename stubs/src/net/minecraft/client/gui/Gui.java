// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

public class Gui {
    public int leftHeight;
    public int rightHeight;

    public BossHealthOverlay getBossOverlay() {
        return null;
    }
}
