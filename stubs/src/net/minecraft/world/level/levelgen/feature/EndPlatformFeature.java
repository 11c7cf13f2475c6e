// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;

public class EndPlatformFeature {
    public static void createEndPlatform(ServerLevelAccessor level, BlockPos pos, boolean dropBlocks) {}
}
