/*
 * Drives the client side of a radial selector for abilities, divine toggles and miracles, plus the
 * small icon and charge bar shown beside the hotbar when the wheel is shut. A client tick handler
 * opens the wheel while the bound key is held and the player qualifies, and closes it on release;
 * close(true) turns the hovered entry into a server payload plus a short local prediction. While
 * the wheel is open, input handlers freeze the camera, swallow interactions and scrolling, and
 * treat left and right clicks as confirm and cancel. The render handler moves a floating cursor
 * from raw mouse deltas and hit-tests it against one or two rings of sectors. Predictions, cursor
 * state and cooldown end times are static fields shared by all handlers, and incoming cooldown
 * payloads feed the recharge arcs and the HUD pie.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.amplification.AwakeningAbility;
import com.welnorex.divinity.amplification.AwakeningAbilityMath;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DivineAbilities;
import com.welnorex.divinity.miracle.DivineMiracle;
import com.welnorex.divinity.miracle.PaletteRules;
import com.welnorex.divinity.network.AwakeningAbilitySelectPayload;
import com.welnorex.divinity.network.AwakeningCooldownPayload;
import com.welnorex.divinity.network.AwakeningLeapTogglePayload;
import com.welnorex.divinity.network.DivineAbilityTogglePayload;
import com.welnorex.divinity.network.MiracleSelectPayload;
import com.welnorex.divinity.registry.ModAttachments;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The Awakening ability wheel: a radial selector opened by holding the wheel
 * key, plus the idle HUD icon and charge bar.
 *
 * <p>While the wheel is open the camera is held still and mouse motion moves a
 * floating 2D cursor instead; releasing the key (or left-clicking) confirms the
 * hovered sector, right-clicking cancels.
 *
 * <p>Entries are ability ids (0 and up) or special entries: -2 leap toggle,
 * -3 Divine Vision, -4 Divine Flight, -5 Divine Cloak, -6 palette, and miracle
 * entries from {@link AwakeningGlyphs#miracleEntry(int)}.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAwakeningWheel {

    /**
     * Translation key of the controls-menu category that holds the wheel key.
     */
    private static final String CATEGORY = "key.categories.divinity";

    /**
     * Polled each client tick through isDown(); holding it opens the wheel and releasing it
     * confirms whatever sector is hovered.
     */
    public static final KeyMapping WHEEL_KEY = new KeyMapping(
            "key.divinity.awakening_wheel", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);

    /**
     * Opaque ARGB colours; withAlpha swaps the top byte whenever a faded version is needed.
     */
    private static final int GOLD = 0xFFE8B84A;
    private static final int GOLD_SOFT = 0xFFFFD983;
    private static final int RED = 0xFFC8341E;

    /**
     * True from the tick that saw the key go down until close runs; hit-testing, input capture and
     * the camera freeze all key off it.
     */
    private static boolean open;
    /** Set after a confirming click or a blocked open; the wheel key must be
     * released before the wheel can open again. */
    private static boolean suppressUntilRelease;
    /**
     * Animation progress in 0..1, stepped by 0.34 per tick, so opening or closing takes three
     * ticks (0.34 × 3 = 1.02 is capped at 1). The wheel keeps drawing until this falls back to 0.
     */
    private static float openAnim;

    /** Floating cursor offset from the wheel centre + previous mouse position. */
    private static double cursorX;
    private static double cursorY;
    /**
     * NaN means no mouse sample has been taken since opening, so the first frame only records the
     * position and the cursor does not jump by a stale delta.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    /** The entry the cursor is over, or {@link Integer#MIN_VALUE} for none. */
    private static int hovered = Integer.MIN_VALUE;

    /** Locally predicted ability selection, used until the synced data catches up. */
    private static int predictedAbility = -1;
    /**
     * Ticks left in the ability prediction window; confirm sets it to 40 and each client tick
     * counts it down, after which selected() reads the synced attachment again.
     */
    private static int predictedTicks;
    /** Instant persistent-leap preview; 0/1 once predicted, -1 until then. */
    private static int predictedLeap = -1;
    /**
     * Counts down from 40 like predictedTicks; while positive, leapEnabled() reports predictedLeap
     * instead of synced data.
     */
    private static int predictedLeapTicks;
    /** Instant divine-toggle previews; 0/1 once predicted, -1 until then. */
    private static int predictedVision = -1;
    private static int predictedFlight = -1;
    private static int predictedCloak = -1;
    /**
     * One countdown shared by the vision, flight and cloak predictions; confirming any divine
     * toggle resets it to 40.
     */
    private static int predictedDivineTicks;
    /** Instant miracle-selection preview; -1 until predicted. */
    private static int predictedMiracle = -1;
    /**
     * Also set to 40 when an ability is picked, because that pick predicts the miracle id 0.
     */
    private static int predictedMiracleTicks;

    /**
     * Cooldown display state, keyed by ability id. The payload carries
     * REMAINING ticks; the end is stored against the local game time.
     */
    private static final long[] COOLDOWN_END = new long[AwakeningAbility.count()];
    /**
     * Full length of each ability's current cooldown, used as the divisor of the arc and pie
     * fraction; onCooldown keeps it at least 1.
     */
    private static final int[] COOLDOWN_TOTAL = new int[AwakeningAbility.count()];
    /**
     * Ticks left on the denial flash: set to 12 by a repeated cooldown payload and counted down
     * each client tick; while positive the HUD icon rim turns red.
     */
    private static int deniedFlash;

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private ClientAwakeningWheel() {
    }

    /**
     * Lets other client code ask whether the wheel currently owns the mouse.
     */
    public static boolean isOpen() {
        return open;
    }

    /** Whether the player has ascended beyond the mortal stage. */
    static boolean divine(LocalPlayer player) {
        // Every stage other than MORTAL counts as divine, which decides both which abilities are
        // valid and whether an outer ring exists.
        return AscensionState.getStage(player) != AscensionStage.MORTAL;
    }

    /**
     * A pending prediction wins while its window runs; either way, the id is passed through
     * AwakeningAbility.sanitize with the divine flag, so the result is an AwakeningAbility and not
     * a raw id.
     */
    static AwakeningAbility selected(LocalPlayer player) {
        boolean divine = divine(player);
        if (predictedAbility >= 0 && predictedTicks > 0) {
            return AwakeningAbility.sanitize(predictedAbility, divine);
        }
        return AwakeningAbility.sanitize(player.getData(ModAttachments.AWAKENING_ABILITY.get()), divine);
    }

    /** Whether the leap slam is enabled (synced player data). */
    static boolean leapEnabled(LocalPlayer player) {
        // A pending prediction (0 or 1 with ticks left) overrides the synced flag, so the leap
        // sector flips the moment it is confirmed.
        if (predictedLeap >= 0 && predictedLeapTicks > 0) {
            return predictedLeap == 1;
        }
        return player.getData(ModAttachments.AWAKENING_LEAP_ENABLED.get());
    }

    /**
     * Converts the payload's remaining ticks into an absolute end against the client's game time;
     * it does nothing with no level loaded, and drops ids outside the arrays. Example: at game
     * time 1000 a payload of 200 sets end 1200 and total 200. A second payload at time 1050
     * carrying 150 also gives end 1200, which is within 3 ticks of the stored end while it still
     * runs, so the denial flash and sound play and the total stays 200, keeping the arc's
     * proportion.
     */
    public static void onCooldown(AwakeningCooldownPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        long now = minecraft.level.getGameTime();
        // -1 clears every cooldown.
        if (payload.ability() == -1) {
            Arrays.fill(COOLDOWN_END, 0);
            Arrays.fill(COOLDOWN_TOTAL, 0);
            return;
        }
        // Only -1 has a special meaning; any other negative id falls out at the range check below.
        int id = payload.ability();
        if (id < 0 || id >= COOLDOWN_END.length) {
            return;
        }
        long end = now + payload.ticks();
        // A repeat of the cooldown already running is treated as a denied cast:
        // flash the denial instead of resetting the total.
        if (COOLDOWN_END[id] > now && Math.abs(COOLDOWN_END[id] - end) <= 3L) {
            deniedFlash = 12;
            ClientAmplificationFx.playDenied();
        } else {
            // The floor of 1 keeps cooldownFraction's divisor non-zero when a payload carries 0
            // ticks.
            COOLDOWN_TOTAL[id] = Math.max(1, payload.ticks());
        }
        // The end is written in both branches, so even a near-duplicate payload moves it to the
        // newest value.
        COOLDOWN_END[id] = end;
    }

    /**
     * Remaining share of the cooldown in 0..1. It is 0 with no level, an id outside the arrays
     * (such as a negative miracle entry), an unset total, or an end already passed. Example: end
     * 1200, total 200, game time 1150 leaves 50 ticks, giving 50 / 200 = 0.25.
     */
    private static float cooldownFraction(int id) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || id < 0 || id >= COOLDOWN_END.length
                || COOLDOWN_TOTAL[id] <= 0) {
            return 0.0F;
        }
        long left = COOLDOWN_END[id] - minecraft.level.getGameTime();
        return left <= 0L ? 0.0F : Mth.clamp((float) left / COOLDOWN_TOTAL[id], 0.0F, 1.0F);
    }

    /**
     * Rounds the remaining ticks up to whole seconds of 20 ticks, so 21 ticks left shows 2, 1 tick
     * shows 1, and an expired or unknown cooldown shows 0.
     */
    private static int cooldownSeconds(int id) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || id < 0 || id >= COOLDOWN_END.length) {
            return 0;
        }
        long left = COOLDOWN_END[id] - minecraft.level.getGameTime();
        return left <= 0L ? 0 : (int) Math.ceil(left / 20.0D);
    }

    /** Whether the amplification visual state is in phase 1 (awakened). */
    static boolean awakened(LocalPlayer player) {
        // Phase 1 of the amplification visual state is what makes mortals eligible for the wheel
        // and unlocks the ability and leap entries.
        return AmplificationVisualState.phase(AmplificationVisualState.get(player)) == 1;
    }

    /** Whether Divine Vision is on, preferring a pending local prediction. */
    static boolean visionOn(LocalPlayer player) {
        if (predictedVision >= 0 && predictedDivineTicks > 0) {
            return predictedVision == 1;
        }
        return AscensionState.isDivineVisionEnabled(player);
    }

    /** Whether Divine Cloak is on, preferring a pending local prediction. */
    static boolean cloakOn(LocalPlayer player) {
        if (predictedCloak >= 0 && predictedDivineTicks > 0) {
            return predictedCloak == 1;
        }
        return DivineAbilities.cloaked(player);
    }

    /** Whether Divine Flight is on, preferring a pending local prediction. */
    static boolean flightOn(LocalPlayer player) {
        if (predictedFlight >= 0 && predictedDivineTicks > 0) {
            return predictedFlight == 1;
        }
        return DivineAbilities.flightMode(player);
    }

    /** The chosen miracle, or null if the id is unknown or not available at the player's stage. */
    static DivineMiracle chosenMiracle(LocalPlayer player) {
        // The prediction applies only while its window runs; a predicted 0 (set by an ability
        // pick) is looked up like any other id.
        int id = predictedMiracle >= 0 && predictedMiracleTicks > 0
                ? predictedMiracle
                : player.getData(ModAttachments.DIVINE_MIRACLE.get());
        DivineMiracle miracle = DivineMiracle.byId(id);
        // A miracle not available at the player's current stage gives null, so the wheel and HUD
        // fall back to the selected ability.
        return miracle != null && miracle.availableTo(AscensionState.getStage(player))
                ? miracle : null;
    }

    /**
     * The inner ring. Awakened mortals get their abilities plus the leap toggle;
     * divine players get the leap toggle (when awakened), vision, flight, cloak
     * and, if allowed, the palette.
     */
    private static List<Integer> inner(LocalPlayer player) {
        // A mortal who is not awakened gets an empty list; with the outer ring also empty,
        // renderWheel then draws nothing.
        List<Integer> list = new ArrayList<>();
        if (!divine(player)) {
            if (awakened(player)) {
                for (AwakeningAbility ability : AwakeningAbility.available(false)) {
                    list.add(ability.id());
                }
                list.add(-2); // leap toggle
            }
            return list;
        }
        if (awakened(player)) {
            list.add(-2); // leap toggle
        }
        list.add(-3); // vision
        list.add(-4); // flight
        list.add(-5); // cloak
        // The palette sector appears only when PaletteRules allows it for this player, and it is
        // never a selection.
        if (PaletteRules.canUse(player)) {
            list.add(-6); // palette
        }
        return list;
    }

    /** The outer ring (divine players only): divine abilities and available miracles. */
    private static List<Integer> outer(LocalPlayer player) {
        // Divine abilities come first, and only when awakened; miracle entries follow in
        // DivineMiracle.values() order. Sectors are laid out clockwise from the top in list order.
        List<Integer> list = new ArrayList<>();
        if (!divine(player)) {
            return list;
        }
        if (awakened(player)) {
            for (AwakeningAbility ability : AwakeningAbility.available(true)) {
                list.add(ability.id());
            }
        }
        // Every miracle available at the player's stage.
        AscensionStage stage = AscensionState.getStage(player);
        for (DivineMiracle miracle : DivineMiracle.values()) {
            if (miracle.availableTo(stage)) {
                list.add(AwakeningGlyphs.miracleEntry(miracle.id()));
            }
        }
        return list;
    }

    /** The current selection: the chosen miracle if any, else the selected ability. */
    private static int current(LocalPlayer player) {
        // A chosen miracle takes precedence, so while one is active no ability sector carries the
        // current marker.
        DivineMiracle miracle = chosenMiracle(player);
        return miracle != null ? AwakeningGlyphs.miracleEntry(miracle.id())
                : selected(player).id();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs after each client tick. It counts down every prediction window and the denial
        // flash, steps the animation, and then decides whether to open or close.
        // suppressUntilRelease is cleared on any tick the key is up, before the screen and
        // eligibility checks, so letting go of the key while a menu is open still re-arms the
        // wheel.
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (predictedTicks > 0) {
            predictedTicks--;
        }
        if (predictedLeapTicks > 0) {
            predictedLeapTicks--;
        }
        if (predictedDivineTicks > 0) {
            predictedDivineTicks--;
        }
        if (predictedMiracleTicks > 0) {
            predictedMiracleTicks--;
        }
        if (deniedFlash > 0) {
            deniedFlash--;
        }
        // The animation steps even when no player exists, so a wheel that was open still fades
        // out.
        openAnim = open ? Math.min(1.0F, openAnim + 0.34F) : Math.max(0.0F, openAnim - 0.34F);
        // Leaving the world closes without confirming and clears the cooldowns, because their ends
        // are measured against that level's game time.
        if (player == null || minecraft.level == null) {
            close(false);
            Arrays.fill(COOLDOWN_END, 0);
            Arrays.fill(COOLDOWN_TOTAL, 0);
            return;
        }
        boolean keyDown = WHEEL_KEY.isDown();
        if (!keyDown) {
            suppressUntilRelease = false;
        }
        // An open screen or spectator mode closes without confirming, so the hovered choice is
        // discarded.
        if (minecraft.screen != null || player.isSpectator()) {
            close(false);
            return;
        }
        if (!awakened(player) && !divine(player)) {
            close(false);
            // Swallow the keypress so it can't open the wheel the moment the
            // player becomes eligible while the key is still held.
            if (keyDown) {
                suppressUntilRelease = true;
            }
            return;
        }
        // Opening re-centres the cursor, forgets the last mouse sample and clears the hover, so
        // nothing carried over from the previous opening can be confirmed.
        if (!open && keyDown && !suppressUntilRelease) {
            open = true;
            cursorX = 0.0D;
            cursorY = 0.0D;
            lastMouseX = Double.NaN;
            lastMouseY = Double.NaN;
            hovered = Integer.MIN_VALUE;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_HIT, 1.4F, 0.6F));
        } else if (open && !keyDown) {
            close(true);
        }
    }

    /**
     * Does nothing when already closed, so every caller can invoke it freely. With confirm set and
     * something hovered, at most one branch runs, chosen by entry kind: divine toggle, palette,
     * miracle, leap, then ability ids of 0 and up. Each branch except the palette sends one
     * payload and starts a 40-tick prediction, so the wheel and HUD show the new state before the
     * server syncs it back.
     */
    private static void close(boolean confirm) {
        if (!open) {
            return;
        }
        open = false;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (confirm && player != null && hovered != Integer.MIN_VALUE) {
            if (AwakeningGlyphs.divine(hovered)) {
                boolean next;
                int ability;
                // The toggle index sent is 0 for vision, 2 for cloak, and 1 for any other divine
                // entry; next inverts the state currently shown, including any pending prediction.
                if (hovered == -3) {
                    next = !visionOn(player);
                    predictedVision = next ? 1 : 0;
                    ability = 0;
                } else if (hovered == -5) {
                    next = !cloakOn(player);
                    predictedCloak = next ? 1 : 0;
                    ability = 2;
                } else {
                    next = !flightOn(player);
                    predictedFlight = next ? 1 : 0;
                    ability = 1;
                }
                // The shared divine window restarts, which also re-exposes whatever was last
                // predicted for the other two toggles.
                predictedDivineTicks = 40;
                PacketDistributor.sendToServer(new DivineAbilityTogglePayload(ability, next));
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME,
                        next ? 1.3F : 0.7F, 1.0F));
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_POWER_SELECT,
                        next ? 1.6F : 0.9F, 0.4F));
                return;
            }
            // The palette sector is not a choice: confirming it opens the
            // palette screen.
            if (hovered == -6) {
                // No payload and no prediction here; choosing the palette is left to
                // ClientPalette.
                ClientPalette.open();
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.5F, 1.0F));
                return;
            }
            if (AwakeningGlyphs.miracle(hovered)) {
                // The wheel entry is converted back to the miracle's own id before it is predicted
                // and sent.
                int id = AwakeningGlyphs.miracleId(hovered);
                predictedMiracle = id;
                predictedMiracleTicks = 40;
                PacketDistributor.sendToServer(new MiracleSelectPayload(id));
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6F, 1.0F));
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_POWER_SELECT, 1.8F, 0.35F));
                return;
            }
            if (hovered == -2) {
                boolean next = !leapEnabled(player);
                // The new value comes from the state currently shown, so two quick confirms inside
                // the window flip it back.
                predictedLeap = next ? 1 : 0;
                predictedLeapTicks = 40;
                PacketDistributor.sendToServer(new AwakeningLeapTogglePayload(next));
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME,
                        next ? 1.3F : 0.7F, 1.0F));
                return;
            }
            // Negative entries that matched none of the branches above are ignored.
            if (hovered >= 0) {
                predictedAbility = hovered;
                predictedTicks = 40;
                // Picking an ability also predicts the miracle selection reset to 0.
                predictedMiracle = 0;
                predictedMiracleTicks = 40;
                PacketDistributor.sendToServer(new AwakeningAbilitySelectPayload(hovered));
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6F, 1.0F));
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_POWER_SELECT, 1.8F, 0.35F));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTurn(CalculatePlayerTurnEvent event) {
        if (open) {
            // A sensitivity of -1/3 zeroes the turn factor (0.6 * s + 0.2), so the
            // camera holds still while the mouse steers the wheel cursor.
            event.setMouseSensitivity(-1.0D / 3.0D);
            event.setCinematicCameraEnabled(false);
        }
    }

    /**
     * HIGHEST priority cancels attack, use and pick-block before other listeners act, and
     * suppresses the hand swing while the wheel is open.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (open) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /**
     * Handles only presses made while the wheel is open; other buttons pass through. Left confirms
     * through close(true), while right clears hovered first so the close has nothing to apply.
     * Both cancel the click and set suppressUntilRelease after closing, so the still-held wheel
     * key cannot reopen the wheel on the next tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (!open || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            event.setCanceled(true);
            close(true);
            suppressUntilRelease = true;
        } else if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            event.setCanceled(true);
            hovered = Integer.MIN_VALUE;
            close(false);
            suppressUntilRelease = true;
        }
    }

    /**
     * Cancelling the scroll keeps it from changing the hotbar slot while the wheel is up.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (open) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs after the vanilla HUD each frame. The wheel draws while open and during the closing
     * fade even with the HUD hidden. The idle icon needs the HUD shown and the wheel closed, and a
     * chosen miracle's icon replaces the ability icon and charge bar.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        if (open || openAnim > 0.0F) {
            // The cursor is moved per rendered frame, before drawing, so the hit test uses this
            // frame's mouse position.
            updateCursor(minecraft);
            renderWheel(graphics, minecraft.font, player);
        }
        if (minecraft.options.hideGui) {
            return;
        }
        int phase = AmplificationVisualState.phase(AmplificationVisualState.get(player));
        if (!open && chosenMiracle(player) != null) {
            renderMiracleHud(graphics, minecraft.font, player, chosenMiracle(player));
        } else if (phase == 1 && !open) {
            renderHud(graphics, minecraft.font, player);
            renderChargeBar(graphics, player, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        }
    }

    /**
     * Draws the charge bar under the crosshair while a held action is active:
     * actions 4 (orb, with a ready notch) and 1 (release charge) fill up,
     * actions 3 (grip) and 7 (barrage) drain.
     */
    private static void renderChargeBar(GuiGraphics graphics, LocalPlayer player, float partialTick) {
        // held is the action's elapsed time in ticks, including the partial tick. Worked cases: an
        // orb held 65 ticks gives fill 65 / 130 = 0.5 and is ready, with the notch at 30 / 130 ≈
        // 0.23. For a barrage the first shot counts at held 0 and one more is added per full
        // interval; with an interval of 10 and a maximum of 5 shots, held 25 gives 3 shots and 1 −
        // 3 / 5 = 0.4 left.
        int action = ClientAwakeningActions.action(player);
        boolean orb = action == 4;
        boolean grip = action == 3;
        boolean barrage = action == 7;
        boolean charging = action == 1;
        if (!orb && !grip && !barrage && !charging) {
            return;
        }
        float held = ClientAwakeningActions.elapsed(player, partialTick);
        float fill;
        float notch = -1.0F;
        boolean ready = false;
        if (grip || barrage) {
            // Drain-style meters: grip time left, barrage shots left.
            float left;
            if (grip) {
                left = 1.0F - held / AwakeningAbilityMath.ATTRACT_MAX_HOLD_TICKS;
            } else {
                AscensionStage stage = AscensionState.getStage(player);
                float shots = 1.0F + (float) Math.floor(held / AwakeningAbilityMath.barrageInterval(stage));
                left = 1.0F - shots / AwakeningAbilityMath.barrageMaxShots(stage);
            }
            fill = Mth.clamp(left, 0.0F, 1.0F);
            // Drain bars switch colour below a quarter full and never show a notch, glow or pulse.
            renderBar(graphics, fill, fill < 0.25F ? 0xFFE0603A : GOLD, -1.0F, false, false);
            return;
        } else if (orb) {
            ready = held >= 30.0F;
            fill = Mth.clamp(held / 130.0F, 0.0F, 1.0F);
            notch = 30.0F / 130.0F; // the ready threshold
        } else {
            fill = AwakeningAbilityMath.releaseCharge(held);
            ready = fill >= 1.0F;
        }
        // An orb still winding up reads red; a full release charge reads bright.
        int color = orb && !ready ? 0xFFE0603A : (ready && !orb ? 0xFFFFF4D0 : GOLD);
        renderBar(graphics, fill, color, notch, ready, fill >= 1.0F);
    }

    /**
     * Draws a 68-unit, 2-tall bar centred 13 units below the screen centre. It has a dark 1-unit
     * frame, a fill that shades from a dimmed left edge to the full colour at x1, a glint disc at
     * the fill's end and an optional 1-unit notch. Example: fill 0.5 with centre 240 gives x0 =
     * 206 and x1 = 206 + 68 × 0.5 = 240.
     */
    private static void renderBar(GuiGraphics graphics, float fill, int color,
                                  float notch, boolean readyGlow, boolean orbTierPulse) {
        float cx = graphics.guiWidth() / 2.0F;
        float y = graphics.guiHeight() / 2.0F + 13.0F;
        float half = 34.0F;
        float x0 = cx - half;
        float x1 = cx - half + 2.0F * half * fill;
        // A full bar pulses its brightness.
        if (orbTierPulse) {
            // When the pulse flag is set, the passed colour is replaced by a pale one whose alpha
            // swings between 180 and 255 with the player's tickCount.
            float pulse = 0.5F + 0.5F * Mth.sin(Minecraft.getInstance().player.tickCount * 0.6F);
            color = withAlpha(0xFFF4D0, 180 + (int) (75.0F * pulse));
        }
        graphics.pose().pushPose();
        // The z offset lifts the bar above other HUD elements drawn at the default depth.
        graphics.pose().translate(0.0F, 0.0F, 200.0F);
        AwakeningGlyphs glyphs = new AwakeningGlyphs(
                graphics.bufferSource().getBuffer(RenderType.gui()), graphics.pose().last().pose());
        glyphs.quad(x0 - 1.0F, y - 1.0F, x0 - 1.0F, y + 3.0F, cx + half + 1.0F, y + 3.0F, cx + half + 1.0F, y - 1.0F,
                0xA0100A04, 0xA0100A04, 0xA0100A04, 0xA0100A04);
        // The fill and glint are skipped when the bar is under 0.1 units wide, such as at fill 0.
        if (x1 > x0 + 0.1F) {
            int dim = withAlpha(color, 150);
            glyphs.quad(x0, y, x0, y + 2.0F, x1, y + 2.0F, x1, y, dim, dim, color, color);
            glyphs.disc(x1, y + 1.0F, 2.6F, withAlpha(0xFFFFFF, 200), withAlpha(color, 0));
        }
        if (notch >= 0.0F) {
            float nx = x0 + 2.0F * half * notch;
            int notchColor = readyGlow ? GOLD : 0xFFFFFFFF;
            glyphs.quad(nx - 0.5F, y - 2.0F, nx - 0.5F, y + 4.0F, nx + 0.5F, y + 4.0F, nx + 0.5F, y - 2.0F,
                    notchColor, notchColor, notchColor, notchColor);
        }
        // Flushing submits the buffered quads before the pose is popped and before any later text
        // is drawn.
        graphics.flush();
        graphics.pose().popPose();
    }

    /**
     * Divides raw window-pixel deltas by the GUI scale, then multiplies by 0.6 + 0.8 × the
     * sensitivity option, which is 1.0 with the option at 0.5. Example: a 30-pixel move at GUI
     * scale 3 with the option at 0.5 moves the cursor 10 units. A cursor at (90, 60) has length ≈
     * 108 and is scaled by 90 / 108 to about (75, 50).
     */
    private static void updateCursor(Minecraft minecraft) {
        double mx = minecraft.mouseHandler.xpos();
        double my = minecraft.mouseHandler.ypos();
        // While closed the mouse is read but not recorded, so lastMouse stays at the NaN that
        // opening sets.
        if (!open) {
            return;
        }
        if (!Double.isNaN(lastMouseX)) {
            double scale = minecraft.getWindow().getGuiScale();
            double sensitivity = 0.6D + minecraft.options.sensitivity().get() * 0.8D;
            cursorX += (mx - lastMouseX) / scale * sensitivity;
            cursorY += (my - lastMouseY) / scale * sensitivity;
            // Keep the cursor within a fixed radius of the centre.
            double length = Math.sqrt(cursorX * cursorX + cursorY * cursorY);
            double max = 90.0D;
            if (length > max) {
                cursorX *= max / length;
                cursorY *= max / length;
            }
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    // -- wheel render ---------------------------------------------------

    private static void renderWheel(GuiGraphics graphics, Font font, LocalPlayer player) {
        // Rebuilds both rings from the player's current state every frame and sizes the radii from
        // 85% to 100% with the eased animation. It hit-tests the cursor only while open, then
        // draws the backdrop, rims, sectors and cursor, followed by a text read-out under the
        // wheel.
        List<Integer> inner = inner(player);
        List<Integer> outer = outer(player);
        boolean twoRings = !outer.isEmpty();

        float anim = (float) ClientAmplificationFx.ease(openAnim);
        float cx = graphics.guiWidth() / 2.0F;
        float cy = graphics.guiHeight() / 2.0F;
        float zoom = 0.85F + 0.15F * anim;
        // Two concentric rings when there are outer entries; otherwise the
        // inner ring alone gets a wider band.
        float r0 = (twoRings ? 22.0F : 24.0F) * zoom;
        float r1 = (twoRings ? 48.0F : 62.0F) * zoom;
        // r2 and r3 matter only with two rings; the band from r1 to r2 is the divider, and the hit
        // test switches to the outer ring at its midpoint (49.5 at full zoom).
        float r2 = 51.0F * zoom;
        float r3 = 84.0F * zoom;
        float rimOuter = twoRings ? r3 : r1;

        // Alpha follows the eased animation; below 4 nothing is drawn and hovered is left as it
        // was.
        int alpha = (int) (anim * 255.0F) & 0xFF;
        if (alpha < 4 || (inner.isEmpty() && outer.isEmpty())) {
            return;
        }

        // Hit testing only runs while open, so a closing wheel (openAnim drains
        // over ticks) keeps the frozen {@code hovered} that the close confirms.
        double dist = Math.sqrt(cursorX * cursorX + cursorY * cursorY);
        if (open) {
            hovered = Integer.MIN_VALUE;
            // Inside 55% of the inner radius (about 12 units at full zoom with two rings) nothing
            // is hovered, so releasing with the cursor centred confirms nothing.
            if (dist >= r0 * 0.55F) {
                List<Integer> ring = twoRings && !(dist < (r1 + r2) * 0.5F) ? outer : inner;
                if (!ring.isEmpty()) {
                    // Sectors are centred on the top: start is −90° minus half a sector, and the
                    // cursor angle, measured from start, is wrapped into 0..2π and divided by the
                    // sector width. Example with 4 entries: the sector is 90° and start is −135°;
                    // a cursor straight right (angle 0) gives 135°, and floor(135 / 90) = 1 picks
                    // the second entry. The clamp covers floating-point edge values.
                    double sector = Math.PI * 2.0D / ring.size();
                    double start = -Math.PI / 2.0D - sector * 0.5D;
                    double angle = Math.atan2(cursorY, cursorX) - start;
                    angle = (angle % (Math.PI * 2.0D) + Math.PI * 2.0D) % (Math.PI * 2.0D);
                    hovered = ring.get(Mth.clamp((int) Math.floor(angle / sector), 0, ring.size() - 1));
                }
            }
        }

        int current = current(player);
        boolean leapOn = leapEnabled(player);
        boolean visionOn = visionOn(player);
        boolean flightOn = flightOn(player);
        boolean cloakOn = cloakOn(player);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        AwakeningGlyphs glyphs = new AwakeningGlyphs(
                graphics.bufferSource().getBuffer(RenderType.gui()), graphics.pose().last().pose());
        // A dark disc that fades from 35% alpha to transparent sits behind everything, 14 units
        // past the outer rim.
        glyphs.disc(cx, cy, rimOuter + 14.0F, withAlpha(0, (int) (alpha * 0.35F)), withAlpha(0, 0));
        glyphs.ring(cx, cy, rimOuter, rimOuter + 1.5F, withAlpha(GOLD, alpha), withAlpha(GOLD, alpha / 3));
        glyphs.ring(cx, cy, r0 - 1.5F, r0, withAlpha(GOLD, alpha / 3), withAlpha(GOLD, alpha));
        if (twoRings) {
            glyphs.ring(cx, cy, r1 + 0.5F, r2 - 0.5F, withAlpha(0x8FA8FF, alpha / 4), withAlpha(0x8FA8FF, alpha / 4));
        }

        // Only an open wheel highlights a sector; during the closing fade none is lit, although
        // hovered is kept for the confirm.
        int lit = open ? hovered : Integer.MIN_VALUE;
        ringSectors(glyphs, inner, cx, cy, r0, r1, alpha, current, lit, leapOn, visionOn, flightOn, cloakOn);
        if (twoRings) {
            ringSectors(glyphs, outer, cx, cy, r2, r3, alpha, current, lit, leapOn, visionOn, flightOn, cloakOn);
        }

        // Floating cursor: a bright glint at the offset, tethered to the centre.
        if (open) {
            float px = cx + (float) cursorX;
            float py = cy + (float) cursorY;
            glyphs.disc(px, py, 3.2F, withAlpha(0xFFFFFF, alpha), withAlpha(0xFFE7A0, alpha / 4));
            glyphs.line(cx, cy, px, py, 0.8F, withAlpha(0xFFE7A0, alpha / 3));
        }
        graphics.flush();

        // Read-out: the hovered (or current) entry's name + description.
        int shown = open && hovered != Integer.MIN_VALUE
                ? hovered
                : (!awakened(player) && chosenMiracle(player) == null
                ? -4 : current);
        Component title;
        Component description;
        // The title appends an on/off suffix for the divine toggle; the key is vision for -3,
        // cloak for -5, and flight for any other divine entry.
        if (AwakeningGlyphs.divine(shown)) {
            boolean on = shown == -3 ? visionOn
                    : (shown == -5 ? cloakOn : flightOn);
            String key = shown == -3 ? "ability.divinity.divine_vision"
                    : (shown == -5 ? "ability.divinity.divine_cloak"
                    : "ability.divinity.divine_flight");
            title = Component.translatable(key)
                    .append(Component.translatable(on ? "ability.divinity.divine.on" : "ability.divinity.divine.off"));
            description = Component.translatable(key + ".desc");
        } else if (shown == -6) {
            title = Component.translatable("ability.divinity.palette");
            description = Component.translatable("ability.divinity.palette.desc",
                    ClientPalette.PALETTE_KEY.getTranslatedKeyMessage());
        } else if (AwakeningGlyphs.miracle(shown)) {
            DivineMiracle miracle = DivineMiracle.byId(AwakeningGlyphs.miracleId(shown));
            title = Component.translatable(miracle == null
                    ? "miracle.divinity.unknown" : miracle.translationKey());
            // The description names the laser key's current binding.
            description = miracle == null ? Component.empty() : Component.translatable(
                    miracle.descriptionKey(),
                    AncientAwakeningClientEvents.DIVINE_LASER_KEY.getTranslatedKeyMessage());
        } else if (shown == -2) {
            title = Component.translatable("ability.divinity.leap_slam");
            description = Component.translatable(
                    leapOn ? "ability.divinity.leap_slam.on" : "ability.divinity.leap_slam.off");
        } else {
            // Every id not caught above is resolved through AwakeningAbility.byId.
            AwakeningAbility ability = AwakeningAbility.byId(shown);
            title = Component.translatable(ability.translationKey());
            // While cooling down, show the remaining seconds instead of the description.
            int seconds = cooldownSeconds(ability.id());
            description = seconds > 0
                    ? Component.translatable("ability.divinity.cooldown", seconds)
                    : Component.translatable(ability.descriptionKey());
        }
        // Shifting alpha into the top byte and OR-ing it with an RGB value fades the text together
        // with the wheel.
        int textAlpha = alpha << 24;
        graphics.drawCenteredString(font, title, (int) cx, (int) (cy + rimOuter + 18.0F), textAlpha | 0xFFD983);
        // The description is flattened to a plain string, wrapped at 220 units, and at most 4
        // lines are drawn, 10 units apart, starting 12 units below the title.
        List<FormattedCharSequence> lines = font.split(
                FormattedText.of(description.getString()), 220);
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            graphics.drawCenteredString(font, lines.get(i), (int) cx, (int) (cy + rimOuter + 30.0F + i * 10.0F), textAlpha | 0xC8C0B0);
        }
        // The hint sits at the centre only while nothing is hovered, which is also when confirming
        // would do nothing.
        if (open && hovered == Integer.MIN_VALUE) {
            graphics.drawCenteredString(font, Component.translatable("ability.divinity.wheel.hint"),
                    (int) cx, (int) (cy - 4.0F), textAlpha | 0x9A9080);
        }
        graphics.pose().popPose();
    }

    /** Draw one ring of sectors, the first centered on the top, at radii {@code r0}/{@code r1}. */
    static void ringSectors(AwakeningGlyphs glyphs, List<Integer> entries,
                            float cx, float cy, float r0, float r1, int alpha,
                            int current, int lit,
                            boolean leapOn, boolean visionOn, boolean flightOn, boolean cloakOn) {
        // Uses the same start angle and sector width as the hit test in renderWheel, so each drawn
        // sector matches the area that selects it; each sector is inset by 0.025 radians on both
        // sides to leave visible gaps.
        int count = entries.size();
        if (count == 0) {
            return;
        }
        double sector = Math.PI * 2.0D / count;
        double start = -Math.PI / 2.0D - sector * 0.5D;
        // The glyph size is 36% of the band width, capped at 9: a 26-unit inner band gives 9.36,
        // capped to 9, and at 0.85 zoom gives about 7.96.
        float glyphSize = Math.min(9.0F, (r1 - r0) * 0.36F);
        for (int i = 0; i < count; i++) {
            int entry = entries.get(i);
            double a0 = start + i * sector + 0.025D;
            double a1 = start + (i + 1) * sector - 0.025D;
            boolean isHovered = entry == lit;
            // Heavenly entries and toggles get their own panel colours.
            boolean heavenly = AwakeningGlyphs.heavenly(entry);
            boolean toggle = entry == -2
                    || AwakeningGlyphs.divine(entry)
                    || entry == -6;
            // Toggles and the palette never carry the current marker, even if their id equals
            // current.
            boolean isCurrent = !toggle && entry == current;
            int base = heavenly ? 0x101838 : (toggle ? 0x14202A : 0x1E1408);
            int hoverIn = heavenly ? 0x2A3C8A : 0x6A4A12;
            int hoverOut = heavenly ? 0x5A78E0 : 0xB7832A;
            int fillIn = withAlpha(isHovered ? hoverIn : base, (int) (alpha * (isHovered ? 0.92F : 0.78F)));
            int fillOut = withAlpha(isHovered ? hoverOut : (heavenly ? 0x22306A : (toggle ? 0x23323D : 0x3A2A0E)), (int) (alpha * (isHovered ? 0.95F : 0.80F)));
            // A hovered sector reaches 4 units further out, and its marker strip and glyph shift
            // outward with it.
            float grow = isHovered ? 4.0F : 0.0F;
            glyphs.sector(cx, cy, r0 + 2.0F, r1 - 1.0F + grow, a0, a1, fillIn, fillOut);
            if (isCurrent) {
                // Marker strip on the current selection; pale for heavenly entries.
                int mark = heavenly ? 0xDCE6FF : GOLD_SOFT;
                glyphs.sector(cx, cy, r1 - 4.0F + grow, r1 - 1.0F + grow, a0, a1, withAlpha(mark, alpha), withAlpha(mark, alpha));
            }
            // Only abilities show a cooldown arc.
            if (!toggle && !AwakeningGlyphs.miracle(entry)) {
                float cooldown = cooldownFraction(entry);
                if (cooldown > 0.0F) {
                    // The red arc covers a share of the sector's angle equal to the cooldown
                    // fraction, as a 4-unit band at the inner edge; 0.25 covers the first quarter.
                    double c1 = a0 + (a1 - a0) * cooldown;
                    glyphs.sector(cx, cy, r0 + 2.0F, r0 + 6.0F, a0, c1, withAlpha(RED, alpha), withAlpha(RED, alpha));
                }
            }
            double mid = (a0 + a1) * 0.5D;
            float gr = (r0 + r1) * 0.5F + grow * 0.5F;
            float gx = cx + (float) Math.cos(mid) * gr;
            float gy = cy + (float) Math.sin(mid) * gr;
            // Entries that are not toggles count as on, so miracles and abilities draw their glyph
            // in its lit form.
            boolean on = entry == -3 ? visionOn
                    : (entry == -4 ? flightOn
                    : (entry == -5 ? cloakOn
                    : (entry == -2 ? leapOn : true)));
            // Divine toggles brighten while on, so the wheel mirrors their state.
            int glyphColor;
            if (AwakeningGlyphs.divine(entry)) {
                glyphColor = withAlpha(on ? 0xDCE6FF : 0x7A82A0, alpha);
            } else if (heavenly) {
                // Heavenly glyphs turn white when hovered or current.
                glyphColor = withAlpha(isHovered || isCurrent ? 0xFFFFFF : 0xC8D4F8, alpha);
            } else if (toggle) {
                // Toggle glyphs follow their own on state.
                glyphColor = withAlpha(on ? 0x9FE6FF : 0x7A8A94, alpha);
            } else {
                glyphColor = withAlpha(isHovered ? 0xFFF4D0 : (isCurrent ? 0xFFD983 : 0xE0B060), alpha);
            }
            // An active divine toggle gets a blue strip in the same outer-edge position as the
            // current marker.
            if (AwakeningGlyphs.divine(entry) && on) {
                glyphs.sector(cx, cy, r1 - 4.0F + grow, r1 - 1.0F + grow, a0, a1, withAlpha(0x8FA8FF, alpha), withAlpha(0x8FA8FF, alpha)); // strip for an active toggle
            }
            glyphs.glyph(entry, gx, gy, isHovered ? glyphSize + 1.5F : glyphSize, glyphColor, on);
        }
    }

    // -- idle HUD ------------------------------------------------------

    private static void renderHud(GuiGraphics graphics, Font font, LocalPlayer player) {
        // The selected ability's icon beside the hotbar, labelled with the laser
        // key or the remaining cooldown.
        AwakeningAbility ability = selected(player);
        // The icon sits 38 units beyond the hotbar's right edge (91 units right of the centre) and
        // 12 units above the bottom of the screen.
        float cx = graphics.guiWidth() / 2.0F + 91.0F + 38.0F;
        float cy = graphics.guiHeight() - 12.0F;
        float r = 10.0F;
        float cooldown = cooldownFraction(ability.id());
        // The denial flash takes priority over the laser-active rim.
        boolean laserOn = player.getData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get());
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 200.0F);
        AwakeningGlyphs glyphs = new AwakeningGlyphs(
                graphics.bufferSource().getBuffer(RenderType.gui()), graphics.pose().last().pose());
        int rim = deniedFlash > 0 ? RED : (laserOn ? 0xFFFFF4D0 : GOLD);
        glyphs.disc(cx, cy, r, 0xC0201408, 0xC03A2A0E);
        glyphs.ring(cx, cy, r, r + 1.2F, rim, rim);
        // The icon dims while cooling down, under a recharge pie.
        glyphs.glyph(ability.id(), cx, cy, 6.5F, cooldown > 0.0F ? 0xFF8A7A60 : GOLD_SOFT, true);
        if (cooldown > 0.0F) {
            // The dark pie covers the same fraction as the cooldown arc on the wheel, so it
            // shrinks as the ability recharges.
            glyphs.pie(cx, cy, r, cooldown, 0x90000000);
        }
        graphics.flush();
        String key = AncientAwakeningClientEvents.DIVINE_LASER_KEY.getTranslatedKeyMessage().getString();
        // The label shows the seconds left while cooling down, and otherwise the laser key's
        // current binding in brackets.
        int seconds = cooldownSeconds(ability.id());
        Component label = seconds > 0
                ? Component.literal(seconds + "s")
                : Component.literal("[" + key + "]");
        graphics.drawString(font, label, (int) (cx + r + 4.0F), (int) (cy - 4.0F),
                seconds > 0 ? 0xFFB0A090 : GOLD_SOFT);
        graphics.pose().popPose();
    }

    /**
     * Placed at the same spot as the ability icon but in blue tones, and it shows no cooldown. The
     * rim and glyph brighten, and the rim thickens, while the active-miracle attachment equals
     * this miracle's id.
     */
    private static void renderMiracleHud(GuiGraphics graphics, Font font, LocalPlayer player, DivineMiracle miracle) {
        float cx = graphics.guiWidth() / 2.0F + 91.0F + 38.0F;
        float cy = graphics.guiHeight() - 12.0F;
        float r = 10.0F;
        boolean pouring = player.getData(ModAttachments.DIVINE_MIRACLE_ACTIVE.get()) == miracle.id();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 200.0F);
        AwakeningGlyphs glyphs = new AwakeningGlyphs(
                graphics.bufferSource().getBuffer(RenderType.gui()), graphics.pose().last().pose());
        int rim = pouring ? 0xFFFFF8E0 : 0xFF8FA8FF;
        glyphs.disc(cx, cy, r, 0xC0101838, 0xC022306A);
        glyphs.ring(cx, cy, r, r + (pouring ? 1.8F : 1.2F), rim, rim);
        glyphs.glyph(AwakeningGlyphs.miracleEntry(miracle.id()),
                cx, cy, 6.5F, pouring ? 0xFFFFF8E0 : 0xFFDCE6FF, true);
        graphics.flush();
        String key = AncientAwakeningClientEvents.DIVINE_LASER_KEY.getTranslatedKeyMessage().getString();
        graphics.drawString(font, Component.literal("[" + key + "]"), (int) (cx + r + 4.0F), (int) (cy - 4.0F), 0xFFDCE6FF);
        graphics.pose().popPose();
    }

    /**
     * Clamps alpha to 0..255 and replaces the top byte, discarding any alpha already in rgb;
     * withAlpha(GOLD, 128) gives 0x80E8B84A.
     */
    private static int withAlpha(int rgb, int alpha) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }
}
