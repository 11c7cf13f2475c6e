package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineChargedAttackEvents;
import com.welnorex.divinity.network.ChargedAttackPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fires the charged melee attack for weapons that have the ability.
 *
 * <p>Any fresh attack click that is not aimed at an entity is sent to the server as a charged
 * attack: a full-charge click sends a charged request, a partial-charge click that hits nothing
 * sends an uncharged one. The attack uses the direction the player is looking.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientChargedAttackEvents {
    /**
     * GLFW reports 1 for a press, 0 for a release and 2 for a key repeat, so held-key repeats
     * never add clicks.
     */
    private static final int GLFW_PRESS = 1;

    /** Clicks since the last client tick, consumed by {@link #onAttackInput}. */
    private static int freshClicks;

    private ClientChargedAttackEvents() {
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Clicks made while a screen is open don't count toward attacks.
        if (event.getAction() == GLFW_PRESS && minecraft.screen == null
                && minecraft.options.keyAttack.matchesMouse(event.getButton())) {
            freshClicks++;
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Attack bound to a keyboard key — same click accounting.
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getAction() == GLFW_PRESS && minecraft.screen == null
                && minecraft.options.keyAttack.matches(event.getKey(), event.getScanCode())) {
            freshClicks++;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        freshClicks = 0; // any click not consumed by an attack dispatch dies here
    }

    @SubscribeEvent
    public static void onAttackInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;

        // Only attacks caused by a real click this tick count, not repeated triggers from a held key.
        boolean fresh = freshClicks > 0;
        // Each trigger consumes one click, so two clicks in one tick allow two dispatches and a
        // third trigger gets none.
        if (fresh) freshClicks--;

        Minecraft minecraft = Minecraft.getInstance();
        // The click is consumed before this check, so it never carries over when there is no
        // player.
        if (!fresh || minecraft.player == null) return;
        // An active local forcefield suppresses the charged attack.
        if (ClientDivineKnockbackEvents.isForcefieldActiveLocally()) return;

        HitResult hitResult = minecraft.hitResult;
        if (hitResult != null && hitResult.getType() == HitResult.Type.ENTITY) return; // a real swing hits; not a miss
        if (!DivineChargedAttackEvents.hasChargedAttackAbility(minecraft.player, minecraft.player.getMainHandItem())) return;

        float yRot = minecraft.player.getYRot();
        float xRot = minecraft.player.getXRot();

        // Below 95% charge only a swing into air is sent; a partial click aimed at a block sends
        // nothing.
        if (minecraft.player.getAttackStrengthScale(0.5f) < 0.95f) {
            boolean miss = hitResult == null || hitResult.getType() == HitResult.Type.MISS;
            if (miss) {
                PacketDistributor.sendToServer(new ChargedAttackPayload(false, yRot, xRot));
            }
            return;
        }

        // Resetting locally means a second fresh click in the same tick reads as low charge and
        // cannot send another charged request.
        minecraft.player.resetAttackStrengthTicker();
        PacketDistributor.sendToServer(new ChargedAttackPayload(true, yRot, xRot));
    }
}
