/*
 * Registers the client side of the colossi on the mod event bus: a renderer for each
 * colossus-related entity type, the ancient venom fluid's textures, tint, fog and translucent
 * layer, and a reload listener that resets ColossusSkins. Each handler runs once at its own
 * lifecycle event.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModFluids;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Vector3f;

/**
 * Registers the renderers for the colossi and their summons.
 *
 * Also sets up the client side of the Ancient Venom fluid (textures, fog and
 * render layer) and resets baked skins on resource reload.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ColossusClientSetup {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private ColossusClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.ROTTEN_COLOSSUS.get(), RottenColossusRenderer::new);
        // Carrier, launch and fling entities get NoopRenderer, so they exist in the world but draw
        // nothing.
        event.registerEntityRenderer(ModEntities.COLOSSUS_CARRIER.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.COLOSSUS_TENDON.get(), ColossusTendonRenderer::new);
        event.registerEntityRenderer(ModEntities.SKELETON_COLOSSUS.get(), SkeletonColossusRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIDER_COLOSSUS.get(), SpiderColossusRenderer::new);
        event.registerEntityRenderer(ModEntities.CREEPER_COLOSSUS.get(), CreeperColossusRenderer::new);
        event.registerEntityRenderer(ModEntities.ENDER_COLOSSUS.get(), EnderColossusRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIDER_EGG_SAC.get(), SpiderEggSacRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIDER_VENOM.get(), SpiderVenomRenderer::new);
        event.registerEntityRenderer(ModEntities.PRIMED_ANCIENT_TNT.get(), AncientTntRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIDER_SILK.get(), SpiderSilkRenderer::new);
        event.registerEntityRenderer(ModEntities.COLOSSUS_ARROW.get(), ColossusArrowRenderer::new);
        event.registerEntityRenderer(ModEntities.COLOSSUS_HARPOON.get(), ColossusHarpoonRenderer::new);
        event.registerEntityRenderer(ModEntities.COLOSSUS_LAUNCH.get(), NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.COLOSSUS_FLING.get(), NoopRenderer::new);
    }

    // ---- The Venom: still, flowing and overlay textures, untinted ----

    private static final ResourceLocation VENOM_STILL =
            ResourceLocation.fromNamespaceAndPath("divinity", "block/ancient_venom_still");
    private static final ResourceLocation VENOM_FLOW =
            ResourceLocation.fromNamespaceAndPath("divinity", "block/ancient_venom_flow");
    private static final ResourceLocation VENOM_OVERLAY =
            ResourceLocation.fromNamespaceAndPath("divinity", "block/ancient_venom_overlay");

    /**
     * Opaque white in ARGB, so tinting leaves the venom textures' own colours unchanged.
     */
    private static final int VENOM_TINT = 0xFFFFFFFF;

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The anonymous extension is bound to ANCIENT_VENOM_TYPE by the second argument of
        // registerFluidType.
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public int getTintColor() {
                return VENOM_TINT;
            }

            @Override
            public ResourceLocation getStillTexture() {
                return VENOM_STILL;
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return VENOM_FLOW;
            }

            @Override
            public ResourceLocation getOverlayTexture() {
                return VENOM_OVERLAY;
            }

            /** Green fog under the surface. */
            @Override
            public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level,
                                           int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
                // Ignores the incoming fog colour and returns a fresh vector each call.
                return new Vector3f(0.36F, 0.86F, 0.10F);
            }

            /** Thick fog, ending three blocks out; spectators are left alone. */
            @Override
            public void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance,
                                        float partialTick, float nearDistance, float farDistance, FogShape shape) {
                // Spectators keep the default fog, so they can see through the venom.
                if (camera.getEntity() instanceof Player p && p.isSpectator()) {
                    return;
                }
                // Fog runs from the camera to 3 blocks out, which hides almost everything beyond.
                RenderSystem.setShaderFogStart(0.0F);
                RenderSystem.setShaderFogEnd(3.0F);
            }
        }, ModFluids.ANCIENT_VENOM_TYPE.get());
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the render-layer calls to the main thread, since the setup event
        // itself may run in parallel.
        event.enqueueWork(() -> {
            // both the still and the flowing venom render translucent
            ItemBlockRenderTypes.setRenderLayer(ModFluids.ANCIENT_VENOM.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(ModFluids.ANCIENT_VENOM_FLOWING.get(), RenderType.translucent());
        });
    }

    /**
     * Registers the listener once at startup; it then runs on every client resource reload.
     */
    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // drop the baked skins whenever resources reload
        event.registerReloadListener((ResourceManagerReloadListener) manager -> ColossusSkins.reset());
    }
}
