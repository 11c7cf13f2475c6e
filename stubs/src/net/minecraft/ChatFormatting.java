// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft;

/** The chat colours the mod names, with their RGB values. */
public enum ChatFormatting {
    DARK_PURPLE(0xAA00AA),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    BLUE(0x5555FF),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    YELLOW(0xFFFF55);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer getColor() { return color; }

    public boolean isColor() { return color != null; }
}
