// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity) {
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
    }

    public void setLookAt(Vec3 pos) {
    }

    public void setLookAt(double x, double y, double z) {
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
    }

    public void tick() {
    }
}
