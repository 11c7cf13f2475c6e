/*
 * Lets the player switch an annihilator's mode with Shift+scroll and draws the matching HUD. The
 * scroll handler changes the mode on the client stack, sends the new mode to the server, copies it
 * onto a second annihilator in the other hand, and sets the static showTicks. The tick handler
 * counts showTicks down, or clears it when no annihilator is held. The GUI handler draws a fading
 * row of mode icons while showTicks is positive, and draws charge bars under the crosshair in
 * first person or while an item is in use.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.enchantment.DivineAbilities;
import com.welnorex.divinity.network.AnnihilatorModePayload;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAnnihilatorControls {
    /**
     * The texture is 48×16, and each mode's 16×16 icon sits at u = ordinal × 16.
     */
    private static final ResourceLocation ICONS = ResourceLocation.fromNamespaceAndPath(
            "divinity", "textures/gui/annihilator_modes.png");

    /**
     * A mode change shows the row for 40 ticks, and only the last 8 of them fade the row out.
     */
    private static final int SHOW_TICKS = 40;
    private static final int FADE_TICKS = 8;
    private static final int SLOT = 18;
    private static final int BAR_W = 52;

    private static int showTicks;
    /**
     * This holds the wall-clock time of the last accepted scroll and is used to throttle wheel
     * bursts.
     */
    private static long lastScrollMillis;

    private ClientAnnihilatorControls() {
    }

    /**
     * The main hand wins when both hands hold an annihilator; null means neither hand holds one.
     */
    private static InteractionHand heldHand(LocalPlayer player) {
        if (AnnihilatorFiring.isAnnihilator(player.getMainHandItem())) return InteractionHand.MAIN_HAND;
        return AnnihilatorFiring.isAnnihilator(player.getOffhandItem())
                ? InteractionHand.OFF_HAND : null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Scrolling inside an open screen is never taken, so menus scroll as usual.
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) return;
        if (minecraft.player.isSpectator() || !minecraft.options.keyShift.isDown()) return;

        InteractionHand hand = heldHand(minecraft.player);
        if (hand == null) return;

        // Shift+scroll is left to the main-hand divine abilities when any are present
        if (hand == InteractionHand.OFF_HAND
                && DivineAbilities.presentMask(minecraft.player.getMainHandItem()) != 0) return;

        // Scrolling that is only horizontal still counts, with the X delta negated.
        double delta = event.getScrollDeltaY() != 0.0
                ? event.getScrollDeltaY() : -event.getScrollDeltaX();
        if (delta == 0.0) return;

        // The event is cancelled before the using-item and throttle checks, so Shift+scroll never
        // moves the hotbar while an annihilator is held, even when the mode does not change.
        event.setCanceled(true);
        if (minecraft.player.isUsingItem()) return;

        long now = System.currentTimeMillis();
        // Wheel events less than 70 ms after the last accepted one are dropped, so one notch does
        // not skip several modes.
        if (now - lastScrollMillis < 70L) return;
        lastScrollMillis = now;

        ItemStack held = minecraft.player.getItemInHand(hand);
        // Scrolling up (positive delta) steps backward through the modes, and scrolling down steps
        // forward.
        AnnihilatorMode next = AnnihilatorMode.cycle(held, delta > 0 ? -1 : 1);
        AnnihilatorMode.set(held, next);
        PacketDistributor.sendToServer(new AnnihilatorModePayload(
                hand == InteractionHand.MAIN_HAND ? 0 : 1, next.ordinal()));

        // Keep an annihilator in the other hand on the same mode
        InteractionHand other = AnnihilatorFiring.other(hand);
        ItemStack otherStack = minecraft.player.getItemInHand(other);
        if (AnnihilatorFiring.isAnnihilator(otherStack) && AnnihilatorMode.of(otherStack) != next) {
            AnnihilatorMode.set(otherStack, next);
            PacketDistributor.sendToServer(new AnnihilatorModePayload(
                    other == InteractionHand.MAIN_HAND ? 0 : 1, next.ordinal()));
        }
        showTicks = SHOW_TICKS;

        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F + 0.25F * next.ordinal(), 1.0F));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || heldHand(minecraft.player) == null) {
            // Clearing the counter when no annihilator is held stops an old row from showing up
            // again when the player switches back.
            showTicks = 0;
            return;
        }
        if (showTicks > 0) showTicks--;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.options.hideGui) return;
        InteractionHand hand = heldHand(player);
        if (hand == null) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        GuiGraphics graphics = event.getGuiGraphics();

        if (showTicks > 0) {
            // The alpha stays at 1 until the last 8 ticks. With showTicks at 4 and partial at 0.5
            // it is 3.5 / 8 ≈ 0.44.
            float alpha = Mth.clamp((showTicks - partial) / FADE_TICKS, 0.0F, 1.0F);
            renderModes(graphics, minecraft.font, player.getItemInHand(hand), alpha);
        }
        // In third person the bars appear only while an item is in use.
        if (minecraft.options.getCameraType().isFirstPerson() || player.isUsingItem()) {
            renderChargeBars(graphics, player, partial);
        }
    }

    private static void renderModes(GuiGraphics graphics, Font font, ItemStack held, float alpha) {
        AnnihilatorMode current = AnnihilatorMode.of(held);
        AnnihilatorMode[] modes = AnnihilatorMode.values();
        int a = (int) (alpha * 255.0F) & 255;
        // Nearly invisible frames (alpha below 8/255) are skipped entirely.
        if (a < 8) return;

        int row = modes.length * SLOT;
        int x0 = graphics.guiWidth() / 2 - row / 2;
        // Keep the row above the hotbar and the status bars
        Gui gui = Minecraft.getInstance().gui;
        // leftHeight and rightHeight give how far the status bars reach above the bottom. The row
        // sits 18 + 5 pixels above the taller of the two, and never lower than 93.
        int top = Math.max(93, Math.max(gui.leftHeight, gui.rightHeight) + 18 + 5);
        int y0 = graphics.guiHeight() - top;

        Component name = current.displayName();
        int nameWidth = Math.round(font.width(name) * 0.75F);
        // The backing plate spans the wider of the icon row and the scaled name, with 3 pixels of
        // padding on each side.
        int plateLeft = Math.min(x0, graphics.guiWidth() / 2 - nameWidth / 2) - 3;
        int plateRight = Math.max(x0 + row, graphics.guiWidth() / 2 + nameWidth / 2) + 3;
        graphics.fill(plateLeft, y0 - 10, plateRight, y0 + SLOT + 2,
                ((int) (alpha * 150.0F) << 24) | 0x12061A);

        // Mode name drawn tiny (0.75×) and centered over the row
        graphics.pose().pushPose();
        graphics.pose().translate(graphics.guiWidth() / 2.0F, y0 - 8.0F, 0.0F);
        graphics.pose().scale(0.75F, 0.75F, 1.0F);
        // After the translate, x = −width/2 centres the text on the screen's midline, and the
        // scale makes it 0.75 size.
        graphics.drawString(font, name, -font.width(name) / 2, 0,
                (a << 24) | (current.color() & 0xFFFFFF), false);
        graphics.pose().popPose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int x = x0;
        for (AnnihilatorMode mode : modes) {
            boolean selected = mode == current;
            if (selected) {
                // The selected slot gets a 1-pixel border in the mode's colour, with a dark fill
                // inside.
                graphics.fill(x, y0, x + SLOT, y0 + SLOT, (a << 24) | (mode.color() & 0xFFFFFF));
                graphics.fill(x + 1, y0 + 1, x + SLOT - 1, y0 + SLOT - 1,
                        ((int) (alpha * 200.0F) << 24) | 0x2A1236);
            }
            graphics.setColor(1.0F, 1.0F, 1.0F, alpha * (selected ? 1.0F : 0.55F));
            graphics.blit(ICONS, x + 1, y0 + 1, mode.ordinal() * 16, 0.0F, 16, 16, 48, 16);
            // The tint is reset after each icon so later GUI drawing is not faded or dimmed.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            x += SLOT;
        }
        RenderSystem.disableBlend();
    }

    private static void renderChargeBars(GuiGraphics graphics, LocalPlayer player, float partial) {
        int cx = graphics.guiWidth() / 2;
        int y = graphics.guiHeight() / 2 + 10;

        float time = AnnihilatorVisuals.time();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (!AnnihilatorFiring.isAnnihilator(stack)) continue;
            AnnihilatorVisuals.UseState use = AnnihilatorVisuals.UseState.of(player, hand, stack, partial);
            if (!use.charging() && !use.ready()) continue;

            int color = use.mode().color() & 0xFFFFFF;
            int x0 = cx - BAR_W / 2;
            graphics.fill(x0 - 1, y - 1, x0 + BAR_W + 1, y + 3, 0xA0100816);
            // A charge of 0.5 fills Math.round(52 × 0.5) = 26 pixels.
            int filled = Math.round(BAR_W * use.charge());
            if (use.ready()) {
                // The pulse swings between 0 and 1, and drives both the glow alpha (60 to 140) and
                // how much white is mixed into the full bar.
                float pulse = 0.5F + 0.5F * Mth.sin(time * 0.6F);
                int glow = ((60 + (int) (80.0F * pulse)) << 24) | color;
                graphics.fill(x0 - 2, y - 2, x0 + BAR_W + 2, y + 4, glow);
                graphics.fill(x0, y, x0 + BAR_W, y + 2,
                        0xFF000000 | mixWhite(color, 0.35F + 0.4F * pulse));
            } else {
                graphics.fill(x0, y, x0 + filled, y + 2, 0xFF000000 | color);
                // A 1-pixel white tip marks the leading edge of the fill.
                if (filled > 0) graphics.fill(x0 + filled - 1, y, x0 + filled, y + 2, 0xFFFFFFFF);
            }
            // When both hands are charging, the off-hand bar is drawn 6 pixels below the main-hand
            // bar.
            y += 6;
        }
    }

    /**
     * Moves each channel toward 255 by the fraction k: k = 0 leaves the colour unchanged and k = 1
     * gives white. For example, red 100 with k = 0.5 becomes 100 + 155 × 0.5 = 177 after
     * truncation.
     */
    private static int mixWhite(int rgb, float k) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        r = (int) (r + (255 - r) * k);
        g = (int) (g + (255 - g) * k);
        b = (int) (b + (255 - b) * k);
        return (r << 16) | (g << 8) | b;
    }
}
