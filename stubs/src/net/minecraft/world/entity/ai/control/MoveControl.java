// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
    }

    public void strafe(float forward, float right) {
    }

    public void tick() {
    }
}
