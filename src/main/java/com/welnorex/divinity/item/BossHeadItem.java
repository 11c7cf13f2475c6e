/*
 * Places a boss head as a group of separate cells, sized by its BossHead kind in across, up and
 * deep counts. A use first picks an anchor called the chin and a facing from the clicked face. It
 * then checks every cell through free, and only if all pass does the server write each cell with
 * the state cellState gives for its offsets. The check and the placement walk the same loops
 * through kind.cell, so the cells checked are exactly the cells written.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.block.BossHeadBlock;
import com.welnorex.divinity.entity.BossHead;
import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;

/** A boss head that places as a multi-block head made of {@link BossHeadBlock} cells. */
public class BossHeadItem extends Item {
    private final BossHead kind;

    public BossHeadItem(BossHead kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public BossHead kind() {
        return kind;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        // Fails early when the clicked spot itself cannot take a block, before any multi-cell
        // work.
        if (!place.canPlace()) {
            return InteractionResult.FAIL;
        }

        Level level = context.getLevel();
        Player player = context.getPlayer();
        BossHeadBlock block = ModBlocks.BOSS_HEADS.get(kind).get();
        // This is the opposite of the player's horizontal look, so the face points back at the
        // player.
        Direction facing = place.getHorizontalDirection().getOpposite();

        // By default the head faces the player; on a wall it faces out of the wall, on a ceiling it hangs down.
        BlockPos chin = place.getClickedPos();
        Direction clicked = context.getClickedFace();
        // When the clicked block is itself being replaced, such as tall grass, the default floor
        // placement applies.
        if (clicked.getAxis().isHorizontal() && !place.replacingClickedOnBlock()) {
            // Shift the head outward so its back rests against the clicked wall.
            facing = clicked;
            // The chin moves deep() minus 1 blocks along the facing, so a head 3 deep shifts 2
            // blocks.
            chin = chin.relative(facing, kind.deep() - 1);
        } else if (clicked == Direction.DOWN && !place.replacingClickedOnBlock()) {
            // The chin drops up() minus 1 blocks, so a head 2 tall starts 1 block below the
            // clicked position.
            chin = chin.below(kind.up() - 1);
        }
        // Runs on both sides, so the client rejects the same uses the server does and no partial
        // head is ever written.
        if (!free(level, place, block, chin, facing)) {
            return InteractionResult.FAIL;
        }

        // Only the server writes blocks, plays the sound and takes the item; the client just
        // reports success.
        if (!level.isClientSide) {
            for (int across = 0; across < kind.across; across++) {
                for (int up = 0; up < kind.up(); up++) {
                    for (int deep = 0; deep < kind.deep(); deep++) {
                        level.setBlock(kind.cell(chin, facing, across, up, deep),
                                block.cellState(facing, across, up, deep), Block.UPDATE_ALL);
                    }
                }
            }
            SoundType sound = block.defaultBlockState().getSoundType(level, chin, player);
            level.playSound(null, chin, sound.getPlaceSound(), SoundSource.BLOCKS,
                    1.2F, sound.getPitch() * 0.7F);
            level.gameEvent(player, GameEvent.BLOCK_PLACE, chin);
            context.getItemInHand().consume(1, player);
        }
        // Returns SUCCESS on the client, which swings the hand, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** All-or-nothing: every cell of the head must be placeable. */
    private boolean free(Level level, BlockPlaceContext place, BossHeadBlock block, BlockPos chin, Direction facing) {
        for (int across = 0; across < kind.across; across++) {
            for (int up = 0; up < kind.up(); up++) {
                for (int deep = 0; deep < kind.deep(); deep++) {
                    BlockPos at = kind.cell(chin, facing, across, up, deep);
                    BlockState there = level.getBlockState(at);
                    BlockState cell = block.cellState(facing, across, up, deep);
                    // The chin cell uses the placement context's replace rules; the rest must be plainly replaceable.
                    boolean open = at.equals(chin) ? there.canBeReplaced(place) : there.canBeReplaced();
                    // Any one failure rejects the whole head: a cell outside build height, outside
                    // the world border, not replaceable, or colliding with an entity through this
                    // cell's shape.
                    if (level.isOutsideBuildHeight(at)
                            || !level.getWorldBorder().isWithinBounds(at)
                            || !open
                            || !level.isUnobstructed(cell, at, CollisionContext.empty())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Dropped heads ignore every damage source, so fire, lava and explosions cannot destroy the
     * item entity.
     */
    @Override
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return false;
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // Dropped heads never despawn.
        return Integer.MAX_VALUE;
    }
}
