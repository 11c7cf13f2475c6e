// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.companion;

import java.util.List;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    public SubLevelAccess getContaining(Level level, Vec3 pos) {
        return null;
    }

    public List<SubLevelAccess> getAllIntersecting(Level level, BoundingBox3dc box) {
        return List.of();
    }

    public SubLevelAccess getTrackingOrVehicleSubLevel(Entity entity) {
        return null;
    }
}
