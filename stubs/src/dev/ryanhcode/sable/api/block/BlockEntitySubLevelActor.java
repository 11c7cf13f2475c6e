// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlockEntitySubLevelActor {
    void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep);
}
