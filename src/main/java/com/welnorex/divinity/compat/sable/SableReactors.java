/*
 * Creates the reactor block entity as its Sable subclass, which gets physics ticks, while
 * returning it as the base reactor type.
 */
package com.welnorex.divinity.compat.sable;

import com.welnorex.divinity.block.entity.DivineReactorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Factory for the Sable-aware reactor block entity.
 */
public final class SableReactors {

    private SableReactors() {}

    public static DivineReactorBlockEntity create(final BlockPos pos, final BlockState state) {
        return new SableReactorBlockEntity(pos, state);
    }
}
