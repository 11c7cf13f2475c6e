// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Monster;

public class RangedBowAttackGoal<T extends Monster> extends Goal {
    @Override
    public boolean canUse() {
        return false;
    }
}
