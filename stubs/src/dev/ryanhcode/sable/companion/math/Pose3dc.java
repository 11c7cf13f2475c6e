// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public interface Pose3dc {
    Vec3 transformPosition(Vec3 position);

    Vec3 transformPositionInverse(Vec3 position);

    Vec3 transformNormalInverse(Vec3 normal);
}
