// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.IronGolem;

public class OfferFlowerGoal extends Goal {
    public OfferFlowerGoal(IronGolem golem) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
