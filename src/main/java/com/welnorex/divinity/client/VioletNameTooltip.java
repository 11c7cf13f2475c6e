package com.welnorex.divinity.client;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.joml.Matrix4f;

/**
 * A tooltip line that draws its text with a pulsing coloured outline, tinted per source
 * (violet by default).
 */
public final class VioletNameTooltip implements ClientTooltipComponent {
    /**
     * Tint ids stored in Data. Any value outside 1 to 5 falls to the default branch below and
     * glows violet.
     */
    public static final int VIOLET = 0;
    public static final int DIVINIUM = 1;
    public static final int COSMIC = 2;
    public static final int ICE = 3;
    public static final int ECLIPSE = 4;
    public static final int ANCIENT = 5;

    // Dim and bright outline colours each tint pulses between.
    private static final int GLOW_DIM = 0x2A0B55, GLOW_BRIGHT = 0x6A22C8; // violet
    private static final int DIVINIUM_DIM = 0x4A0B44, DIVINIUM_BRIGHT = 0xA41CA8; // magenta
    private static final int COSMIC_DIM = 0x081650, COSMIC_BRIGHT = 0x2448E0; // blue
    private static final int ICE_DIM = 0x123A66, ICE_BRIGHT = 0x4C9CFF; // pale blue
    private static final int ECLIPSE_DIM = 0x3A3C44, ECLIPSE_BRIGHT = 0xD8DCE8; // silver
    private static final int ANCIENT_DIM = 0x3A0408, ANCIENT_BRIGHT = 0xB0141E; // crimson

    private final FormattedCharSequence text;
    private final int tint;

    /** The tooltip payload — text plus its tint (default VIOLET). */
    public record Data(FormattedText text, int tint) implements TooltipComponent {
        public Data(FormattedText text) { this(text, VIOLET); }
        /**
         * The boolean form can only pick DIVINIUM or VIOLET.
         */
        public Data(FormattedText text, boolean divinium) { this(text, divinium ? DIVINIUM : VIOLET); }
    }

    public VioletNameTooltip(Data data) {
        // A Component supplies its own visual order. Any other FormattedText is reordered through
        // the current Language.
        this.text = data.text() instanceof Component comp
                ? comp.getVisualOrderText()
                : Language.getInstance().getVisualOrder(data.text());
        this.tint = data.tint();
    }

    @Override
    public int getWidth(Font font) {
        // +1 to leave room for the outline.
        return font.width(text) + 1;
    }

    @Override
    public int getHeight() {
        // A fixed one-line height in pixels.
        return 10;
    }

    @Override
    public void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource buffer) {
        // Slow pulse between the tint's dim and bright colour.
        float breath = 0.5f + 0.5f * (float) Math.sin(Util.getMillis() / 1000.0 * 2.4);
        // breath runs over [0, 1] with a period of 2π/2.4, about 2.6 seconds. It is shared by the
        // colour lerp and the halo alpha.
        int glow = switch (this.tint) {
            case DIVINIUM -> DivineTextStyle.lerp(DIVINIUM_DIM, DIVINIUM_BRIGHT, breath);
            case COSMIC -> DivineTextStyle.lerp(COSMIC_DIM, COSMIC_BRIGHT, breath);
            case ICE -> DivineTextStyle.lerp(ICE_DIM, ICE_BRIGHT, breath);
            case ECLIPSE -> DivineTextStyle.lerp(ECLIPSE_DIM, ECLIPSE_BRIGHT, breath);
            case ANCIENT -> DivineTextStyle.lerp(ANCIENT_DIM, ANCIENT_BRIGHT, breath);
            default -> DivineTextStyle.lerp(GLOW_DIM, GLOW_BRIGHT, breath);
        };
        // Outline alpha goes from 0x60 (96) at breath 0 to 0xB0 (176) at breath 1. Text colour -1
        // is opaque white, and 0xF000F0 is full-bright packed light, so the line ignores world
        // lighting.
        int halo = (int) (0x60 + 0x50 * breath);
        // Outline in the pulsing colour, its alpha animated too.
        font.drawInBatch8xOutline(text, x, y, -1, (halo << 24) | glow,
                matrix, buffer, 0xF000F0);
    }
}
