/*
 * Draws the hypercube sky over vanilla's sky at the AFTER_SKY stage, scaled by a per-frame weight.
 * No level, an active shader overlay or a weight near zero skips drawing. The weight is passed
 * through the shared HypercubeSky.weight field, set just before rendering and reset afterward.
 */
package com.welnorex.divinity.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Paints the hypercube sky after vanilla's sky, weighted by
 * {@link PanoptesClient#skyWeight(float)}.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class PanoptesSky {

    private PanoptesSky() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Paint no sky while the shader overlay is active.
        if (com.welnorex.divinity.client.ShaderPackOverlay.active()) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float weight = com.welnorex.divinity.client.PanoptesClient.skyWeight(pt);
        // A weight of 0.005 or less counts as invisible, so the render is skipped.
        if (weight <= 0.005f) return;

        com.welnorex.divinity.client.HypercubeSky.weight = weight;
        try {
            com.welnorex.divinity.client.HypercubeSky.render(
                    mc.level, pt, event.getModelViewMatrix(), event.getCamera());
        } finally {
            // Resetting to 1f here even when render throws keeps the scaled weight from outliving
            // this frame.
            com.welnorex.divinity.client.HypercubeSky.weight = 1f;
        }
    }
}
