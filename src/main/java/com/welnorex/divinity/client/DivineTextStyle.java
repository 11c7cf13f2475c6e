/*
 * Builds chat components whose glyphs are recoloured by a time-driven gradient in one of seven
 * palettes. Every public entry point picks a palette and hands off to build, which strips
 * formatting codes, computes each glyph's colour from the clock and a caller phase, and merges
 * neighbouring glyphs of equal colour into one styled literal. Colours are fixed when the
 * component is built, so the animation shows only if the component is rebuilt.
 */
package com.welnorex.divinity.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Animated gradient text for divine names and enchantments. Each glyph gets
 * its own colour from a slow wave across the text plus a brighter sweep that
 * periodically travels through it.
 */
public final class DivineTextStyle {

    private static final int DEEP_GOLD = 0xE8A033, LIGHT_GOLD = 0xFFE58C, SHINE = 0xFFFFF6;

    /**
     * Palettes other than gold add an accent colour; divinium and ice reuse the violet and cosmic
     * shines, and eclipse shines toward a literal 0xFFFFFF.
     */
    private static final int DEEP_VIOLET = 0xA865FF, LIGHT_VIOLET = 0xE6B8FF, ROSE = 0xFF8EEA, VIOLET_SHINE = 0xFFF6FF;
    private static final int DEEP_DIVINIUM = 0xD447D2, LIGHT_DIVINIUM = 0xF8C8F8, PEARL = 0xFFF8FF;
    private static final int DEEP_COSMIC = 0x2F55F0, LIGHT_COSMIC = 0x9EC2FF, NEBULA = 0xB48CFF, STARLIGHT = 0xF4F8FF;
    private static final int DEEP_ICE = 0x6FB2FF, LIGHT_ICE = 0xDFF2FF, FROST = 0xA8E4FF;
    private static final int DEEP_ECLIPSE = 0x9A9EAA, LIGHT_ECLIPSE = 0xF2F4FA, UMBRA = 0x4A4C55;
    private static final int DEEP_ANCIENT = 0xC8102E, LIGHT_ANCIENT = 0xFF6A5A, EMBER = 0xFFB066, ANCIENT_SHINE = 0xFFF0E8;

    /**
     * Removes a section sign together with the one character after it, so each code goes whole,
     * and also removes a lone section sign at the very end.
     */
    private static final Pattern LEGACY_CODE = Pattern.compile("§.?");

    private DivineTextStyle() {
    }

    /**
     * Creates the label for an enchantment name and its level. Off the render
     * thread it falls back to plain gold text.
     */
    public static MutableComponent enchantmentName(final Component description, final String numerals) {
        // Off the render thread the description keeps its own copy with gold added; on it, only
        // the plain string survives, so any styling the description carried is replaced by the
        // gradient.
        if (!RenderSystem.isOnRenderThread()) {
            return description.copy()
                    .withStyle(ChatFormatting.GOLD)
                    .append(" ")
                    .append(Component.literal(numerals).withStyle(ChatFormatting.GOLD));
        }
        return gradient(description.getString() + " " + numerals, Style.EMPTY, 0.0);
    }

    public static MutableComponent gradient(
            final String text,
            final Style style,
            final double phase) {
        return build(text, style, phase, Tint.GOLD);
    }

    public static MutableComponent violet(
            final String text,
            final Style style,
            final double phase) {
        return build(text, style, phase, Tint.VIOLET);
    }

    public static MutableComponent divinium(
            final String text,
            final Style style,
            final double phase) {
        return build(text, style, phase, Tint.DIVINIUM);
    }

    public static MutableComponent cosmic(
            final String text,
            final Style style,
            final double phase) {
        return build(text, style, phase, Tint.COSMIC);
    }

    public static MutableComponent ice(
            final String text,
            final Style style,
            final double phase) {
        return build(text, style, phase, Tint.ICE);
    }

    public static MutableComponent eclipse(
            final String text,
            final Style style,
            final double phase) {
        return build(text, style, phase, Tint.ECLIPSE);
    }

    public static MutableComponent ancient(
            final String text,
            final Style style,
            final double phase) {
        return build(text, style, phase, Tint.ANCIENT);
    }

    //Selects the palette used by the shared gradient builder below.
    private enum Tint {
        GOLD,
        VIOLET,
        DIVINIUM,
        COSMIC,
        ICE,
        ECLIPSE,
        ANCIENT
    }

    private static MutableComponent build(
            final String text,
            final Style style,
            final double phase,
            final Tint tint) {
        final var root = Component.empty();
        //Strip legacy formatting codes before applying the gradient.
        final var clean = text == null ? "" : LEGACY_CODE.matcher(text).replaceAll("");
        // Works on code points rather than chars, so a surrogate pair is coloured as one glyph and
        // never split across two components.
        final var codePoints = clean.codePoints().toArray();
        // Null, empty or code-only text gives the empty root.
        if (codePoints.length == 0) {
            return root;
        }

        //A slow wave across the text, plus a bright sweep travelling through it.
        final double time = Util.getMillis() / 1000.0;
        // The fraction in [0,1) is stretched over length+14 and shifted by 7, so for 10 glyphs the
        // sweep centre runs from -7 to 17; glint is near zero that far out, so each pass enters
        // and leaves off the text.
        final double surge = (time * 0.38 + phase * 0.10) % 1.0 * (codePoints.length + 14) - 7.0;
        final var buffer = new StringBuilder();
        // lerp never sets the top byte, so this start value matches no computed colour, and the
        // empty buffer keeps the first glyph from flushing anything.
        int currentColor = 0xFFFFFFFF;

        for (int index = 0; index < codePoints.length; index++) {
            // Neighbouring glyphs sit 0.22 radians apart, so the wave repeats about every 28.6
            // glyphs.
            final double wave = index * 0.22 - time * 1.10 + phase;
            final float mixed = 0.5F + 0.5F * (float) Math.sin(wave);
            // A Gaussian around the sweep: 1 at surge, about 0.37 at 1.7 glyphs away, under 0.02
            // at 3.4.
            final float glint = (float) Math.exp(-Math.pow((index - surge) / 1.7, 2.0));

            final int color;
            if (tint == Tint.VIOLET) {
                // The sixth power keeps the accent near zero with short peaks, and scaling by 0.55
                // caps its share; the other accents follow the same form with their own scale.
                final float secondary = (float) Math.pow(0.5 + 0.5 * Math.sin(index * 0.50 + time * 1.7 + phase), 6.0);
                color = lerp(
                        lerp(lerp(DEEP_VIOLET, LIGHT_VIOLET, mixed), ROSE, secondary * 0.55F),
                        VIOLET_SHINE,
                        glint);
            } else if (tint == Tint.COSMIC) {
                final float nebula = (float) Math.pow(0.5 + 0.5 * Math.sin(index * 0.50 + time * 1.7 + phase), 6.0);
                color = lerp(
                        lerp(lerp(DEEP_COSMIC, LIGHT_COSMIC, mixed), NEBULA, nebula * 0.50F),
                        STARLIGHT,
                        glint);
            } else if (tint == Tint.ICE) {
                final float frost = (float) Math.pow(0.5 + 0.5 * Math.sin(index * 0.50 + time * 1.7 + phase), 6.0);
                color = lerp(
                        lerp(lerp(DEEP_ICE, LIGHT_ICE, mixed), FROST, frost * 0.50F),
                        STARLIGHT,
                        glint);
            } else if (tint == Tint.ECLIPSE) {
                // Eclipse uses an eighth power, moves against time instead of with it, and pulls
                // up to 70% toward UMBRA, the largest share of any accent.
                final float umbra = (float) Math.pow(0.5 + 0.5 * Math.sin(index * 0.45 - time * 1.3 + phase), 8.0);
                color = lerp(
                        lerp(lerp(DEEP_ECLIPSE, LIGHT_ECLIPSE, mixed), UMBRA, umbra * 0.70F),
                        0xFFFFFF,
                        glint);
            } else if (tint == Tint.ANCIENT) {
                final float ember = (float) Math.pow(0.5 + 0.5 * Math.sin(index * 0.5 + time * 1.7 + phase), 6.0);
                color = lerp(
                        lerp(lerp(DEEP_ANCIENT, LIGHT_ANCIENT, mixed), EMBER, ember * 0.5F),
                        ANCIENT_SHINE,
                        glint);
            } else if (tint == Tint.DIVINIUM) {
                final float secondary = (float) Math.pow(0.5 + 0.5 * Math.sin(index * 0.50 + time * 1.7 + phase), 6.0);
                color = lerp(
                        lerp(lerp(DEEP_DIVINIUM, LIGHT_DIVINIUM, mixed), PEARL, secondary * 0.60F),
                        VIOLET_SHINE,
                        glint);
            } else {
                color = lerp(lerp(DEEP_GOLD, LIGHT_GOLD, mixed), SHINE, glint);
            }
            // A new literal starts only when the colour changes, so glyphs sharing an RGB value
            // share one component carrying the caller's style with that colour.
            if (color != currentColor && !buffer.isEmpty()) {
                root.append(Component.literal(buffer.toString()).withStyle(style.withColor(currentColor)));
                buffer.setLength(0);
            }
            currentColor = color;
            buffer.appendCodePoint(codePoints[index]);
        }

        // Flushes the final run, which the loop leaves behind because it flushes only when a later
        // glyph differs.
        if (!buffer.isEmpty()) {
            root.append(Component.literal(buffer.toString()).withStyle(style.withColor(currentColor)));
        }
        return root;
    }

    /**
     * Blends each channel separately and truncates: lerp(0x000000, 0x0000FF, 0.5F) gives blue
     * 127.5, cast to 127, so 0x00007F; input alpha is ignored and the result has none.
     */
    static int lerp(final int from, final int to, final float factor) {
        final float amount = Math.max(0.0F, Math.min(1.0F, factor));
        final int red = (int) ((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * amount);
        final int green = (int) ((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * amount);
        final int blue = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
        return red << 16 | green << 8 | blue;
    }
}
