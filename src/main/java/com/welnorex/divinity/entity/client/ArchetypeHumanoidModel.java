package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.archetype.ArchetypeKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * The humanoid archetype rig, shared by the zombie, the skeleton and the enderman with the limbs of
 * each: a gold crown on the head, wings on the back and a halo ring over the head. The zombie
 * reaches forward when it fights, the skeleton draws its bow, and in flight the legs trail back.
 */
public class ArchetypeHumanoidModel<T extends Mob> extends HumanoidModel<T> implements ArchetypeModel {
    private final ArchetypeKind kind;
    private final ArchetypeWing.Spec spec;
    private final ArchetypeWing.Parts wings;
    private final ArchetypeWing.Drive drive = new ArchetypeWing.Drive();
    private final ModelPart crown;
    private final ArchetypePose pose = new ArchetypePose();
    /** How far the layer raised everything above the legs. */
    private final float lift;

    public ArchetypeHumanoidModel(ModelPart root, ArchetypeKind kind) {
        super(root);
        this.kind = kind;
        this.spec = ArchetypeWing.spec(kind);
        this.wings = new ArchetypeWing.Parts(body);
        // The layer must give the head a crown, as the create methods do.
        this.crown = head.getChild("crown");
        this.lift = body.y;
    }

    /** The zombie: a full humanoid frame. */
    public static LayerDefinition createZombieLayer() {
        return create(ArchetypeKind.ZOMBIE, 4.0F, 12.0F, 0.0F);
    }

    /** The skeleton: thin limbs. */
    public static LayerDefinition createSkeletonLayer() {
        return create(ArchetypeKind.SKELETON, 2.0F, 12.0F, 0.0F);
    }

    /** The enderman: thin limbs thirty pixels long, the body raised to meet them. */
    public static LayerDefinition createEndermanLayer() {
        return create(ArchetypeKind.ENDERMAN, 2.0F, 30.0F, -18.0F);
    }

    /**
     * A humanoid whose limbs are {@code limb} pixels thick and {@code length} long, with everything
     * above the legs shifted by {@code lift}.
     */
    private static LayerDefinition create(ArchetypeKind kind, float limb, float length, float lift) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float half = limb * 0.5F;
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), PartPose.offset(0.0F, lift, 0.0F));
        head.addOrReplaceChild("crown", CubeListBuilder.create().texOffs(ArchetypeWing.GOLD_U, ArchetypeWing.GOLD_V)
                .addBox(-4.5F, -8.6F, -4.5F, 9.0F, 1.0F, 9.0F), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.5F)), PartPose.offset(0.0F, lift, 0.0F));
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F), PartPose.offset(0.0F, lift, 0.0F));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-limb + 1.0F, -2.0F, -half, limb, length, limb), PartPose.offset(-5.0F, 2.0F + lift, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror()
                .addBox(-1.0F, -2.0F, -half, limb, length, limb), PartPose.offset(5.0F, 2.0F + lift, 0.0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-half, 0.0F, -half, limb, length, limb), PartPose.offset(-1.9F, 12.0F + lift, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror()
                .addBox(-half, 0.0F, -half, limb, length, limb), PartPose.offset(1.9F, 12.0F + lift, 0.0F));
        ArchetypeWing.add(body, ArchetypeWing.spec(kind));
        return LayerDefinition.create(mesh, ArchetypeWing.TEX_W, ArchetypeWing.TEX_H);
    }

    @Override
    public ArchetypePose pose() {
        return pose;
    }

    @Override
    public void setupAnim(T mob, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        ArchetypePose p = pose;
        // A drawing skeleton holds its bow up, as a skeleton does.
        rightArmPose = p.drawing ? ArmPose.BOW_AND_ARROW : ArmPose.EMPTY;
        super.setupAnim(mob, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // HumanoidModel.setupAnim resets the heights; raise them back by the layer's lift.
        head.y = body.y = lift;
        rightArm.y = leftArm.y = 2.0F + lift;
        rightLeg.y = leftLeg.y = 12.0F + lift;
        float fly = p.flight;
        // The head keeps level while the body leans.
        head.xRot -= p.bodyTilt(kind) * Mth.DEG_TO_RAD;
        hat.copyFrom(head);
        // A fighting zombie reaches for its target with both arms.
        if (kind == ArchetypeKind.ZOMBIE && p.aggressive) {
            rightArm.xRot = leftArm.xRot = -Mth.HALF_PI + Mth.sin(ageInTicks * 0.067F) * 0.05F;
        }
        // In flight the legs trail back and sway apart.
        float sway = Mth.sin(ageInTicks * 0.1F) * 0.06F;
        rightLeg.xRot += fly * (0.45F + sway);
        leftLeg.xRot += fly * (0.40F - sway);

        ArchetypeWing.Drive d = drive.reset();
        d.open = p.wing;
        d.stroke = p.stroke() * fly;
        d.lag = p.strokeLag(0.07F) * fly;
        d.flex = p.wing * fly * ArchetypePose.flex(p.cycle);
        d.breathe = Mth.sin(ageInTicks * 0.07F) * 0.035F;
        // A diving zombie sweeps its wings back.
        d.sweep = p.dive;
        ArchetypeWing.pose(wings, spec, d);
    }

    /** Draws the halo ring, bobbing gently above the head and turning slowly. */
    @Override
    public void renderHalo(PoseStack poseStack, VertexConsumer out, int light, int overlay, int color) {
        ArchetypePose p = pose;
        if (p.halo <= 0.01F) {
            return;
        }
        float y = head.y - 10.6F + Mth.sin(p.age * 0.08F) * 0.35F;
        float radius = 5.1F * (0.35F + 0.65F * ArchetypePose.ease(p.halo));
        poseStack.pushPose();
        // y is in model pixels; 0.0625 converts it to blocks.
        poseStack.translate(0.0F, y * PX, 0.0F);
        poseStack.mulPose(Axis.XP.rotationDegrees(16.0F));
        poseStack.mulPose(Axis.YP.rotation(p.age * 0.03F));
        ArchetypeLight.ring(poseStack, out, radius, 1.0F, 0.6F, 40, color, light, overlay);
        poseStack.popPose();
    }

    @Override
    public void showRegalia(boolean visible) {
        wings.visible(visible);
        crown.visible = visible;
    }

    /** The body tilts about the waist: higher on the enderman's long legs. */
    @Override
    public float tiltPivotY() {
        return kind == ArchetypeKind.ENDERMAN ? 2.0F : 1.1F;
    }
}
