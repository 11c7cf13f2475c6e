package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the Tiny Black Hole as an item: the {@link BlackHoleDraw} effect,
 * sized per display context.
 */
public final class TinyBlackHoleItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Created lazily on the first get() call, because the constructor reads the client's block
     * entity dispatcher and entity models.
     */
    private static TinyBlackHoleItemRenderer instance;

    private TinyBlackHoleItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static TinyBlackHoleItemRenderer get() {
        if (instance == null) {
            instance = new TinyBlackHoleItemRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        // Per-context scale of the hole.
        float scale = switch (ctx) {
            case GUI -> 0.75f;
            case FIXED -> 0.78f;        // item frames
            default -> 0.72f;           // held, dropped and the rest
        };
        // Per-context reach of the effect; tighter in the inventory.
        float size = switch (ctx) {
            case GUI -> 0.45f;
            case FIXED -> 0.70f;
            default -> 0.70f;
        };

        // Every item copy reads the same clock here, so copies in different places animate
        // together.
        double t = GemDraw.seconds(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        pose.pushPose();
        // Item geometry sits in a 0..1 cube; move to its centre before drawing.
        pose.translate(0.5f, 0.5f, 0.5f);
        // Time offset 0.0 keeps every item copy in one phase, whereas placed blocks pass an offset
        // derived from their position.
        BlackHoleDraw.draw(t, 0.0, scale, size, pose, buffer);
        pose.popPose();
    }
}
