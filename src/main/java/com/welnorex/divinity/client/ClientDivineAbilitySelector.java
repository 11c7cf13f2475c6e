package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineAbilities;
import com.welnorex.divinity.enchantment.DivineAbility;
import com.welnorex.divinity.network.AbilitySelectPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side input + overlay for the main-hand item's divine abilities.
 *
 * <p>Holding <b>shift</b> while scrolling cycles which abilities are enabled;
 * the change is applied locally and sent to the server. Plain scrolling is left
 * to vanilla, and only shift+scroll on an item with abilities is cancelled.
 * A short-lived strip above the hotbar shows the current selection.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientDivineAbilitySelector {

    /** Ticks the strip stays visible after the last scroll. */
    private static final int SHOW_TICKS = 50;
    private static final int FADE_TICKS = 10;
    private static final int SLOT = 18;

    private static int showTicks;
    private static int shownSlot = -1;

    private ClientDivineAbilitySelector() {}

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) return;
        if (mc.player.isSpectator()) return;

        // Only shift+scroll is Divinity's. Anything else falls straight through
        // to vanilla scrolling.
        if (!mc.options.keyShift.isDown()) return;

        ItemStack stack = mc.player.getMainHandItem();
        int present = DivineAbilities.presentMask(stack);
        if (present == 0) return; // no abilities: pure vanilla scrolling

        // Vertical delta wins; horizontal is negated so it maps like the wheel. A deltaX of 1
        // gives dir -1, then d +1, the next ability.
        double dir = event.getScrollDeltaY() != 0 ? event.getScrollDeltaY() : -event.getScrollDeltaX();
        if (dir == 0) return;
        // From here on the wheel is ours: never eat input that did nothing.
        event.setCanceled(true);

        // Trackpads fire many tiny steps that would spin the mask wildly.
        // Throttle what WE do with the events, not the events themselves.
        long now = System.currentTimeMillis();
        // Throttled events stay cancelled, so a fast trackpad swipe never leaks through to vanilla
        // hotbar scrolling.
        if (now - lastScrollMillis < 70L) return;
        lastScrollMillis = now;

        int d = dir > 0 ? -1 : 1;            // up = previous
        // Masking with present drops stale disabled bits for abilities the item does not carry.
        int disabled = DivineAbilities.disabledMask(stack) & present;
        int next = DivineAbilities.cycle(present, disabled, d);
        int slot = mc.player.getInventory().selected;

        // Optimistic update + server sync.
        DivineAbilities.setDisabledMask(stack, next);
        // The payload carries the step, not the resulting mask. The slot is sent so it targets the
        // stack that was scrolled.
        PacketDistributor.sendToServer(new AbilitySelectPayload(slot, d));

        showTicks = SHOW_TICKS;
        shownSlot = slot;
        // rising pitch while more abilities get switched on, low pitch when all off
        int nowOn = present & ~next;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.AMETHYST_BLOCK_CHIME, nowOn == 0 ? 0.7f : 1.2f + 0.1f * Integer.bitCount(nowOn), 1.0f));
    }

    private static long lastScrollMillis;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            // Resetting here keeps a leftover strip from reappearing once a player exists again.
            showTicks = 0;
            return;
        }
        if (showTicks > 0) {
            showTicks--;
            // Slot changed or ability item no longer held → hide immediately.
            if (mc.player.getInventory().selected != shownSlot
                    || DivineAbilities.presentMask(mc.player.getMainHandItem()) == 0) {
                showTicks = 0;
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (showTicks <= 0 || mc.player == null || mc.options.hideGui) return;
        // read the LIVE stack: the slot may have changed between tick and render
        ItemStack stack = mc.player.getMainHandItem();
        int present = DivineAbilities.presentMask(stack);
        if (present == 0) return;
        int enabled = present & ~DivineAbilities.disabledMask(stack);
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Alpha only drops in the last FADE_TICKS ticks. At showTicks 50 it clamps to 1. At
        // showTicks 5 and partialTick 0.5 it is 0.45.
        float alpha = Mth.clamp((showTicks - partialTick) / (float) FADE_TICKS, 0.0f, 1.0f);
        render(event.getGuiGraphics(), mc.font, present, enabled, alpha);
    }

    private static void render(GuiGraphics g, Font font, int present, int enabled, float alpha) {
        int a = ((int) (alpha * 255)) & 0xFF;
        // Below 8/255 the strip is effectively invisible, so nothing is drawn.
        if (a < 8) return;

        int count = Integer.bitCount(present);
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        // The strip is centred. Three abilities are 54 px wide, so x0 = sw/2 - 27.
        int x0 = sw / 2 - count * SLOT / 2;

        // ABOVE the hotbar, and above the air bubbles/mount hearts when those are
        // showing.
        Gui gui = Minecraft.getInstance().gui;
        int infoRows = Math.max(gui.leftHeight, gui.rightHeight);
        // The strip sits at least 93 px above the bottom, or higher when stacked HUD rows need
        // more room.
        int y0 = sh - Math.max(93, infoRows + SLOT + 5);

        // Mode name above the row, smaller, so the eye reads it as a caption
        // and not a headline.
        Component mode = DivineAbilities.modeName(present, enabled);
        float modeScale = 0.75f;
        int modeW = Math.round(font.width(mode) * modeScale);
        int panelX0 = Math.min(x0, sw / 2 - modeW / 2) - 3;
        int panelX1 = Math.max(x0 + count * SLOT, sw / 2 + modeW / 2) + 3;
        // The backdrop peaks at alpha 150 so the world shows through. The borders use the full
        // alpha.
        g.fill(panelX0, y0 - 10, panelX1, y0 + SLOT + 2, ((int) (alpha * 150) << 24) | 0x140E04);
        g.fill(panelX0, y0 - 10, panelX1, y0 - 9, (a << 24) | 0xE8B84A);
        g.fill(panelX0, y0 + SLOT + 1, panelX1, y0 + SLOT + 2, (a << 24) | 0xE8B84A);
        int modeColor = enabled == 0 ? 0xA0A0A0 : 0xFFD983;
        g.pose().pushPose();
        // translate to the centre first, then scale, so the text stays inside the panel
        g.pose().translate(sw / 2f, y0 - 7.5f, 0);
        g.pose().scale(modeScale, modeScale, 1.0f);
        // The offset is in unscaled font units because scaling follows the translate. This centres
        // the text on sw/2.
        g.drawString(font, mode, -font.width(mode) / 2, 0, (a << 24) | modeColor, false);
        g.pose().popPose();

        int x = x0;
        // Enum order sets the left-to-right order of the icons.
        for (DivineAbility ability : DivineAbility.values()) {
            if ((present & ability.bit()) == 0) continue;
            boolean on = (enabled & ability.bit()) != 0;
            // hard 1px selection frame like the vanilla hotbar; disabled = dim
            if (on) {
                g.fill(x, y0, x + SLOT, y0 + SLOT, (a << 24) | 0xFFD27F);
                g.fill(x + 1, y0 + 1, x + SLOT - 1, y0 + SLOT - 1, ((int) (alpha * 200) << 24) | 0x3A2A08);
            }
            // Item icons take no alpha, so they are dropped once the strip has mostly faded.
            if (alpha > 0.35f) {
                g.renderItem(new ItemStack(ability.icon()), x + 1, y0 + 1);
                if (!on) {
                    // lift the dimming above the rendered item
                    g.pose().pushPose();
                    // The z offset of 200 puts the dim overlay above the item; without it the icon
                    // would cover it.
                    g.pose().translate(0.0f, 0.0f, 200.0f);
                    g.fill(x + 1, y0 + 1, x + SLOT - 1, y0 + SLOT - 1, 0x99000000);
                    g.pose().popPose();
                }
            }
            x += SLOT;
        }
    }
}
