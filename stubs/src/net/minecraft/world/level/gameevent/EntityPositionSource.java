// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;

public class EntityPositionSource {
    public EntityPositionSource(Entity entity, float yOffset) {}
}
