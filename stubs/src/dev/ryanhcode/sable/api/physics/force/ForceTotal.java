// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.api.physics.force;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;

public class ForceTotal {
    public void applyImpulseAtPoint(ServerSubLevel subLevel, Vector3d point, Vector3d impulse) {
    }
}
