/*
 * Supplies the Annihilator's custom item renderer and works out which entity holds the stack being
 * drawn. Living-entity render events set a static holder before each entity is drawn and clear it
 * afterwards, and the after-sky stage clears it once more each frame. renderByItem picks the
 * holder from the display context, resolves the hand and use state through AnnihilatorVisuals, and
 * hands everything to AnnihilatorVisuals.render.
 */
package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Item renderer for the Annihilator.
 *
 * <ul>
 *   <li><b>First person</b> — the holder is the local player.</li>
 *   <li><b>Third person</b> — the holder is the living entity currently being rendered,
 *       tracked through {@link RenderLivingEvent}.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AnnihilatorItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Single shared renderer, built lazily on the first get() rather than at class load.
     */
    private static AnnihilatorItemRenderer instance;
    private static LivingEntity renderingEntity;

    /**
     * Pulls the block entity dispatcher and entity models from the running client, so the client
     * must exist before the first get().
     */
    private AnnihilatorItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static AnnihilatorItemRenderer get() {
        if (instance == null) instance = new AnnihilatorItemRenderer();
        return instance;
    }

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Set just before an entity is drawn, so any third-person hand item drawn as part of that
        // entity sees it as the holder.
        renderingEntity = event.getEntity();
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // Cleared afterwards, so a third-person draw outside an entity render finds no holder
        // instead of the last one.
        renderingEntity = null;
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // A second reset once per frame, dropping a holder left over when a Pre event had no
        // matching Post.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) renderingEntity = null;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        LivingEntity holder = null;
        // First-person contexts always belong to the local player, which may itself be null;
        // handOf then returns null and the state is idle.
        if (context.firstPerson()) {
            holder = Minecraft.getInstance().player;
        } else if (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            // Only the two third-person hand contexts use the tracked entity; GUI, ground and
            // frame contexts keep a null holder and draw the idle look.
            holder = renderingEntity;
        }
        // Fraction of the current tick, added to the use ticks so the animation moves smoothly
        // between ticks.
        @SuppressWarnings("deprecation")
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        InteractionHand hand = AnnihilatorVisuals.handOf(holder, context);
        AnnihilatorVisuals.UseState use =
                AnnihilatorVisuals.UseState.of(holder, hand, stack, partialTick);
        AnnihilatorVisuals.render(stack, context, pose, buffers, light, overlay, holder, hand, use);
    }
}
