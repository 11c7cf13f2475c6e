package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.Twilight;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Replaces the player's own (hotbar-row) health hearts with a numeric bar for any ascended player,
 * coloured per tier:
 *
 * <ul>
 *   <li>{@link AscensionStage#CREATIVITY} — pale cyan.
 *   <li>{@link AscensionStage#TRUE_DEITY} — deep blue.
 *   <li>Any other ascended stage — white-gold.
 *   <li><b>TWILIGHT</b> ({@link Twilight}) — a violet band with a pulsing outline, kept to a sliver
 *       of fill, showing only the current health.
 * </ul>
 *
 * <p>A bright streak sweeps across the filled part of the bar. Large values are compacted with
 * {@code k}/{@code M} suffixes.
 *
 * <p>Only the {@link VanillaGuiLayers#PLAYER_HEALTH} layer is cancelled, and {@code leftHeight} is
 * advanced by the same ten pixels the vanilla hearts would have taken, so the rows above stay put.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AscendedHealthHud {

    private AscendedHealthHud() {}

    private static final int BAR_WIDTH = 81;
    private static final int BAR_HEIGHT = 9;

    /**
     * Highest priority so this listener sees the layer, and cancels it, before lower-priority
     * listeners do.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLayer(RenderGuiLayerEvent.Pre event) {
        if (!VanillaGuiLayers.PLAYER_HEALTH.equals(event.getName())) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || mc.gameMode == null || !mc.gameMode.canHurtPlayer()) {
            return; // spectators/creative have no health bar either — leave theirs alone
        }
        AscensionStage stage = AscensionState.getStage(player);
        // Mortals keep the vanilla hearts untouched. Everyone else is re-skinned below.
        if (stage == AscensionStage.MORTAL) return;

        // The cancel comes only after every early return, so mortals, spectators and hidden-GUI
        // frames keep the vanilla layer.
        event.setCanceled(true);
        GuiGraphics g = event.getGuiGraphics();
        // The bar starts at the hotbar's left edge; 91 is half of its 182-pixel width.
        int x = g.guiWidth() / 2 - 91;
        // The row is read before leftHeight is advanced; swapping these two lines would draw the
        // bar one row too high.
        int y = g.guiHeight() - mc.gui.leftHeight;
        mc.gui.leftHeight += 10; // the column bookkeeping vanilla would have done
        draw(g, mc, player, stage, x, y);
    }

    private static void draw(GuiGraphics g, Minecraft mc, LocalPlayer player, AscensionStage stage,
                             int x, int y) {
        // Max is floored at 1 so the ratio never divides by zero, and health is clamped so the
        // ratio stays within 0..1 even when health exceeds max.
        float max = Math.max(1.0F, player.getMaxHealth());
        float health = Mth.clamp(player.getHealth(), 0.0F, max);
        float ratio = health / max;

        boolean unrivalled = Twilight.isActive(player);
        // t grows 0.12 per tick, and the partial tick smooths it between ticks.
        float t = (player.tickCount + mc.getTimer().getGameTimeDeltaPartialTick(false)) * 0.12F;

        // Tint palette per tier.
        int frame;      // outer outline
        int fillBright; // gradient top
        int fillDeep;   // gradient bottom
        int readout;    // text colour

        if (unrivalled) {
            // Twilight — a violet band whose outline pulses.
            float pulse = 0.5F + 0.5F * Mth.sin(t * 2.4F);
            // pulse swings 0..1. At 0.288 rad per tick, one breath lasts about 22 ticks.
            frame = lerpColour(0xFF2A1250, 0xFF7A4DFF, pulse);   // outline breathes dark indigo → violet
            fillBright = 0xFF5B3BC8;
            fillDeep = 0xFF241050;
            readout = 0xFFE6DCFF;
        } else {
            switch (stage) {
                case CREATIVITY -> { // pale cyan
                    frame = 0xFFB9E8FF;
                    fillBright = 0xFFF4FBFF;
                    fillDeep = 0xFF8FC8E8;
                    readout = 0xFFFFFFFF;
                }
                case TRUE_DEITY -> { // deep blue
                    frame = 0xFF5C7CFF;
                    fillBright = 0xFF4E6BFF;
                    fillDeep = 0xFF16207A;
                    readout = 0xFFEAF0FF;
                }
                default -> { // restrained white-gold
                    frame = 0xFFFFD36B;
                    fillBright = 0xFFFFE08A;
                    fillDeep = 0xFFD08A1E;
                    readout = 0xFFFFF4D6;
                }
            }
        }

        // Frame: a dark backdrop with a coloured top and bottom edge.
        g.fill(x - 1, y - 1, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, 0xC0000000); // backdrop
        g.fill(x - 1, y - 1, x + BAR_WIDTH + 1, y, frame);            // top
        g.fill(x - 1, y + BAR_HEIGHT, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, frame); // bottom
        // Well — dark so the gradient fill reads over any backdrop.
        g.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, 0xB0181420);

        // Twilight always shows a sliver of round(81 × 0.02) = 2 pixels whatever the health.
        // Otherwise the fill is proportional: half health gives round(40.5) = 41, and zero health
        // gives 0, which draws no fill.
        int fillW = unrivalled ? Math.max(1, Math.round(BAR_WIDTH * 0.02F)) : Math.round(BAR_WIDTH * ratio);
        if (fillW > 0) {
            // A vertical gradient, bright over deep.
            g.fillGradient(x, y, x + fillW, y + BAR_HEIGHT, fillBright, fillDeep);

            // A bright streak sweeping the filled portion.
            int sweep = Math.floorMod((int) (t * 6.0F), BAR_WIDTH + 24) - 12;
            // sweep runs from -12 to 92, so the streak enters off the left edge and leaves past
            // the right; columns outside the fill are skipped.
            for (int i = 0; i < 6; i++) {
                int sx = sweep + i;
                if (sx < 0 || sx >= fillW) continue;
                // The six columns get alpha 20, 40, 60, 80, 60, 40, peaking at i = 3.
                int alpha = 80 - Math.abs(i - 3) * 20;
                g.fill(x + sx, y, x + sx + 1, y + BAR_HEIGHT, (Math.max(0, alpha) << 24) | 0xFFFFFF);
            }
        }

        // Readout — the real maximum, centred ("42.5 / 114"); twilight shows only the current value.
        String text = unrivalled
                ? "✦ " + compact(health) + " ✦"
                : compact(health) + " / " + compact(max);
        // Text wider than the bar gives a negative offset, so it overhangs both edges evenly.
        int tx = x + (BAR_WIDTH - mc.font.width(text)) / 2;
        g.drawString(mc.font, text, tx, y + 1, readout, true);
    }

    /** Linear blend of two ARGB colours for the twilight frame breath. */
    private static int lerpColour(int a, int b, float u) {
        // Each input's alpha is dropped, so the result is always opaque. Channels truncate toward
        // zero.
        int aa = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) (aa + (ba - aa) * u);
        int gg = (int) (ag + (bg - ag) * u);
        int bl = (int) (ab + (bb - ab) * u);
        return 0xFF000000 | (r << 16) | (gg << 8) | bl;
    }

    /** {@code k}/{@code M}-compacts the readout so a 200k max never outgrows the bar. */
    private static String compact(float value) {
        float v = Math.abs(value);
        // For example, 1,500,000 gives "1.5M", 200,000 gives "200k" and 12,345 gives "12.3k".
        if (v >= 1_000_000F) return trimTrailingZero(value / 1_000_000F) + "M";
        if (v >= 10_000F) return trimTrailingZero(value / 1_000F) + "k";
        // Under 10,000 the value is rounded to a whole number, half up, so 42.5 shows as "43".
        return Integer.toString(Math.round(value));
    }

    private static String trimTrailingZero(float f) {
        // Values within 0.05 of a whole number lose the decimal: 12.04 gives "12", while 12.06
        // gives "12.1".
        if (Math.abs(f - Math.round(f)) < 0.05F) return Integer.toString(Math.round(f));
        // Locale.ROOT keeps "." as the decimal separator whatever the system locale.
        return String.format(Locale.ROOT, "%.1f", f);
    }
}
