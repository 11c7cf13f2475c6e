// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // The composite state is ignored and setup and clear do nothing, unlike the game, which
        // applies every shard of the state around each draw.
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {}) {};
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    /**
     * Each call builds a new instance here; the game memoizes these types per texture.
     */
    private static RenderType entity(String name, ResourceLocation texture) {
        return create(name + ":" + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true,
            false, CompositeState.builder().createCompositeState(true));
    }

    private static RenderType of(String name, VertexFormat format, VertexFormat.Mode mode) {
        return create(name, format, mode, 1536, false, false, CompositeState.builder().createCompositeState(false));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return entity("entity_solid", texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return entity("item_entity_translucent_cull", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture);
    }

    /**
     * Vertex format differs: the game's text type uses position, colour, texture and lightmap.
     */
    public static RenderType text(ResourceLocation texture) {
        return of("text:" + texture, DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS);
    }

    /**
     * u and v are ignored here; the game offsets texture coordinates by them.
     */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return entity("energy_swirl", texture);
    }

    public static RenderType translucent() {
        return of("translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType gui() {
        return of("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    /**
     * The game's lines format also carries normals.
     */
    public static RenderType lines() {
        return of("lines", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.LINES);
    }

    /**
     * The game draws leashes as triangle strips with a lightmap in the format, not as plain
     * coloured quads.
     */
    public static RenderType leash() {
        return of("leash", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType lightning() {
        return of("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType debugQuads() {
        return of("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType dragonRays() {
        return of("dragon_rays", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES);
    }

    public static RenderType dragonRaysDepth() {
        return of("dragon_rays_depth", DefaultVertexFormat.POSITION, VertexFormat.Mode.TRIANGLES);
    }

    public static RenderType endPortal() {
        return of("end_portal", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS);
    }

    public static RenderType glint() {
        return of("glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType glintTranslucent() {
        return of("glint_translucent", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityGlint() {
        return of("entity_glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityGlintDirect() {
        return of("entity_glint_direct", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType armorEntityGlint() {
        return of("armor_entity_glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /**
     * Draws nothing here; the game uploads and renders the mesh.
     */
    public void draw(MeshData mesh) {
    }

    public static final class CompositeState {
        private CompositeState() {
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            /**
             * Every setter here ignores its shard, so no built state differs from another.
             */
            public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setDepthTestState(RenderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setCullState(RenderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setLightmapState(RenderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setOverlayState(RenderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setLayeringState(RenderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setOutputState(RenderStateShard state) {
                return this;
            }

            public CompositeStateBuilder setTexturingState(TexturingStateShard state) {
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard state) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
