// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {};
    }

    static CollisionContext of(Entity entity) {
        return empty();
    }
}
