// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
        this.progress = 1.0F;
    }

    public Component getName() { return this.name; }
    public float getProgress() { return this.progress; }
    public void setProgress(float progress) { this.progress = progress; }
    /**
     * Ignores its flag and returns this, unlike the game, which stores it.
     */
    public BossEvent setDarkenScreen(boolean darken) { return this; }
    public BossEvent setPlayBossMusic(boolean music) { return this; }

    public enum BossBarColor {
        PURPLE
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
