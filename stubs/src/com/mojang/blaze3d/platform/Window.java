// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.platform;

public class Window {
    public double getGuiScale() {
        return 0.0;
    }
}
