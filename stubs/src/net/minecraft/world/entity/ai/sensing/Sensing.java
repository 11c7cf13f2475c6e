// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;

public class Sensing {
    public boolean hasLineOfSight(Entity entity) {
        return false;
    }
}
