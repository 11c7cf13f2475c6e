// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.physics.callback;

import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;

public abstract class ExplosiveBlockCallback implements BlockSubLevelCollisionCallback {
}
