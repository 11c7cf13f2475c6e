/*
 * A block with a block entity at every position and a twelve-pixel-high shape, which is used for
 * both the outline and light occlusion. On the server, a use first passes the player's unclaimed
 * work from the block entity, if one is present. It then opens a DivineEnchantingTableMenu bound
 * to this level and position. When the block is replaced by another block, the server asks the
 * block entity to drop pending work before the block entity is removed. The ticker is chosen per
 * side from the block entity's client and server tick methods.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.DivineEnchantingTableBlockEntity;
import com.welnorex.divinity.menu.DivineEnchantingTableMenu;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Divine Enchanting Table. Using it first hands the player whatever work of theirs is still
 * waiting here, then opens its menu; breaking it drops the pending and waiting work.
 */
public final class DivineEnchantingTableBlock extends BaseEntityBlock {
    public static final MapCodec<DivineEnchantingTableBlock> CODEC = simpleCodec(DivineEnchantingTableBlock::new);

    /** Twelve pixels high, as an enchanting table. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 12, 16);

    /**
     * The block has no state properties, so its default state is its only state.
     */
    public DivineEnchantingTableBlock(BlockBehaviour.Properties properties) {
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // All states share the one box, so the outline does not vary.
        return SHAPE;
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        // Light occlusion follows the shape, so the open four pixels above the top do not block
        // light.
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The ServerLevel check also acts as the side check, and it supplies the server that
        // giveUnclaimed needs.
        if (level instanceof ServerLevel server) {
            // If the block entity is absent, the menu still opens with nothing handed over.
            if (level.getBlockEntity(pos) instanceof DivineEnchantingTableBlockEntity table) {
                // Unclaimed work is handed over before the menu opens, not from inside it.
                table.giveUnclaimed(server, player);
            }
            // The menu gets only this level and position; the title comes from a translation key.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) ->
                    new DivineEnchantingTableMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
                    Component.translatable("container.divinity.divine_enchanting_table")));
        }
        // The client gets SUCCESS and the server gets CONSUME, as with other usable blocks.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change between states of this same block keeps the block entity and drops nothing.
        // Only the server drops, so items are not doubled on the client.
        if (!state.is(newState.getBlock()) && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof DivineEnchantingTableBlockEntity table) {
            // This must run before super.onRemove, because the base removal discards the block
            // entity once the block changes.
            table.dropPending(level);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every state gets a block entity, unlike the multi-block blocks that keep it on one cell.
        return new DivineEnchantingTableBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null unless the asked type is the registered table type.
        return createTickerHelper(type, ModBlockEntities.DIVINE_ENCHANTING_TABLE.get(),
                level.isClientSide ? DivineEnchantingTableBlockEntity::clientTick : DivineEnchantingTableBlockEntity::serverTick);
    }
}
