// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    public GameType getGameModeForPlayer() {
        return null;
    }

    public boolean isSurvival() {
        return false;
    }

    public boolean isAlwaysFlying() {
        return false;
    }

    public boolean canHurtPlayer() {
        return false;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
