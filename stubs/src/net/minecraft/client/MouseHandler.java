// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client;

public class MouseHandler {
    public double xpos() {
        return 0.0;
    }

    public double ypos() {
        return 0.0;
    }
}
