// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_H = 72;
    public static final int KEY_R = 82;

    public enum Type {
        KEYSYM,
        MOUSE
    }
}
