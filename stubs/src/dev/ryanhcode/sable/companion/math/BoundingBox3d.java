// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

public class BoundingBox3d implements BoundingBox3dc {
    public BoundingBox3d(AABB box) {
    }

    @Override
    public double minX() {
        return 0.0;
    }

    @Override
    public double minY() {
        return 0.0;
    }

    @Override
    public double minZ() {
        return 0.0;
    }

    @Override
    public double maxX() {
        return 0.0;
    }

    @Override
    public double maxY() {
        return 0.0;
    }

    @Override
    public double maxZ() {
        return 0.0;
    }
}
