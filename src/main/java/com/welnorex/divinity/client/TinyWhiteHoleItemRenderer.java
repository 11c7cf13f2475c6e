package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the Tiny White Hole as an item: the {@link WhiteHoleDraw} effect,
 * sized per display context like the Tiny Black Hole item.
 */
public final class TinyWhiteHoleItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static TinyWhiteHoleItemRenderer instance;

    /**
     * Only reached through get(), because it reads the client's block entity dispatcher and entity
     * models.
     */
    private TinyWhiteHoleItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    /**
     * Lazy, so construction waits until the first item render.
     */
    public static TinyWhiteHoleItemRenderer get() {
        if (instance == null) {
            instance = new TinyWhiteHoleItemRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        float scale = switch (ctx) {
            case GUI -> 0.7f;           // inventory
            case FIXED -> 0.78f;        // item frames
            default -> 0.72f;           // held, dropped and the rest
        };
        // Per-context reach of the effect; tighter in the inventory.
        float size = switch (ctx) {
            case GUI -> 0.40f;
            case FIXED -> 0.70f;
            default -> 0.70f;
        };

        // Every item copy reads the same clock here, so copies in different places animate
        // together.
        double seconds = GemDraw.seconds(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        pose.pushPose();
        // Item geometry sits in a 0..1 cube; move to its centre before drawing.
        pose.translate(0.5f, 0.5f, 0.5f);
        // Time offset 0.0 keeps all copies of the item in one phase.
        WhiteHoleDraw.draw(seconds, 0.0, scale, size, pose, buffer);
        pose.popPose();
    }
}
