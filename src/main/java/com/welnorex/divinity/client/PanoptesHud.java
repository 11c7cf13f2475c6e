package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.PanoptesEntity;

import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

/**
 * Panoptes' HUD: a custom boss bar in place of the vanilla one, and the
 * full-screen overlays of the fight.
 * <ul>
 *   <li>A garbled name drawn in the alternate glyph font, re-rolled every
 *       few ticks, longer and faster while he speaks.</li>
 *   <li>A health bar whose fill turns gold while he is vulnerable, with a
 *       trail showing recent damage, and four markers for the acts.</li>
 *   <li>A darkening vignette, a dawn wash, a fade to black and a white
 *       flash.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class PanoptesHud {

    /**
     * The font that glyphs() forces; the vision overlay names the same id for its words.
     */
    private static final ResourceLocation ALT =
            ResourceLocation.withDefaultNamespace("alt");

    private static final String BAR_KEY = "entity.divinity.panoptes.bar";

    /** The receding trail, eased down behind the true fill. */
    private static float trail = -1;
    /**
     * Tick until which the trail stays put before it starts to fall.
     */
    private static long trailHold;
    /**
     * Act the trail was last reset for. It starts at -1 so the first drawn frame always resets the
     * trail.
     */
    private static int trailAct = -1;

    /**
     * Shared by the name glyphs and their random lengths.
     */
    private static final Random GLYPHS = new Random();

    private PanoptesHud() {}

    /** Force the alternate-glyph font regardless of the language. */
    private static Component glyphs(String text) {
        return Component.literal(text)
                .withStyle(Style.EMPTY.withFont(ALT));
    }

    /** Random lowercase letters, shown as glyphs in the alternate font. */
    private static String randomGlyphs(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append((char) ('a' + GLYPHS.nextInt(26)));
        return sb.toString();
    }

    /** Ticks since {@code start}, or {@link Float#MAX_VALUE} if it never started. */
    private static float age(long start, float pt) {
        // A negative start means never started. MAX_VALUE then fails every "age > ticks" check, so
        // dawn and fade draw nothing.
        return start < 0 ? Float.MAX_VALUE : PanoptesClient.now() - start + pt;
    }

    private static boolean isHisBar(LerpingBossEvent event) {
        // The bar is recognised only by its translation key. A literal name with the same text
        // would not match.
        return event.getName().getContents() instanceof TranslatableContents t
                && BAR_KEY.equals(t.getKey());
    }

    // =====================================================================
    // The bar
    // =====================================================================

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Any other boss bar keeps the vanilla drawing.
        if (!isHisBar(event.getBossEvent())) return;
        event.setCanceled(true);
        // Vanilla advances its draw cursor by this; set it so other bars
        // stacked below do not overlap this one.
        event.setIncrement(26);

        GuiGraphics g = event.getGuiGraphics();
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        int x = event.getX();
        int y = event.getY();
        // Same width as vanilla's bar, so this bar lines up with bars drawn above and below it.
        int w = 182; // MC_BAR_WIDTH

        float progress = event.getBossEvent().getProgress();
        PanoptesEntity boss = PanoptesClient.boss();
        // With no boss the bar shows closed and at act 0.
        boolean open = boss != null && boss.vulnerable();
        long now = PanoptesClient.now();
        int act = boss != null ? boss.act() : 0;

        // The trail only ever shrinks toward the fill. Healing or a new act
        // resets it at once; damage lets it fall slowly after a short hold.
        if (trailAct != act || trail < progress) {
            trail = progress;
            trailAct = act;
        } else if (now > trailHold) {
            // Drops 0.004 per drawn frame and never below the fill. Falling the full width takes
            // 250 frames.
            trail = Math.max(progress, trail - 0.004f);
        }
        // While the trail is still above the fill, a new 14-tick hold starts once the last one has
        // been over for more than a tick. The trail therefore falls in short bursts between
        // pauses.
        if (progress < trail - 0.0001f && trailHold < now - 1) {
            trailHold = now + 14; // let the player see what they did
        }

        // Background and top and bottom edges of the bar.
        g.fill(x - 2, y + 1, x + w + 2, y + 6, 0xc0100818);       // bar ground
        g.fill(x - 2, y, x + w + 2, y + 1, 0xffc8a24e);           // lid top
        g.fill(x - 2, y + 6, x + w + 2, y + 7, 0xffc8a24e);       // lid bottom

        // Progress is clamped to [0, 1] before scaling. At 0.5 this gives 91 of 182 columns.
        int filled = Math.round(w * Mth.clamp(progress, 0f, 1f));
        for (int i = 0; i < filled; i++) {
            // Column position from 0 at the left edge toward 1 at the right, blending one end
            // colour into the other.
            float t = (float) i / w;
            // Brightness scale between 0.7 and 1.0. Its phase shifts per column, so the wave
            // travels along the bar.
            float pulse = 0.85f + 0.15f * Mth.sin((now + pt) * 0.15f + i * 0.08f);
            int r = (int) (Mth.lerp(t, 0x78, 0xec) * pulse);
            int gg = (int) (Mth.lerp(t, 0x46, 0xc4) * pulse);
            int b = (int) (Mth.lerp(t, 0xe6, 0x78) * pulse);
            // While he is vulnerable the fill pulses toward white-gold.
            if (open) {
                // k swings between 0.1 and 1.0, so the fill never stays fully white.
                float k = 0.55f + 0.45f * Mth.sin((now + pt) * 0.4f);
                r = (int) Mth.lerp(k, r, 0xff);
                gg = (int) Mth.lerp(k, gg, 0xfa);
                b = (int) Mth.lerp(k, b, 0xff);
            }
            // Each channel is clamped into one byte so it cannot spill into its neighbour.
            g.fill(x + i, y + 2, x + i + 1, y + 5,
                    0xff000000 | Mth.clamp(r, 0, 255) << 16
                            | Mth.clamp(gg, 0, 255) << 8 | Mth.clamp(b, 0, 255));
        }

        // The trail: what he lost, falling away behind what he kept.
        int trailed = Math.round(w * Mth.clamp(trail, 0f, 1f));
        // The trail is drawn only where it reaches past the fill.
        if (trailed > filled) {
            g.fill(x + filled, y + 2, x + trailed, y + 5, 0xd0fff4e0);
        }

        // The acts: one marker each, coloured for past, current and future.
        for (int i = 0; i < 4; i++) {
            // Markers are 3 px wide on a 5 px pitch, starting 6 px right of the bar.
            int sx = x + w + 6 + i * 5;
            // An act above 3 shows all four markers as past.
            int c = i < act ? 0xff5a4a3a : i == act ? 0xffffe6a0 : 0xff9b7bff;
            g.fill(sx, y + 1, sx + 3, y + 6, c);
        }

        // The name: random glyphs, re-rolled every few ticks. While he speaks
        // (pose 7) it is longer, re-rolls faster and cycles through colours.
        int pose = boss != null ? boss.pose() : -1;
        boolean speaking = pose == 7;
        // An empty name forces a roll on the first frame. After that the name re-rolls after more
        // than 2 ticks while speaking and more than 9 ticks otherwise.
        if (now - barNameAt > (speaking ? 2 : 9) || barName.isEmpty()) {
            barNameAt = now;
            // Length is 18–23 while speaking and 8–12 otherwise.
            barName = randomGlyphs(speaking ? 18 + GLYPHS.nextInt(6)
                    : 8 + GLYPHS.nextInt(5));
        }
        Component name = glyphs(barName);
        int nw = font.width(name);
        // Hue cycles once every 250 ticks. The factor of 3 below makes the speaking colour cycle
        // every ~83 ticks.
        float hue = ((now + pt) * 0.004f) % 1f;
        int colour = speaking ? Mth.hsvToRgb(hue * 3f % 1f, 0.6f, 1f) : 0xd9c7ff;
        g.drawString(font, name, x + w / 2 - nw / 2, y - 10, 0xff000000 | colour, true);
    }

    /**
     * Name state for onBossBar; it persists across frames.
     */
    private static String barName = "";
    private static long barNameAt;

    // =====================================================================
    // Full-screen overlays
    // =====================================================================

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth();
        int h = g.guiHeight();

        // Darkness only inside the arena or during the fight.
        boolean inside = PanoptesClient.inside();
        if (inside || PanoptesClient.fight) {
            darkness(g, w, h, pt);
        }
        // Dawn and fade check their own timers and return when idle.
        dawn(g, w, h, pt);
        // Order matters: each later pane draws over the earlier ones, so the flash ends on top.
        fade(g, w, h, pt);

        // The blink: the whole world, for an instant.
        if (PanoptesClient.flash > 0.01f) {
            // Alpha stops at 230, so the flash never fully hides the view.
            int alpha = (int) (Mth.clamp(PanoptesClient.flash, 0f, 1f) * 230f);
            g.fill(0, 0, w, h, (alpha << 24) | 0xfff8f0);
        }
    }

    /** Darkness at the edges fading toward a clear middle. */
    private static void vignette(GuiGraphics g, int w, int h, int rgb, float alpha) {
        if (alpha <= 0.005f) return;
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        int c = (a << 24) | rgb;
        // Gradients at top and bottom, stepped strips at the sides.
        int band = Math.max(8, h / 5);
        // rgb carries no alpha, so each gradient runs from c to fully transparent.
        g.fillGradient(0, 0, w, band, c, rgb);
        g.fillGradient(0, h - band, w, h, rgb, c);
        int side = Math.max(8, w / 7);
        // Strips are 2 px wide with alpha falling linearly inward. At w = 420, side is 60 and
        // there are 30 strips per side.
        for (int i = 0; i < side; i += 2) {
            int aa = (int) (a * (1f - i / (float) side));
            g.fill(i, 0, i + 2, h, (aa << 24) | rgb);
            g.fill(w - i - 2, 0, w - i, h, (aa << 24) | rgb);
        }
    }

    /** A black vignette scaled by the hypercube's new-moon darkness. */
    private static void darkness(GuiGraphics g, int w, int h, float pt) {
        float dark = HypercubeAtmosphere.newMoon(pt);
        // Full darkness gives a vignette at 0.6 alpha.
        if (dark <= 0.01f) return;
        vignette(g, w, h, 0x000000, 0.6f * dark);
    }

    // =====================================================================
    // Dawn and fade
    // =====================================================================

    private static void dawn(GuiGraphics g, int w, int h, float pt) {
        float age = age(PanoptesClient.dawnStart, pt);
        int ticks = PanoptesClient.dawnTicks;
        if (age > ticks) return;
        // k = sin(πt) peaks at mid-dawn, where the pane reaches alpha 140 of 255.
        float t = Mth.clamp(age / ticks, 0f, 1f);
        // A thin warm pane over the whole view, swelling and drawing off.
        float k = Mth.sin(t * Mth.PI);
        g.fill(0, 0, w, h, ((int) (k * 140f)) << 24 | 0xfff4dc);
    }

    private static void fade(GuiGraphics g, int w, int h, float pt) {
        float age = age(PanoptesClient.fadeStart, pt);
        int ticks = PanoptesClient.fadeTicks;
        if (age > ticks) return;
        float t = age / ticks;
        // Ramps to black over the first 35% and clears over the remaining 65%. With 40 ticks,
        // black peaks at tick 14.
        float k = t < 0.35f ? t / 0.35f : 1f - (t - 0.35f) / 0.65f;
        g.fill(0, 0, w, h, ((int) (Mth.clamp(k, 0f, 1f) * 255f)) << 24);
    }

}
