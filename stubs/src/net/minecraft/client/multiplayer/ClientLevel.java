// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class ClientLevel extends Level {
    protected ClientLevel() {
        super(true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.of();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return List.of();
    }
}
