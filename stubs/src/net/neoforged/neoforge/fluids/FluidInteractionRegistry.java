// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.fluids;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class FluidInteractionRegistry {
    public static void addInteraction(FluidType source, InteractionInformation interaction) {
    }

    @FunctionalInterface
    public interface HasFluidInteraction {
        boolean test(Level level, BlockPos currentPos, BlockPos relativePos, FluidState currentState);
    }

    public record InteractionInformation(HasFluidInteraction predicate, Function<FluidState, BlockState> result) {
        public InteractionInformation(FluidType type, Function<FluidState, BlockState> result) {
            // Always false here; NeoForge's predicate tests whether the fluid at relativePos is of
            // the given type.
            this((level, currentPos, relativePos, currentState) -> false, result);
        }

        public InteractionInformation(HasFluidInteraction predicate, BlockState state) {
            this(predicate, fluidState -> state);
        }
    }
}
