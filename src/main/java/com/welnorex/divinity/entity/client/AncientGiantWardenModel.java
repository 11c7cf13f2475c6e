/*
 * Extends the vanilla warden model and, after the vanilla setupAnim, adds overlays only when the
 * entity is an AncientGiantWardenEntity. It blends limb rotations toward the pose returned by
 * getClientPose, adds head offsets and tremble, and quivers the tendrils while the warden hunts.
 * It then sets the ribcage opening and stores it in lastRibs. The renderer's light layer reads
 * that value after the same frame's setupAnim.
 */
package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantWardenEntity;
import com.welnorex.divinity.entity.AncientWardenPose;

import net.minecraft.client.model.WardenModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.warden.Warden;

/**
 * Vanilla warden geometry plus cinematic overlays for the Ancient Warden.
 */
public final class AncientGiantWardenModel extends WardenModel<Warden> {
    private static final float RIBS_OPEN = 1.35F;
    /**
     * One pose instance per model, passed to getClientPose on every frame.
     */
    private final AncientWardenPose pose = new AncientWardenPose();
    private float lastRibs;

    public AncientGiantWardenModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(Warden entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (!(entity instanceof AncientGiantWardenEntity giant)) {
            // Resetting here keeps lastRibs from reporting an earlier giant's opening when an
            // ordinary warden is drawn.
            lastRibs = 0.0F;
            return;
        }

        // ageInTicks minus tickCount recovers this frame's partial tick, and the clamp holds it
        // within 0 to 1.
        float partialTick = net.minecraft.util.Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        int phase = giant.getPhase();
        // From phase 3 on, the ribs breathe between 0.14 and 0.22; earlier phases start closed.
        float ribs = phase >= 3 ? 0.18F + 0.04F * net.minecraft.util.Mth.sin(ageInTicks * 0.2F) : 0.0F;

        AncientWardenPose current = giant.getClientPose(partialTick, pose);
        if (current != null) {
            float w = current.weight;
            // aw is the blend factor: 0 keeps the vanilla rotation, 1 replaces it with the pose
            // value, and 0.5 lands halfway.
            float aw = w * current.arms;
            if (aw > 0.0F) {
                rightArm.xRot = net.minecraft.util.Mth.lerp(aw, rightArm.xRot, current.rArmX);
                rightArm.yRot = net.minecraft.util.Mth.lerp(aw, rightArm.yRot, current.rArmY);
                rightArm.zRot = net.minecraft.util.Mth.lerp(aw, rightArm.zRot, current.rArmZ);
                leftArm.xRot = net.minecraft.util.Mth.lerp(aw, leftArm.xRot, current.lArmX);
                leftArm.yRot = net.minecraft.util.Mth.lerp(aw, leftArm.yRot, current.lArmY);
                leftArm.zRot = net.minecraft.util.Mth.lerp(aw, leftArm.zRot, current.lArmZ);
                rightLeg.xRot = net.minecraft.util.Mth.lerp(aw, rightLeg.xRot, current.rLegX);
                leftLeg.xRot = net.minecraft.util.Mth.lerp(aw, leftLeg.xRot, current.lLegX);
            }
            head.xRot += w * current.headX;
            head.zRot += w * current.headZ;
            // Taking the max keeps whichever is wider, the phase breathing or the pose's weighted
            // opening.
            ribs = Math.max(ribs, current.ribs * w);

            float tremble = current.tremble * w;
            if (tremble > 0.0F) {
                body.zRot += 0.025F * tremble * net.minecraft.util.Mth.sin(ageInTicks * 2.7F);
                body.xRot += 0.02F * tremble * net.minecraft.util.Mth.cos(ageInTicks * 3.1F);
                head.zRot += 0.05F * tremble * net.minecraft.util.Mth.sin(ageInTicks * 3.6F + 1.0F);
                rightArm.zRot += 0.04F * tremble * net.minecraft.util.Mth.sin(ageInTicks * 3.3F);
                leftArm.zRot -= 0.04F * tremble * net.minecraft.util.Mth.sin(ageInTicks * 2.9F + 0.5F);
            }
        }

        if (giant.isHunting()) {
            // The amplitude grows by 0.03 per phase, for example 0.11 radians in phase 1 and 0.17
            // in phase 3.
            float quiver = 0.08F + 0.03F * phase;
            rightTendril.xRot += quiver * net.minecraft.util.Mth.sin(ageInTicks * 1.7F);
            leftTendril.xRot -= quiver * net.minecraft.util.Mth.sin(ageInTicks * 1.9F + 0.7F);
        }

        // The shiver needs ribs above 0.3, which the phase breathing never reaches on its own (its
        // peak is 0.22), so only a pose opening triggers it.
        float shiver = ribs > 0.3F ? 0.04F * net.minecraft.util.Mth.sin(ageInTicks * 4.0F) : 0.0F;
        // These rib rotations are assigned rather than added, so they override the vanilla values
        // each frame; ribs of 0.2 give a yRot of 0.27 radians.
        rightRibcage.yRot = ribs * RIBS_OPEN + shiver;
        leftRibcage.yRot = -ribs * RIBS_OPEN - shiver;
        rightRibcage.xRot = -0.12F * ribs;
        leftRibcage.xRot = -0.12F * ribs;

        lastRibs = ribs;
    }

    /** Ribcage opening this frame; drives the light. */
    public float lastRibs() {
        return lastRibs;
    }

    /**
     * Applies the model transform stack down to the chest cavity, so the light layer can
     * draw inside the open ribcage.
     */
    public void translateToChest(com.mojang.blaze3d.vertex.PoseStack poseStack) {
        // Call this only after this frame's setupAnim, because it reads the current root, bone and
        // body rotations before offsetting into the chest.
        this.root().translateAndRotate(poseStack);
        this.bone.translateAndRotate(poseStack);
        this.body.translateAndRotate(poseStack);
        poseStack.translate(0.0F, -0.1875F, -0.2625F);
    }
}
