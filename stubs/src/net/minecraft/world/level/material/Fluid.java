// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;

public abstract class Fluid {
    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) { return false; }

    public int getTickDelay(LevelReader level) { return 0; }

    public FluidState defaultFluidState() { return null; }

    public boolean isSame(Fluid fluid) { return fluid == this; }
}
