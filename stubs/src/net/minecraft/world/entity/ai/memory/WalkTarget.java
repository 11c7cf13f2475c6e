// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final PositionTracker target;

    /**
     * Keeps only the target; speedModifier and closeEnoughDist are dropped, whereas the real
     * WalkTarget stores both and exposes getters.
     */
    public WalkTarget(PositionTracker target, float speedModifier, int closeEnoughDist) {
        this.target = target;
    }

    public WalkTarget(BlockPos pos, float speedModifier, int closeEnoughDist) {
        this(new BlockPosTracker(pos), speedModifier, closeEnoughDist);
    }

    public WalkTarget(Vec3 pos, float speedModifier, int closeEnoughDist) {
        this(new BlockPosTracker(BlockPos.containing(pos.x, pos.y, pos.z)), speedModifier, closeEnoughDist);
    }

    public WalkTarget(Entity entity, float speedModifier, int closeEnoughDist) {
        this(new EntityTracker(entity, false), speedModifier, closeEnoughDist);
    }

    public PositionTracker getTarget() {
        return target;
    }
}
