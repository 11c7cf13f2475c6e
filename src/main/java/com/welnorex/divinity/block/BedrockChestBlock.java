package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.BedrockChestBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chest of bedrock: a chest in every way, pairing with its own kind, whose block entity notes
 * when the End vault treasure in it is drawn.
 */
public class BedrockChestBlock extends ChestBlock {
    public static final MapCodec<ChestBlock> CODEC = simpleCodec(BedrockChestBlock::new);

    public BedrockChestBlock(Properties properties) {
        super(properties, ModBlockEntities.BEDROCK_CHEST::get);
    }

    @Override
    public MapCodec<? extends ChestBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BedrockChestBlockEntity(pos, state);
    }
}
