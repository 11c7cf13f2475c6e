/*
 * A bare block entity registered under the ANCIENT_HEART type; it holds no fields and adds no
 * behaviour beyond what BlockEntity itself provides.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AncientHeartBlockEntity extends BlockEntity {
    public AncientHeartBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.ANCIENT_HEART.get(), pos, blockState);
    }
}
