// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

public interface SubLevelAccess {
    BoundingBox3dc boundingBox();

    Pose3dc logicalPose();
}
