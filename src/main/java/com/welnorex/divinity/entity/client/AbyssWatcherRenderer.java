/*
 * Draws the watcher mob with an elite or normal texture, then a cosmos layer drawn with the end
 * portal effect and a glowing layer. After the model is drawn, render() adds the judgement effects
 * and, inside a window of the tendril animation, a swaying ribbon from the model's left hand to
 * the tethered entity. hand() reads the parts' current pose, so it relies on super.render having
 * posed the model first. All extra geometry is built relative to the entity's own position, which
 * is where the pose stack handed to render() is placed.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.DivinityRenderTypes;
import com.welnorex.divinity.client.PanoptesFx;
import com.welnorex.divinity.entity.AbyssWatcherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AbyssWatcherRenderer extends MobRenderer<AbyssWatcherEntity, AbyssWatcherModel> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/abyss_watcher.png");
    private static final ResourceLocation ELITE =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/abyss_watcher_elite.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/abyss_watcher_glow.png");
    private static final ResourceLocation ELITE_GLOW =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/abyss_watcher_elite_glow.png");

    /**
     * Tendril animation times, in seconds, between which the ribbon is drawn.
     */
    private static final float THREAD_FROM = 0.39999998f;
    private static final float THREAD_TO = 0.9f;

    public AbyssWatcherRenderer(EntityRendererProvider.Context context) {
        super(context, new AbyssWatcherModel(context.bakeLayer(AbyssWatcherModel.LAYER)), 0.6f);
        addLayer(new Cosmos(this));
        addLayer(new Glow(this));
    }

    @Override
    public ResourceLocation getTextureLocation(AbyssWatcherEntity entity) {
        return entity.isElite() ? ELITE : TEXTURE;
    }

    /**
     * Keeps the body from tipping sideways during the death animation.
     */
    @Override
    protected float getFlipDegrees(AbyssWatcherEntity entity) {
        return 0f;
    }

    @Override
    public void render(AbyssWatcherEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        super.render(entity, entityYaw, partialTick, poseStack, buffers, light);
        // The judgement effects are skipped while dying or invisible, as the ribbon is.
        if (!entity.isDeadOrDying() && !entity.isInvisible()) {
            judgements(entity, partialTick, poseStack, buffers);
        }

        Entity held = entity.getTethered();
        if (held == null || entity.isDeadOrDying() || entity.isInvisible() || !entity.tendrilState.isStarted()) {
            return;
        }
        // Accumulated time is in milliseconds; dividing by 1000 gives seconds.
        float age = entity.tendrilState.getAccumulatedTime() / 1000f;
        if (age < THREAD_FROM || age > THREAD_TO) {
            return;
        }

        // grow stretches the ribbon from hand to target over the 0.1 s after THREAD_FROM; fade
        // narrows it over the last 0.15 s before THREAD_TO. At 0.45 s grow is 0.5; at 0.8 s fade
        // is about 0.67.
        float grow = Mth.clamp((age - THREAD_FROM) / 0.1f, 0f, 1f);
        float fade = Mth.clamp((THREAD_TO - age) / 0.15f, 0f, 1f);

        Vec3 origin = entity.getPosition(partialTick);
        Vec3 from = hand(entity, partialTick);
        // Aims at 60% of the target's height, made relative to the watcher's position like the
        // hand point.
        Vec3 targetAt = held.getPosition(partialTick).add(0, held.getBbHeight() * 0.6, 0).subtract(origin);
        Vec3 to = from.add(targetAt.subtract(from).scale(grow));
        VertexConsumer consumer = buffers.getBuffer(DivinityRenderTypes.endPortal());
        thread(poseStack, consumer, from, to, 0.09f * entity.getScale() * fade, entity.tickCount + partialTick);
    }

    /** Draws the judgement effects: the sigil charging and then the pillar, or the aim
     *  line and then the beam with its disc where it lands. */
    private static void judgements(AbyssWatcherEntity entity, float partialTick, PoseStack poseStack,
                                   MultiBufferSource buffers) {
        // Ages are in ticks plus partial tick. Judgement 1 draws from tick 2 to 78: the sigil
        // appears over ticks 2 to 8, growing from 40% to full size, its charge fills by tick 42,
        // and from tick 60 a cone drops from 40 blocks above toward 6 above it; ticks 66 to 78
        // show the pillar fading out.
        float time = entity.tickCount + partialTick;
        Vec3 origin = entity.getPosition(partialTick);
        Matrix4f pose = poseStack.last().pose();
        byte judgement = entity.getJudgement();
        float age = entity.getJudgementAge(partialTick);

        if (judgement == 1 && age > 2 && age < 78) {
            Vec3 at = entity.getSigil().subtract(origin);
            VertexConsumer consumer = buffers.getBuffer(PanoptesFx.LIGHT);
            if (age < 66) {
                float charge = Mth.clamp(age / 42f, 0f, 1f);
                float appear = Mth.clamp((age - 2) / 6f, 0f, 1f);
                PanoptesFx.sigil(consumer, pose, at, 3.2f * (0.4f + 0.6f * appear), charge,
                        age >= 42, time);
                if (age >= 60) {
                    // At age 63 gather is 0.5, so the cone's lower end sits 23 blocks above the
                    // sigil.
                    float gather = (age - 60) / 6f;
                    PanoptesFx.cone(consumer, pose, at.add(0, 40, 0), at.add(0, 40 - 34.0 * gather, 0),
                            0.4f, 0.25f, 1f, 0.95f, 1f, 0f, 0.7f * gather);
                }
            } else {
                float fade = 1f - (age - 66) / 12f;
                PanoptesFx.pillar(consumer, pose, at, 3.2f, 40f, fade);
            }
        }

        // Judgement 2 runs from tick 2 to 60: an aim line from eye height until tick 50, flagged
        // from tick 34, then the beam, full until tick 56 and fading to nothing over the last 4
        // ticks, with a disc just below the end point.
        if (judgement == 2 && age > 2 && age < 60) {
            Vec3 eye = new Vec3(0, entity.getEyeHeight(), 0);
            Vec3 end = entity.getAim().subtract(origin);
            VertexConsumer consumer = buffers.getBuffer(PanoptesFx.LIGHT);
            if (age < 50) {
                PanoptesFx.aim(consumer, pose, eye, end, 0.03f * entity.getScale(), age >= 34, time);
            } else {
                float fade = age <= 56 ? 1f : 1f - (age - 56) / 4f;
                PanoptesFx.beam(consumer, pose, eye, end, 0.5f, fade, time);
                PanoptesFx.disc(consumer, pose, end.subtract(0, 0.06, 0), 1.2f, 1f, 0.9f, 1f, 0.8f * fade, time);
            }
        }
    }

    /** The left hand's position relative to the entity, walked through the model's
     *  part chain in its current pose. */
    private Vec3 hand(AbyssWatcherEntity entity, float partialTick) {
        // Rebuilds the transform the living-entity renderer applies before drawing the model:
        // scale, body yaw turned by 180°, the flip of x and y and the shift down. The part names
        // must match existing children in the model hierarchy.
        PoseStack m = new PoseStack();
        float s = entity.getScale();
        m.scale(s, s, s);
        m.mulPose(Axis.YP.rotationDegrees(180f - Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot)));
        m.scale(-1f, -1f, 1f);
        m.translate(0, -1.501f, 0);
        ModelPart part = model.root();
        for (String name : new String[]{"watcher", "body", "chest", "arm_l", "forearm_l", "hand_l"}) {
            part = part.getChild(name);
            part.translateAndRotate(m);
        }
        // A point a quarter block along the hand part's own y axis from its pivot.
        Vector3f p = m.last().pose().transformPosition(0f, 0.25f, 0f, new Vector3f());
        return new Vec3(p.x, p.y, p.z);
    }

    /** A ribbon between two points, two crossed quads per segment so it reads from every
     *  angle, swaying over time. */
    private static void thread(PoseStack poseStack, VertexConsumer consumer, Vec3 from, Vec3 to, float width,
                               float time) {
        Vec3 line = to.subtract(from);
        double length = line.length();
        // Too short a span or too thin a ribbon draws nothing; this also keeps the next line from
        // dividing by zero.
        if (length < 0.001 || width <= 0.001f) {
            return;
        }
        Vec3 dir = line.scale(1.0 / length);
        // For a vertical line the cross product with world up is zero, so the x axis is used as
        // the side.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 0.0001) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        Vec3 up = side.cross(dir).normalize();
        // About two segments per block, at least four; a 3-block line gets 6.
        int segments = Math.max(4, (int) (length * 2));
        Matrix4f pose = poseStack.last().pose();
        Vec3 prev = from;
        for (int i = 1; i <= segments; i++) {
            double t = i / (double) segments;
            // sin(tπ) holds the sway at zero at both ends and 0.18 at most in the middle, so the
            // ribbon stays attached to hand and target.
            double sway = Math.sin(t * Math.PI) * 0.18;
            Vec3 next = from.add(line.scale(t))
                    .add(side.scale(Math.sin(t * 9.0 + time * 0.7) * sway))
                    .add(up.scale(Math.cos(t * 7.0 + time * 0.9) * sway));
            // Width tapers linearly from full at the hand to half at the far end; w0 and w1 are
            // the widths at this segment's two ends.
            float w0 = width * (float) (1.0 - 0.5 * ((i - 1) / (double) segments));
            float w1 = width * (float) (1.0 - 0.5 * t);
            quad(consumer, pose, prev, next, side, w0, w1);
            quad(consumer, pose, prev, next, up, w0, w1);
            prev = next;
        }
    }

    /**
     * Emits the quad twice, the second time with reversed winding, so it shows from both sides
     * even with back-face culling.
     */
    private static void quad(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 across, float wa, float wb) {
        Vec3 a0 = a.add(across.scale(-wa));
        Vec3 a1 = a.add(across.scale(wa));
        Vec3 b0 = b.add(across.scale(-wb));
        Vec3 b1 = b.add(across.scale(wb));
        vertex(consumer, pose, a0);
        vertex(consumer, pose, a1);
        vertex(consumer, pose, b1);
        vertex(consumer, pose, b0);
        vertex(consumer, pose, b0);
        vertex(consumer, pose, b1);
        vertex(consumer, pose, a1);
        vertex(consumer, pose, a0);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 p) {
        // Only a position is written for each vertex.
        consumer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z);
    }

    /** The cosmos inside the robe, drawn with the end portal effect. */
    private static final class Cosmos extends RenderLayer<AbyssWatcherEntity, AbyssWatcherModel> {
        Cosmos(RenderLayerParent<AbyssWatcherEntity, AbyssWatcherModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffers, int light, AbyssWatcherEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            if (entity.isInvisible()) {
                return;
            }
            getParentModel().renderVoid(poseStack, buffers.getBuffer(DivinityRenderTypes.endPortal()), light,
                    OverlayTexture.NO_OVERLAY);
        }
    }

    /** The glowing layer, fading out over the death animation and skipped for illusions. */
    private static final class Glow extends RenderLayer<AbyssWatcherEntity, AbyssWatcherModel> {
        Glow(RenderLayerParent<AbyssWatcherEntity, AbyssWatcherModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffers, int light, AbyssWatcherEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            if (entity.isInvisible() || entity.isIllusion()) {
                return;
            }
            // Over the first 40 ticks of death the glow fades to nothing; at deathTime 10 with no
            // partial tick, fade is 0.75.
            float fade = entity.deathTime > 0
                    ? Math.max(0f, 1f - (entity.deathTime + partialTick) / 40f) : 1f;
            int a = (int) (255 * fade);
            // The same byte goes into all four ARGB channels, so colour and alpha dim together;
            // fade 0.75 gives a = 191 and colour 0xBFBFBFBF.
            int color = a << 24 | a << 16 | a << 8 | a;
            VertexConsumer consumer = buffers.getBuffer(
                    DivinityRenderTypes.eyes(entity.isElite() ? ELITE_GLOW : GLOW));
            getParentModel().renderToBuffer(poseStack, consumer, 0xF00000, OverlayTexture.NO_OVERLAY, color);
        }
    }
}
