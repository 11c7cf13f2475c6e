// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityTracker implements PositionTracker {
    private final Entity entity;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public Vec3 currentPosition() {
        return entity.position();
    }
}
