/*
 * Block entity for the Eden portal that reuses the end-portal base class under the mod's own
 * registered type, so a separate renderer can be bound to it.
 */
package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class EdenPortalBlockEntity extends TheEndPortalBlockEntity {
    public EdenPortalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.EDEN_PORTAL.get(), pos, state);
    }
}
