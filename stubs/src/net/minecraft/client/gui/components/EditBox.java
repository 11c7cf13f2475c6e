// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class EditBox implements GuiEventListener {
    public boolean visible = true;
    private String value = "";
    private int maxLength = 32;
    private boolean focused;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setBordered(boolean bordered) {
    }

    public void setTextColor(int color) {
    }

    public void setHint(Component hint) {
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(this.value);
        }
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public boolean canConsumeInput() {
        return visible && focused;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    /**
     * Key and character input is ignored and gives false here, whereas the game's box edits its
     * text and reports that it handled the input.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }
}
