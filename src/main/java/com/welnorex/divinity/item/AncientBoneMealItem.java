package com.welnorex.divinity.item;

import com.welnorex.divinity.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.OptionalDispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AzaleaBlock;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.MangrovePropaguleBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Ancient Bone Meal: one clump fertilizes the aimed block and the plants around it.
 *
 * Plants that grow of themselves (crops, stems, saplings, vines, bamboo and the like)
 * are fed again and again until they stop growing; nether wart is ripened at once;
 * cactus and sugar cane are grown up to three blocks tall. Other bone-meal targets,
 * such as grass, are only fed when aimed at directly.
 */
public class AncientBoneMealItem extends Item {

    /** Horizontal reach, in blocks, around the aimed block. */
    public static final int REACH = 2;

    /** Growth steps to try on one plant at most. */
    private static final int MAX_TIMES = 24;

    /** Consecutive no-growth steps before a plant is taken as done. */
    private static final int MAX_IDLE = 6;

    /** Height cactus and sugar cane are grown up to. */
    private static final int COLUMN = 3;

    public AncientBoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Pass when nothing at or around the target could grow.
        if (!canGrowAround(level, pos)) {
            // PASS lets other handling of the click run.
            return InteractionResult.PASS;
        }
        // The growth is gated to the server, which mutates the world and spends the clump.
        if (!level.isClientSide && fertilize(level, pos, context.getPlayer())) {
            // One clump is spent only when something actually grew; the client still reports
            // success.
            context.getItemInHand().consume(1, context.getPlayer());
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Whether the target, or a plant in the area around it, can be grown. */
    private static boolean canGrowAround(Level level, BlockPos pos) {
        // The aimed block counts with any bone-meal target, the area around it only with
        // self-growing plants.
        if (grows(level, pos, true)) return true;
        // With REACH 2 the area is 5 by 3 by 5, 75 positions including the aimed one.
        for (BlockPos at : BlockPos.betweenClosed(
                pos.offset(-REACH, -1, -REACH), pos.offset(REACH, 1, REACH))) {
            if (grows(level, at, false)) return true;
        }
        return false;
    }

    /**
     * Whether bone meal would do anything at {@code pos}. Cane and cactus
     * qualify on room to grow; nether wart on its age; everything else asks its
     * own bone-meal hook. Plants that do not grow of themselves count only when
     * aimed at directly.
     */
    private static boolean grows(Level level, BlockPos pos, boolean direct) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (block == Blocks.SUGAR_CANE || block == Blocks.CACTUS) {
            BlockPos top = top(level, pos, block);
            // Qualifies while the column is under COLUMN blocks and the space above the top is
            // empty.
            return height(level, top, block) < COLUMN && level.isEmptyBlock(top.above());
        }
        // Nether wart is not bone-mealable, but this grows it while it is not yet ripe.
        if (block == Blocks.NETHER_WART) {
            // Age 3 is fully ripe.
            return state.getValue(NetherWartBlock.AGE) < 3;
        }
        if (!(block instanceof BonemealableBlock plant)) {
            return false;
        }
        // Plants that do not grow of themselves are only counted when aimed at.
        if (!direct && !growsOfItself(plant)) {
            return false;
        }
        return plant.isValidBonemealTarget(level, pos, state);
    }

    /**
     * Whether a plant is a grower of one of the known growing kinds — crop, stem,
     * berry bush, cocoa, vine, bamboo, sapling, propagule, azalea, mushroom or
     * pitcher crop — which is fed repeatedly and also in the area around the target.
     */
    private static boolean growsOfItself(BonemealableBlock plant) {
        // Both the GROWER type and one of the listed classes are needed.
        return plant.getType() == BonemealableBlock.Type.GROWER
                && (plant instanceof CropBlock || plant instanceof StemBlock
                || plant instanceof SweetBerryBushBlock
                || plant instanceof CocoaBlock
                || plant instanceof CaveVines
                || plant instanceof BambooStalkBlock || plant instanceof BambooSaplingBlock
                || plant instanceof SaplingBlock
                || plant instanceof MangrovePropaguleBlock || plant instanceof AzaleaBlock
                || plant instanceof MushroomBlock || plant instanceof PitcherCropBlock);
    }

    /** Grows everything planted in and around the square; returns whether anything sprouted. */
    public static boolean fertilize(Level level, BlockPos pos, @javax.annotation.Nullable Player player) {
        if (!(level instanceof ServerLevel server)) {
            return false;
        }
        // The aimed block is grown first and is the only place other bone-meal targets are fed.
        boolean grew = growWhole(server, pos, player, true);
        for (BlockPos at : BlockPos.betweenClosed(
                pos.offset(-REACH, -1, -REACH), pos.offset(REACH, 1, REACH))) {
            // Skip blocks the player may not interact with.
            if (!at.equals(pos) && (player == null || server.mayInteract(player, at))) {
                // betweenClosed reuses one mutable position, so it is frozen before use.
                grew |= growWhole(server, at.immutable(), player, false);
            }
        }
        if (grew) {
            // One sound and game event per use, however many plants grew.
            server.playSound(null, pos, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 1.0F, 0.8F);
            server.gameEvent(player, GameEvent.ITEM_INTERACT_FINISH, pos);
        }
        return grew;
    }

    private static boolean growWhole(ServerLevel server, BlockPos pos, @javax.annotation.Nullable Player player, boolean near) {
        BlockState state = server.getBlockState(pos);
        Block block = state.getBlock();

        if (block == Blocks.SUGAR_CANE || block == Blocks.CACTUS) {
            BlockPos top = top(server, pos, block);
            int height = height(server, top, block);
            boolean grew = false;
            while (height < COLUMN && server.isEmptyBlock(top.above())) {
                BlockState grown = block.defaultBlockState();
                // Growth stops where a new block could not survive, leaving what was already
                // placed.
                if (!grown.canSurvive(server, top.above())) break;
                top = top.above();
                server.setBlockAndUpdate(top, grown);
                height++;
                grew = true;
            }
            if (grew) server.levelEvent(1505, top, 6);
            return grew;
        }

        if (block == Blocks.NETHER_WART) {
            if (state.getValue(NetherWartBlock.AGE) < 3) {
                // Flag 2 sends the change to clients without updating neighbours.
                server.setBlock(pos, state.setValue(NetherWartBlock.AGE, 3), 2);
                server.levelEvent(1505, pos, 6);
                return true;
            }
            return false;
        }

        if (!(block instanceof BonemealableBlock plant) || !plant.isValidBonemealTarget(server, pos, state)) {
            return false;
        }
        if (!growsOfItself(plant)) {
            // Other bone-meal targets get a single application, and only where aimed.
            if (!near) return false;
            // A throwaway vanilla stack is passed so applyBonemeal does not shrink the clump being
            // used.
            boolean grew = BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), server, pos, player);
            if (grew) {
                server.levelEvent(1505, pos,
                        plant.getType() == BonemealableBlock.Type.NEIGHBOR_SPREADER ? 15 : 6);
            }
            return grew;
        }
        // A plant that grows of itself is fed again and again; consecutive idle
        // steps end the loop.
        int idle = 0;
        boolean grew = false;
        // At most 24 steps, ending early after 6 steps in a row with no change.
        for (int n = 0; n < MAX_TIMES && idle < MAX_IDLE; n++) {
            BlockState now = server.getBlockState(pos);
            // Stops once the block is no longer a valid bone-meal target, as when a sapling has
            // become a tree.
            if (!(now.getBlock() instanceof BonemealableBlock still)
                    || !still.isValidBonemealTarget(server, pos, now)
                    || !BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), server, pos, player)) {
                break;
            }
            // Block states are shared instances, so an unchanged state compares equal by
            // reference.
            if (server.getBlockState(pos) == now) {
                idle++;
            } else {
                idle = 0;
                grew = true;
            }
        }
        if (grew) server.levelEvent(1505, pos, 8);
        return grew;
    }

    private static BlockPos top(Level level, BlockPos pos, Block block) {
        BlockPos at = pos;
        // Climbs to the top of a column but never past build height.
        while (level.getBlockState(at.above()).is(block) && at.getY() < level.getMaxBuildHeight()) {
            at = at.above();
        }
        return at;
    }

    private static int height(Level level, BlockPos top, Block block) {
        int height = 1;
        // Counts the column down from its top, capped at 16.
        while (height < 16 && level.getBlockState(top.below(height)).is(block)) {
            height++;
        }
        return height;
    }

    /**
     * Dispenser behavior: fertilizes the block in front of the dispenser and
     * spends one clump only when something grew.
     */
    public static void registerDispenser() {
        DispenserBlock.registerBehavior(ModItems.ANCIENT_BONE_MEAL.get(), new OptionalDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource source, ItemStack stack) {
                Direction facing = source.state().getValue(DispenserBlock.FACING);
                BlockPos pos = source.pos().relative(facing);
                // No player, so every position in the area may be grown.
                setSuccess(fertilize(source.level(), pos, null));
                // Only a real use spends the clump.
                if (isSuccess()) {
                    // A dispense that grew nothing leaves the stack as it was.
                    stack.shrink(1);
                }
                return stack;
            }
        });
    }
}
