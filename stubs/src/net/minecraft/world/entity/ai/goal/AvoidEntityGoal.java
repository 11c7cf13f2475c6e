// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;

public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    @Override
    public boolean canUse() {
        return false;
    }
}
