// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.phys.Vec3;

public interface PositionTracker {
    Vec3 currentPosition();
}
