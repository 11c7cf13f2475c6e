// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    public List<ServerPlayer> getPlayers() { return List.of(); }
    @Nullable
    public ServerPlayer getPlayer(UUID id) { return null; }
}
