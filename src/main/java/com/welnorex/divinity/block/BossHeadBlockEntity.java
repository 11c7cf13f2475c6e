package com.welnorex.divinity.block;

import com.welnorex.divinity.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A marker on the first cell of a {@link BossHeadBlock}. It carries no state.
 */
public class BossHeadBlockEntity extends BlockEntity {
    /**
     * Only the first cell of a head gets this block entity, as BossHeadBlock.newBlockEntity
     * decides.
     */
    public BossHeadBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BOSS_HEAD.get(), pos, state);
    }
}
