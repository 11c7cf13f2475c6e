/*
 * Registers client-side rendering for the Ancient Heart and its blood fluid: the block entity
 * renderer, the two standalone models it draws, the bubble particle's sprite provider, and a fluid
 * extension that supplies textures and underwater fog. Each handler runs on the mod event bus on
 * the physical client only. The renderer fetches BASE and GLOW by location, so the registration
 * here is what makes those models available to it.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModFluids;
import com.welnorex.divinity.registry.ModParticles;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Vector3f;

/**
 * Client-side registration for the Ancient Heart: the renderer, its extra
 * models, the blood fluid's tint / textures / underwater fog and the bubble
 * particle.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AncientHeartClientSetup {

    private static final ResourceLocation BLOOD_STILL =
            ResourceLocation.fromNamespaceAndPath("divinity", "block/ancient_blood_still");
    private static final ResourceLocation BLOOD_FLOW =
            ResourceLocation.fromNamespaceAndPath("divinity", "block/ancient_blood_flow");
    private static final ResourceLocation BLOOD_OVERLAY =
            ResourceLocation.fromNamespaceAndPath("divinity", "block/ancient_blood_overlay");

    /**
     * Opaque white in ARGB, so the still, flowing and overlay textures keep their own colours
     * rather than being tinted.
     */
    private static final int BLOOD_TINT = 0xFFFFFFFF;
    /**
     * Red, green and blue in the 0..1 range.
     */
    private static final Vector3f BLOOD_FOG = new Vector3f(0.20F, 0.03F, 0.05F);
    /**
     * Distance in blocks at which the submerged fog becomes fully opaque.
     */
    private static final float BLOOD_SEEN = 2.5F;

    private AncientHeartClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference fits because the renderer takes the provider context.
        event.registerBlockEntityRenderer(ModBlockEntities.ANCIENT_HEART.get(), AncientHeartRenderer::new);
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Standalone models are only baked if they are registered here; without this, the
        // renderer's lookups would not find them.
        event.register(AncientHeartRenderer.BASE);
        event.register(AncientHeartRenderer.GLOW);
    }

    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // The provider receives the sprite set that the game loads for this particle type.
        event.registerSpriteSet(ModParticles.ANCIENT_BLOOD_BUBBLE.get(), AncientBloodBubbleParticle.Provider::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // One extension covers every block and bucket that uses ANCIENT_BLOOD_TYPE, which is named
        // as the second argument below.
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public int getTintColor() {
                return BLOOD_TINT;
            }

            @Override
            public ResourceLocation getStillTexture() {
                return BLOOD_STILL;
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return BLOOD_FLOW;
            }

            @Override
            public ResourceLocation getOverlayTexture() {
                return BLOOD_OVERLAY;
            }

            // Deep red fog while submerged.
            @Override
            public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                           float darkenWorldAmount, Vector3f fluidFogColor) {
                // Returns a fresh copy on every call, so changes made to the returned vector
                // cannot alter the shared constant. The incoming fluidFogColor is ignored.
                return new Vector3f(BLOOD_FOG);
            }

            // Thick fog right in front of the eye; spectators are exempt.
            @Override
            public void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance,
                                        float partialTick, float nearDistance, float farDistance, FogShape shape) {
                // Returning early leaves the fog distances already set for this frame, so
                // spectators see ordinary fog. Camera entities that are not players still get the
                // thick fog.
                if (camera.getEntity() instanceof Player player && player.isSpectator()) {
                    return;
                }
                // The fog mode and the given distances are ignored, so both fog modes use 0 to 2.5
                // blocks.
                RenderSystem.setShaderFogStart(0.0F);
                RenderSystem.setShaderFogEnd(BLOOD_SEEN);
            }
        }, ModFluids.ANCIENT_BLOOD_TYPE.get());
    }
}
