/*
 * Renders the eye mob through the vanilla mob pipeline plus two layers, then adds effect geometry
 * for its current attack. After the base model, Cosmos draws the model's void part with an
 * end-portal render type, and Glow draws an emissive texture that fades over 60 death ticks.
 * render then reads state, action and action age from the entity and draws aim lines, beams,
 * sigils, pillars and rings through PanoptesFx into one buffer. All positions are relative to the
 * entity origin under the current pose. Effects fade over 20 death ticks and are skipped in states
 * 0 and 5.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.DivinityRenderTypes;
import com.welnorex.divinity.client.PanoptesFx;
import com.welnorex.divinity.entity.PanoptesEyeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class PanoptesEyeRenderer extends MobRenderer<PanoptesEyeEntity, PanoptesEyeModel> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/panoptes_eye.png");
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/panoptes_eye_glow.png");

    private static final float HALF = 0.9F;

    public PanoptesEyeRenderer(EntityRendererProvider.Context context) {
        super(context, new PanoptesEyeModel(context.bakeLayer(PanoptesEyeModel.LAYER)), 0.0F);
        addLayer(new Cosmos(this));
        addLayer(new Glow(this));
    }

    @Override
    public ResourceLocation getTextureLocation(PanoptesEyeEntity entity) {
        return TEXTURE;
    }

    /**
     * Fixed facing; the body yaw is ignored.
     */
    @Override
    protected void setupRotations(PanoptesEyeEntity entity, PoseStack poseStack, float bob, float yBodyRot,
                                  float partialTick, float scale) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.translate(0.0F, -0.6010001F, 0.0F);
    }

    /**
     * Visibility depends only on the entity's own render-distance check and its culling box.
     */
    @Override
    public boolean shouldRender(PanoptesEyeEntity entity, Frustum frustum,
                                double cameraX, double cameraY, double cameraZ) {
        if (!entity.shouldRenderAtSqrDistance(entity.distanceToSqr(cameraX, cameraY, cameraZ))) {
            return false;
        }
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(PanoptesEyeEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        super.render(entity, entityYaw, partialTick, poseStack, buffers, light);

        if (entity.isInvisible()) {
            return;
        }

        // Linear fade over 20 death ticks; deathTime 10 with partialTick 0 gives 0.5.
        float fade = entity.deathTime > 0 ? Math.max(0.0F, 1.0F - (entity.deathTime + partialTick) / 20.0F) : 1.0F;
        if (fade <= 0.0F) {
            return;
        }

        // Positions are taken relative to the entity origin.
        Vec3 origin = entity.getPosition(partialTick);
        Vec3 centre = new Vec3(0.0, entity.getBbHeight() * 0.5, 0.0);
        // The gaze point is made origin-relative so it lives in the same space as the pose matrix.
        Vec3 end = entity.getGazePoint(partialTick).subtract(origin);
        Vec3 line = end.subtract(centre);
        double length = line.length();

        VertexConsumer consumer = buffers.getBuffer(PanoptesFx.LIGHT);
        Matrix4f pose = poseStack.last().pose();
        float time = entity.tickCount + partialTick;

        byte state = entity.getState();
        // Actions only apply in state 1.
        byte action = state == 1 ? entity.getAction() : (byte) 0;
        float age = entity.getActionAge(partialTick);
        // When the gaze point lies within 0.001 of the centre, the direction falls back to
        // straight down, so the scale never divides by near-zero.
        Vec3 dir = length > 1.0E-3 ? line.scale(1.0 / length) : new Vec3(0.0, -1.0, 0.0);
        // Beams and aim lines start 5.9 blocks out from the centre along the gaze.
        Vec3 from = centre.add(dir.scale(5.9));

        // States 0 and 5 draw no effects, even though an action may be set.
        if (state == 0 || state == 5) {
            return;
        }

        // The gaze must lie farther than 6.4 from the centre, beyond the 5.9 start. From age 1 to
        // 78 an aim line is drawn, settled from 60. From 78 to 91 a beam and an end disc appear:
        // full until 86, then falling linearly to 0 at 91, so age 88.5 gives 0.5.
        if (action == 1 && age > 1.0F && length > 6.4) {
            if (age < 78.0F) {
                boolean settled = age >= 60.0F;
                PanoptesFx.aim(consumer, pose, from, end, 0.10F, settled, time);
            } else if (age < 91.0F) {
                float duty = age <= 86.0F ? 1.0F
                        : 1.0F - (age - 86.0F) / 5.0F;
                PanoptesFx.beam(consumer, pose, from, end, 2.0F, duty * fade, time);
                PanoptesFx.disc(consumer, pose, end, 3.0F, 1.0F, 0.90F, 1.0F, 0.90F * duty * fade, time);
            }
        }

        List<Vec3> sigils = entity.getSigils();
        // Each sigil follows the same timeline. Up to age 68 it swells over 44 ticks, and its
        // radius grows from 1.28 to 3.2 between ticks 2 and 8. Once locked at 44, an aim line runs
        // from the centre to it. From 68 to 80 a pillar fades out linearly.
        if (action == 2 && age > 2.0F) {
            double ground = centre.y + 8.0;
            for (Vec3 world : sigils) {
                Vec3 s = world.subtract(origin);
                if (age < 68.0F) {
                    float swell = Mth.clamp(age / 44.0F, 0.0F, 1.0F);
                    float settle = Mth.clamp((age - 2.0F) / 6.0F, 0.0F, 1.0F);
                    boolean locked = age >= 44.0F;
                    PanoptesFx.sigil(consumer, pose, s, 3.2F * (0.4F + 0.6F * settle), swell, locked, time);
                    if (locked) {
                        Vec3 to = s.subtract(centre).normalize();
                        PanoptesFx.aim(consumer, pose, centre.add(to.scale(5.9)), s, 0.05F, true, time);
                    }
                } else if (age < 80.0F) {
                    float strike = 1.0F - (age - 68.0F) / 12.0F;
                    // The pillar reaches from the sigil up to 8 above the centre, and is never
                    // shorter than 4.
                    PanoptesFx.pillar(consumer, pose, s, 3.2F,
                            (float) Math.max(4.0, ground - s.y), strike * fade);
                }
            }
        }

        // Only the first sigil is used.
        if (action == 3 && !sigils.isEmpty() && age > 1.0F) {
            Vec3 s = sigils.get(0).subtract(origin);
            float wind = 70.0F;
            float crush = 82.0F;
            float radius = 7.0F;
            // During the 70-tick charge the sigil locks from 54. Three rings sit a third of a
            // cycle apart, each with a 25-tick period (0.04 per tick). Each shrinks from 18 toward
            // 7 while its alpha rises with f, so it brightens as it closes in.
            if (age < wind) {
                float charge = Mth.clamp(age / wind, 0.0F, 1.0F);
                PanoptesFx.sigil(consumer, pose, s, radius, charge, age >= 54.0F, time);
                float k = ((time * 0.04F) % 1.0F);
                for (int i = 0; i < 3; i++) {
                    float f = (k + i / 3.0F) % 1.0F;
                    float r = radius + (18.0F - radius) * (1.0F - f);
                    PanoptesFx.ring(consumer, pose, s, r - 0.12F, r, 0.7F, 0.45F, 1.0F, 0.35F * f * fade, 0.0F);
                }
            } else if (age < crush) {
                // collapse goes from 1 to 0 over ticks 70 to 82 while the ring widens from 7 to
                // 16; age 76 gives collapse 0.5 and r 11.5. The pillar stops 5.9 below the centre
                // and is never shorter than 4.
                float collapse = 1.0F - (age - wind) / (crush - wind);
                PanoptesFx.pillar(consumer, pose, s, radius,
                        (float) Math.max(4.0, centre.y - 5.9 - s.y), collapse * fade);
                float r = radius + (1.0F - collapse) * 9.0F;
                PanoptesFx.ring(consumer, pose, s, r - 0.6F, r, 1.0F, 0.9F, 1.0F, 0.8F * collapse * fade, 0.0F);
            }
        }
    }

    @Override
    protected float getFlipDegrees(PanoptesEyeEntity entity) {
        return 0.0F;
    }

    /**
     * Draws the model's void part with the end-portal render type.
     */
    private static final class Cosmos extends RenderLayer<PanoptesEyeEntity, PanoptesEyeModel> {

        Cosmos(RenderLayerParent<PanoptesEyeEntity, PanoptesEyeModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffers, int light,
                           PanoptesEyeEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.isInvisible()) {
                return;
            }
            getParentModel().renderVoid(poseStack, buffers.getBuffer(DivinityRenderTypes.endPortal()),
                    light, OverlayTexture.NO_OVERLAY);
        }
    }

    private static final class Glow extends RenderLayer<PanoptesEyeEntity, PanoptesEyeModel> {

        Glow(RenderLayerParent<PanoptesEyeEntity, PanoptesEyeModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffers, int light,
                           PanoptesEyeEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.isInvisible()) {
                return;
            }
            // The glow fades three times slower than the effects, over 60 death ticks.
            float fade = entity.deathTime > 0 ? Math.max(0.0F, 1.0F - (entity.deathTime + partialTick) / 60.0F) : 1.0F;
            int a = (int) (255.0F * fade);
            // The same value fills alpha and each colour channel, so fading dims colour as well as
            // opacity.
            int color = (a << 24) | (a << 16) | (a << 8) | a;
            getParentModel().renderToBuffer(poseStack,
                    buffers.getBuffer(DivinityRenderTypes.eyes(GLOW)),
                    15728640, OverlayTexture.NO_OVERLAY, color);
        }
    }
}
