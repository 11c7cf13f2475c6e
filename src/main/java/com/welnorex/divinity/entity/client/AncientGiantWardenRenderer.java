/*
 * Draws the Ancient Warden at seven times the vanilla warden size, with its own model and a heart
 * light layer. setupRotations replaces the vanilla rotation. After the yaw turn it sinks, shifts
 * and leans the giant from the weighted client pose and from its death progress, with tremble
 * jitter on top. A separate total, getClientSink plus the same death curve, hides the body once
 * sunk past 22.9 and shrinks the shadow. HeartLightLayer draws a pulsing glow and spiral arms
 * inside the chest, sized by the ribcage opening the model stored in this frame's setupAnim.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientWardenPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.WardenModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WardenRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.monster.warden.Warden;

public final class AncientGiantWardenRenderer extends WardenRenderer {
    /**
     * This pose is passed to getClientPose in setupRotations and is a separate instance from the
     * one the model holds.
     */
    private final AncientWardenPose pose = new AncientWardenPose();

    public AncientGiantWardenRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Swapping in this model lets setupAnim apply the giant overlays and gives HeartLightLayer
        // a lastRibs value to read.
        this.model = new AncientGiantWardenModel(context.bakeLayer(ModelLayers.WARDEN));
        this.shadowRadius = 4.0F;
        this.addLayer(new HeartLightLayer(this));
    }

    @Override
    protected void scale(Warden entity, PoseStack poseStack, float partialTickTime) {
        float scale = 7.0F;
        poseStack.scale(scale, scale, scale);
    }

    @Override
    public void render(Warden entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Sunk this far the body is out of sight; skip rendering it at all.
        if (entity instanceof com.welnorex.divinity.entity.AncientGiantWardenEntity giant
                && totalSink(giant, partialTicks) >= 22.9F) {
            // The 22.9 cutoff sits just under the full death sink of 23.5; from the death curve
            // alone, 23.5 times f squared passes it once f is about 0.99, near deathTime 49.
            return;
        }
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    protected float getShadowRadius(Warden entity) {
        if (entity instanceof com.welnorex.divinity.entity.AncientGiantWardenEntity giant) {
            // Partial tick 0 makes the shadow follow the sink as of the last tick. A sink of 3
            // halves the radius, and past 6 the shadow is gone.
            float sink = totalSink(giant, 0.0F);
            if (sink > 6.0F) return 0.0F;
            return super.getShadowRadius(entity) * (1.0F - sink / 6.0F);
        }
        return super.getShadowRadius(entity);
    }

    /** Total downward sink: the pose sink plus the death sink. */
    private float totalSink(com.welnorex.divinity.entity.AncientGiantWardenEntity giant, float partialTick) {
        // The death term repeats the formula in setupRotations, so the two must change together or
        // the hide cutoff and the drawn sink drift apart.
        float sink = giant.getClientSink(partialTick);
        if (giant.deathTime > 0) {
            // f climbs from 0 to 1 over 50 ticks of deathTime, and the sink grows with its square:
            // at deathTime 25, f is 0.5 and the sink is 5.875.
            float f = net.minecraft.util.Mth.clamp((giant.deathTime + partialTick) / 50.0F, 0.0F, 1.0F);
            sink += 23.5F * f * f;
        }
        return sink;
    }

    @Override
    protected void setupRotations(Warden entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick, float scale) {
        // super is not called, so a warden that is not the giant gets only this yaw turn.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));

        if (entity instanceof com.welnorex.divinity.entity.AncientGiantWardenEntity giant) {
            float lean = 0.0F;
            float sink = 0.0F;
            float shift = 0.0F;
            AncientWardenPose current = giant.getClientPose(partialTick, pose);
            if (current != null) {
                // Each pose term is multiplied by the pose weight, so a weight of 0 leaves lean,
                // sink and shift at zero.
                float w = current.weight;
                lean += w * current.lean;
                sink += w * current.sink;
                shift += w * current.shift;
                float shiver = w * current.tremble;
                if (shiver > 0.0F) {
                    float time = entity.tickCount + partialTick;
                    sink += shiver * 0.06F * net.minecraft.util.Mth.sin(time * 2.9F);
                    poseStack.translate(
                            shiver * 0.08F * net.minecraft.util.Mth.sin(time * 3.7F),
                            0.0F,
                            shiver * 0.06F * net.minecraft.util.Mth.cos(time * 4.3F));
                }
            }
            if (entity.deathTime > 0) {
                float f = net.minecraft.util.Mth.clamp((entity.deathTime + partialTick) / 50.0F, 0.0F, 1.0F);
                sink += 23.5F * f * f;
                // Lean grows with the square root of f, so it leads the sink: at f 0.25 the lean
                // is 12 degrees while the sink is only about 1.47.
                lean += 24.0F * net.minecraft.util.Mth.sqrt(f);
                // death-throes tremble
                float time = entity.tickCount + partialTick;
                poseStack.translate(
                        0.12F * net.minecraft.util.Mth.sin(time * 3.1F),
                        0.0F,
                        0.1F * net.minecraft.util.Mth.cos(time * 2.7F));
            }
            // This translate comes after the yaw, so shift moves along the body's own facing axis
            // rather than a world axis.
            poseStack.translate(0.0F, -sink, -shift);
            if (lean != 0.0F) {
                // Translating to hip, rotating and translating back tilts the body around y =
                // 5.6875 instead of the origin.
                float hip = 5.6875F;
                poseStack.translate(0.0F, hip, 0.0F);
                poseStack.mulPose(Axis.XP.rotationDegrees(-lean));
                poseStack.translate(0.0F, -hip, 0.0F);
            }
            return;
        }
    }

    // ---- cinematic layer: the open ribcage radiating light ----

    private static final class HeartLightLayer extends RenderLayer<Warden, WardenModel<Warden>> {
        private HeartLightLayer(net.minecraft.client.renderer.entity.RenderLayerParent<Warden, WardenModel<Warden>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Warden entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // The layer skips ordinary wardens, invisible ones, and any parent model other than
            // AncientGiantWardenModel, since the glow depends on its lastRibs.
            if (!(entity instanceof com.welnorex.divinity.entity.AncientGiantWardenEntity) || entity.isInvisible()
                    || !(getParentModel() instanceof AncientGiantWardenModel model)) {
                return;
            }
            float open = model.lastRibs();
            // Openings under 0.03 draw nothing.
            if (open < 0.03F) return;

            // The push and pop keep the chest transform from leaking into later layers.
            poseStack.pushPose();
            model.translateToChest(poseStack);
            org.joml.Matrix4f matrix = poseStack.last().pose();
            VertexConsumer glow = buffer.getBuffer(com.welnorex.divinity.client.DivinityRenderTypes.rays());
            // pulse runs from 0.85 to 1. k scales every alpha: an opening of 0.2 gives 0.28 times
            // pulse, and openings from about 0.71 up give the full pulse.
            float pulse = 0.85F + 0.15F * net.minecraft.util.Mth.sin(ageInTicks * 0.9F);
            float k = net.minecraft.util.Mth.clamp(open * 1.4F, 0.0F, 1.0F) * pulse;

            // soft outer halo + bright core
            disc(glow, matrix, 0.0F, 0.0F, -0.02F, 0.36F * net.minecraft.util.Mth.sqrt(open), 0.0F, 0.8F, 0.9F, 0.75F * k);
            // The halo radius grows with the square root of the opening, reaching 0.18 at 0.25,
            // while the core stays at 0.16. Each layer uses its own z so no two share a plane.
            disc(glow, matrix, 0.0F, 0.0F, -0.04F, 0.16F, 0.7F, 1.0F, 1.0F, 0.9F * k);

            // slowly rotating spiral arms of light
            float spin = ageInTicks * 0.12F;
            // Three arms sit 120 degrees apart, each made of six triangles that step 0.05 outward
            // and 0.45 radians around. Alpha drops from 0.6k at i 0 to 0.1k at i 5.
            for (int arm = 0; arm < 3; arm++) {
                float a0 = spin + arm * net.minecraft.util.Mth.TAU / 3.0F;
                for (int i = 0; i < 6; i++) {
                    float r0 = 0.04F + i * 0.05F;
                    float r1 = r0 + 0.05F;
                    float t0 = a0 + i * 0.45F;
                    float t1 = t0 + 0.45F;
                    float alpha = 0.6F * k * (1.0F - i / 6.0F);
                    tri(glow, matrix, net.minecraft.util.Mth.cos(t0) * r0, net.minecraft.util.Mth.sin(t0) * r0, -0.05F,
                            net.minecraft.util.Mth.cos(t1) * r1, net.minecraft.util.Mth.sin(t1) * r1, -0.05F,
                            net.minecraft.util.Mth.cos(t1 + 0.25F) * r1 * 0.8F, net.minecraft.util.Mth.sin(t1 + 0.25F) * r1 * 0.8F, -0.05F,
                            0.6F, 1.0F, 1.0F, alpha);
                }
            }
            poseStack.popPose();
        }

        private static void disc(VertexConsumer consumer, org.joml.Matrix4f matrix, float x, float y, float z, float radius,
                                 float r, float g, float b, float a) {
            // Builds a fan of 20 triangles, each three consecutive vertices. The center carries
            // alpha a and the rim vertices 0, so the disc fades toward its edge.
            int segments = 20;
            for (int i = 0; i < segments; i++) {
                float a0 = net.minecraft.util.Mth.TAU * i / segments;
                float a1 = net.minecraft.util.Mth.TAU * (i + 1) / segments;
                consumer.addVertex(matrix, x, y, z).setColor(r, g, b, a);
                consumer.addVertex(matrix, x + net.minecraft.util.Mth.cos(a0) * radius, y + net.minecraft.util.Mth.sin(a0) * radius, z).setColor(r, g, b, 0.0F);
                consumer.addVertex(matrix, x + net.minecraft.util.Mth.cos(a1) * radius, y + net.minecraft.util.Mth.sin(a1) * radius, z).setColor(r, g, b, 0.0F);
                // back-facing twin, so the disc shows from either side
                consumer.addVertex(matrix, x, y, z).setColor(r, g, b, a);
                consumer.addVertex(matrix, x + net.minecraft.util.Mth.cos(a1) * radius, y + net.minecraft.util.Mth.sin(a1) * radius, z).setColor(r, g, b, 0.0F);
                consumer.addVertex(matrix, x + net.minecraft.util.Mth.cos(a0) * radius, y + net.minecraft.util.Mth.sin(a0) * radius, z).setColor(r, g, b, 0.0F);
            }
        }

        private static void tri(VertexConsumer consumer, org.joml.Matrix4f matrix,
                                float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2,
                                float r, float g, float b, float a) {
            // Alpha runs a, 0.4a and 0 across the three corners, fading each ray toward its tip.
            consumer.addVertex(matrix, x0, y0, z0).setColor(r, g, b, a);
            consumer.addVertex(matrix, x1, y1, z1).setColor(r, g, b, a * 0.4F);
            consumer.addVertex(matrix, x2, y2, z2).setColor(r, g, b, 0.0F);
            // back-facing twin
            consumer.addVertex(matrix, x0, y0, z0).setColor(r, g, b, a);
            consumer.addVertex(matrix, x2, y2, z2).setColor(r, g, b, 0.0F);
            consumer.addVertex(matrix, x1, y1, z1).setColor(r, g, b, a * 0.4F);
        }
    }
}
