// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    /**
     * Each shard built by plain does nothing on setup or clear here, unlike the game, whose shards
     * set blending, depth testing, culling and similar render state.
     */
    public static final RenderStateShard NO_TRANSPARENCY = plain("no_transparency");
    public static final RenderStateShard ADDITIVE_TRANSPARENCY = plain("additive_transparency");
    public static final RenderStateShard LIGHTNING_TRANSPARENCY = plain("lightning_transparency");
    public static final RenderStateShard GLINT_TRANSPARENCY = plain("glint_transparency");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = plain("translucent_transparency");

    /**
     * Every shader shard here wraps a supplier of null and ignores it, unlike the game, which
     * binds the named shader program.
     */
    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_LIGHTNING_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_GLINT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_GLINT_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_GLINT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER = new ShaderStateShard(() -> null);
    public static final ShaderStateShard RENDERTYPE_ARMOR_ENTITY_GLINT_SHADER = new ShaderStateShard(() -> null);

    public static final RenderStateShard LEQUAL_DEPTH_TEST = plain("lequal_depth_test");
    public static final RenderStateShard EQUAL_DEPTH_TEST = plain("equal_depth_test");
    public static final RenderStateShard GREATER_DEPTH_TEST = plain("greater_depth_test");

    public static final RenderStateShard CULL = plain("cull");
    public static final RenderStateShard NO_CULL = plain("no_cull");

    public static final RenderStateShard LIGHTMAP = plain("lightmap");
    public static final RenderStateShard NO_LIGHTMAP = plain("no_lightmap");

    public static final RenderStateShard OVERLAY = plain("overlay");
    public static final RenderStateShard NO_OVERLAY = plain("no_overlay");

    public static final RenderStateShard VIEW_OFFSET_Z_LAYERING = plain("view_offset_z_layering");

    public static final RenderStateShard ITEM_ENTITY_TARGET = plain("item_entity_target");
    public static final RenderStateShard WEATHER_TARGET = plain("weather_target");

    public static final RenderStateShard COLOR_DEPTH_WRITE = plain("color_depth_write");
    public static final RenderStateShard COLOR_WRITE = plain("color_write");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    private static RenderStateShard plain(String name) {
        return new RenderStateShard(name, () -> {}, () -> {}) {};
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            this(() -> {}, () -> {});
        }

        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        /**
         * blur and mipmap are ignored and nothing is bound on setup, unlike the game, which binds
         * the texture with those filter settings.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            this.texture = texture;
        }

        @Override
        protected Optional<ResourceLocation> cutoutTexture() {
            return Optional.ofNullable(texture);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> {}, () -> {});
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }
}
