// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {}
}
