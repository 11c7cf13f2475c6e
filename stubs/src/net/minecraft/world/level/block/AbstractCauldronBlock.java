// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/**
 * Ignores the interaction map and fixes content height at zero, unlike the game's cauldron.
 */
public abstract class AbstractCauldronBlock extends Block {
    public AbstractCauldronBlock(Properties properties, CauldronInteraction.InteractionMap interactions) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends AbstractCauldronBlock> codec();

    public abstract boolean isFull(BlockState state);

    protected double getContentHeight(BlockState state) { return 0.0; }

    protected boolean canReceiveStalactiteDrip(Fluid fluid) { return false; }
}
