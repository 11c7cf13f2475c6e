package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineRespirationEvents;
import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Fluid rendering for Divine Respiration: while the camera player wears a helmet with the
 * enchantment, water and lava fog is pushed out to the render distance, and the water screen
 * overlay is removed.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientDivineRespirationEvents {

    /** One chunk, the minimum fog start and the width of the fog band. */
    private static final float ONE_CHUNK = 16.0F;

    private ClientDivineRespirationEvents() {}

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        FogType type = event.getType();
        if (type != FogType.WATER && type != FogType.LAVA) return;

        // Keyed to the camera entity, so while spectating another player that player's helmet
        // decides.
        Player player = getCameraPlayer(event.getCamera().getEntity());
        if (player == null || DivineRespirationEvents.getHelmetLevel(player) <= 0) return;

        Minecraft minecraft = Minecraft.getInstance();
        // E.g. an effective render distance of 12 gives 192 blocks with fog closing at 208. The
        // max keeps the start at least one chunk out.
        float renderBoundary = Math.max(ONE_CHUNK, minecraft.options.getEffectiveRenderDistance() * ONE_CHUNK);

        // Fog starts at the render boundary and closes over one more chunk.
        event.setNearPlaneDistance(renderBoundary);
        event.setFarPlaneDistance(renderBoundary + ONE_CHUNK);
        event.setFogShape(FogShape.CYLINDER);
        // NeoForge applies the altered fog distances and shape only when this event is canceled.
        event.setCanceled(true);
    }

    /**
     * Removes the water overlay vanilla draws when the eyeline sits in water.
     */
    @SubscribeEvent
    public static void onScreenEffect(RenderBlockScreenEffectEvent event) {
        if (event.getOverlayType() != RenderBlockScreenEffectEvent.OverlayType.WATER) return;
        Player player = event.getPlayer();
        // Uses the event's player rather than the camera entity.
        if (DivineRespirationEvents.getHelmetLevel(player) <= 0) return;

        event.setCanceled(true);
    }

    private static Player getCameraPlayer(Entity cameraEntity) {
        return cameraEntity instanceof Player player ? player : null;
    }
}
