// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPosTracker(Vec3 pos) {
        this(BlockPos.containing(pos.x, pos.y, pos.z));
    }

    @Override
    public Vec3 currentPosition() {
        return Vec3.atCenterOf(pos);
    }
}
