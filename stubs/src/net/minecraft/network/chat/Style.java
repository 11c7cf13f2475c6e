// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** How text looks: colour, italic, font. An immutable value. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    /**
     * Only colour, italic and font are kept; the game's Style also holds bold, underline and other
     * flags, click and hover events and insertion.
     */
    private final Integer color;
    private final Boolean italic;
    private final ResourceLocation font;

    private Style(Integer color, Boolean italic, ResourceLocation font) {
        this.color = color;
        this.italic = italic;
        this.font = font;
    }

    /** 0xRRGGBB, or null for none. */
    public Integer getColor() { return color; }

    public boolean isItalic() { return Boolean.TRUE.equals(italic); }

    public ResourceLocation getFont() { return font; }

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, italic, font); }

    public Style withColor(ChatFormatting formatting) { return new Style(formatting.getColor(), italic, font); }

    public Style withItalic(Boolean value) { return new Style(color, value, font); }

    public Style withFont(ResourceLocation id) { return new Style(color, italic, id); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && java.util.Objects.equals(color, s.color)
                && java.util.Objects.equals(italic, s.italic) && java.util.Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, italic, font); }
}
