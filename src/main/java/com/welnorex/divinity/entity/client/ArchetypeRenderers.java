/*
 * Client-side rendering for the five archetype mobs. Static helpers build each kind's model layer
 * and texture locations, pack ARGB tints, and cache one additive, unlit glow render type per
 * texture. ArchetypeRenderer fills the shared model's pose from the entity before the vanilla mob
 * render runs. That render applies the extra body tilt in setupRotations, draws the glow and halo
 * layers, and finally calls the renderSpecial hook. Because one model instance serves every entity
 * of a kind, the pose is valid only during that entity's render call. Subclasses supply the model,
 * shadow radius and kind, plus their own effects: creeper swelling, spider beams and the enderman
 * ghost.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.ShaderPackFx;
import com.welnorex.divinity.entity.archetype.Archetype;
import com.welnorex.divinity.entity.archetype.ArchetypeAct;
import com.welnorex.divinity.entity.archetype.ArchetypeAnim;
import com.welnorex.divinity.entity.archetype.ArchetypeCreeper;
import com.welnorex.divinity.entity.archetype.ArchetypeEnderman;
import com.welnorex.divinity.entity.archetype.ArchetypeKind;
import com.welnorex.divinity.entity.archetype.ArchetypeSkeleton;
import com.welnorex.divinity.entity.archetype.ArchetypeSpider;
import com.welnorex.divinity.entity.archetype.ArchetypeZombie;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renderers for the archetypes: a shared base renderer with glow and halo
 * layers, plus one subclass per archetype kind.
 */
public final class ArchetypeRenderers {

    /**
     * Each location is namespace divinity, path archetype_ plus the kind's id, with layer name
     * main. The subclass constructors pass these to bakeLayer, so they must match the locations
     * the layer definitions are registered under.
     */
    public static final ModelLayerLocation ZOMBIE_LAYER = layer(ArchetypeKind.ZOMBIE);
    public static final ModelLayerLocation SKELETON_LAYER = layer(ArchetypeKind.SKELETON);
    public static final ModelLayerLocation CREEPER_LAYER = layer(ArchetypeKind.CREEPER);
    public static final ModelLayerLocation SPIDER_LAYER = layer(ArchetypeKind.SPIDER);
    public static final ModelLayerLocation ENDERMAN_LAYER = layer(ArchetypeKind.ENDERMAN);

    /** Full block and sky light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private ArchetypeRenderers() {
    }

    private static ModelLayerLocation layer(ArchetypeKind kind) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
                "divinity", "archetype_" + kind.id()), "main");
    }

    /**
     * The base skin is textures/entity/archetype/<id>.png, used for the cutout model, the halo's
     * solid pass and the translucent ghost.
     */
    static ResourceLocation texture(ArchetypeKind kind) {
        return ResourceLocation.fromNamespaceAndPath("divinity",
                "textures/entity/archetype/" + kind.id() + ".png");
    }

    /**
     * This is the sibling of texture() with a _glow suffix, feeding every additive pass: the glow
     * layer, the halo light pass, beams and the ghost glow.
     */
    static ResourceLocation glow(ArchetypeKind kind) {
        return ResourceLocation.fromNamespaceAndPath("divinity",
                "textures/entity/archetype/" + kind.id() + "_glow.png");
    }

    /** Opaque gold tint scaled by {@code intensity}. */
    static int gold(float intensity) {
        // The intensity is clamped to 0..1 and scales each channel while alpha stays 255. Under
        // additive blending a darker tint draws fainter. For example, 0.5 gives RGB (127, 111,
        // 75), and 2.0 clamps to the full (255, 222, 150).
        float i = Mth.clamp(intensity, 0.0f, 1.0f);
        return FastColor.ARGB32.color(255, (int) (255 * i), (int) (222 * i), (int) (150 * i));
    }

    /** Pale gold ghost colour, alpha-faded by {@code fade}. */
    public static int ghostColor(float fade) {
        // Only alpha carries the fade, capped at 150 so the ghost is never fully opaque. Fade 1
        // gives alpha 150, and fade 0.5 gives 75.
        int alpha = (int) (150 * Mth.clamp(fade, 0.0f, 1.0f));
        return FastColor.ARGB32.color(alpha, 255, 226, 158);
    }

    /** Opaque grey of the given brightness. */
    static int grey(float intensity) {
        // The brightness is clamped before scaling, so 0.5 gives (127, 127, 127) and anything
        // above 1 gives white.
        int v = (int) (255 * Mth.clamp(intensity, 0.0f, 1.0f));
        return FastColor.ARGB32.color(255, v, v, v);
    }

    /** Cached eyes-style render types (additive, unlit, no cull), one per texture. */
    private static final Map<ResourceLocation, RenderType> GLOW_TYPES = new HashMap<>();

    /**
     * Types are built lazily and kept for the life of the map, so every caller passing the same
     * texture shares one instance. The render type uses the entity vertex format, quads, a
     * 1536-byte buffer, no crumbling and sorting on upload. It also uses the eyes shader, additive
     * blending, colour-only writes so depth is left untouched, and no face culling. The built type
     * is passed through ShaderPackFx.overlay before it is cached.
     */
    static RenderType glowType(ResourceLocation texture) {
        return GLOW_TYPES.computeIfAbsent(texture, t -> ShaderPackFx.overlay(RenderType.create(
                "divinity_archetype_glow",
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(RenderStateShard.ADDITIVE_TRANSPARENCY)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false))));
    }

    /**
     * Full-bright glow pass, plus a second grey pass while the pose flares.
     */
    public static final class GlowLayer<T extends Mob, M extends EntityModel<T> & ArchetypeModel>
            extends RenderLayer<T, M> {
        /**
         * This is resolved once in the constructor through the shared cache rather than on every
         * frame.
         */
        private final RenderType renderType;

        public GlowLayer(RenderLayerParent<T, M> parent, ResourceLocation texture) {
            super(parent);
            this.renderType = glowType(texture);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // The whole parent model is drawn again into the additive buffer at full brightness,
            // so the glow ignores world light. This pass uses the model's default colour.
            M model = getParentModel();
            VertexConsumer out = buffers.getBuffer(renderType);
            model.renderToBuffer(poseStack, out, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            // The flare is read from the pose that ArchetypeRenderer.render filled for this entity
            // just before the layers run. A flare of 0.02 or less skips the extra pass. A flare of
            // 0.5 adds a grey of 0.45, about 114 per channel, on top of the first pass.
            float flare = ((ArchetypeModel) model).pose().flare;
            if (flare > 0.02f) {
                model.renderToBuffer(poseStack, out, FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        grey(flare * 0.9f));
            }
        }
    }

    /**
     * Draws the model's halo parts twice: once solid (cutout) and once
     * with the glow texture.
     */
    public static final class HaloLayer<T extends Mob, M extends EntityModel<T> & ArchetypeModel>
            extends RenderLayer<T, M> {
        /**
         * The solid field holds the base texture with alpha cutout and no culling. The light field
         * holds the cached additive type for the glow texture.
         */
        private final RenderType solid;
        private final RenderType light;

        public HaloLayer(RenderLayerParent<T, M> parent, ResourceLocation texture,
                         ResourceLocation glow) {
            super(parent);
            this.solid = RenderType.entityCutoutNoCull(texture);
            this.light = glowType(glow);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                           T entity, float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // Both passes use full brightness and a white tint, so the halo looks the same in any
            // light. The solid pass goes first, and the additive glow is laid over the same halo
            // geometry.
            M model = getParentModel();
            ((ArchetypeModel) model).renderHalo(poseStack, buffers.getBuffer(solid),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            ((ArchetypeModel) model).renderHalo(poseStack, buffers.getBuffer(light),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }

    /**
     * Base archetype renderer: fills the model pose each frame, adds the glow
     * and halo layers, applies the body tilt and draws per-archetype
     * {@link #renderSpecial} effects.
     */
    public static abstract class ArchetypeRenderer<T extends Mob, M extends EntityModel<T> & ArchetypeModel>
            extends MobRenderer<T, M> {
        /**
         * The kind selects the textures and is passed to bodyTilt so the pose can tilt each kind
         * differently.
         */
        protected final ArchetypeKind kind;
        private final ResourceLocation texture;
        private final RenderType glowType;
        private final RenderType ghostType;

        /**
         * The glow layer and halo layer are added first. Layers a subclass adds after calling
         * super, such as the skeleton's held item, therefore render after them.
         */
        protected ArchetypeRenderer(EntityRendererProvider.Context context, M model,
                                    float shadow, ArchetypeKind kind) {
            super(context, model, shadow);
            this.kind = kind;
            this.texture = ArchetypeRenderers.texture(kind);
            this.glowType = ArchetypeRenderers.glowType(ArchetypeRenderers.glow(kind));
            // Translucent so the ghost can be alpha-faded.
            this.ghostType = RenderType.entityTranslucent(texture);
            this.addLayer(new GlowLayer<>(this, ArchetypeRenderers.glow(kind)));
            this.addLayer(new HaloLayer<>(this, texture, ArchetypeRenderers.glow(kind)));
        }

        @Override
        public ResourceLocation getTextureLocation(T entity) {
            return this.texture;
        }

        /**
         * The pose must be filled before super.render, because setupRotations, both layers and
         * renderSpecial all read it from the shared model. renderSpecial runs after super.render
         * has popped its own transforms, so the pose stack origin there is the entity's
         * interpolated position.
         */
        @Override
        public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                           MultiBufferSource buffers, int packedLight) {
            ArchetypePose pose = this.model.pose();
            pose.fill(entity, partialTick);
            super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
            this.renderSpecial(entity, pose, partialTick, poseStack, buffers);
        }

        /**
         * The tilt is applied after the vanilla yaw, death and flip rotations, so it acts in the
         * body's already-rotated frame. It turns about the pivot the model reports.
         */
        @Override
        protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot,
                                      float partialTick, float scale) {
            super.setupRotations(entity, poseStack, bob, yBodyRot, partialTick, scale);
            ArchetypePose.tilt(poseStack, this.model.pose().bodyTilt(this.kind),
                    this.model.tiltPivotY(), this.model.tiltPivotZ());
        }

        /**
         * This is a no-op hook by default. Zombie, skeleton and creeper keep this default, while
         * spider and enderman override it.
         */
        protected void renderSpecial(T entity, ArchetypePose pose, float partialTick,
                                     PoseStack poseStack, MultiBufferSource buffers) {
        }

        /** A gold beam between two world points. */
        protected void beam(T entity, float partialTick, PoseStack poseStack,
                            MultiBufferSource buffers, Vec3 from, Vec3 to,
                            float width, float intensity) {
            // The endpoints are rebased to the entity's interpolated position,
            // which is the origin of the pose stack here.
            Vec3 at = entity.getPosition(partialTick);
            // Converting to entity-relative floats keeps the vertices small. For example, an
            // entity at (10, 64, 10) and a target at (12, 65, 10) give b = (2, 1, 0). The beam
            // uses this renderer's additive glow type, tinted gold(intensity).
            Vector3f a = from.subtract(at).toVector3f();
            Vector3f b = to.subtract(at).toVector3f();
            ArchetypeLight.beam(poseStack, buffers.getBuffer(glowType), a, b, width,
                    gold(intensity), FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }

        /**
         * Draws the model as a faded ghost at the animation's ghost position
         * and yaw.
         */
        protected void renderGhost(T entity, ArchetypeAnim anim, float partialTick,
                                   PoseStack poseStack, MultiBufferSource buffers) {
            // Returning early at zero or negative fade skips both passes and the push and pop of
            // the pose stack.
            float fade = anim.ghostFade(partialTick);
            if (fade <= 0.0f) {
                return;
            }
            Vec3 at = entity.getPosition(partialTick);
            Vector3f ghost = anim.ghost();
            poseStack.pushPose();
            // Same kind of body transform the live body gets: scale, yaw,
            // model flip and the model's vertical offset.
            poseStack.translate(ghost.x - at.x, ghost.y - at.y, ghost.z - at.z);
            float scale = entity.getScale();
            poseStack.scale(scale, scale, scale);
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - anim.ghostYaw()));
            // The flip and the -1.501 lift come after the yaw, mirroring the living-entity
            // transform, so the model's inverted coordinates stand upright on the ghost point.
            poseStack.scale(-1.0f, -1.0f, 1.0f);
            poseStack.translate(0.0f, -1.501f, 0.0f);

            // Regalia is hidden for the ghost and shown again afterwards,
            // since the model is shared by every entity of the archetype.
            ((ArchetypeModel) this.model).showRegalia(false);
            // This is the faded base pass in translucent mode, followed by an additive gold pass
            // of the same strength. For example, a fade of 0.5 gives alpha 75 and gold(0.5).
            this.model.renderToBuffer(poseStack, buffers.getBuffer(ghostType),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, ghostColor(fade));
            this.model.renderToBuffer(poseStack, buffers.getBuffer(glowType),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, gold(fade));
            ((ArchetypeModel) this.model).showRegalia(true);
            // Popping the pose undoes the ghost transform before the caller continues.
            poseStack.popPose();
        }
    }

    /** Zombie — no effects of its own. */
    public static final class ZombieArchetypeRenderer
            extends ArchetypeRenderer<ArchetypeZombie, ArchetypeHumanoidModel<ArchetypeZombie>> {
        /**
         * The zombie uses a 0.5 shadow radius and the humanoid model baked from ZOMBIE_LAYER.
         */
        public ZombieArchetypeRenderer(EntityRendererProvider.Context context) {
            super(context, new ArchetypeHumanoidModel<>(
                    context.bakeLayer(ArchetypeRenderers.ZOMBIE_LAYER), ArchetypeKind.ZOMBIE),
                    0.5f, ArchetypeKind.ZOMBIE);
        }
    }

    /** Skeleton — renders its held item. */
    public static final class SkeletonArchetypeRenderer
            extends ArchetypeRenderer<ArchetypeSkeleton, ArchetypeHumanoidModel<ArchetypeSkeleton>> {
        public SkeletonArchetypeRenderer(EntityRendererProvider.Context context) {
            super(context, new ArchetypeHumanoidModel<>(
                    context.bakeLayer(ArchetypeRenderers.SKELETON_LAYER), ArchetypeKind.SKELETON),
                    0.5f, ArchetypeKind.SKELETON);
            // Adding this layer after the base constructor makes the held item draw after the glow
            // and halo passes.
            this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        }
    }

    /** Creeper — swells and flashes like the vanilla creeper. */
    public static final class CreeperArchetypeRenderer
            extends ArchetypeRenderer<ArchetypeCreeper, ArchetypeCreeperModel<ArchetypeCreeper>> {
        public CreeperArchetypeRenderer(EntityRendererProvider.Context context) {
            super(context, new ArchetypeCreeperModel<>(
                    context.bakeLayer(ArchetypeRenderers.CREEPER_LAYER)), 0.5f, ArchetypeKind.CREEPER);
        }

        // Same swell ramp as the vanilla creeper renderer.
        @Override
        protected void scale(ArchetypeCreeper entity, PoseStack poseStack, float partialTick) {
            // The flicker is taken from the unclamped swell, and the swell is then clamped and
            // raised to the fourth power. At f = 1, the flicker is about 0.995, which gives about
            // 1.393 horizontally and 1.106 vertically. Dividing y by the flicker stretches the
            // body vertically while it squeezes horizontally.
            float f = entity.getSwelling(partialTick);
            float flicker = 1.0f + Mth.sin(f * 100.0f) * f * 0.01f;
            f = Mth.clamp(f, 0.0f, 1.0f);
            f *= f;
            f *= f;
            float xz = (1.0f + f * 0.4f) * flicker;
            float y = (1.0f + f * 0.1f) / flicker;
            poseStack.scale(xz, y, xz);
        }

        @Override
        protected float getWhiteOverlayProgress(ArchetypeCreeper entity, float partialTick) {
            // The tenths of the swell alternate the flash, with the cast truncating toward zero.
            // For example, f = 0.15 gives 1, which is odd, so the result is 0.5. A value of f =
            // 0.25 gives 2, so there is no flash. A value of f = 0.75 gives 7, so the result is
            // 0.75.
            float f = entity.getSwelling(partialTick);
            return (int) (f * 10.0f) % 2 == 0 ? 0.0f : Mth.clamp(f, 0.5f, 1.0f);
        }
    }

    /** Spider — beams from its mouth toward its mark or tethered target. */
    public static final class SpiderArchetypeRenderer
            extends ArchetypeRenderer<ArchetypeSpider, ArchetypeSpiderModel<ArchetypeSpider>> {
        public SpiderArchetypeRenderer(EntityRendererProvider.Context context) {
            super(context, new ArchetypeSpiderModel<>(
                    context.bakeLayer(ArchetypeRenderers.SPIDER_LAYER)), 0.8f, ArchetypeKind.SPIDER);
        }

        @Override
        protected float getFlipDegrees(ArchetypeSpider entity) {
            // The death roll turns the spider a full 180 degrees onto its back instead of the
            // default 90.
            return 180.0f;
        }

        @Override
        protected void renderSpecial(ArchetypeSpider entity, ArchetypePose pose, float partialTick,
                                     PoseStack poseStack, MultiBufferSource buffers) {
            // The mouth is in world space, like the mark, and beam() later rebases both to the
            // entity.
            Vec3 mouth = mouth(entity, pose, partialTick);
            Vector3f mark = entity.archetypeMark();
            Vec3 aim = new Vec3(mark);
            switch (pose.phase) {
                // Arrow cases do not fall through, so each phase draws at most one beam.
                case ArchetypeAct.STRIKE -> {
                    // A beam toward the mark, growing with the phase time up to 16 blocks.
                    Vec3 dir = aim.subtract(mouth);
                    // A mark within 0.01 blocks of the mouth is skipped, so normalize() never sees
                    // a near-zero vector. The reach is 1.4 at phaseTime 0 and 15.4 at 10, and it
                    // is held at 16 from about 10.43 onward.
                    if (dir.lengthSqr() > 1.0e-4) {
                        double reach = Math.min(16.0, 1.4 * (pose.phaseTime + 1.0f));
                        beam(entity, partialTick, poseStack, buffers, mouth,
                                mouth.add(dir.normalize().scale(reach)), 0.035f, 1.0f);
                    }
                }
                case ArchetypeAct.TETHER -> {
                    // A shimmering beam to the middle of the tethered entity.
                    Entity held = entity.tethered();
                    // A missing tethered entity simply draws nothing for this frame.
                    if (held != null) {
                        Vec3 to = held.getPosition(partialTick)
                                .add(0.0, held.getBbHeight() * 0.55, 0.0);
                        // The beam's intensity swings between 0.5 and 1.0, with one cycle about
                        // every 7 age units.
                        float shimmer = 0.75f + 0.25f * Mth.sin(pose.age * 0.9f);
                        beam(entity, partialTick, poseStack, buffers, mouth, to, 0.035f, shimmer);
                    }
                }
                // Every other phase draws no beam.
                default -> { }
            }
        }

        private static Vec3 mouth(ArchetypeSpider entity, ArchetypePose pose, float partialTick) {
            // rotLerp interpolates across the ±180 wrap. A pitch of 0 keeps the look vector
            // horizontal and of unit length.
            float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
            Vec3 look = Vec3.directionFromRotation(0.0f, yaw);
            double s = entity.getScale();
            // Front of the head, shifted by how far the body is tilted back.
            double rear = Math.max(0.0f, -pose.bodyTilt(ArchetypeKind.SPIDER)) / 24.0;
            return entity.getPosition(partialTick).add(look.scale((0.75 - 0.12 * rear) * s))
                    .add(0.0, (0.45 + 0.45 * rear) * s, 0.0);
        }
    }

    /**
     * Enderman — jitters while creepy and draws the ghost while the
     * animation has one.
     */
    public static final class EndermanArchetypeRenderer
            extends ArchetypeRenderer<ArchetypeEnderman, ArchetypeHumanoidModel<ArchetypeEnderman>> {
        public EndermanArchetypeRenderer(EntityRendererProvider.Context context) {
            super(context, new ArchetypeHumanoidModel<>(
                    context.bakeLayer(ArchetypeRenderers.ENDERMAN_LAYER), ArchetypeKind.ENDERMAN),
                    0.5f, ArchetypeKind.ENDERMAN);
        }

        // Small random jitter while creepy.
        @Override
        public Vec3 getRenderOffset(ArchetypeEnderman entity, float partialTick) {
            // A fresh Gaussian offset with a spread of 0.02 is drawn on x and z each frame from
            // the entity's random, and y stays fixed.
            if (entity.isCreepy()) {
                return new Vec3(entity.getRandom().nextGaussian() * 0.02, 0.0,
                        entity.getRandom().nextGaussian() * 0.02);
            }
            return super.getRenderOffset(entity, partialTick);
        }

        @Override
        protected void renderSpecial(ArchetypeEnderman entity, ArchetypePose pose, float partialTick,
                                     PoseStack poseStack, MultiBufferSource buffers) {
            // hasGhost decides whether the ghost is attempted at all, and renderGhost then skips
            // it if its fade has dropped to zero.
            ArchetypeAnim anim = ((Archetype) entity).archetypeAnim();
            if (anim.hasGhost()) {
                renderGhost(entity, anim, partialTick, poseStack, buffers);
            }
        }
    }
}
