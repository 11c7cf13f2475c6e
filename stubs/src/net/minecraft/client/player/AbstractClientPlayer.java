// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(EntityType<? extends Player> type, ClientLevel level) {
        super(type, level);
    }

    public PlayerSkin getSkin() {
        return null;
    }
}
