/*
 * Adapts faith drawing calls to the game's GUI: text measuring and drawing go through the held
 * font, fills and outlines through the GuiGraphics, and icons are blitted from a level's texture.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.faith.FaithLevel;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A {@link FaithCanvas} on the GUI, drawing with {@link GuiGraphics} and its font. */
public final class GuiFaithCanvas implements FaithCanvas {
    private final GuiGraphics graphics;
    private final Font font;

    public GuiFaithCanvas(GuiGraphics graphics, Font font) {
        this.graphics = graphics;
        this.font = font;
    }

    @Override
    public int width(Component text) {
        return font.width(text);
    }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        graphics.fill(x0, y0, x1, y1, argb);
    }

    @Override
    public void frame(int x0, int y0, int x1, int y1, int argb) {
        // The outline call takes a width and height, so the corner pair becomes a size: 10,10 to
        // 30,20 gives 20 by 10.
        graphics.renderOutline(x0, y0, x1 - x0, y1 - y0, argb);
    }

    @Override
    public void icon(FaithLevel level, int x, int y, int size, float alpha) {
        ResourceLocation icon = level.icon();
        // A level without an icon draws nothing.
        if (icon == null) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        graphics.blit(icon, x, y, 0, 0.0F, 0.0F, size, size, size, size);
        // The shader colour is shared render state, so the alpha tint is reset to opaque, or later
        // draws would fade too.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    @Override
    public void text(Component text, int x, int y, int argb, boolean shadow) {
        graphics.drawString(font, text, x, y, argb, shadow);
    }
}
