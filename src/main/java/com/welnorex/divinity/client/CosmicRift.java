package com.welnorex.divinity.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.slf4j.Logger;

/**
 * The divine skin: a model rendered with rifts cut through it. A mask chooses where the
 * skin is rifted; the cosmos shader paints the night wings.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CosmicRift {
    /** The rift mask for players. */
    public static final ResourceLocation PLAYER_MASK =
        ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/rift/player_rift.png");
    /** The rift mask for endermen. */
    public static final ResourceLocation ENDERMAN_MASK =
        ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/rift/enderman_rift.png");
    /** The veins shown beneath a deity's skin. */
    public static final ResourceLocation DEITY_VEINS =
        ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/rift/player_veins_deity.png");
    /** The veins shown beneath the skin in the creativity channel. */
    public static final ResourceLocation CREATIVITY_VEINS =
        ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/rift/player_veins_creativity.png");

    /** Only the veins show, the skin vanishes. */
    public static final float VEINS_ONLY = 0.04F;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both fields stay null until registerShaders hands over a loaded instance, and a load failure
     * leaves them null; ready() and cosmosReady() read that null as "not loaded".
     */
    private static ShaderInstance skinShader;
    private static ShaderInstance cosmosShader;

    private CosmicRift() {
    }

    /**
     * Holder for the render types, so they are only built when first used. The shader
     * states read the shaders lazily, so they follow every reload.
     */
    private static final class Types {
        /**
         * The suppliers read the static fields at draw time. A reload that swaps in new shader
         * instances is therefore picked up without rebuilding any cached render type.
         */
        static final RenderStateShard.ShaderStateShard SKIN_SHADER =
            new RenderStateShard.ShaderStateShard(() -> skinShader);
        static final RenderStateShard.ShaderStateShard COSMOS_SHADER =
            new RenderStateShard.ShaderStateShard(() -> cosmosShader);

        /** One render type per (mask, skin) pair. */
        static final Map<List<ResourceLocation>, RenderType> SKINS = new HashMap<>();

        /**
         * Triangles in position-colour format, with a 4096 buffer. Culling is off so the wings
         * show from both sides, and colour and depth are both written.
         */
        static final RenderType COSMOS = ShaderPackFx.effect(RenderType.create(
            "divinity_divine_cosmos", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 4096, false, false,
            RenderType.CompositeState.builder()
                .setShaderState(COSMOS_SHADER)
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                .createCompositeState(false)));
    }

    /**
     * The render type the night wings are painted with, wrapped by {@code ShaderPackFx}
     * like the other effect render types.
     */
    static RenderType cosmos() {
        return Types.COSMOS;
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        // Cleared before loading, so a shader that fails on this reload is left null instead of
        // keeping the instance from the previous reload.
        skinShader = null;
        cosmosShader = null;
        // A missing shader is logged and left null rather than failing the reload.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("divinity", "rendertype_divine_skin"),
                DefaultVertexFormat.NEW_ENTITY), shader -> skinShader = shader);
        } catch (IOException e) {
            LOGGER.error("Divinity: the divine skin shader could not be loaded; skins are drawn without their rifts", e);
        }
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("divinity", "divine_cosmos"),
                DefaultVertexFormat.POSITION_COLOR), shader -> cosmosShader = shader);
        } catch (IOException e) {
            LOGGER.error("Divinity: the cosmos shader could not be loaded; the night wings fall back to ink", e);
        }
    }

    /**
     * The skin shader is loaded and is not asked to paint a shader pack's shadow pass.
     */
    public static boolean ready() {
        // True only while the skin shader is loaded, and, when a shader pack is in use, only
        // outside its shadow pass.
        return skinShader != null
            && (!DivineSkin.shaderPackInUse() || !ShaderPackOverlay.shadowPass());
    }

    /** Has the cosmos shader loaded. The wings stand as ink without it. */
    static boolean cosmosReady() {
        return cosmosShader != null;
    }

    /**
     * A render type, memoised per (rift mask, skin); the cache is emptied once it grows
     * past 256 entries.
     */
    public static RenderType skin(ResourceLocation mask, ResourceLocation skin) {
        // List.of rejects null elements, so a null mask or skin throws here before the cache is
        // touched.
        List<ResourceLocation> key = List.of(mask, skin);
        RenderType type = Types.SKINS.get(key);
        if (type != null) return type;

        // The size is checked only on a miss, before the insert, so the map holds at most 257
        // types. After a clear, every pair rebuilds its type on next use.
        if (Types.SKINS.size() > 256) Types.SKINS.clear();

        // This setup runs each time the type is drawn. The clear step is empty, so the bindings to
        // samplers 0 and 3 stay set afterwards.
        RenderStateShard.EmptyTextureStateShard textures = new RenderStateShard.EmptyTextureStateShard(() -> {
            // The skin goes to sampler 0, unfiltered.
            TextureManager manager = Minecraft.getInstance().getTextureManager();
            manager.getTexture(skin).setFilter(false, false);
            RenderSystem.setShaderTexture(0, skin);
            // The rift mask goes to sampler 3, unfiltered.
            manager.getTexture(mask).setFilter(false, false);
            RenderSystem.setShaderTexture(3, mask);
        }, () -> {
        }) {
            // The skin, not the mask, is reported as this state's texture.
            protected Optional<ResourceLocation> cutoutTexture() {
                return Optional.of(skin);
            }
        };
        // Crumbling and upload sorting are on. Sorting matters for the translucent blend, and
        // createCompositeState(true) allows an outline.
        type = ShaderPackFx.effect(RenderType.create("divinity_divine_skin", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, true, true,
            RenderType.CompositeState.builder()
                .setShaderState(Types.SKIN_SHADER)
                .setTextureState(textures)
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setCullState(RenderStateShard.NO_CULL)
                .setLightmapState(RenderStateShard.LIGHTMAP)
                .setOverlayState(RenderStateShard.OVERLAY)
                .createCompositeState(true)));
        Types.SKINS.put(key, type);
        return type;
    }

    /**
     * {@code opening} rides in the alpha channel: how open the rift is.
     */
    public static int color(float r, float g, float b, float opening) {
        // Each channel is clamped to 0..1 and then scaled and truncated. An opening of 0.5 gives
        // alpha 127, and VEINS_ONLY (0.04) gives 10.
        return FastColor.ARGB32.color(
            (int) (Mth.clamp(opening, 0.0F, 1.0F) * 255.0F),
            (int) (Mth.clamp(r, 0.0F, 1.0F) * 255.0F),
            (int) (Mth.clamp(g, 0.0F, 1.0F) * 255.0F),
            (int) (Mth.clamp(b, 0.0F, 1.0F) * 255.0F));
    }
}
