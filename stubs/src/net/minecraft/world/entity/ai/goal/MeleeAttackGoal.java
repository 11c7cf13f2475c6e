// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
    }

    @Override
    public boolean canUse() {
        return false;
    }

    protected void checkAndPerformAttack(LivingEntity target) {
    }

    protected boolean canPerformAttack(LivingEntity target) {
        return false;
    }

    protected int getAttackInterval() {
        return 0;
    }
}
