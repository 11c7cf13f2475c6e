// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public final class FluidState {
    public Fluid getType() { return null; }
    public FluidType getFluidType() { return null; }
    /**
     * Always false here, even for no fluid; Minecraft gives true for the empty fluid.
     */
    public boolean isEmpty() { return false; }
    public boolean isSource() { return false; }
    public boolean is(Fluid fluid) { return false; }
    public boolean is(TagKey<Fluid> tag) { return false; }
    public int getAmount() { return 0; }
    public float getHeight(BlockGetter level, BlockPos pos) { return 0.0F; }
    public BlockState createLegacyBlock() { return null; }
}
