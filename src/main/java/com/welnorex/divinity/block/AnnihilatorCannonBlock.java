/*
 * Builds a two-block cannon. The lower half holds the block entity, and the upper half is a
 * turret-shaped second block placed one step along FACING. Placement takes FACING from the clicked
 * face and FRONT from the placer's look, then setPlacedBy writes the upper half and sets up the
 * entity. Each half watches its partner through updateShape, so when one half is removed the other
 * turns to air. Clicks on the lower half are reduced to unit-cube coordinates by localHit and
 * resolved by CannonControls into a mode button or an item slot. useItemOn fills a slot from the
 * held stack, and useWithoutItem presses a button or empties a slot.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.annihilator.AnnihilatorLevel;
import com.welnorex.divinity.annihilator.CannonControls;
import com.welnorex.divinity.block.entity.AnnihilatorCannonBlockEntity;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Annihilator Cannon: a turret two blocks long, with its controls on the
 * {@code front} face, separate from the facing axis the turret stands along.
 */
public final class AnnihilatorCannonBlock extends BaseEntityBlock {
    /**
     * The codec needs only the block properties, because the constructor takes nothing else.
     */
    public static final MapCodec<AnnihilatorCannonBlock> CODEC = simpleCodec(AnnihilatorCannonBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /** The face the controls are mounted on. */
    public static final DirectionProperty FRONT = DirectionProperty.create("front");
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * Holds the upper-half outline for each FACING value. It is filled once for all six directions
     * in the static block below and read by getShape.
     */
    private static final Map<Direction, VoxelShape> TURRET = new EnumMap<>(Direction.class);

    static {
        // Upper-half shape for each facing.
        for (Direction facing : Direction.values()) {
            // Both boxes are given in pixel units (0 to 16) as if the turret pointed up, and
            // standing turns each one before they are merged.
            VoxelShape shape = Shapes.or(
                    // Base plate.
                    standing(facing, 0.0, 0.0, 0.0, 16.0, 4.8, 16.0),
                    // Narrower body above it.
                    standing(facing, 2.0, 4.8, 2.0, 14.0, 13.0, 14.0));
            TURRET.put(facing, shape);
        }
    }

    public AnnihilatorCannonBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(FRONT, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(POWERED, false));
    }

    /** A box given for a turret pointing up, turned to point along {@code facing}. */
    static VoxelShape standing(Direction facing, double x0, double y0, double z0,
                               double x1, double y1, double z1) {
        // Each case swaps or flips axes so that the box's height runs along facing. For NORTH the
        // base plate (0,0,0)-(16,4.8,16) becomes x 0..16, y 0..16, z 11.2..16, and the body
        // becomes z 3..11.2. The plate therefore lies against the south face, and the body reaches
        // toward north.
        return switch (facing) {
            case UP -> box(x0, y0, z0, x1, y1, z1);
            // Flipping y turns 0..4.8 into 11.2..16, so the plate sits against the top face, which
            // touches the lower half above it.
            case DOWN -> box(x0, 16 - y1, z0, x1, 16 - y0, z1);
            case SOUTH -> box(x0, z0, y0, x1, z1, y1);
            case NORTH -> box(x0, z0, 16 - y1, x1, z1, 16 - y0);
            // EAST and WEST carry the height onto x, while the original x and y bounds fill y and
            // z.
            case EAST -> box(y0, x0, z0, y1, x1, z1);
            case WEST -> box(16 - y1, x0, z0, 16 - y0, x1, z1);
        };
    }

    /**
     * Any state whose HALF is not LOWER counts as the upper half.
     */
    public static boolean isLower(BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    /** The lower half's position for a turret at {@code pos}. */
    public static BlockPos lowerOf(BlockState state, BlockPos pos) {
        // The upper half always sits one step along FACING from the lower half, so stepping
        // against FACING finds the lower half. A lower half returns its own position.
        return isLower(state) ? pos : pos.relative(state.getValue(FACING).getOpposite());
    }

    /**
     * Finds the partner half: one step along FACING from the lower half, or one step back from the
     * upper half.
     */
    private static BlockPos otherOf(BlockState state, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        return isLower(state) ? pos.relative(facing) : pos.relative(facing.getOpposite());
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FRONT, HALF, POWERED);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The turret grows out of the clicked face. Clicking the top of a block gives FACING UP,
        // and the upper half goes into the space above the placed block.
        Direction facing = context.getClickedFace();
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        BlockPos above = pos.relative(facing);
        // Returning null cancels placement when the second cell is beyond the build limit or holds
        // something that cannot be replaced, so the upper half never overwrites a block.
        if (level.isOutsideBuildHeight(above) || !level.getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        // The control face follows the placer's look direction.
        Vec3 gaze = context.getPlayer() != null ? context.getPlayer().getLookAngle() : Vec3.ZERO;
        // CannonControls picks FRONT from FACING, the look vector and the placer's horizontal
        // direction.
        Direction front = CannonControls.frontFor(facing, gaze, context.getHorizontalDirection());
        return defaultBlockState().setValue(FACING, facing).setValue(FRONT, front)
                .setValue(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // After the default handling, the upper half is written one step along FACING. It copies
        // FACING and FRONT with POWERED forced false, and UPDATE_ALL sends the change to
        // neighbours and clients.
        super.setPlacedBy(level, pos, state, placer, stack);
        // Both halves are real blocks; the lower half owns the block entity.
        level.setBlock(pos.relative(state.getValue(FACING)),
                state.setValue(HALF, DoubleBlockHalf.UPPER).setValue(POWERED, false), Block.UPDATE_ALL);
        // The entity is set up only if it exists at the lower position. The owner is stored only
        // for a player placer, while rest() runs for any placer, including none.
        if (level.getBlockEntity(pos) instanceof AnnihilatorCannonBlockEntity cannon) {
            if (placer instanceof Player player) {
                cannon.setOwner(player.getUUID());
            }
            cannon.rest();
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        Direction facing = state.getValue(FACING);
        // otherSide is the face that points toward the partner half.
        Direction otherSide = isLower(state) ? facing : facing.getOpposite();
        // The pair counts as broken when the block on that face is not this block, is the same
        // half, or faces another way, and then this half becomes air. For example, removing the
        // upper half of an UP turret sends an update from above, and the lower half then clears
        // itself.
        if (direction == otherSide && (!neighbor.is(this) || neighbor.getValue(HALF) == state.getValue(HALF)
                || neighbor.getValue(FACING) != facing)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // This applies only on the server, only to the upper half, and only in creative or without
        // a tool that would give drops.
        if (!level.isClientSide() && !isLower(state)
                && (player.isCreative() || !player.hasCorrectToolForDrops(state, level, pos))) {
            // Remove the lower half without drops.
            BlockPos lower = otherOf(state, pos);
            BlockState lowerState = level.getBlockState(lower);
            if (lowerState.is(this) && isLower(lowerState)) {
                // Flags 35 combine UPDATE_NEIGHBORS, UPDATE_CLIENTS and UPDATE_SUPPRESS_DROPS (1,
                // 2 and 32), so the lower half vanishes without its loot. A plain setBlock shows
                // no effect, so the break particles are sent by hand.
                level.setBlock(lower, Blocks.AIR.defaultBlockState(), 35);
                level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, lower, Block.getId(lowerState));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // FRONT turns together with FACING so that the controls stay on the same side of the
        // turret. Rotation leaves UP and DOWN as they are.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
                .setValue(FRONT, rotation.rotate(state.getValue(FRONT)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring reflects both directions in the same way, and a mirror leaves UP and DOWN as
        // they are.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
                .setValue(FRONT, mirror.mirror(state.getValue(FRONT)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The lower half is a full block; the upper half uses the turret shape.
        return isLower(state) ? Shapes.block() : TURRET.get(state.getValue(FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Held items go to the slot under the crosshair first...
        if (!stack.isEmpty() && buttonHit(state, level, pos, hit) < 0) {
            // This point is reached only for a non-empty stack that is not on a button. slotHit
            // gives null on the upper half, because localHit works only on the lower half.
            CannonControls.Slot slot = slotHit(state, level, pos, hit);
            // The entity is looked up at pos itself, which is always the lower half once slot is
            // non-null.
            if (slot != null && level.getBlockEntity(pos) instanceof AnnihilatorCannonBlockEntity cannon) {
                if (!level.isClientSide()) {
                    cannon.setFrequency(slot, stack);
                }
                // Both sides report success, but only the server stores the stack in the slot.
                return ItemInteractionResult.sidedSuccess(level.isClientSide());
            }
            // A held item that misses every slot skips useWithoutItem, so it can neither press nor
            // clear anything.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // ...anything else (empty hand, or a press) falls through to useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A click on either half finds the entity on the lower half. The hit tests below give -1
        // and null for the upper half, though, so such clicks pass.
        BlockPos lower = lowerOf(state, pos);
        if (!(level.getBlockEntity(lower) instanceof AnnihilatorCannonBlockEntity cannon)) {
            return InteractionResult.PASS;
        }
        // -1 means no button, and only then is a slot looked for.
        int button = buttonHit(state, level, pos, hit);
        // Empty slots don't react; the click passes on.
        CannonControls.Slot slot = button < 0 ? slotHit(state, level, pos, hit) : null;
        // A click that is on neither a button nor a filled slot passes, so other interactions can
        // still run.
        if (button < 0 && (slot == null || cannon.frequency(slot).isEmpty())) {
            return InteractionResult.PASS;
        }
        // The client only reports success. The mode change or slot clearing happens on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (button >= 0) {
            cannon.selectMode(button);
        } else {
            // Clear the slot.
            cannon.setFrequency(slot, ItemStack.EMPTY);
        }
        // CONSUME ends the handling once the server has acted.
        return InteractionResult.CONSUME;
    }

    /**
     * The menu button the crosshair is on, or -1. Hits are reduced to this
     * block's unit cube first, making the geometry independent of whether the
     * turret stands in world space or on a Sable plot.
     */
    public static int buttonHit(BlockState state, Level level, BlockPos pos, BlockHitResult hit) {
        Vec3 local = localHit(state, level, pos, hit);
        if (local == null) return -1;
        // The button is resolved from FACING, FRONT, the face that was struck and the local point.
        return CannonControls.buttonAt(state.getValue(FACING), state.getValue(FRONT), hit.getDirection(), local);
    }

    /** Where the crosshair pierced this turret, in unit-cube local coordinates. */
    private static @Nullable Vec3 localHit(BlockState state, Level level, BlockPos pos, BlockHitResult hit) {
        // Hits on the upper half are not mapped, and callers treat the resulting null as a miss.
        if (!isLower(state)) return null;
        // Hits far from this block are mapped onto its Sable plot first.
        Vec3 corner = Vec3.atLowerCornerOf(pos);
        // local is the hit measured from the block's lower corner, so a point inside the block
        // lies between 0 and 1 on each axis.
        Vec3 local = hit.getLocation().subtract(corner);
        // A margin of 0.1 past each face is allowed. For example, a hit at (10.5, 65.0, -3.2) on
        // the block at (10, 64, -4) gives local (0.5, 1.0, 0.8), and every axis is within 0.6 of
        // 0.5.
        if (Math.abs(local.x - 0.5) <= 0.6 && Math.abs(local.y - 0.5) <= 0.6
                && Math.abs(local.z - 0.5) <= 0.6) {
            return local;
        }
        // Any other hit is passed to SableCompat.toPlot with the block's centre and then measured
        // from the same corner. This result is not checked against the margin.
        return SableCompat.toPlot(level, Vec3.atCenterOf(pos), hit.getLocation()).subtract(corner);
    }

    /** The slot the crosshair is on, or null. */
    public static @Nullable CannonControls.Slot slotHit(BlockState state, Level level, BlockPos pos,
                                                        BlockHitResult hit) {
        Vec3 local = localHit(state, level, pos, hit);
        return local == null ? null
                : CannonControls.slotAt(state.getValue(FACING), state.getValue(FRONT), hit.getDirection(), local);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        ItemStack stack = super.getCloneItemStack(level, pos, state);
        // Pick-block copies the cannon's current form onto the stack.
        if (level.getBlockEntity(lowerOf(state, pos)) instanceof AnnihilatorCannonBlockEntity cannon) {
            // The form is read from the lower half's entity, so picking either half gives the same
            // stack. When no entity is found, the default pick-block stack is returned unchanged.
            AnnihilatorLevel.set(stack, cannon.form());
        }
        return stack;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half has a block entity.
        return isLower(state) ? new AnnihilatorCannonBlockEntity(pos, state) : null;
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // The upper half gets no ticker, because it has no entity.
        if (!isLower(state)) return null;
        // createTickerHelper returns a ticker only when the requested type is the cannon's type.
        // The client or server tick is chosen once, from the level's side.
        return createTickerHelper(type, ModBlockEntities.ANNIHILATOR_CANNON.get(),
                level.isClientSide()
                        ? (l, p, s, c) -> AnnihilatorCannonBlockEntity.clientTick(l, p, s, c)
                        : (l, p, s, c) -> AnnihilatorCannonBlockEntity.serverTick(l, p, s, c));
    }
}
