// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Creeper;

public class SwellGoal extends Goal {
    public SwellGoal(Creeper creeper) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
