package com.welnorex.divinity.block;

import com.welnorex.divinity.block.entity.SteleBlockEntity;
import com.welnorex.divinity.block.stele.SteleScene;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModDataComponents;
import com.welnorex.divinity.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Helpers for multi-block steles: finding a stone's anchor, raising the rectangle of stones,
 * dropping the stele item and clearing the rest of the rectangle when a part falls.
 */
public final class Steles {
    /** Progress steps needed to take the scene. */
    private static final float TAKES = 100F;

    private Steles() {
    }

    /** Progress a swing adds for {@code player}'s tool. */
    static float progress(Player player) {
        // Each swing adds 1/100, so 100 swings reach 1. Any other tool adds nothing.
        return rightTool(player) ? 1F / TAKES : 0F;
    }

    /** Whether the player holds a Divinium pickaxe enchanted with Silk Touch. */
    public static boolean rightTool(Player player) {
        var tool = player.getMainHandItem();
        // Only the main hand counts. Any other item fails before the enchantment lookup.
        if (!tool.is(ModItems.DIVINIUM_PICKAXE.get())) return false;
        // Both lookups throw if Silk Touch is missing from the enchantment registry.
        var silk = player.level().registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(Enchantments.SILK_TOUCH);
        return EnchantmentHelper
                .getItemEnchantmentLevel(silk, tool) > 0;
    }

    /**
     * Every stone of the stele anchored at {@code anchor}: a rectangle growing toward
     * {@code facing}'s counter-clockwise side from {@code anchor}, its bottom edge the anchor's row.
     */
    public static List<BlockPos> stones(BlockPos anchor, Direction facing, SteleScene scene) {
        // Example: facing north, counter-clockwise is west. A 3×2 scene then covers x, x-1 and x-2
        // on rows y and y+1.
        Direction right = facing.getCounterClockWise();
        List<BlockPos> all = new ArrayList<>();
        for (int i = 0; i < scene.size.width; i++)
            for (int j = 0; j < scene.size.height; j++)
                all.add(anchor.relative(right, i).above(j));
        return all;
    }

    /**
     * The controller stone a stele part at {@code pos} belongs to, found by scanning the nearby
     * blocks at and below it for a controller whose rectangle covers it. Null when none does.
     */
    public static BlockPos anchor(BlockGetter level, BlockPos pos) {
        // Only anchors up to 5 below and within 5 horizontally are found. A stone more than 5
        // columns or rows from its anchor resolves to null.
        for (int dy = 0; dy <= 5; dy++)
            for (int dx = -5; dx <= 5; dx++)
                for (int dz = -5; dz <= 5; dz++) {
                    BlockPos at = pos.offset(dx, -dy, dz);
                    BlockState state = level.getBlockState(at);
                    if (!state.is(ModBlocks.STELE.get())) continue;
                    SteleScene scene = scene(level, at);
                    // A controller claims pos only if its own rectangle contains it, so
                    // neighbouring steles do not take each other's stones.
                    if (scene != null && stones(at,
                            state.getValue(SteleBlock.FACING), scene).contains(pos))
                        return at;
                }
        return null;
    }

    /** The scene stored on the controller at {@code anchor} (null off-stele). */
    static SteleScene scene(BlockGetter level, BlockPos anchor) {
        return level.getBlockEntity(anchor) instanceof SteleBlockEntity stele
                ? stele.scene() : null;
    }

    /** The stele item holding whatever is scened at {@code pos} (empty when un-scened). */
    static ItemStack item(BlockGetter level, BlockPos pos) {
        BlockPos anchor = anchor(level, pos);
        SteleScene scene = anchor == null ? null : scene(level, anchor);
        // Returns empty when there is no anchor or the anchor holds no scene.
        return scene == null ? ItemStack.EMPTY : item(scene);
    }

    /** A stele item carrying {@code scene}. */
    public static ItemStack item(SteleScene scene) {
        ItemStack stack = new ItemStack(ModItems.STELE.get());
        // The item carries only the scene's id.
        stack.set(ModDataComponents.STELE_SCENE.get(), scene.id);
        return stack;
    }

    /**
     * A player took a stele part: outside creative and with the right tool, the stele item drops
     * in front of the stele's middle.
     */
    static void taken(Level level, BlockPos pos, Player player) {
        // Creative players, and players with the wrong tool, get no item.
        if (player.isCreative() || !rightTool(player)) return;
        BlockPos anchor = anchor(level, pos);
        SteleScene scene = anchor == null ? null : scene(level, anchor);
        if (scene == null) return;
        Direction facing = level.getBlockState(anchor).getValue(SteleBlock.FACING);
        // Integer division picks the middle column. Width 3 gives column 1, and width 4 also gives
        // column 1. The item then goes one block up and one block out the front.
        BlockPos middle = anchor.relative(facing.getCounterClockWise(),
                        (scene.size.width - 1) / 2)
                .above(1).relative(facing);
        Block.popResource(level, middle, item(scene));
    }

    /**
     * The stele stone at {@code pos} (of {@code state}) fell: the rest of its rectangle is cleared
     * too, with break effects along the bottom row and block particles above it.
     */
    static void fell(Level level, BlockPos pos, BlockState state) {
        BlockPos anchor;
        Direction facing;
        SteleScene scene;
        // A controller is its own anchor, so no scan is needed.
        if (state.getBlock() instanceof SteleBlock stele && stele.controller()) {
            anchor = pos;
            facing = state.getValue(SteleBlock.FACING);
            scene = scene(level, pos);
        } else {
            anchor = anchor(level, pos);
            if (anchor == null) return;
            facing = level.getBlockState(anchor).getValue(SteleBlock.FACING);
            scene = scene(level, anchor);
        }
        if (scene == null) return;
        for (BlockPos stone : stones(anchor, facing, scene)) {
            // The fallen stone itself is left untouched here.
            if (stone.equals(pos)) continue;
            BlockState there = level.getBlockState(stone);
            // Cells that no longer hold a stele block keep whatever is there now.
            if (!(there.getBlock() instanceof SteleBlock)) continue;
            // Plain setBlock clears the stones without dropping them.
            level.setBlock(stone, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // The bottom row gets the full break event with particles and sound. Higher rows only
            // get 12 server-sent block particles each.
            if (stone.getY() == anchor.getY()) level.levelEvent(
                    LevelEvent.PARTICLES_DESTROY_BLOCK, stone,
                    Block.getId(there));
            else if (level instanceof ServerLevel world)
                world.sendParticles(new BlockParticleOption(
                                ParticleTypes.BLOCK, there),
                        stone.getX() + 0.5, stone.getY() + 0.5, stone.getZ() + 0.5,
                        12, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Whether the whole rectangle of {@code scene} fits at {@code anchor}. */
    public static boolean fits(LevelAccessor level, BlockPos anchor, Direction facing, SteleScene scene) {
        // A single cell above or below the build height, or one that is not replaceable, rejects
        // the whole rectangle.
        for (BlockPos stone : stones(anchor, facing, scene))
            if (level.isOutsideBuildHeight(stone) || !level.getBlockState(stone).canBeReplaced())
                return false;
        return true;
    }

    /**
     * Raises {@code scene}'s rectangle of steles from {@code anchor} to face {@code facing},
     * storing it on the anchor's block entity.
     */
    public static void raise(LevelAccessor level, BlockPos anchor, Direction facing,
                             SteleScene scene, int flags) {
        for (BlockPos stone : stones(anchor, facing, scene))
            level.setBlock(stone, stone(stone.equals(anchor), facing, stone.getY() == anchor.getY()), flags);
        // The scene is stored after the blocks are set, because the controller's entity exists
        // only once its block is placed.
        if (level.getBlockEntity(anchor) instanceof SteleBlockEntity stele)
            stele.setScene(scene);
    }

    /**
     * One stele stone's blockstate: the controller at the anchor and a part elsewhere, facing
     * {@code facing} and marked as base on the bottom row.
     */
    public static BlockState stone(boolean anchor, Direction facing, boolean base) {
        Block block = anchor ? ModBlocks.STELE.get() : ModBlocks.STELE_PART.get();
        return block.defaultBlockState()
                .setValue(SteleBlock.FACING, facing)
                .setValue(SteleBlock.BASE, base);
    }
}
