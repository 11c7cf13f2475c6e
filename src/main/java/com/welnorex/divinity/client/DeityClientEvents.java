package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionAnnouncer;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.Twilight;
import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * What ascension changes on the client beyond the skin: a mark before the name tag,
 * clear sight under water and in lava, and no water or fire overlay for deities.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class DeityClientEvents {
    private DeityClientEvents() {
    }

    /**
     * Ticks the ascension formation and the divine form layer once per client tick.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The level is passed on even while it is null, for example on the title screen.
        AscensionFormation.tick(minecraft.level);
        DivineFormLayer.tick();
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        AscensionStage stage = AscensionState.getStage(player);

        if (stage == AscensionStage.MORTAL) return;

        // A true deity during Twilight is marked dark grey instead of in its stage colour.
        ChatFormatting colour = stage == AscensionStage.TRUE_DEITY && Twilight.isActive(player)
            ? ChatFormatting.DARK_GRAY
            : AscensionAnnouncer.colour(stage);
        // The appended name inherits this colour wherever it sets none of its own.
        event.setContent(Component.literal("✦ ")
            .withStyle(colour)
            .append(event.getContent()));
    }

    /**
     * A deity sees clearly under water and in lava.
     */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || !AscensionState.isDeity(minecraft.player)) return;

        FogType type = event.getType();
        // Only water and lava fog is lifted; any other fog stays
        if (type != FogType.WATER && type != FogType.LAVA) return;

        // The fog is pushed out to the renderer's far depth. The event must be cancelled for these
        // values to replace the vanilla ones.
        event.setNearPlaneDistance(0f);
        event.setFarPlaneDistance(minecraft.gameRenderer.getDepthFar());
        event.setFogShape(FogShape.CYLINDER);
        event.setCanceled(true);
    }

    /**
     * Vanilla paints the water and fire overlays over the camera; a deity is spared them.
     */
    @SubscribeEvent
    public static void onScreenOverlay(RenderBlockScreenEffectEvent event) {
        if (!AscensionState.isDeity(event.getPlayer())) return;

        // Any other overlay type still draws for a deity.
        if (event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.WATER
            || event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.FIRE) {
            event.setCanceled(true);
        }
    }
}
