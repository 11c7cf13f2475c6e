// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.phys.Vec3;

public class RigidBodyHandle {
    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return new RigidBodyHandle();
    }

    public void applyImpulseAtPoint(Vec3 point, Vec3 impulse) {
    }

    public void applyForcesAndReset(ForceTotal forces) {
    }
}
