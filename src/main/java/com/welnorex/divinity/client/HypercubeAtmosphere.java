package com.welnorex.divinity.client;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Fog for the hypercube sky: a near, tinted fog that follows night and dawn,
 * and closes in to black while the dark cover is up.
 *
 * The fog is client state only.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class HypercubeAtmosphere {

    private HypercubeAtmosphere() {}

    /** How strong the dark cover is: fades in over 16 ticks from its start
     *  and out over the 12 ticks after it ends. 0 when no cover is up. */
    static float newMoon(float pt) {
        long s = PanoptesClient.darkStart;
        // A negative start means no cover.
        if (s < 0) return 0;
        // Ticks since the cover began, including partial ticks.
        float a = PanoptesClient.now() - s + pt;
        int total = PanoptesClient.darkTicks;
        if (a > total + 12) return 0;
        float in = Mth.clamp(a / 16.0f, 0, 1);
        // This is 1 up to the cover's end and 0 twelve ticks later. With total 100, it is 0.5 at a
        // = 106.
        float out = Mth.clamp((total + 12 - a) / 12.0f, 0, 1);
        // Taking the smaller value means a cover shorter than the fade-in peaks below 1 instead of
        // jumping.
        return Math.min(in, out);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        float pt = (float) event.getPartialTick();
        float sky = PanoptesClient.skyWeight(pt);
        // With a near-zero sky weight, the vanilla fog is left as it is.
        if (mc.level == null || mc.player == null || sky <= 0.005f) return;

        float night = PanoptesClient.night(pt);
        float fogR = Mth.lerp(night, 0.055f, 0.006f);
        float fogG = Mth.lerp(night, 0.026f, 0.004f);
        float fogB = Mth.lerp(night, 0.095f, 0.012f);

        // The dawn's warm tint.
        float dawn = HypercubeSky.dawn(pt);
        fogR = Mth.lerp(dawn, fogR, 0.85f);
        fogG = Mth.lerp(dawn, fogG, 0.78f);
        fogB = Mth.lerp(dawn, fogB, 0.66f);

        // Under the dark cover the fog goes black.
        float lid = newMoon(pt);
        fogR = Mth.lerp(lid, fogR, 0f);
        fogG = Mth.lerp(lid, fogG, 0f);
        fogB = Mth.lerp(lid, fogB, 0f);

        // The result is blended into the vanilla colour by the sky weight.
        event.setRed(Mth.lerp(sky, event.getRed(), fogR));
        event.setGreen(Mth.lerp(sky, event.getGreen(), fogG));
        event.setBlue(Mth.lerp(sky, event.getBlue(), fogB));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        float sky = PanoptesClient.skyWeight((float) event.getPartialTick());
        if (mc.level == null || mc.player == null || sky <= 0.005f) return;
        if (event.getType() != FogType.NONE) return;          // in a fluid the fluid wins
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;

        float far = event.getFarPlaneDistance();
        // At full sky weight the fog starts at 35% of the far distance.
        float near = Mth.lerp(sky, event.getNearPlaneDistance(), far * 0.35f);
        float end = far;

        // Under the dark cover the fog closes in to a thin band near the
        // camera.
        float lid = newMoon((float) event.getPartialTick());
        // At full cover the fog runs from 1 to 14 blocks.
        near = Mth.lerp(lid, near, 1f);
        end = Mth.lerp(lid, end, 14f);

        event.setNearPlaneDistance(near);
        event.setFarPlaneDistance(end);
        event.setFogShape(FogShape.SPHERE);
        // Cancelling the event is what makes the fog renderer apply the distances and shape set
        // here.
        event.setCanceled(true);
    }
}
