/*
 * Runs the client side of a knockback weapon ability as a small state machine kept in static
 * fields. Key and mouse events set freshUse on a new press of the use key while no screen is open.
 * onRightClickItem consumes that flag and sends a start payload for charging (when sneaking) or
 * for the forcefield, recording the choice in localMode. onClientTick sends a stop payload and
 * resets localMode when a screen opens, the held item loses the ability, the player sneaks during
 * the forcefield, dies, or releases the use key. onAttackInput blocks attacks while the forcefield
 * is active.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineKnockbackEvents;
import com.welnorex.divinity.network.KnockbackChargeStartPayload;
import com.welnorex.divinity.network.KnockbackForcefieldStartPayload;
import com.welnorex.divinity.network.KnockbackStopPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientDivineKnockbackEvents {
    /**
     * These mode values live only in localMode; the start and stop payloads are sent as fixed
     * instances and carry no mode byte.
     */
    private static final byte MODE_OFF = 0;
    private static final byte MODE_FORCEFIELD = 1;
    private static final byte MODE_CHARGING = 2;

    /**
     * The use-key state from the previous tick, used to detect the tick on which the key is
     * released.
     */
    private static boolean previousUseDown;

    /** Set by a fresh press of the use key; cleared once consumed or when the key is released. */
    private static boolean freshUse;

    /** Client-side copy of the knockback mode this client started. */
    private static byte localMode = MODE_OFF;

    private ClientDivineKnockbackEvents() {
    }

    /**
     * True only from sending the forcefield start until the next stop payload or reset.
     */
    public static boolean isForcefieldActiveLocally() {
        return localMode == MODE_FORCEFIELD;
    }

    /** Attacks are suppressed while the forcefield is active. */
    @SubscribeEvent
    public static void onAttackInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isAttack() && localMode == MODE_FORCEFIELD) {
            // Turning off the swing as well as cancelling means the blocked attack shows no hand
            // animation.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Only a fresh press of the use key, not one already held, may start the ability.
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Presses made while a screen is open do not count as fresh.
        if (event.getAction() == GLFW.GLFW_PRESS
                && minecraft.screen == null
                && minecraft.options.keyUse.matchesMouse(event.getButton())) {
            freshUse = true;
        }
    }

    /**
     * The keyboard counterpart, for when the use key is bound to a key instead of a mouse button.
     */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getAction() == GLFW.GLFW_PRESS
                && minecraft.screen == null
                && minecraft.options.keyUse.matches(event.getKey(), event.getScanCode())) {
            freshUse = true;
        }
    }

    /**
     * On a fresh main-hand use with a knockback-ability weapon, starts charging when sneaking and the
     * forcefield otherwise.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Starts only on the client, with the main hand, for the local player, with no screen
        // open, no mode active, an unused fresh press and the use key still held.
        if (!event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND
                || event.getEntity() != minecraft.player || minecraft.screen != null
                || localMode != MODE_OFF || !freshUse || !minecraft.options.keyUse.isDown()) {
            return;
        }
        // Cleared before the weapon check, so one press starts at most one activation, and a press
        // spent on an item without the ability cannot start one later.
        freshUse = false;

        ItemStack stack = minecraft.player.getMainHandItem();
        if (DivineKnockbackEvents.getKnockbackAbilityLevel(minecraft.player, stack) <= 0) return;

        // Sneaking selects charging; otherwise the forcefield starts.
        if (minecraft.player.isShiftKeyDown()) {
            PacketDistributor.sendToServer(KnockbackChargeStartPayload.INSTANCE);
            localMode = MODE_CHARGING;
        } else {
            PacketDistributor.sendToServer(KnockbackForcefieldStartPayload.INSTANCE);
            localMode = MODE_FORCEFIELD;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or level, all state is reset directly and no stop payload is sent.
        if (minecraft.player == null || minecraft.level == null) {
            previousUseDown = false;
            freshUse = false;
            localMode = MODE_OFF;
            return;
        }

        ItemStack stack = minecraft.player.getMainHandItem();
        boolean useDown = minecraft.options.keyUse.isDown();

        // Opening a screen stops the ability.
        if (minecraft.screen != null && localMode != MODE_OFF) {
            PacketDistributor.sendToServer(KnockbackStopPayload.INSTANCE);
            localMode = MODE_OFF;
        }

        if (localMode != MODE_OFF) {
            boolean weaponLost =
                    DivineKnockbackEvents.getKnockbackAbilityLevel(minecraft.player, stack) <= 0;
            // Only the forcefield ends on sneaking, because sneaking is how charging starts.
            boolean sneakedOut = localMode == MODE_FORCEFIELD && minecraft.player.isShiftKeyDown();
            if (weaponLost || sneakedOut || !minecraft.player.isAlive()) {
                PacketDistributor.sendToServer(KnockbackStopPayload.INSTANCE);
                localMode = MODE_OFF;
            }
        }

        // Releasing the use key stops the ability.
        if (!useDown && previousUseDown && localMode != MODE_OFF) {
            PacketDistributor.sendToServer(KnockbackStopPayload.INSTANCE);
            localMode = MODE_OFF;
        }

        previousUseDown = useDown;
        // A press that was never consumed by a right-click expires once the key is up.
        if (!useDown) freshUse = false;
    }
}
