// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Skeleton extends AbstractSkeleton {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }

    public boolean isFreezeConverting() {
        return false;
    }

    protected void doFreezeConversion() {
    }
}
