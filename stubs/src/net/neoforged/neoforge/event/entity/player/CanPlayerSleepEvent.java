// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;

public class CanPlayerSleepEvent extends PlayerEvent {
    public CanPlayerSleepEvent(ServerPlayer player) {
        super(player);
    }

    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }

    public void setProblem(Object problem) {
    }
}
