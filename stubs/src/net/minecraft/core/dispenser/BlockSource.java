// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The dispenser that is firing: where and in what state. */
public record BlockSource(ServerLevel level, BlockPos pos, BlockState state) {
}
