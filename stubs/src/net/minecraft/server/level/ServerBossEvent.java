// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {}
    public void removePlayer(ServerPlayer player) {}
    public void removeAllPlayers() {}
    public Collection<ServerPlayer> getPlayers() { return List.of(); }
}
