// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.gui.components;

public class BossHealthOverlay {
    public boolean shouldCreateWorldFog() {
        return false;
    }
}
