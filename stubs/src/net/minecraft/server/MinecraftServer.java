// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/**
 * Every method here gives null, false, zero or an empty list; the game's server returns its live
 * state.
 */
public abstract class MinecraftServer {
    public ServerLevel overworld() { return null; }
    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return null; }
    public Iterable<ServerLevel> getAllLevels() { return List.of(); }
    public PlayerList getPlayerList() { return null; }
    public int getTickCount() { return 0; }
    public RegistryAccess registryAccess() { return null; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return null; }
    public ServerAdvancementManager getAdvancements() { return null; }
    public boolean isSpawningMonsters() { return false; }
    public boolean isHardcore() { return false; }
    public boolean isPvpAllowed() { return false; }
    public boolean isSameThread() { return false; }
    public net.minecraft.world.level.storage.WorldData getWorldData() { return null; }
}
