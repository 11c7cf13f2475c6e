// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.DimensionTransition;

public class PlayerRespawnPositionEvent extends PlayerEvent {
    public PlayerRespawnPositionEvent(ServerPlayer player) {
        super(player);
    }

    public void setDimensionTransition(DimensionTransition dimensionTransition) {
    }

    public void setCopyOriginalSpawnPosition(boolean copyOriginalSpawnPosition) {
    }
}
