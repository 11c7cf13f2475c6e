package com.welnorex.divinity.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

/**
 * The block of Ancient Venom in the world: whatever the venom may touch bathes in it while it
 * stands in the pool ({@link SpiderVenom#bath}).
 */
public class SpiderVenomBlock extends LiquidBlock {

    public SpiderVenomBlock(FlowingFluid fluid, Properties properties) {
        super(fluid, properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!level.isClientSide() && entity instanceof LivingEntity living) {
            SpiderVenom.bath(living, null);
        }
        super.entityInside(state, level, pos, entity);
    }
}
