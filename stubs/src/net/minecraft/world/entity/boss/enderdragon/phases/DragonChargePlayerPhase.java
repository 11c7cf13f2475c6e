// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public class DragonChargePlayerPhase implements DragonPhaseInstance {
    public DragonChargePlayerPhase(EnderDragon dragon) {
    }

    public void setTarget(Vec3 target) {
    }

    @Override
    public boolean isSitting() {
        return false;
    }
}
