/*
 * Draws a floating mob each frame. render samples the animation into the model's shared pose
 * object and then hands off to MobRenderer. MobRenderer calls scale and setupRotations and then
 * the three layers, and all of them read that same pose. The guard shell, glow, wings, halo and
 * mandala are all driven by it. The aura layer also writes world-space anchor points and the hover
 * offset back onto the entity for other client code. The order matters: sampling must come before
 * super.render, and the mandala and ward effects are drawn after the base pass, in the
 * untransformed entity frame.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.client.DivinityRenderTypes;
import com.welnorex.divinity.client.OublietteWardFx;
import com.welnorex.divinity.entity.VoidGuardianEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renderer for the Void Guardian: the base model plus an emissive glow layer,
 * an energy-swirl guard shell, the wing/halo aura and a mandala seal.
 */
public final class VoidGuardianRenderer extends MobRenderer<VoidGuardianEntity, VoidGuardianModel> {
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/void_guardian.png");
    public static final ResourceLocation EYES = ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/void_guardian_eyes.png");
    public static final ResourceLocation RUNES = ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/void_guardian_runes.png");
    /**
     * The stock wither-armour texture, scrolled by the guard layer's energy swirl.
     */
    private static final ResourceLocation GUARD_SHIMMER = ResourceLocation.withDefaultNamespace("textures/entity/wither/wither_armor.png");

    /**
     * Scratch buffer that wingGrowth refills on every call, so the array it returns is only valid
     * until the next call.
     */
    private final float[] grow = new float[3];

    public VoidGuardianRenderer(EntityRendererProvider.Context ctx) {
        // The last argument is the shadow radius.
        super(ctx, new VoidGuardianModel(ctx.bakeLayer(VoidGuardianModel.LAYER)), 1.4f);
        addLayer(new GlowLayer(this));
        // The shell gets its own model instance baked from a separate layer; GuardLayer copies the
        // main model's pose into it every frame.
        addLayer(new GuardLayer(this, new VoidGuardianModel(ctx.bakeLayer(VoidGuardianModel.SHELL_LAYER))));
        addLayer(new AuraLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(VoidGuardianEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(VoidGuardianEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Body yaw interpolated for this frame; the mandala reuses it so it turns with the body.
        float turn = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Head yaw relative to the body, wrapped to ±180; e.g. body 170 and head -170 gives -340,
        // which wraps to 20.
        float headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - turn);
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Uses the whole last tick's displacement without partial-tick interpolation, so speed
        // only changes once per tick.
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        // Horizontal movement per tick, normalised against 1.2 blocks/tick.
        float speed = (float) Mth.clamp(Math.sqrt(dx * dx + dz * dz) / 1.2D, 0.0D, 1.0D);
        // Must run before super.render, since setupRotations and every layer read model.pose.
        VoidGuardianAnim.sample(entity, partialTick, speed, headYaw, pitch, model.pose);
        entity.clientHover = model.pose.hover;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // The mandala is hidden for an invisible entity, but the ward effect below is still drawn.
        if (!entity.isInvisible()) {
            renderMandala(entity, turn, partialTick, poseStack, buffer);
        }
        OublietteWardFx.render(entity, partialTick, poseStack, buffer);
    }

    /** Mandala seal in the body frame, shrinking away with the blink/dissolve. */
    private void renderMandala(VoidGuardianEntity entity, float turn, float partialTick,
                               PoseStack poseStack, MultiBufferSource buffer) {
        VoidGuardianAnim pose = model.pose;
        if (pose.mandala <= 0.02f) return;
        float t = entity.tickCount + partialTick;
        // E.g. a blink of 0.25 scales the mandala to 0.75; a full blink or dissolve collapses it
        // to nothing.
        float lit = 1.0f - Math.max(entity.getClientBlink(partialTick), entity.getClientDissolve(partialTick));
        poseStack.pushPose();
        // Rebuilds the body transform by hand, because super.render has already popped its own
        // stack; tremble and lean are not applied here.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - turn)); // follow the body yaw
        poseStack.translate(0.0f, pose.hover, 0.0f);
        poseStack.scale(-1.0f, -1.0f, 1.0f); // model-space (+y down) -> world
        poseStack.scale(VoidGuardianEntity.RENDER_SCALE * lit, VoidGuardianEntity.RENDER_SCALE * lit, VoidGuardianEntity.RENDER_SCALE * lit);
        // Same downward offset the base model pass applies after its flip, so model-space units
        // line up with the body.
        poseStack.translate(0.0f, -1.501f, 0.0f);
        // Copied so the mandala drawers keep a stable matrix after popPose.
        Matrix4f m = new Matrix4f(poseStack.last().pose());
        // The portal-textured fill goes first and the additive light after it, each in its own
        // render type.
        VoidGuardianWings.drawMandalaVoid(m,
                buffer.getBuffer(DivinityRenderTypes.endPortal()), pose, t, entity.getPhase());
        VoidGuardianWings.drawMandalaLight(m,
                buffer.getBuffer(DivinityRenderTypes.rays()), pose, t, entity.getPhase());
        poseStack.popPose();
    }

    @Override
    protected void scale(VoidGuardianEntity entity, PoseStack poseStack, float partialTick) {
        float size = VoidGuardianEntity.RENDER_SCALE;
        float outward = 1.0f;
        float height = 1.0f;
        // Blink and dissolve share one squash effect, using whichever is stronger.
        float blink = Math.max(entity.getClientBlink(partialTick), entity.getClientDissolve(partialTick));
        if (blink > 0.0f) {
            float thin = 1.0f - blink;
            // E.g. blink 0.5 gives outward 0.25 and height 1.3; at blink 1 the body thins to width
            // 0 while stretching to 1.6 times its height.
            outward = thin * thin;
            height = 1.0f + 0.6f * blink;
        }
        poseStack.scale(size * outward, size * height, size * outward);
    }

    @Override
    protected void setupRotations(VoidGuardianEntity entity, PoseStack poseStack,
                                  float bob, float yBodyRot, float partialTick, float scale) {
        // Replaces the vanilla rotation setup entirely, so only this yaw, jitter and lean apply.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yBodyRot));
        VoidGuardianAnim pose = model.pose;
        // Tremble jitter on three unsynced frequencies on top of the hover offset,
        // then an optional forward lean around a raised pivot.
        float t = entity.tickCount + partialTick;
        // Jitter amplitude is pose.tremble on each axis; with a tremble of 0 only the hover lift
        // remains.
        poseStack.translate(pose.tremble * Mth.sin(t * 3.7f),
                pose.hover + pose.tremble * Mth.sin(t * 4.3f + 1.0f),
                pose.tremble * Mth.sin(t * 3.1f + 2.0f));
        if (pose.lean != 0.0f) {
            // Lean pivots 3.6 units up in this pre-flip frame rather than at the feet, so the
            // upper body tips without sliding the base as far.
            float pivotY = 3.6f;
            poseStack.translate(0.0f, pivotY, 0.0f);
            poseStack.mulPose(Axis.XP.rotationDegrees(-pose.lean));
            poseStack.translate(0.0f, -pivotY, 0.0f);
        }
    }

    @Override
    protected float getFlipDegrees(VoidGuardianEntity entity) {
        return 0.0f; // no death tip-over
    }

    /** Per-wing growth values, written into a reused array. */
    float[] wingGrowth(VoidGuardianEntity entity, float partialTick) {
        // Wing indices 0 to 2, each interpolated by the entity.
        for (int i = 0; i < 3; i++) grow[i] = entity.getClientWing(i, partialTick);
        return grow;
    }

    /** Emissive eyes and runes over the base pass. */
    private static final class GlowLayer extends RenderLayer<VoidGuardianEntity, VoidGuardianModel> {
        private GlowLayer(RenderLayerParent<VoidGuardianEntity, VoidGuardianModel> parent) {
            super(parent);
        }

        /**
         * Runs only on the base pose; the glow passes reuse the parent model with no shell or aura
         * transforms.
         */
        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int light, VoidGuardianEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float headYaw, float headPitch) {
            if (entity.isInvisible()) return;
            VoidGuardianAnim pose = getParentModel().pose;
            draw(poseStack, buffer.getBuffer(DivinityRenderTypes.eyes(EYES)), pose.eyes);
            draw(poseStack, buffer.getBuffer(DivinityRenderTypes.eyes(RUNES)), pose.runes);
        }

        /** Redraws once per unit of intensity (up to three passes) so values
            above 1 brighten further. */
        private void draw(PoseStack poseStack, VertexConsumer consumer, float light01) {
            // Negative intensity clamps to 0 and draws nothing; values above 3 are capped at three
            // passes.
            float strength = Mth.clamp(light01, 0.0f, 3.0f);
            while (strength > 0.01f) {
                // E.g. 2.4 draws passes at grey 255, 255 and 102, then stops at -0.6; 0.005 draws
                // no pass at all.
                int grey = (int) (255.0f * Math.min(1.0f, strength));
                // Full-bright light ignores world lighting, so the eyes and runes glow in
                // darkness.
                getParentModel().renderToBuffer(poseStack, consumer, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(255, grey, grey, grey));
                strength -= 1.0f;
            }
        }
    }

    /** Guard shell: the same model in a violet energy swirl, faded by pose.shell. */
    private static final class GuardLayer extends RenderLayer<VoidGuardianEntity, VoidGuardianModel> {
        private final VoidGuardianModel shell;

        private GuardLayer(RenderLayerParent<VoidGuardianEntity, VoidGuardianModel> parent,
                            VoidGuardianModel shell) {
            super(parent);
            this.shell = shell;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int light, VoidGuardianEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float headYaw, float headPitch) {
            // The shell strength is read from the shared pose, so the shell fades in and out with
            // the animation.
            float glint = Mth.clamp(getParentModel().pose.shell, 0.0f, 1.0f);
            if (entity.isInvisible() || glint <= 0.01f) return;
            // Copies the joint angles so the shell moves exactly like the body for this frame.
            shell.copyPoseFrom(getParentModel());
            float t = entity.tickCount + partialTick;
            // Slowly scrolling wither-armour swirl; the shell strength scales the colour.
            VertexConsumer swirl = buffer.getBuffer(DivinityRenderTypes.energySwirl(
                    GUARD_SHIMMER, (t * 0.006f) % 1.0f, (t * 0.012f) % 1.0f));
            // E.g. a glint of 0.5 gives RGB (55, 30, 115), so the swirl dims toward black rather
            // than toward transparency.
            int argb = FastColor.ARGB32.color(255, (int) (110 * glint), (int) (60 * glint), (int) (230 * glint));
            // Unlike the glow passes, the shell uses world light.
            shell.renderToBuffer(poseStack, swirl, light, OverlayTexture.NO_OVERLAY, argb);
        }
    }

    /** Wings, core, halo and eyes drawn in the body and head part frames. */
    private static final class AuraLayer extends RenderLayer<VoidGuardianEntity, VoidGuardianModel> {
        private final VoidGuardianRenderer renderer;

        private AuraLayer(VoidGuardianRenderer renderer) {
            super(renderer);
            this.renderer = renderer;
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int light, VoidGuardianEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float headYaw, float headPitch) {
            if (entity.isInvisible()) return;
            VoidGuardianModel model = getParentModel();
            VoidGuardianAnim pose = model.pose;
            float t = entity.tickCount + partialTick;
            // Refills the renderer's shared array; it is only read within this call.
            float[] grow = renderer.wingGrowth(entity, partialTick);
            // Anchors are recorded before drawing and are skipped while the entity is invisible,
            // so they keep their last values.
            recordParts(poseStack, entity, model);

            // Wings and core follow the body part.
            poseStack.pushPose();
            model.body.translateAndRotate(poseStack);
            // Copied because the head transform below changes the stack's top matrix.
            Matrix4f bodyPose = new Matrix4f(poseStack.last().pose());
            VertexConsumer void_ = buffer.getBuffer(DivinityRenderTypes.endPortal());
            VoidGuardianWings.drawWingVoid(bodyPose, void_, pose, t, grow);
            VertexConsumer rays = buffer.getBuffer(DivinityRenderTypes.rays());
            // E.g. runes 0 gives 0.75, runes 1 gives 1.0, and runes of 1.5 or more cap at 1.125.
            float wingGlow = 0.75f + 0.25f * Math.min(1.5f, pose.runes);
            VoidGuardianWings.drawWingLight(bodyPose, rays, pose, t, grow, wingGlow);
            VoidGuardianWings.drawCore(bodyPose, rays, pose);

            // Halo and eye glow follow the head part.
            model.head.translateAndRotate(poseStack);
            VoidGuardianWings.drawHalo(poseStack.last().pose(), rays, pose, t, entity.getPhase());
            VoidGuardianWings.drawEyes(poseStack.last().pose(), rays, pose);
            poseStack.popPose();
        }

        /** Stores world-space anchor points of the core, eyes and claws on the
            entity for other client effects. */
        private static void recordParts(PoseStack poseStack, VoidGuardianEntity entity, VoidGuardianModel model) {
            // Render matrices are camera-relative, so the camera position is added back to get
            // world coordinates.
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            poseStack.pushPose();
            model.body.translateAndRotate(poseStack);
            // Offsets are in model pixels and are divided by 16 in world().
            entity.clientCore = world(poseStack, camera, 0.0f, 4.5f, -3.2f);
            poseStack.pushPose();
            model.head.translateAndRotate(poseStack);
            entity.clientEyes = world(poseStack, camera, 0.0f, -3.5f, -4.2f);
            poseStack.popPose();
            poseStack.pushPose();
            model.rightArm.translateAndRotate(poseStack);
            entity.clientRightClaw = world(poseStack, camera, 0.0f, 18.0f, -0.4f);
            poseStack.popPose();
            poseStack.pushPose();
            model.leftArm.translateAndRotate(poseStack);
            entity.clientLeftClaw = world(poseStack, camera, 0.0f, 18.0f, -0.4f);
            poseStack.popPose();
            poseStack.popPose();
            // Stamps the tick of the last update so readers can tell whether the anchors are
            // current.
            entity.clientPartsFrame = entity.tickCount;
        }

        private static Vec3 world(PoseStack poseStack, Vec3 camera, float px, float py, float pz) {
            // Maps a pixel-unit point through the current part transform, which includes the flip
            // and render scale.
            Vector3f pivot = poseStack.last().pose().transformPosition(
                    px / 16.0f, py / 16.0f, pz / 16.0f, new Vector3f());
            // E.g. a relative point (0.5, 2, -1) with the camera at (100, 64, 200) is stored as
            // (100.5, 66, 199).
            return new Vec3(pivot.x() + camera.x, pivot.y() + camera.y, pivot.z() + camera.z);
        }
    }
}
