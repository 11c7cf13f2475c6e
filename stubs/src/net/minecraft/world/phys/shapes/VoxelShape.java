// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    public boolean isEmpty() {
        return false;
    }

    public VoxelShape optimize() {
        return this;
    }

    public List<AABB> toAabbs() {
        return List.of();
    }

    public double max(Direction.Axis axis) {
        return 0.0;
    }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        return null;
    }
}
