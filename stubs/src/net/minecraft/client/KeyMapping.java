// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final String category;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Never reports a press; Minecraft's KeyMapping tracks the pressed state and queued clicks.
     */
    public boolean isDown() {
        return false;
    }

    public boolean consumeClick() {
        return false;
    }

    public boolean matches(int keysym, int scancode) {
        return type == InputConstants.Type.KEYSYM && keysym == key;
    }

    public boolean matchesMouse(int button) {
        return type == InputConstants.Type.MOUSE && button == key;
    }

    /**
     * Null here; Minecraft gives the bound key's display name.
     */
    public Component getTranslatedKeyMessage() {
        return null;
    }

    @Override
    public String toString() {
        return name + " (" + category + ")";
    }
}
