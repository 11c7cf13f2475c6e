/*
 * Sends each player use of the crucible to its block entity in two steps. useItemOn first offers
 * the held stack as the core, and a refusal passes to useWithoutItem, which hands the core back on
 * sneak or otherwise tries to start a ritual and reacts to the outcome. The server makes every
 * decision while the client only answers success. onRemove drops the forge's contents when the
 * block goes, and getTicker wires up the block entity's client and server ticks.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.CelestialForgeBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Celestial Crucible, the forge at the heart of four pylons. Using it with an item sets the
 * core; with an empty hand it starts the ritual its pylons and core make, points at the missing
 * pylons, or, sneaking or with nothing offered, hands the core back.
 */
public final class CelestialForgeBlock extends BaseEntityBlock {
    public static final MapCodec<CelestialForgeBlock> CODEC = simpleCodec(CelestialForgeBlock::new);

    public CelestialForgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof CelestialForgeBlockEntity forge)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client cannot know whether the core is taken, so it reports success and leaves the
        // choice to the server.
        if (level.isClientSide()) {
            return ItemInteractionResult.SUCCESS;
        }
        // A forge that takes no core (busy or already holding one) is used as with an empty hand.
        return forge.insertCore(player, stack)
                ? ItemInteractionResult.CONSUME : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof CelestialForgeBlockEntity forge)) {
            return InteractionResult.PASS;
        }
        // On the client the player is not a ServerPlayer, so it only reports success and the
        // server does the work.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        // Sneaking skips tryStart entirely and always asks the forge to hand the core back.
        if (player.isShiftKeyDown()) {
            forge.takeCore(player);
            return InteractionResult.CONSUME;
        }
        // Only two outcomes get a reaction here; any other outcome needs nothing more from the
        // block.
        switch (forge.tryStart(serverPlayer)) {
            case MISSING_PYLONS -> forge.showMissingPylons(serverPlayer);
            // A core with nothing offered around it is taken back.
            case NO_RITUAL -> {
                if (!forge.hasAnyOffering()) forge.takeCore(player);
            }
            default -> {
            }
        }
        // Every server-side branch consumes the use, so the interaction stops here whatever the
        // outcome.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only on the server and only when the forge becomes a different block, before
        // super.onRemove clears the block entity that holds the contents.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof CelestialForgeBlockEntity forge) {
            forge.dropContents(level);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CelestialForgeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The two static methods fit the ticker's (level, pos, state, block entity) shape, and
        // createTickerHelper returns null for any other block entity type.
        return createTickerHelper(type, ModBlockEntities.CELESTIAL_CRUCIBLE.get(),
                level.isClientSide ? CelestialForgeBlockEntity::clientTick : CelestialForgeBlockEntity::serverTick);
    }
}
