/*
 * Gives each stele item a scene from its data component and raises that scene's stone layout as
 * blocks. useOn turns the click into a placement position and an anchor, checks the fit, the
 * player's rights and that each stone is free of entities, then calls Steles.raise on the server.
 * The name and tooltip both read the same scene through scene.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.block.Steles;
import com.welnorex.divinity.block.stele.SteleScene;
import com.welnorex.divinity.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Places the stele for the scene stored on the stack, facing the player and
 * centred sideways on the clicked position.
 */
public final class SteleItem extends Item {

    public SteleItem(Properties properties) {
        super(properties);
    }

    /** The scene this stack carries; falls back to the first scene. */
    public static SteleScene scene(ItemStack stack) {
        SteleScene scene = SteleScene.byId(
                stack.getOrDefault(ModDataComponents.STELE_SCENE.get(), ""));
        // Whenever byId returns null the first declared scene is used, so every stack resolves to
        // some scene.
        return scene != null ? scene : SteleScene.values()[0];
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();

        // The placement context gives the clicked cell when it can be replaced, otherwise the cell
        // next to the clicked face.
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockPos base = place.getClickedPos();
        if (!place.canPlace()) return InteractionResult.FAIL;

        SteleScene scene = scene(context.getItemInHand());
        // The opposite of the player's look direction makes the stele face the player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // Moves the anchor (width - 1) / 2 cells toward facing's clockwise side: width 5 moves it
        // 2, width 1 not at all, width 4 moves it 1 because integer division rounds down.
        BlockPos anchor = base.relative(facing.getCounterClockWise(), -(scene.size.width - 1) / 2);
        if (!Steles.fits(level, anchor, facing, scene)) return InteractionResult.FAIL;
        // Only the base cell is checked against the player's rights.
        if (player != null && !player.mayUseItemAt(base, context.getClickedFace(), context.getItemInHand())) {
            return InteractionResult.FAIL;
        }
        // With a player, the collision context is built from that player; without one, an empty
        // context is used.
        CollisionContext collision = player != null ? CollisionContext.of(player) : CollisionContext.empty();
        for (BlockPos stone : Steles.stones(anchor, facing, scene)) {
            // The state checked for each stone depends on whether it is the anchor and whether it
            // is on the anchor's row.
            boolean isAnchor = stone.equals(anchor);
            boolean crown = stone.getY() == anchor.getY();
            if (!level.isUnobstructed(Steles.stone(isAnchor, facing, crown), stone, collision)) {
                return InteractionResult.FAIL;
            }
        }

        if (!level.isClientSide) {
            Steles.raise(level, anchor, facing, scene, Block.UPDATE_ALL);
            level.playSound(null, base, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 1.2F, 0.6F);
            // A stack is used up unless a player with instant building placed it, so placement
            // without a player also uses one.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Named after the scene it carries. */
    @Override
    public Component getName(ItemStack stack) {
        // The inner key is built from the scene id.
        return Component.translatable("item.divinity.stele.of",
                Component.translatable("stele.divinity." + scene(stack).id));
    }

    /** Shows the scene's width and height. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {
        SteleScene scene = scene(stack);
        // Width and height come from the scene's size.
        tooltip.add(Component.translatable("item.divinity.stele.size",
                scene.size.width, scene.size.height).withStyle(ChatFormatting.DARK_GRAY));
    }
}
