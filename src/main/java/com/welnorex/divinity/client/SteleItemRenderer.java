package com.welnorex.divinity.client;

import com.welnorex.divinity.block.stele.SteleScene;
import com.welnorex.divinity.item.SteleItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The Stele's item renderer: draws the stone and its current engraving through
 * {@link SteleRenderer}, scaled down to fit one block.
 */
public final class SteleItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * One renderer is shared by every Stele item stack.
     */
    private static SteleItemRenderer instance;

    private SteleItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
            Minecraft.getInstance().getEntityModels());
    }

    public static SteleItemRenderer get() {
        if (instance == null) instance = new SteleItemRenderer();
        return instance;
    }

    @Override
    public void renderByItem(
            ItemStack stack,
            ItemDisplayContext display,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        SteleScene scene = SteleItem.scene(stack);
        // An item has no level, so it animates from the shared wall clock.
        double ticks = SteleEngravings.clock();
        // Scale the larger side down to one block and centre the result in the 1x1 frame.
        float s = 1f / Math.max(scene.size.width, scene.size.height);
        poseStack.pushPose();
        // Example: a 2x1 scene gives s 0.5 and offsets of 0, 0.25 and 0.25, which centres it in
        // the block.
        poseStack.translate((1f - scene.size.width * s) * 0.5f,
            (1f - scene.size.height * s) * 0.5f,
            (1f - s) * 0.5f);
        poseStack.scale(s, s, s);
        // No level, no block entity: drawn facing south at the origin.
        SteleRenderer.draw(poseStack, buffers, scene, null, BlockPos.ZERO, Direction.SOUTH, light, ticks);
        poseStack.popPose();
    }
}
