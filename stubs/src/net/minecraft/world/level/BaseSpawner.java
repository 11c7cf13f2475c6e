// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public abstract class BaseSpawner {
    public void load(@Nullable Level level, BlockPos pos, CompoundTag tag) {}
}
