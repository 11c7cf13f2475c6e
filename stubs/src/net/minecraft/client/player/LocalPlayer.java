// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public abstract class LocalPlayer extends AbstractClientPlayer {
    public ClientPacketListener connection;
    public Input input;

    protected LocalPlayer(EntityType<? extends Player> type, ClientLevel level) {
        super(type, level);
    }
}
