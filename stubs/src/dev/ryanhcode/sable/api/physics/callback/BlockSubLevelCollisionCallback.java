// Stand-in for the host's type, written from the mod's callers; not the real host.
package dev.ryanhcode.sable.api.physics.callback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public interface BlockSubLevelCollisionCallback {
    CollisionResult onHit(ServerLevel level, BlockPos pos, BlockState state, Vector3d velocity);

    record CollisionResult(Vector3d velocity, boolean removed) {
    }
}
