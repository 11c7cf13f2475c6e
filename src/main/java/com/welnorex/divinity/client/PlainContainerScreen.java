/*
 * Draws a container screen from flat colour fills instead of a texture. The constructor fixes the
 * panel size, the inventory label row and two colours. renderBg paints the panel, its accent
 * outline and a framed well behind each slot of the menu, and renderLabels writes the title in the
 * accent colour and the inventory label in grey. render adds the hovered item's tooltip after the
 * base drawing.
 */
package com.welnorex.divinity.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * A container screen drawn in plain fills, as the palette is: a panel with an accent frame, a well
 * under every slot of its menu, and the title in the accent colour.
 */
abstract class PlainContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    private static final int MUTED = 0xFFA09AAA;
    private static final int SLOT = 0xFF0C0B12;
    private static final int SLOT_EDGE = 0xFF3A3852;

    /**
     * ARGB fill colour of the panel body, set once by the constructor.
     */
    private final int panel;
    private final int accent;

    PlainContainerScreen(T menu, Inventory inventory, Component title, int width, int height, int inventoryY,
                         int panel, int accent) {
        super(menu, inventory, title);
        this.imageWidth = width;
        this.imageHeight = height;
        // The inventory label sits just above the first inventory row.
        this.inventoryLabelY = inventoryY - 11;
        this.panel = panel;
        this.accent = accent;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tooltip lies over the slots and items.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        // The panel goes first so the outline and the wells are painted on top of it.
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, panel);
        graphics.renderOutline(x, y, this.imageWidth, this.imageHeight, accent);
        for (Slot slot : this.menu.slots) {
            // The 18-pixel edge square starts one pixel outside the slot; the 16-pixel well drawn
            // after it covers its middle and leaves a one-pixel frame. A slot at x 8 gets an edge
            // over 7 to 25 and a well over 8 to 24.
            graphics.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, SLOT_EDGE);
            graphics.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, SLOT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The false argument draws the text without a shadow.
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, accent, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, MUTED, false);
    }
}
