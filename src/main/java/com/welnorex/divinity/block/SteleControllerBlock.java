package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.SteleBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block of a stele's <em>anchor</em>: the bottom corner stone of its rectangle (see
 * {@link Steles#stones}), whose block entity stores the stele's current {@code SteleScene}.
 */
public final class SteleControllerBlock extends SteleBlock implements EntityBlock {
    public SteleControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean controller() {
        // Steles.fell treats any block reporting true as its own anchor.
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The stele's scene lives on this entity, where Steles.scene reads it.
        return new SteleBlockEntity(pos, state);
    }
}
