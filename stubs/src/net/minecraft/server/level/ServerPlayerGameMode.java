// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    public GameType getGameModeForPlayer() { return null; }
    public boolean isSurvival() { return false; }
}
