/*
 * Turns one placed block into a four-block altar pillar whose section is stored in the SECTION
 * state property, with the BASE block as the only one carrying a block entity. Placement first
 * checks that the three upper positions are free, then setPlacedBy fills them on the server.
 * updateShape keeps the stack joined: when any vertical neighbour stops being the expected
 * section, that block turns to air, and the loss spreads through the neighbour updates. Breaking,
 * capability invalidation, item drops and menu opening are all routed to the base through basePos,
 * so every section behaves as the same altar.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.DivineAltarPillarBlockEntity;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One section of a Divine Altar pillar. See {@link PillarSection} for the anatomy; the
 * bottom-most section is the real block of the structure.
 */
public final class DivineAltarPillarBlock extends BaseEntityBlock {
    public static final MapCodec<DivineAltarPillarBlock> CODEC = simpleCodec(DivineAltarPillarBlock::new);
    /**
     * Section of the stack this block state stands for; each section's height() is its offset
     * above the base.
     */
    public static final EnumProperty<PillarSection> SECTION = EnumProperty.create("section", PillarSection.class);

    // Stone model: footing (0–7.6) + cage wall ring (7.6–16), column (3–13), crown ring+rim.
    private static final VoxelShape BASE_SHAPE = Shapes.or(
            Block.box(0, 0, 0, 16, 7.6, 16), Block.box(1.6, 7.6, 1.6, 14.4, 16, 14.4));
    private static final VoxelShape CAGE_SHAPE = Block.box(1.6, 0, 1.6, 14.4, 16, 14.4);
    private static final VoxelShape COLUMN_SHAPE = Block.box(3, 0, 3, 13, 16, 13);
    private static final VoxelShape CROWN_SHAPE = Shapes.or(
            Block.box(1.6, 0, 1.6, 14.4, 5.2, 14.4), Block.box(3.8, 5.2, 3.8, 12.2, 16, 12.2));

    public DivineAltarPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SECTION, PillarSection.BASE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SECTION);
    }

    /** The section of an altar pillar block. */
    public static PillarSection section(BlockState state) {
        // States of other blocks fall back to BASE, so basePos returns their own position
        // unchanged.
        return state.hasProperty(SECTION) ? state.getValue(SECTION) : PillarSection.BASE;
    }

    /** Position of the bottom (real) block of the pillar {@code pos} is part of. */
    public static BlockPos basePos(BlockPos pos, BlockState state) {
        // Moves down by the section's height, e.g. a CROWN at y=67 has height 3 and resolves to
        // y=64.
        return pos.below(section(state).height());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each section gets its own collision and outline shape; the switch covers every enum
        // constant, so no default is needed.
        return switch (section(state)) {
            case BASE -> BASE_SHAPE;
            case CAGE -> CAGE_SHAPE;
            case COLUMN -> COLUMN_SHAPE;
            case CROWN -> CROWN_SHAPE;
        };
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        CollisionContext collision = context.getPlayer() == null
                ? CollisionContext.empty() : CollisionContext.of(context.getPlayer());
        // The whole stack must fit before anything is placed.
        for (PillarSection section : PillarSection.values()) {
            if (section == PillarSection.BASE) {
                continue;
            }
            BlockPos at = pos.above(section.height());
            if (!level.isInWorldBounds(at) || !level.getWorldBorder().isWithinBounds(at)
                    || !level.getBlockState(at).canBeReplaced(context)
                    || !level.isUnobstructed(defaultBlockState().setValue(SECTION, section), at, collision)) {
                return null;
            }
        }
        // Only the BASE state is placed here; the upper sections are added afterwards in
        // setPlacedBy.
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only the server builds the upper sections; the clients receive them through the block
        // updates.
        if (level.isClientSide()) {
            return;
        }
        for (PillarSection section : PillarSection.values()) {
            if (section != PillarSection.BASE) {
                // Flag 3 notifies neighbours and sends the change to clients. The stack is built
                // from the base upward, so each new section finds the one below it already in
                // place.
                level.setBlock(pos.above(section.height()), state.setValue(SECTION, section), 3);
            }
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // The vertical neighbours must be the adjacent sections of the same pillar; a missing or
        // wrong one means the structure broke.
        PillarSection section = section(state);
        // BASE has no section below and CROWN none above, so those directions and all horizontal
        // ones are not checked. Example: a COLUMN expects CROWN above it and CAGE below it.
        PillarSection wanted = direction == Direction.UP ? section.above()
                : direction == Direction.DOWN ? section.below() : null;
        if (wanted != null && (!neighbor.is(this) || section(neighbor) != wanted)) {
            // Turning to air sends an update to the next section, which then fails the same check,
            // so the whole pillar comes down.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    // Breaking an upper section breaks the whole altar from its base.

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking the base itself is handled by the normal break; only the upper sections forward
        // the break down to the base.
        if (!level.isClientSide() && section(state) != PillarSection.BASE) {
            BlockPos base = basePos(pos, state);
            BlockState baseState = level.getBlockState(base);
            if (baseState.is(this) && section(baseState) == PillarSection.BASE) {
                if (!player.isCreative() && baseState.canHarvestBlock(level, base, player)) {
                    // Breaks the base with its drops, as if this player had mined it; the base's
                    // removal then collapses the other sections through updateShape.
                    level.destroyBlock(base, true, player);
                } else {
                    // Creative or the wrong tool: remove the base without a drop.
                    level.setBlock(base, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                    // Setting the block directly plays no break effects, so the particles and
                    // sound of a broken base are sent by hand.
                    level.levelEvent(null, LevelEvent.PARTICLES_DESTROY_BLOCK, base, Block.getId(baseState));
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!state.is(oldState.getBlock())) {
            // The capability is cleared only when the block changes, not when just the SECTION
            // property changes.
            level.invalidateCapabilities(pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            level.invalidateCapabilities(pos);
            // Only the base holds a block entity, so only it drops the held items.
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof DivineAltarPillarBlockEntity reliquary) {
                reliquary.dropContents(level);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    // Only the base carries a block entity.

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Upper sections get no block entity; their storage and menu are reached through
        // reliquaryOf.
        return section(state) == PillarSection.BASE ? new DivineAltarPillarBlockEntity(pos, state) : null;
    }

    @Nullable
    public static DivineAltarPillarBlockEntity reliquaryOf(Level level, BlockPos pos, BlockState state) {
        // Works from any section by resolving to the base first; it is null when the base holds no
        // altar block entity.
        return level.getBlockEntity(basePos(pos, state)) instanceof DivineAltarPillarBlockEntity reliquary
                ? reliquary : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        DivineAltarPillarBlockEntity reliquary = reliquaryOf(level, pos, state);
        if (reliquary == null) {
            // PASS lets the click fall through to other handling when the base holds no altar
            // block entity.
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            // SUCCESS on the client plays the hand swing; the menu itself is opened only on the
            // server.
            return InteractionResult.SUCCESS;
        }
        if (reliquary.isSealed()) {
            // A sealed altar takes the click but opens nothing.
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            BlockPos base = reliquary.getBlockPos();
            serverPlayer.openMenu(reliquary);
            // The chime plays just above the base, whichever section was clicked.
            level.playSound(null, base.above(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.9f, 1.25f);
        }
        return InteractionResult.CONSUME;
    }
}
