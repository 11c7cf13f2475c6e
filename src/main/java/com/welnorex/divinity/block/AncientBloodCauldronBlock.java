/*
 * Runs a cauldron for Ancient Blood that holds 1 to 4 levels; an empty cauldron is always the
 * vanilla block, so each change to or from empty swaps the block itself. registerInteractions adds
 * this block's handlers to the vanilla empty, water, lava and powder snow maps and fills
 * INTERACTIONS, the map this block passes to its parent, so item uses on it reach pourBucket,
 * pourBottle, takeBottle or soak. addBottle and takesBottle are public because AncientHeartBlock's
 * random tick uses them to fill a cauldron beneath it. lower is the one path that lowers the level
 * or empties the cauldron.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModParticles;
import com.welnorex.divinity.registry.ModSounds;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;

/**
 * A cauldron holding Ancient Blood, four levels deep. Bottles add or take one
 * level; Ancient Bone Meal soaks up one level per item.
 */
public class AncientBloodCauldronBlock extends AbstractCauldronBlock {

    /**
     * Built by simpleCodec from the Properties constructor and returned by codec().
     */
    public static final MapCodec<AncientBloodCauldronBlock> CODEC = simpleCodec(AncientBloodCauldronBlock::new);

    /** One bottle's worth. */
    public static final int BOTTLE = 250;

    /** Four bottles fill the cauldron. */
    public static final int MAX_LEVEL = 4;

    /**
     * There is no level 0: a value outside 1 to 4 makes setValue throw, which is why emptying
     * swaps in the vanilla cauldron instead.
     */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, MAX_LEVEL);

    /** Interactions used while the cauldron holds Ancient Blood. */
    public static final CauldronInteraction.InteractionMap INTERACTIONS = CauldronInteraction.newInteractionMap("divinity_ancient_blood");

    /** Bubbles loosed on each soaking. */
    public static final int BUBBLES = 12;

    /** Spread of the scatter across the surface, in blocks. */
    private static final double SPREAD = 0.12;

    public AncientBloodCauldronBlock(BlockBehaviour.Properties properties) {
        // The same INTERACTIONS object is later filled by registerInteractions, so entries added
        // after construction still apply to this block.
        super(properties, INTERACTIONS);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 1));
    }

    @Override
    protected MapCodec<? extends AbstractCauldronBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this, every setValue(LEVEL) on this block's states would throw.
        builder.add(LEVEL);
    }

    @Override
    public boolean isFull(BlockState blockState) {
        return blockState.getValue(LEVEL) == MAX_LEVEL;
    }

    /** Where the liquid sits, rising with the level. */
    @Override
    protected double getContentHeight(BlockState blockState) {
        // Double arithmetic avoids integer division: level 1 gives (4 + 2.75) / 16 = 0.421875, and
        // level 4 gives 15 / 16 = 0.9375; bubbles repeats this formula, so a change here must be
        // made in both places.
        return (4.0 + 11.0 * blockState.getValue(LEVEL) / MAX_LEVEL) / 16.0;
    }

    @Override
    protected boolean canReceiveStalactiteDrip(Fluid fluid) {
        return false; // dripstone never fills it
    }

    @Override
    protected int getAnalogOutputSignal(BlockState blockState, Level level, BlockPos pos) {
        // A comparator reads the level directly, 1 to 4.
        return blockState.getValue(LEVEL);
    }

    /** Middle-click in creative hands you a vanilla cauldron, not a brimming one. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState blockState) {
        return new ItemStack(Items.CAULDRON);
    }

    private static BlockState blood(int level) {
        // Reads the registered block instead of this, so static callers can build a state; the
        // level must lie in 1 to 4.
        return ModBlocks.ANCIENT_BLOOD_CAULDRON.get().defaultBlockState().setValue(LEVEL, level);
    }

    // --- Adding -------------------------------------------------------------

    /** An empty cauldron, or an Ancient Blood one that is not yet full. */
    public static boolean takesBottle(BlockState blockState) {
        // && binds tighter than ||, so this means a vanilla empty cauldron, or this block below
        // MAX_LEVEL; water, lava and powder snow cauldrons are refused.
        return blockState.is(Blocks.CAULDRON)
                || blockState.is(ModBlocks.ANCIENT_BLOOD_CAULDRON.get()) && blockState.getValue(LEVEL) < MAX_LEVEL;
    }

    /** Pours in a bottle, if the cauldron takes one. */
    public static boolean addBottle(Level level, BlockPos pos) {
        // Reads the current state from the world rather than trusting a caller's copy.
        BlockState blockState = level.getBlockState(pos);
        if (!takesBottle(blockState)) return false;
        // Empty becomes level 1; otherwise level 3 becomes 4, and a full cauldron never reaches
        // this line. No sound or game event is sent here, so callers send their own.
        level.setBlockAndUpdate(pos, blockState.is(Blocks.CAULDRON)
                ? blood(1)
                : blockState.setValue(LEVEL, blockState.getValue(LEVEL) + 1));
        return true;
    }

    // --- Removing -----------------------------------------------------------

    /** Lowers the level by the given amount, leaving an empty cauldron at zero. */
    static void lower(BlockState blockState, Level level, BlockPos pos, int amount) {
        // The caller must pass the state that is current in the world. Soak passes at most the
        // current level, so with level 3 and amount 3 the result is 0 and the vanilla cauldron
        // returns.
        int remaining = blockState.getValue(LEVEL) - amount;
        BlockState emptied = remaining <= 0
                ? Blocks.CAULDRON.defaultBlockState()
                : blockState.setValue(LEVEL, remaining);

        level.setBlockAndUpdate(pos, emptied);
        // Reports the new state, so listeners see the emptied or lowered cauldron.
        level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(emptied));
    }

    // --- Interactions -------------------------------------------------------

    /** Wires Ancient Blood into the cauldron interaction maps. */
    public static void registerInteractions() {
        // Adds entries to vanilla's shared maps, so this must run once the mod's items and blocks
        // can be fetched with get().
        Map<Item, CauldronInteraction> empty = CauldronInteraction.EMPTY.map();
        empty.put(ModItems.ANCIENT_BLOOD_BUCKET.get(), AncientBloodCauldronBlock::pourBucket);
        empty.put(ModItems.ANCIENT_BLOOD_BOTTLE.get(), AncientBloodCauldronBlock::pourBottle);

        // A bucket of Ancient Blood also replaces water, lava or powder snow.
        for (CauldronInteraction.InteractionMap other : new CauldronInteraction.InteractionMap[] {
                CauldronInteraction.WATER, CauldronInteraction.LAVA, CauldronInteraction.POWDER_SNOW}) {
            // Filling these cauldrons with an Ancient Blood bucket replaces their contents with a
            // full cauldron of Ancient Blood.
            other.map().put(ModItems.ANCIENT_BLOOD_BUCKET.get(), AncientBloodCauldronBlock::pourBucket);
        }

        Map<Item, CauldronInteraction> blood = INTERACTIONS.map();
        CauldronInteraction.addDefaultInteractions(blood); // a water, lava or powder snow bucket replaces it, as in vanilla

        // An Ancient Blood bucket used on a cauldron that is not full tops it up to MAX_LEVEL.
        blood.put(ModItems.ANCIENT_BLOOD_BUCKET.get(), AncientBloodCauldronBlock::pourBucket);
        // The predicate lets only a full cauldron be taken into a bucket; at 1 to 3 levels the
        // bucket gets nothing.
        blood.put(Items.BUCKET, (state, level, pos, player, hand, stack) -> CauldronInteraction.fillBucket(
                state, level, pos, player, hand, stack,
                new ItemStack(ModItems.ANCIENT_BLOOD_BUCKET.get()),
                s -> s.getValue(LEVEL) == MAX_LEVEL,
                ModSounds.ANCIENT_BLOOD_BUCKET_FILL.get()));
        // No level check is needed, since any state of this block holds at least one level; lower
        // turns the last level into an empty cauldron.
        blood.put(Items.GLASS_BOTTLE, AncientBloodCauldronBlock::takeBottle);
        blood.put(ModItems.ANCIENT_BLOOD_BOTTLE.get(), AncientBloodCauldronBlock::pourBottle);

        blood.put(ModItems.ANCIENT_BONE_MEAL.get(), AncientBloodCauldronBlock::soak);
    }

    private static ItemInteractionResult pourBucket(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack) {
        // Sets MAX_LEVEL whatever the cauldron held before; emptyBucket handles the item swap, the
        // stats and the sound.
        return CauldronInteraction.emptyBucket(level, pos, player, hand, stack,
                blood(MAX_LEVEL), ModSounds.ANCIENT_BLOOD_BUCKET_EMPTY.get());
    }

    private static ItemInteractionResult pourBottle(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack) {
        // A full cauldron passes the use on, so the bottle is kept.
        if (!takesBottle(state)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        // Only the server changes the world; the client still returns success, so the hand swings.
        if (!level.isClientSide) {
            // Swaps one Ancient Blood bottle for an empty glass bottle.
            player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.GLASS_BOTTLE)));
            player.awardStat(Stats.USE_CAULDRON);
            player.awardStat(Stats.ITEM_USED.get(stack.getItem()));

            addBottle(level, pos);
            sound(level, pos, SoundEvents.BOTTLE_EMPTY, 1.0f);
            level.gameEvent(null, GameEvent.FLUID_PLACE, pos);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Draws a bottle back out, one level. */
    private static ItemInteractionResult takeBottle(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack) {
        if (!level.isClientSide) {
            player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(ModItems.ANCIENT_BLOOD_BOTTLE.get())));
            player.awardStat(Stats.USE_CAULDRON);
            player.awardStat(Stats.ITEM_USED.get(stack.getItem()));

            // One level comes out, so a cauldron at level 1 goes back to the vanilla block.
            lower(state, level, pos, 1);
            sound(level, pos, SoundEvents.BOTTLE_FILL, 1.0f);
            level.gameEvent(null, GameEvent.FLUID_PICKUP, pos);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Turns one bone meal per level spent into bloody bone meal. */
    private static ItemInteractionResult soak(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack) {
        // A stack of 10 on level 3 soaks 3 items and empties the cauldron; a stack of 2 on level 4
        // leaves level 2. Because the level is at least 1, the pass below only happens for an
        // empty stack.
        int amount = Math.min(stack.getCount(), state.getValue(LEVEL));
        if (amount <= 0) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        if (!level.isClientSide) {
            ItemStack soaked = new ItemStack(ModItems.BLOODY_ANCIENT_BONE_MEAL.get(), amount);
            // With infinite materials the bone meal is kept, and the result is given only if the
            // inventory does not already contain it.
            if (player.hasInfiniteMaterials()) {
                if (!player.getInventory().contains(soaked)) {
                    player.getInventory().add(soaked);
                }
            } else {
                // The result takes the hand slot if the stack ran out; otherwise it goes into the
                // inventory, and is dropped if there is no room.
                stack.shrink(amount);
                if (stack.isEmpty()) {
                    player.setItemInHand(hand, soaked);
                } else if (!player.getInventory().add(soaked)) {
                    player.drop(soaked, false);
                }
            }
            player.awardStat(Stats.USE_CAULDRON);
            player.awardStat(Stats.ITEM_USED.get(ModItems.ANCIENT_BONE_MEAL.get()), amount);

            // The cast holds because this runs only on the server. The bubbles use the state from
            // before the soaking, so they appear at the old surface height.
            bubbles((ServerLevel) level, pos, state);
            lower(state, level, pos, amount);
            // The pitch falls between 0.9 and 1.1.
            sound(level, pos, ModSounds.ANCIENT_BLOOD_SOAK.get(), 0.9f + level.getRandom().nextFloat() * 0.2f);
            level.gameEvent(null, GameEvent.FLUID_PICKUP, pos);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Bubbles just above the liquid, scattered across its surface. Particles
     * are sent to every player in range.
     */
    private static void bubbles(ServerLevel level, BlockPos pos, BlockState state) {
        // 0.02 above the liquid: at level 4, 0.9375 + 0.02 = 0.9575 above the block's base.
        double y = pos.getY() + (4.0 + 11.0 * state.getValue(LEVEL) / MAX_LEVEL) / 16.0 + 0.02;
        // Sends BUBBLES particles centred on the block, spread by SPREAD across x and z, with no
        // vertical spread and no speed.
        level.sendParticles(ModParticles.ANCIENT_BLOOD_BUBBLE.get(),
                pos.getX() + 0.5, y, pos.getZ() + 0.5,
                BUBBLES, SPREAD, 0.0, SPREAD, 0.0);
    }

    private static void sound(Level level, BlockPos pos, SoundEvent sound, float pitch) {
        // A null player sends the sound to everyone nearby, including the player who used the
        // item.
        level.playSound(null, pos, sound, SoundSource.BLOCKS, 1.0f, pitch);
    }
}
