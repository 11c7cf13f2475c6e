package com.welnorex.divinity.client;

import com.welnorex.divinity.item.BossHeadItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders a boss head item as the creature's head model, shrunk by {@link BossHeadArt#itemScale}
 * to fit one block and stood on the middle of the item's cube.
 */
public final class BossHeadItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created on first use, because the constructor needs Minecraft's block entity dispatcher and
     * entity models.
     */
    private static BossHeadItemRenderer instance;

    private BossHeadItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    public static BossHeadItemRenderer get() {
        if (instance == null) instance = new BossHeadItemRenderer();
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        // Items that are not boss heads draw nothing.
        if (!(stack.getItem() instanceof BossHeadItem item)) return;
        // An item has no level, so the head animates from the client's clock.
        Minecraft minecraft = Minecraft.getInstance();
        float gameTime = minecraft.level == null ? 0.0F
                : minecraft.level.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        pose.pushPose();
        // The bottom centre of the item's unit cube, facing the viewer as a placed head facing
        // south does.
        pose.translate(0.5F, 0.0F, 0.5F);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        BossHeadArt.draw(item.kind(), pose, buffers, light, gameTime, BossHeadArt.itemScale(item.kind()));
        pose.popPose();
    }
}
