package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.SpiderColossusEntity;
import com.welnorex.divinity.entity.colossus.SpiderColossusMoves;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Screen overlay for a player the spider is feeding on: a green venom glow around the edges, a darkening
 * that deepens with every bite, flares of light when a bite lands, and streaks of venom running down from
 * the top of the screen.
 *
 * <p>The last state seen is held locally, so once the player is let go the overlay fades out by itself.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class SpiderFeastVenom {

    private static final ResourceLocation VIGNETTE =
            ResourceLocation.withDefaultNamespace("textures/misc/vignette.png");

    // Venom colours.
    private static final float GREEN_R = 0.36F, GREEN_G = 0.86F, GREEN_B = 0.10F;
    /**
     * GREEN is the same colour as GREEN_R/G/B, given as 8-bit channels for the fills.
     */
    private static final int GREEN = 0x5CDB1A;
    private static final int LIGHT = 0x98FF48;
    private static final int GLINT = 0xC6FF7C;

    private static final float ONSET = 6F;    // ticks before the first stain strikes
    private static final float FADE = 20F;    // the overlay clears in a second
    private static final float GLOW = 0.24F;
    private static final float GLOW_PULSE = 0.36F;
    private static final float DARK_MOST = 0.55F;  // the blackout it leaves behind
    private static final float DIM_MOST = 0.16F;   // the flat dim over the whole screen
    private static final float DARK_BITES = 45F;
    private static final int DRIPS = 5;
    private static final int DRIPS_FIRST = 7;  // the first flood is the worst of it
    private static final float DRIP_STAYS = 50F;
    private static final float DRIP_FADES = 30F;

    // Last seen state, so the overlay can fade out after the feeding ends.
    private static double heldAt = Double.NaN;
    private static float heldAge;
    private static float heldStrength;
    private static int seed;

    private SpiderFeastVenom() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The world it happened in is gone, and so is anything that was smearing over it.
        heldAt = Double.NaN;
    }

    /** Drawn before the rest of the GUI, so the HUD stays readable on top of it. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer me = minecraft.player;
        // Clearing here means a death or spectator switch never leaves a fade-out to resume later.
        if (me == null || minecraft.level == null || me.isSpectator() || me.isDeadOrDying()) {
            heldAt = Double.NaN;
            return;
        }

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = minecraft.level.getGameTime() + partialTick;
        float age;
        float strength;
        if (me.getVehicle() instanceof SpiderColossusEntity spider
                && spider.clientAction() == SpiderColossusMoves.FEAST) {
            age = spider.clientAge(partialTick);
            // Strength ramps up over six ticks after ONSET: age 6 gives 0, age 9 gives 0.5, age 12
            // gives 1.
            strength = Mth.clamp((age - ONSET) / 6F, 0F, 1F);
            // The seed differs per spider and per serial, so a new feeding gets a new drip layout,
            // while one feeding keeps the same layout every frame.
            seed = spider.getId() * 31 + spider.clientSerial();
            heldAt = now;
            heldAge = age;
            heldStrength = strength;
        } else {
            double since = now - heldAt;
            // A clock reading earlier than the held moment also ends the fade.
            if (Double.isNaN(heldAt) || since < 0 || since >= FADE) {
                heldAt = Double.NaN;
                return;
            }
            // Age keeps running during the fade, so the drips already on screen finish their
            // animation.
            age = heldAge + (float) since;
            // Strength falls linearly to zero over FADE ticks; 10 ticks after release it is half
            // the held value.
            strength = heldStrength * (1F - (float) since / FADE);
        }

        if (strength <= 0.003F || minecraft.options.hideGui) return;

        // Scaled by the screen-effect setting, but never switched off entirely.
        float effects = 0.35F + 0.65F * ((Number) minecraft.options.screenEffectScale().get()).floatValue();
        // Bitten is capped at the held age, so no new bites, flares or drip waves begin during the
        // fade. While feeding, heldAge equals age.
        draw(event.getGuiGraphics(), age, Math.min(age, heldAge), strength, effects);
    }

    private static void draw(GuiGraphics graphics, float age, float bitten, float strength, float effects) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        float pulse = pulse(age, bitten) * effects;
        // The first bite lands at ONSET + 8 = 14 ticks, then one every 2 ticks; bitten 20 gives 4
        // bites.
        int bites = bitten < ONSET + 8F ? 0 : Mth.floor((bitten - ONSET - 8F) / SpiderColossusMoves.FEAST_EVERY) + 1;
        // Darkness approaches strength without reaching it: after 45 bites it is about 63% of
        // strength.
        float dark = (1F - (float) Math.exp(-bites / DARK_BITES)) * strength;

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();

        // A darkening vignette that deepens with the bites and flares on each one.
        float veil = Mth.clamp(DARK_MOST * dark + 0.12F * pulse * strength, 0F, 0.75F);
        if (veil > 0.003F) {
            // The result is dest times (1 minus source colour), so the vignette only darkens. The
            // smaller green factor darkens green least, leaving a green cast.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            graphics.setColor(veil, veil * 0.55F, veil * 0.95F, 1F);
            graphics.blit(VIGNETTE, 0, 0, -90, 0, 0, width, height, width, height);
        }
        // Then an additive green glow through the same vignette.
        float bloom = strength * (GLOW + GLOW_PULSE * pulse);
        // Additive blending can only brighten, so the glow adds to the darkening rather than
        // replacing it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        graphics.setColor(GREEN_R * bloom, GREEN_G * bloom, GREEN_B * bloom, 1F);
        graphics.blit(VIGNETTE, 0, 0, -90, 0, 0, width, height, width, height);
        // The shader colour persists for later draws, so it is reset before anything else is
        // drawn.
        graphics.setColor(1F, 1F, 1F, 1F);

        // The default GUI blend and depth state is restored before the fills and the rest of the
        // HUD.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();

        // A flat dim over the whole screen.
        float fade = DIM_MOST * dark;
        if (fade > 0.003F) {
            graphics.fill(0, 0, width, height, argb(fade, 0x061204));
        }

        // A green band along the top edge, where the venom runs in from.
        graphics.fillGradient(0, 0, width, Math.max(4, height / 40), argb(0.5F * strength, GREEN), argb(0F, GREEN));

        drips(graphics, width, height, age, bitten, strength);
    }

    /** Flash strength from the latest bite: a quick small flare every 6 ticks and a big one every 20. */
    static float pulse(float age, float bitten) {
        if (bitten < ONSET + 8F) return 0F;
        // Small flares fall every 6 ticks from 14, and big ones every FADE ticks. For bitten 40,
        // hand is 38 and mouth is 34.
        float hand = ONSET + 8F + Mth.floor((bitten - ONSET - 8F) / 6F) * 6F;
        float mouth = ONSET + 8F + Mth.floor((bitten - ONSET - 8F) / FADE) * FADE;
        // The small flare and the big one do not stack; the stronger of the two shows.
        float touch = 0.45F * (float) Math.exp(-(age - hand) / 1.8F);
        float on = (float) Math.exp(-(age - mouth) / 4F);
        return Math.min(1F, Math.max(touch, on));
    }

    /** Venom streaks running down from the top edge, then fading. */
    private static void drips(GuiGraphics graphics, int width, int height, float age, float bitten, float strength) {
        // Each wave of drips is seeded by its index, so every frame draws the same streaks.
        int k = 0;
        while (true) {
            // Wave 0 starts at ONSET; later waves start at 14, 34, 54 and so on. The loop stops at
            // the first wave after bitten.
            float wave = k == 0 ? ONSET : ONSET + 8F + (k - 1) * FADE;
            if (wave > bitten) return;
            int n = k == 0 ? DRIPS_FIRST : DRIPS;
            for (int j = 0; j < n; j++) {
                // Each streak starts within 8 ticks of its wave.
                float born = wave + 8F * rand(k, j, 0);
                float t = age - born;
                float run = 18F + 30F * rand(k, j, 1);
                // A streak lives for its run plus DRIP_STAYS plus DRIP_FADES ticks, then is
                // skipped.
                if (t <= 0F || t > run + DRIP_STAYS + DRIP_FADES) continue;

                // Most streaks run near the sides; a few short ones fall through the middle.
                float side = rand(k, j, 2);
                boolean middle = side < 0.2F;
                float u = rand(k, j, 3);
                // About 20% of streaks fall in the middle 0.3 to 0.7 of the width; the rest are
                // split between the outer 30% on either side.
                float x = middle ? 0.30F + 0.40F * u : (side < 0.6F ? 0.30F * u : 1F - 0.30F * u);
                float length = (middle
                        ? 0.06F + 0.10F * rand(k, j, 4)
                        : 0.18F + 0.40F * rand(k, j, 4)) * height;
                // rand is below 1, so the width is 2 to 4 pixels.
                int w = 2 + (int) (rand(k, j, 5) * 2.5F);

                float k1 = Math.min(1F, t / run);
                // This is a smoothstep of the run fraction, so the head eases to a stop at full
                // length.
                float y = length * k1 * k1 * (3F - 2F * k1);  // runs down, and slows as it pools
                float a = strength * Math.min(1F, t / 2F)     // in at once
                        * (t < run + DRIP_STAYS ? 1F : 1F - (t - run - DRIP_STAYS) / DRIP_FADES);
                if (a <= 0.01F) continue;

                int x0 = Mth.floor(x * width);
                // The head sits at least 2 pixels down, so its fills stay on screen.
                int y1 = Math.max(2, Mth.floor(y));

                // The track, brightest at the head.
                graphics.fillGradient(x0, 0, x0 + w, y1, argb(0.35F * a, GREEN), argb(0.8F * a, LIGHT));
                // The head, with a glint so it reads as wet rather than as paint.
                graphics.fill(x0 - 1, y1 - 1, x0 + w + 1, y1 + 2, argb(0.85F * a, LIGHT));
                graphics.fill(x0, y1 + 2, x0 + w, y1 + 3, argb(0.6F * a, GLINT));
            }
            k++;
        }
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0 to 255, and any bits of rgb above 24 are dropped.
        return Mth.clamp((int) (alpha * 255F), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * This is a pure hash of seed, k, j and n, so the same inputs give the same streak on every
     * frame.
     */
    private static float rand(int k, int j, int n) {
        long h = seed * 0x9E3779B97F4A7C15L + k * 0xC2B2AE3D27D4EB4FL + j * 0x165667B19E3779F9L + n * 0x27D4EB2F165667C5L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 24 bits over 2^24 give a value in [0, 1).
        return (h >>> 40) / 16777216F;
    }
}
