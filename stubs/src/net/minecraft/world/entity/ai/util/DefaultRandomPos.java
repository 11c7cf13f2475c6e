// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 getPosAway(PathfinderMob mob, int radius, int verticalDistance, Vec3 avoid) {
        return null;
    }

    public static Vec3 getPosTowards(PathfinderMob mob, int radius, int verticalDistance, Vec3 towards, double maxAngle) {
        return null;
    }
}
