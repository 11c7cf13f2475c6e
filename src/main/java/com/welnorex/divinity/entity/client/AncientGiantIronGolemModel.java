package com.welnorex.divinity.entity.client;

import com.welnorex.divinity.entity.AncientGiantIronGolemEntity;
import com.welnorex.divinity.entity.AncientGolemPose;

import net.minecraft.client.model.IronGolemModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The iron golem's model for the Ancient Giant Iron Golem: the golem's own walk and swing, with the
 * giant's action pose ({@link AncientGolemPose}) blended over it by the pose's weight. The arms
 * follow the pose's twist about the body, as {@link AncientGolemPose#armTransform} places them.
 */
public class AncientGiantIronGolemModel extends IronGolemModel<AncientGiantIronGolemEntity> {
    /** The Bulwark's energy shell: the same parts, a little larger on every side. */
    public static final ModelLayerLocation SHELL_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("divinity", "ancient_giant_iron_golem"), "shell");

    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;
    /** Reused every frame as the target handed to getClientPose. */
    private final AncientGolemPose pose = new AncientGolemPose();
    private final float[] arm = new float[6];

    public AncientGiantIronGolemModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * The shell: head, chest and waist, two long arms hung from the body's pivot at the shoulders'
     * offset, and two legs, each grown by 0.5 on every side.
     */
    public static LayerDefinition createShellLayer() {
        CubeDeformation grow = new CubeDeformation(0.5F);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -12.0F, -5.5F, 8.0F, 10.0F, 8.0F, grow), PartPose.offset(0.0F, -7.0F, -2.0F));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 40)
                .addBox(-9.0F, -2.0F, -6.0F, 18.0F, 12.0F, 11.0F, grow)
                .texOffs(0, 70).addBox(-4.5F, 10.0F, -3.0F, 9.0F, 5.0F, 6.0F, grow), PartPose.offset(0.0F, -7.0F, 0.0F));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(60, 21)
                .addBox(-13.0F, -2.5F, -3.0F, 4.0F, 30.0F, 6.0F, grow), PartPose.offset(0.0F, -7.0F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(60, 58)
                .addBox(9.0F, -2.5F, -3.0F, 4.0F, 30.0F, 6.0F, grow), PartPose.offset(0.0F, -7.0F, 0.0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(37, 0)
                .addBox(-3.5F, -3.0F, -3.0F, 6.0F, 16.0F, 5.0F, grow), PartPose.offset(-4.0F, 11.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(60, 0).mirror()
                .addBox(-3.5F, -3.0F, -3.0F, 6.0F, 16.0F, 5.0F, grow), PartPose.offset(5.0F, 11.0F, 0.0F));
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(AncientGiantIronGolemEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // ageInTicks is tickCount plus the partial tick, so the difference recovers the partial
        // tick, clamped to 0..1.
        float partialTick = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        AncientGolemPose current = entity.getClientPose(partialTick, pose);
        // Without a pose the weight is 0, which puts back what an earlier frame moved: the parts
        // are shared, and the walk sets only the head and the limbs' xRot.
        float w = current == null ? 0.0F : current.weight;
        if (current == null) {
            current = pose;
        }
        // At weight 1 the pose replaces the walk; the head's pose is added on top of its look.
        float twist = w * current.twist;
        place(rightArm, true, Mth.lerp(w, rightArm.xRot, current.rArmX), w * current.rArmY, w * current.rArmZ, twist);
        place(leftArm, false, Mth.lerp(w, leftArm.xRot, current.lArmX), w * current.lArmY, w * current.lArmZ, twist);
        rightLeg.xRot = Mth.lerp(w, rightLeg.xRot, current.rLegX);
        leftLeg.xRot = Mth.lerp(w, leftLeg.xRot, current.lLegX);
        rightLeg.zRot = w * current.rLegZ;
        leftLeg.zRot = w * current.lLegZ;
        body.yRot = twist;
        head.yRot += twist;
        head.xRot += w * current.headX;
    }

    private void place(ModelPart part, boolean right, float x, float y, float z, float twist) {
        AncientGolemPose.armTransform(right, x, y, z, twist, arm);
        part.x = arm[0];
        part.y = arm[1];
        part.z = arm[2];
        part.xRot = arm[3];
        part.yRot = arm[4];
        part.zRot = arm[5];
    }
}
