/*
 * Places gem blocks as a box of cells, half cells to each side of a base column and cellsUp cells
 * high, and keeps dropped gems from being lost. The place method shifts the base from the clicked
 * face, checks every cell with free, then sets the base cell and the rest on the server only. As a
 * dropped item the gem ignores most damage, never ages out, and is floated back up when it nears
 * the bottom of the world.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.block.DivineAltarBlock;
import com.welnorex.divinity.block.gem.GemBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class GemItem extends BlockItem {

    private static final String RESCUED = "divinity_gem_rescued";

    public GemItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Uses the item's own key instead of the block's key that BlockItem would return.
     */
    @Override
    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }

    /**
     * Only damage in the bypasses-invulnerability tag can destroy the dropped gem, and even then
     * falling out of the world is excluded; onEntityItemUpdate lifts it out of the void instead.
     */
    @Override
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        return Integer.MAX_VALUE;
    }

    /**
     * Gem blocks span several cells: the base is shifted so the footprint
     * sits against the clicked face, and every cell is placed at once.
     */
    @Override
    public InteractionResult place(BlockPlaceContext context) {
        if (this.getBlock() instanceof GemBlock gem) {
            if (!context.canPlace()) return InteractionResult.FAIL;

            Level level = context.getLevel();
            var player = context.getPlayer();
            BlockPos base = context.getClickedPos();
            Direction face = context.getClickedFace();

            // When the clicked block is not replaced, the clicked position is the cell next to the
            // face. Clicking an underside with cellsUp 3 moves the base 2 down so the top cell
            // fills that spot. A side face with half 1 moves the base 1 further out so the nearest
            // column of the 3-wide footprint sits against the clicked block. A top face leaves the
            // base as is.
            if (!context.replacingClickedOnBlock()) {
                if (face == Direction.DOWN) {
                    base = base.below(gem.kind().cellsUp() - 1);
                } else if (face.getAxis().isHorizontal()) {
                    base = base.relative(face, gem.half());
                }
            }

            if (!free(level, context, gem, base)) return InteractionResult.FAIL;

            if (!level.isClientSide) {
                int half = gem.half();
                // The base cell goes first; the loop skips (0,0,0) so it is not set twice.
                level.setBlock(base, gem.cellState(0, 0, 0), Block.UPDATE_ALL);
                for (int dx = -half; dx <= half; dx++)
                    for (int y = 0; y < gem.kind().cellsUp(); y++)
                        for (int dz = -half; dz <= half; dz++)
                            if (dx != 0 || y != 0 || dz != 0)
                                level.setBlock(base.offset(dx, y, dz),
                                        gem.cellState(dx, y, dz), Block.UPDATE_ALL);

                BlockState state = gem.defaultBlockState();
                SoundType sound = state.getSoundType(level, base, player);
                // The sound plays at the gem's centre height, truncated to whole blocks.
                level.playSound(null, base.above((int) gem.kind().centreY()),
                        sound.getPlaceSound(), SoundSource.BLOCKS,
                        1.4F, 0.8F * sound.getPitch());
                level.gameEvent(player, GameEvent.BLOCK_PLACE, base);
                context.getItemInHand().consume(1, player);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return super.place(context);
    }

    /**
     * Sneaking on an altar still uses the altar instead of placing the gem.
     */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader level,
                                      BlockPos pos, Player player) {
        return level.getBlockState(pos).getBlock() instanceof DivineAltarBlock
                || super.doesSneakBypassUse(stack, level, pos, player);
    }

    /**
     * True only if every cell of the box is inside the build height and world border, replaceable
     * and free of entities. Only the clicked cell may be replaced in the context-aware way, as
     * when clicking grass.
     */
    private static boolean free(Level level, BlockPlaceContext context, GemBlock gem, BlockPos base) {
        int half = gem.half();
        for (int dx = -half; dx <= half; dx++)
            for (int y = 0; y < gem.kind().cellsUp(); y++)
                for (int dz = -half; dz <= half; dz++) {
                    BlockPos pos = base.offset(dx, y, dz);
                    BlockState existing = level.getBlockState(pos);
                    BlockState with = gem.cellState(dx, y, dz);
                    if (level.isOutsideBuildHeight(pos)
                            || !level.getWorldBorder().isWithinBounds(pos)) return false;
                    if (pos.equals(context.getClickedPos())
                            ? !existing.canBeReplaced(context)
                            : !existing.canBeReplaced()) return false;
                    // The empty collision context means any colliding entity blocks the cell.
                    if (!level.isUnobstructed(with, pos, CollisionContext.empty())) return false;
                }
        return true;
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        Level level = entity.level();
        double bottom = level.getMinBuildHeight();
        // Below half a block above the build floor the item is flagged, loses gravity and moves up
        // at 0.3 a tick.
        if (entity.getY() < bottom + 0.5) {
            entity.getPersistentData().putBoolean(RESCUED, true);
            entity.setNoGravity(true);
            entity.setDeltaMovement(new Vec3(0, 0.3, 0));
        } else if (entity.getPersistentData().getBoolean(RESCUED)) {
            // A flagged item at least a block above the floor has its vertical speed zeroed and
            // sideways speed halved each tick, so it hovers there.
            if (entity.getY() >= bottom + 1.0)
                entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.5, 0, 0.5));
            // Landing clears the flag and restores gravity.
            if (entity.onGround()) {
                entity.getPersistentData().remove(RESCUED);
                entity.setNoGravity(false);
            }
        }
        // False lets the normal item-entity tick run as well.
        return false;
    }
}
