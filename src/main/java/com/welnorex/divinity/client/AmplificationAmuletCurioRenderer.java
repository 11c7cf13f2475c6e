/*
 * Draws a worn amulet on a humanoid body: a textured chain in two mirrored halves hanging from the
 * torso, the amulet item as a swaying pendant, and a translucent glow behind it. The glow grows
 * with the stored gems and with the wearer's amplification level. render moves into the body's
 * model space and calls renderChain, which splits each half into segments and emits quads through
 * strip and vertex. It then pushes a nested pose at the chain's end, where renderGlow and the item
 * renderer draw. Each push is matched by a pop, so the shared PoseStack is returned as it came in.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.item.AmplificationAmuletItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class AmplificationAmuletCurioRenderer implements ICurioRenderer {
    private static final ResourceLocation CHAIN = ResourceLocation.fromNamespaceAndPath("divinity",
            "textures/entity/amplification_amulet_chain.png");
    private static final ResourceLocation DIVINE_CHAIN = ResourceLocation.fromNamespaceAndPath("divinity",
            "textures/entity/divine_amplification_amulet_chain.png");

    private static final float PX = 0.0625F;              // one model pixel in world units
    private static final float BAIL_Y = 4.60F;
    /**
     * Applied after the glow is drawn, so it shrinks only the item model, to 30%, not the glow
     * radius.
     */
    private static final float PENDANT_SCALE = 0.30F;

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack, SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource buffers, int light, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        LivingEntity entity = slotContext.entity();
        // Returns with nothing drawn when there is no wearer, the wearer is invisible, or the
        // stack is not an amulet; the pattern also binds amulet for later use.
        if (entity == null || entity.isInvisible() || !(stack.getItem() instanceof AmplificationAmuletItem amulet)) {
            return;
        }
        // The pose is taken from the body part, so non-humanoid models are skipped.
        if (!(renderLayerParent.getModel() instanceof HumanoidModel<?> humanoid)) {
            return;
        }

        // Capacity above 4 selects the alternate chain texture and a paler glow tint.
        boolean divine = amulet.getGemCapacity() > 4;

        // A worn chest item pushes the chain further out from the body.
        boolean hasChestplate = !entity.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
        // In world units this is -0.196875 with a chest item and -0.1325 without.
        float chainDepth = hasChestplate ? -3.15F * PX : -2.12F * PX;

        poseStack.pushPose();
        // From here on, coordinates follow the torso's position and rotation.
        humanoid.body.translateAndRotate(poseStack);

        // Swing angle in degrees: a walking term of up to ±7 scaled by limbSwingAmount, plus a
        // slow idle term of ±1.2; standing still gives only the idle part.
        float swing = Mth.sin(limbSwing * 0.6662F) * limbSwingAmount * 7.0F
                + Mth.sin(ageInTicks * 0.05F) * 1.2F;

        // The draped chain, rendered without culling.
        renderChain(poseStack, buffers.getBuffer(RenderType.entityCutoutNoCull(divine ? DIVINE_CHAIN : CHAIN)),
                light, chainDepth);

        // Pendant: hangs from where the chain ends and sways about that point.
        poseStack.pushPose();
        // 0.2875 equals the chain's endY, so the pivot sits where both halves meet; the extra
        // 0.004 depth keeps the pendant off the chain's plane.
        poseStack.translate(0.0F, 0.2875F, chainDepth - 0.004F);
        // Rotating before moving away from the pivot makes the pendant swing like a pendulum about
        // the chain end.
        poseStack.mulPose(Axis.ZP.rotationDegrees(swing));
        poseStack.translate(0.0F, 0.126F, 0.0F);
        // Drawn before the flip and scale, so the glow keeps its unscaled size and orientation.
        renderGlow(poseStack, buffers, entity, amulet, stack, ageInTicks, divine);
        // A half turn about X reverses Y and Z for the item model.
        poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
        poseStack.scale(PENDANT_SCALE, PENDANT_SCALE, PENDANT_SCALE);
        // The entity id is passed as the render seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(entity, stack, ItemDisplayContext.NONE,
                false, poseStack, buffers, entity.level(), light, OverlayTexture.NO_OVERLAY, entity.getId());
        poseStack.popPose();

        poseStack.popPose();
    }

    private static void renderChain(PoseStack poseStack, VertexConsumer consumer, int light, float chainDepth) {
        PoseStack.Pose pose = poseStack.last();
        // side takes only -1 and 1, mirroring every X so the halves meet near the centre.
        for (int side = -1; side <= 1; side += 2) {
            float startX = side * 2.75F * PX;
            float startY = -0.009375F;
            float endX = side * 0.3F * PX;
            float endY = 0.2875F;
            int segments = 5;
            float previousX = startX;
            float previousY = startY;
            float u0 = 0.0F;
            for (int i = 1; i <= segments; i++) {
                float t = (float) i / segments;
                // The bow peaks at t = 0.5, pushing 0.45 px outward on that side; for side 1 the
                // midpoint X becomes 0.0953125 + 0.028125 = 0.1234375.
                float bow = Mth.sin(t * (float) Math.PI) * 0.45F * PX * side;
                float nextX = Mth.lerp(t, startX, endX) + bow;
                float nextY = Mth.lerp(t, startY, endY);
                // Segment length expressed in model pixels.
                float chainTexels = Mth.sqrt((nextX - previousX) * (nextX - previousX)
                        + (nextY - previousY) * (nextY - previousY)) / PX;
                // U advances by one unit per 4 pixels of chain, so segments continue the texture
                // rather than restarting it.
                float u1 = u0 + chainTexels / 4.0F;
                strip(consumer, pose, previousX, previousY, nextX, nextY, chainDepth,
                        0.75F * PX, u0, u1, light);
                // Each segment starts where the last ended, keeping the chain unbroken.
                previousX = nextX;
                previousY = nextY;
                u0 = u1;
            }
        }
    }

    /** One ribbon quad strip segment between two points, with its normal along -Z. */
    private static void strip(VertexConsumer consumer, PoseStack.Pose pose,
                              float ax, float ay, float bx, float by, float z, float width,
                              float u0, float u1, int light) {
        float dx = bx - ax, dy = by - ay;
        float length = Mth.sqrt(dx * dx + dy * dy);
        // A near-zero segment would divide by almost nothing when normalised, so it is dropped.
        if (length < 0.00001F) {
            return;
        }
        // (-dy, dx) is perpendicular to the segment; normalised and scaled to half the width, it
        // offsets both edges. For a segment running straight along +Y this gives nx = -width/2, ny
        // = 0.
        float nx = -dy / length * width * 0.5F;
        float ny = dx / length * width * 0.5F;
        // The four corners go around the quad in order, with V 0 on the +n edge and 1 on the -n
        // edge.
        vertex(consumer, pose, ax + nx, ay + ny, z, u0, 0.0F, light);
        vertex(consumer, pose, ax - nx, ay - ny, z, u0, 1.0F, light);
        vertex(consumer, pose, bx - nx, by - ny, z, u1, 1.0F, light);
        vertex(consumer, pose, bx + nx, by + ny, z, u1, 0.0F, light);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int light) {
        // Every chain vertex is opaque white, unshaded by overlay, with a fixed -Z normal.
        consumer.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, -1.0F);
    }

    private static void renderGlow(
            PoseStack poseStack,
            MultiBufferSource buffers,
            LivingEntity entity,
            AmplificationAmuletItem amulet,
            ItemStack stack,
            float ageInTicks,
            boolean divine) {
        int gemCount = amulet.getStoredGemCount(stack);
        // An empty amulet shows no glow.
        if (gemCount <= 0) {
            return;
        }

        // Fraction filled, for example 2 gems of 4 gives 0.5.
        float charge = gemCount / (float) amulet.getGemCapacity();
        // Only players contribute an amplification level; other wearers count as 0.
        int amplificationLevel = entity instanceof Player player
                ? AmplificationVisualState.amplificationLevel(AmplificationVisualState.get(player))
                : 0;
        float amplificationCharge = amplificationLevel / 20.0F;
        // pulse varies between 0.5 and 1.0.
        float pulse = 0.75F + 0.25F * Mth.sin(ageInTicks * 0.12F);
        // With charge 0.5, no amplification and full pulse, alpha is 0.10 + 0.07 = 0.17.
        float alpha = (0.10F + 0.14F * charge + 0.12F * amplificationCharge) * pulse;
        // Radius runs from 2.2 px when empty to 3.6 px when full.
        float width = (2.20F + 1.40F * charge) * PX;

        float red = 1.0F;
        float green = divine ? 0.86F : 0.80F;
        float blue = divine ? 0.78F : 0.38F;

        // Soft radial glow behind the gem, fading to transparent at the rim.
        float glowDepth = -0.001875F;
        VertexConsumer consumer = buffers.getBuffer(DivinityRenderTypes.rays());
        PoseStack.Pose pose = poseStack.last();
        int segments = 16;
        // A fan of 16 wedges approximates the disc.
        for (int i = 0; i < segments; i++) {
            double angleA = Math.PI * 2.0 * i / segments;
            double angleB = Math.PI * 2.0 * (i + 1) / segments;
            float ax = (float) Math.cos(angleA) * width;
            float ay = (float) Math.sin(angleA) * width;
            float bx = (float) Math.cos(angleB) * width;
            float by = (float) Math.sin(angleB) * width;
            // Alpha at the centre and zero at the rim, so interpolation fades each wedge outward.
            consumer.addVertex(pose, 0.0F, 0.0F, glowDepth).setColor(red, green, blue, alpha);
            consumer.addVertex(pose, ax, ay, glowDepth).setColor(red, green, blue, 0.0F);
            consumer.addVertex(pose, bx, by, glowDepth).setColor(red, green, blue, 0.0F);
            // The same triangle with reversed winding, so the glow shows from either side under
            // back-face culling.
            consumer.addVertex(pose, 0.0F, 0.0F, glowDepth).setColor(red, green, blue, alpha);
            consumer.addVertex(pose, bx, by, glowDepth).setColor(red, green, blue, 0.0F);
            consumer.addVertex(pose, ax, ay, glowDepth).setColor(red, green, blue, 0.0F);
        }
    }
}
