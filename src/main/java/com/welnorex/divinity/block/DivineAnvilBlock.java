/*
 * A horizontally facing block whose use opens the Divine Anvil menu. Placement sets the facing
 * from the placer's view. On the server, using the block asks the state for its menu provider,
 * which resolves to the getMenuProvider override below; it then records one anvil interaction
 * stat. Each provider builds a fresh DivineAnvilMenu bound to this level and position.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.menu.DivineAnvilMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Divine Anvil: an anvil that neither falls nor wears, whose menu amplifies enchantments with a
 * gem and rebuilds merges a plain anvil refuses (see {@link DivineAnvilMenu}).
 */
public class DivineAnvilBlock extends Block {
    /**
     * The shared horizontal facing property, so only the four horizontal directions are possible.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** DivineAnvilScreenMixin recognises the divine anvil's screen by this title. */
    private static final Component CONTAINER_TITLE = Component.translatable("container.divinity.divine_anvil");

    public DivineAnvilBlock(Properties properties) {
        super(properties);
        // North is only the fallback for states not made through placement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // As with an anvil, the long side runs across the placer's view.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getClockWise());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        if (!level.isClientSide()) {
            // Only the server opens the menu and counts the stat, so each use counts once.
            player.openMenu(state.getMenuProvider(level, pos));
            player.awardStat(Stats.INTERACT_WITH_ANVIL);
        }
        // The client gets SUCCESS and swings the arm; the server gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // A new menu is made for each opening, given this level and position through
        // ContainerLevelAccess.
        return new SimpleMenuProvider((id, inventory, player) ->
                new DivineAnvilMenu(id, inventory, ContainerLevelAccess.create(level, pos)), CONTAINER_TITLE);
    }
}
