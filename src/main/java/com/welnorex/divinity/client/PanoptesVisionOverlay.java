package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModSounds;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.stream.IntStream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Plays the Panoptes vision over the whole screen for its nine seconds,
 * with its sound, drawing {@link PanoptesVisionArt} into a dynamic texture.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class PanoptesVisionOverlay {

    public static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("divinity", "panoptes_vision");

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/panoptes_vision");

    /**
     * A 16:9 texture at low resolution, stretched over the whole screen.
     */
    private static final int W = 320;
    private static final int H = 180;

    /** Length of the vision in ticks. */
    private static final int TICKS =
            Math.round(PanoptesVisionArt.DURATION * 20f);

    /** -1 while not playing, otherwise ticks since the start. */
    private static int age = -1;

    private static DynamicTexture texture;
    /**
     * Time in seconds of the last painted frame; -1 forces a paint.
     */
    private static double drawnAt = -1.0;
    // The frame is computed in parallel into this buffer, then copied into
    // the texture's image.
    private static final int[] PIXELS = new int[W * H];

    private PanoptesVisionOverlay() {}

    /** Starts the vision and plays its sound. */
    public static void start(boolean firstMark) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player nothing starts or plays.
        if (minecraft.player == null) return;
        age = 0;
        drawnAt = -1.0;
        // A UI sound: not positioned in the world.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                ModSounds.PANOPTES_VISION.get(), 1.0f, 1.0f));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (age < 0) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the world stops the vision at once.
        if (minecraft.level == null || minecraft.player == null) {
            age = -1;
            return;
        }
        age++;
        // Stops after 180 ticks.
        if (age >= TICKS) age = -1;
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        if (age < 0) return;
        // Seconds since start, including the partial tick.
        double t = (age + delta.getGameTimeDeltaPartialTick(false)) / 20.0;
        float alpha = PanoptesVisionArt.alpha(t);
        if (alpha <= 0.002f) return;

        // Created and registered on first use, then reused for every later vision.
        if (texture == null) {
            texture = new DynamicTexture(W, H, false);
            Minecraft.getInstance().getTextureManager().register(TEXTURE, texture);
        }
        // Repaint at most every 0.025 seconds.
        if (drawnAt < 0.0 || Math.abs(t - drawnAt) >= 0.025) {
            paint(t);
            drawnAt = t;
        }

        int sw = graphics.guiWidth();
        int sh = graphics.guiHeight();
        // The texture is stretched over the whole screen.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1f, 1f, 1f, alpha);
        graphics.blit(TEXTURE, 0, 0, sw, sh, 0f, 0f, W, H, W, H);
        // Reset so later GUI draws are not tinted.
        graphics.setColor(1f, 1f, 1f, 1f);

        // The words fade in after 2.8 s and out after 6.2 s.
        double words = Mth.clamp((t - 2.8) / 0.6, 0, 1)
                * (1.0 - Mth.clamp((t - 6.2) / 0.4, 0, 1));
        if (words > 0.02) {
            int wordAlpha = ((int) (words * 230)) << 24;
            Component text = Component.literal("panoptes videt te")
                    .withStyle(Style.EMPTY.withFont(
                            ResourceLocation.withDefaultNamespace("alt")));
            graphics.drawCenteredString(Minecraft.getInstance().font, text,
                    sw / 2, (int) (sh * 0.82), wordAlpha | 0xe8c878);
        }
        RenderSystem.disableBlend();
    }

    private static void paint(double t) {
        // y spans [-1, 1]; x is scaled by the 16:9 aspect.
        double aspect = 16.0 / 9.0;
        // Rows run in parallel; each thread writes only its own row of PIXELS.
        java.util.stream.IntStream.range(0, H).parallel().forEach(y -> {
            // Samples are taken at pixel centres.
            double py = (y + 0.5) / H * 2.0 - 1.0;
            for (int x = 0; x < W; x++) {
                // x spans ±16/9, so the picture keeps its shape.
                double px = ((x + 0.5) / W * 2.0 - 1.0) * aspect;
                PIXELS[y * W + x] = PanoptesVisionArt.rgb(px, py, t);
            }
        });
        // setPixelRGBA packs ABGR; the map is ARGB.
        NativeImage image = texture.getPixels();
        if (image == null) return;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int rgb = PIXELS[y * W + x];
                // Red and blue swap: 0x112233 is stored as 0xff332211.
                image.setPixelRGBA(x, y, 0xff000000 | (rgb & 0xff) << 16
                        | (rgb & 0xff00) | (rgb >> 16 & 0xff));
            }
        }
        texture.bind();
        // The whole frame is uploaded after binding.
        image.upload(0, 0, 0, 0, 0, W, H, true, true, false, false);
    }
}
