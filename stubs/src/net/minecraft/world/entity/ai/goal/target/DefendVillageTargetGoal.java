// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.IronGolem;

public class DefendVillageTargetGoal extends Goal {
    public DefendVillageTargetGoal(IronGolem golem) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
