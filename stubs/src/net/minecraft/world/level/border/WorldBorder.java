// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public boolean isWithinBounds(BlockPos pos) { return false; }

    public boolean isWithinBounds(double x, double z) { return false; }

    public boolean isWithinBounds(AABB box) { return false; }
}
