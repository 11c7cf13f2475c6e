// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    default ServerLevel getLevel() { return null; }
    default void addFreshEntityWithPassengers(Entity entity) {}
}
