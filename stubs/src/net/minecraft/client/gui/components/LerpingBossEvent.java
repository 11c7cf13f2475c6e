// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    public Component getName() {
        return null;
    }

    public float getProgress() {
        return 0.0F;
    }
}
